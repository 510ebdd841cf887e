package cn.com.milania.magnitymx.dialog;

/**
 * Host callback when an alarm temperature is added at an index.
 */
public interface IRoiAlarmFeedback {
    void onAlarmTempAdded(int index, String caption, int type, int alarmTemp);
}
