/*
 * Flat, unvalidated parameter set: header values, camera identity, measurement conditions,
 * temperature unit and display enhancement settings.
 */
package cn.com.milania.sdk.types;

public class DDTPara {
    public int version;
    public long fileTime;
    public int fpaWidth;
    public int fpaHeight;
    public String cameraName;
    public String cameraType;
    public int serialNumber;
    public float emissivity;
    public float objDistance;
    public float airTemp;
    public float taoAtm;
    public float taoFilter;
    public int tempUnit;
    public float altitude;
    /**
     * Manual-enlarge limits and gray scales sit beside the auto-enlarge range and offsets whatever
     * this flag holds; nothing here enforces a link.
     */
    public boolean usingManualEnlarge;
    public int upperLimitTemp;
    public int lowerLimitTemp;
    public int grayScale1;
    public int grayScale2;
    public int autoEnlargeRange;
    public int brightOffset;
    public int contrastOffset;
    public int paletteIndex;
    public double longitude;
    public double latitude;
}
