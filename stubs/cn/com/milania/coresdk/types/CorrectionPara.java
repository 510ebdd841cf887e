// Stand-in for CorrectionPara of the camera SDK cn.com.milania.coresdk, which cannot be had here: the measurement correction parameters (distance m, emissivity, ambient degC, humidity, ...).
package cn.com.milania.coresdk.types;

public class CorrectionPara {
    public float fDistance;
    public float fEmissivity;
    public float fTemp;
    public float fRH;
    public float fVisDistance;
    public float fRain;
    public float fSnow;
    public float fExtrapara1;
    public float fExtrapara2;
    public float fTaoAtm;
    public float fTaoFilter;
}
