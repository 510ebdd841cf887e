/*
 * Holds the user's name, password, rank, group, ids, login flag and device list, stored through
 * SharedPreferencesUtils under their own keys. Instances come only from load(), which reads the
 * stored values, or from the Parcelable CREATOR, because the constructor is private. Changes stay
 * in memory until save() stages every key and commits once; the six-argument set and logout() call
 * save() themselves, while setLoginStatus, setDevices and the seven-argument set do not.
 * Parcelling carries every field except the device list, in a fixed order shared by writeToParcel
 * and CREATOR.
 */
package cn.com.milania.magnitymx.data;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.milania.magnitymx.util.SharedPreferencesUtils;

public class UserInfo implements Parcelable{

    private static final String ISLOGIN = "mIsLogin";
    private static final String USERNAME = "mUserName";
    private static final String USERPWD = "mUserPwd";
    private static final String USERRANK = "mUserRank";
    private static final String USERGROUP = "mUserGroup";
    private static final String USERID = "mUserId";
    private static final String GROUPID = "mGroupId";
    private static final String DEVICES = "mUserDevices";


    private int mIsLogin;
    private String mUserName;
    private String mUserPwd;

    private int mUserRank;

    private String mUserGroup;
    private int mUserId;
    private int mGroupId;

    private String mDevices;

    /**
     * Defaults for keys never written: not logged in, empty strings, rank 99, user and group ids
     * 0. The login flag and devices go in through setters because the constructor does not take
     * them.
     */
    public static UserInfo load()
    {
        int isLogin = SharedPreferencesUtils.getInt(ISLOGIN, 0);
        String userName = SharedPreferencesUtils.getString(USERNAME, "");
        String userPwd = SharedPreferencesUtils.getString(USERPWD, "");
        int userRank = SharedPreferencesUtils.getInt(USERRANK, 99);
        String group = SharedPreferencesUtils.getString(USERGROUP, "");
        int userId = SharedPreferencesUtils.getInt(USERID, 0);
        int groupId = SharedPreferencesUtils.getInt(GROUPID,0);

        UserInfo userInfo =  new UserInfo(userName, userPwd, userRank, group, userId, groupId);
        userInfo.setLoginStatus(isLogin != 0);
        userInfo.setDevices(SharedPreferencesUtils.getString(DEVICES, ""));
        return userInfo;
    }

    /**
     * Every field is staged and then committed once, so all keys are written together.
     */
    public void save()
    {
        SharedPreferencesUtils.putInt(ISLOGIN, mIsLogin);
        SharedPreferencesUtils.putString(USERNAME, mUserName);
        SharedPreferencesUtils.putString(USERPWD, mUserPwd);
        SharedPreferencesUtils.putInt(USERRANK, mUserRank);
        SharedPreferencesUtils.putString(USERGROUP, mUserGroup);
        SharedPreferencesUtils.putInt(USERID, mUserId);
        SharedPreferencesUtils.putInt(GROUPID,mGroupId);
        SharedPreferencesUtils.putString(DEVICES, mDevices);
        SharedPreferencesUtils.commit();
    }

    private UserInfo(String userName, String userPwd, int userRank, String userGroup, int userId, int groupId) {
        mUserName = userName;
        mUserPwd = userPwd;
        mUserRank = userRank;
        mUserGroup = userGroup;
        mUserId = userId;
        mGroupId = groupId;
    }

    public void setLoginStatus(boolean succ) {
        mIsLogin = succ?1:0;
    }

    public boolean isLogin() { return mIsLogin != 0; }

    public String getUserName() {
        return mUserName;
    }

    public int getUserRank() {
        return mUserRank;
    }

    public int getUserId() {
        return mUserId;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public String getUserGroup() {
        return mUserGroup;
    }

    /**
     * Null strings become empty strings. This form only updates memory and does not call save(),
     * so the values stay unsaved until save() is called.
     */
    public void set(String userName, String userPwd, int userRank, String userGroup, int userId,int groupId, String cookies) {
        mUserName = userName == null ? "":userName;
        mUserPwd = userPwd == null ? "":userPwd;
        mUserRank = userRank;
        mUserGroup = userGroup == null ? "":userGroup;
        mUserId = userId;
        mGroupId = groupId;
    }

    /**
     * Same null handling as the other form, but it ends with save(), which also writes the current
     * login flag and device list.
     */
    public void set(String userName, String userPwd, int userRank, String userGroup, int userId, int groupId) {
        mUserName = userName == null ? "":userName;
        mUserPwd = userPwd == null ? "":userPwd;
        mUserRank = userRank;
        mUserGroup = userGroup == null ? "":userGroup;
        mUserId = userId;
        mGroupId = groupId;
        save();
    }

    public void setDevices(String devices) {
        mDevices = devices;
    }

    /**
     * Splits the comma-separated device list, so a,b gives {a, b}; null or empty gives a
     * zero-length array, never null.
     */
    public String[] getDevices() {
        String[] result;
        if(mDevices != null && !mDevices.equals("")) {
            result = mDevices.split(",");
        } else {
            result = new String[0];
        }
        return result;
    }

    public String getUserPwd() {
        return mUserPwd;
    }

    /**
     * Clears login and sets rank and both ids to -1 and group to empty, keeping user name,
     * password and devices, then saves so the next load() sees the logged-out state.
     */
    public void logout() {
        mIsLogin = 0;
        mUserRank = -1;
        mUserGroup = "";
        mUserId = -1;
        mGroupId = -1;
        save();
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            int isLogin = source.readInt();
            String userName = source.readString();
            String userPwd = source.readString();
            int userRank = source.readInt();
            String userGroup = source.readString();
            int userId = source.readInt();
            int groupId = source.readInt();
            UserInfo userInfo = new UserInfo(userName, userPwd, userRank, userGroup, userId, groupId);
            userInfo.setLoginStatus(isLogin != 0);
            return userInfo;
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The login flag goes in as an int, read back with readInt in CREATOR; the seven writes here
     * must keep CREATOR's order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mIsLogin);//donot use writeBoolean
        dest.writeString(mUserName);
        dest.writeString(mUserPwd);
        dest.writeInt(mUserRank);
        dest.writeString(mUserGroup);
        dest.writeInt(mUserId);
        dest.writeInt(mGroupId);
    }

}
