/*
 * Holds the reply that lists the user's task files: the common code, message and description, plus
 * a Data block with an array of id and name pairs.
 */
package cn.com.milania.magnitymx.http.api;

public class GetUserTaskListResponse extends CommonResponse {

    /**
     * This is null when the reply has no "data" key, for example on an error code.
     */
    private Data data;

    public GetUserTaskListResponse(int code, String msg, String desc, Data data) {
        super(code, msg, desc);
        this.data = data;
    }

    public Data getData() {
        return data;
    }

    /**
     * Data and Task are inner, not static, classes, so every instance refers to an enclosing
     * response.
     */
    public class Data {
        // 任务文件列表
        private Task[] task_file_list;

        public Data(Task[] task_file_list) {
            this.task_file_list = task_file_list;
        }

        /**
         * This returns the array itself, so changes by a caller are seen by every other reader of
         * this reply.
         */
        public Task[] getTask_file_list() {
            return task_file_list;
        }
    }

    public class Task {
        private int id;
        private String name;

        public Task(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
