/*
 * Groups the float inputs for a correction step: distance, transmission, weather, visibility and
 * emissivity values.
 */
package cn.com.milania.sdk.types;

public class CorrectionPara {
    public float fDistance;
    public float fTaoAtm;
    public float fTaoFilter;
    public float fTemp;
    public float fRH;
    public float fSnow;
    public float fRain;
    public float fVisDistance;
    public float fEmissivity;
    public float fExtrapara1;
    public float fExtrapara2;
}
