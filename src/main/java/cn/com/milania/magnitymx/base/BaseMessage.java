/*
 * Pairs an integer message id with an object given at construction; the id can be read and
 * replaced.
 */
package cn.com.milania.magnitymx.base;

public class BaseMessage {

    private int mId;
    private Object mObject;

    public BaseMessage(int id, Object object) {
        mId = id;
        mObject = object;
    }

    public void setMessage(int id) {
        mId = id;
    }

    public int getMessage() {
        return mId;
    }
}
