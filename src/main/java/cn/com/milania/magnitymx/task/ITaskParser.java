/*
 * Parses a task file either into TaskData or into string arrays for a task chosen by id or for the
 * first task.
 */
package cn.com.milania.magnitymx.task;

import java.io.File;

public interface ITaskParser {
    TaskData parse(File file) throws Exception;

    String[] parseTask(File file, long taskId, long[] nextTaskId) throws Exception;

    String[] parseFirstTask(File file, long[] nextTaskId) throws Exception;

}
