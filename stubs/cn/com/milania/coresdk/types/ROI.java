// Stand-in for ROI of the camera SDK cn.com.milania.coresdk, which cannot be had here: a label of a saved picture: type 0 point, 1 line, 2 rect; sensor coordinates; milli-degC.
package cn.com.milania.coresdk.types;

public class ROI {
    public int type;
    public int targetType;
    public int maxTemp;
    public int minTemp;
    public int aveTemp;
    public int maxPos;
    public int minPos;
    public int x0;
    public int y0;
    public int x1;
    public int y1;
    public int color;
    public int lowerAlarmTemp;
    public int upperAlarmTemp;
    public int reserved1;
    public int reserved2;
    public int reserved3;
    public int reserved4;
    public float emissivity;
    public String name;
}
