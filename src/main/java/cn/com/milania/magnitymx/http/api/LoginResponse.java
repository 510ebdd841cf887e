/*
 * Holds the login reply: the common code, message and description, plus a Data block naming the
 * user, the user's rank and ids, and the group name.
 */
package cn.com.milania.magnitymx.http.api;

public class LoginResponse extends CommonResponse {

    /**
     * This is null when the reply has no "data" key, for example on an error code.
     */
    private Data data;

    public LoginResponse(int code, String msg, String desc, Data data) {
        super(code, msg, desc);
        this.data = data;
    }

    public Data getData() {
        return data;
    }

    /**
     * Data is an inner, not static, class, so every instance refers to its enclosing
     * LoginResponse.
     */
    public class Data {
        private String name;
        // 用户等级 0/10/20
        private int rank;
        /**
         * userid and groupid are plain ints, so a missing key reads as 0, not as null.
         */
        private int userid;
        private int groupid;
        /**
         * group carries the group's name, while groupid carries its number.
         */
        private String group;

        public Data(String name, int rank, int userid, int groupid, String group) {
            this.name = name;
            this.rank = rank;
            this.userid = userid;
            this.groupid = groupid;
            this.group = group;
        }

        public String getName() {
            return name;
        }

        public int getRank() {
            return rank;
        }

        public int getUserid() {
            return userid;
        }

        public int getGroupid() {
            return groupid;
        }

        public String getGroup() {
            return group;
        }
    }
}
