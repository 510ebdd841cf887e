/*
 * Reported state of a rectangular region: corners, name, alarm flag, emissivity, type, alarm
 * limits, measured average, maximum and minimum temperatures, and the maximum's position.
 */
package cn.com.milania.sdk.types;

public class RectROIReport {
    public int x0;
    public int y0;
    public int x1;
    public int y1;
    public String charROIName;
    public boolean isAlarm; //true:alarm, false:normal
    public float fEmissivity;
    public int intRoiType;
    public int intLowerAlarmTemp;
    public int intUpperAlarmTemp;
    public int intTextPos;
    public int intAveTemp;
    public int intMaxTemp;
    public int intMinTemp;
    public int intMaxPos;
    public int reserved1;
    public int reserved2;
}
