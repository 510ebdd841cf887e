package cn.com.milania.sdk.types;

/**
 * Label record, also carried in MDT.labBuf.
 */
public class ROI {
    // Type of OSD label description structure
    public int type; // ROI Type. see const definition below
    public String name; // Name string
    public int x0; // The top left point coordinate
    public int y0;
    public int x1; // The bottom right coordinate
    public int y1;
    public float emissivity;
    public int aveTemp; // Unit: 0.1 degree C
    public int minTemp; // minimum temperature in ROI
    public int maxTemp; // maximum temperature in ROI
    public int lowerAlarmTemp; // Unit: 0.1 degree C
    public int upperAlarmTemp; // Unit: 0.1 degree C
    /**
     * Each position is a single int, and its packing of x and y is not defined here.
     */
    public int minPos; // The coordinate of the minimum temp
    public int maxPos; // The coordinate of the max temp
    public int targetType; // Project Specific Target Type ID
    public int color; // ROI color
    public int reserved1;
    public int reserved2;
    public int reserved3;
    public int reserved4;

    /**
     * Values for type. A new ROI defaults to 0, which is RoiPoint, not RoiNone.
     */
    public static final int RoiPoint = 0;
    public static final int RoiLine = 1;
    public static final int RoiRect = 2;
    public static final int RoiCircle = 3;
    public static final int RoiEllipse = 4;
    public static final int RoiNone = -1;
}
