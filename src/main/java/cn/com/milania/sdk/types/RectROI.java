/*
 * Rectangular region set by two corners, with a name, alarm temperature, text position, sampling
 * and emissivity settings.
 */
package cn.com.milania.sdk.types;

public class RectROI {
    public int x0;
    public int y0;
    public int x1;
    public int y1;
    public String charROIName;
    public int intAlarmTemp;
    public int intTextPos;
    public int bNonvolatile;
    public int intSamplePeriod;
    public int intEmissivity;
    public int reserved1;
    public int reserved2;
}
