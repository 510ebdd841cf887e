/*
 * Callbacks a network service sends to its observers: progress for one item, the finish of one
 * item with a result code, and counts after items are added.
 */
package cn.com.milania.magnitymx.media;

public interface NetworkServiceListener {
    public static final int EVENT_UPDATE = 0;
    public static final int EVENT_FINISH = 1;
    public static final int EVENT_ADD = 2;

    void onProgressUpdate(int action, String name, double progress, double totalProgress, int remainedNum);
    void onFinished(int action, String name, int resultCode, int remainedNum);
    void onItemsAdded(int action, int newNum, int oldNum, int sucNum, int failNum);
}
