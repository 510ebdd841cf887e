package cn.com.milania.magnitymx.dialog;

/**
 * Host callback when the alarm temperatures of the ROI at an index are set.
 */
public interface IRoiAlarmFeedback {
    void onAlarmTempAdded(int index, String roiName, int lowerTemp, int higherTemp);
}
