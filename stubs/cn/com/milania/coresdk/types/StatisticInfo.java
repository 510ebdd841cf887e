// Stand-in for StatisticInfo of the camera SDK cn.com.milania.coresdk, which cannot be had here: statistics of a frame in milli-degC, positions y*fpaWidth+x.
package cn.com.milania.coresdk.types;

public class StatisticInfo {
    public int maxTemperature;
    public int minTemperature;
    public int aveTemperature;
    public int maxPos;
    public int minPos;
    public int aveNETDt;
}
