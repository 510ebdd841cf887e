/*
 * Holds maximum and minimum temperatures with their positions, an average temperature and
 * intAveNETDt.
 */
package cn.com.milania.sdk.types;

public class StatisticInfo {
    public int intAveNETDt;
    public int intMaxTemperature;
    public int intMaxPos;
    public int intMinTemperature;
    public int intMinPos;
    public int intAveTemperature;
}
