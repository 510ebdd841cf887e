/*
 * Holds eleven float correction parameters, fTemp through fExtrapara2, with no logic; unset fields
 * stay 0.
 */
package cn.com.milania.magnitymx;

public class CorrectionParaCompat {
    public float fTemp;
    public float fEmissivity;
    public float fDistance;
    public float fRH;
    public float fVisDistance;
    public float fRain;
    public float fSnow;
    public float fTaoFilter;
    public float fTaoAtm;
    public float fExtrapara1;
    public float fExtrapara2;
}
