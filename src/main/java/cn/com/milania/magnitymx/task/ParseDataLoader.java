/*
 * Background loader that turns a named file in the app's task storage directory into TaskData,
 * trying the SQLite parser first and the XML parser second. Starting the loader forces a fresh
 * load, and stopping it cancels any load in progress. The result is delivered unchanged, and it
 * may be null.
 */
package cn.com.milania.magnitymx.task;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import cn.com.milania.magnitymx.util.FileUtils;
import cn.com.milania.magnitymx.util.log.LogUtils;

import java.io.File;

public class ParseDataLoader extends AsyncTaskLoader<TaskData> {
    private String mTaskFileName;

    public ParseDataLoader( Context ctx, String taskFileName) {
        super(ctx);
        mTaskFileName = taskFileName;
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start reloads from the file.
        forceLoad();
    }

    @Override
    public void deliverResult(TaskData data) {
        super.deliverResult(data);
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();

        cancelLoadInBackground();
    }

    @Override
    protected void onReset() {
        super.onReset();

    }

    @Override
    public TaskData loadInBackground() {
        TaskData result = null;

        // parse and load data: sqlite first, xml as fallback
        File taskFile = FileUtils.getTasksStoragePath(getContext());
        if (taskFile == null) {
            LogUtils.e("Fail to get task file");
        }
        taskFile = new File(taskFile, mTaskFileName);
        try {
            result = new SqliteTaskParser().parse(taskFile);
        } catch (Exception e) {
            result = null;
        }
        // Reached when the SQLite parse threw or returned null. If the XML parse also fails, null
        // is returned and only a log line records it.
        if (result == null) {
            try {
                result = new XmlTaskParser().parse(taskFile);
                if (result == null) {
                    LogUtils.e("task file: " + taskFile.getName() + " can not be parsed.");
                }
            } catch (Exception e) {
                LogUtils.e("task file: " + taskFile.getName() + " can not be parsed.");
            }
        }
        return result;
    }
}
