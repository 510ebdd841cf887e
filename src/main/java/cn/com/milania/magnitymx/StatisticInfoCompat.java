/*
 * Holds whole-number temperature statistics and the positions of the maximum and minimum.
 */
package cn.com.milania.magnitymx;

public class StatisticInfoCompat {
    public int maxTemperature;
    public int minTemperature;
    public int aveTemperature;
    public int aveNETDt;
    public int maxPos;
    public int minPos;
}
