/*
 * Extends the base camera record by wrapping a CameraInfo and adding environment, enlargement,
 * location, lens and calibration values as plain public fields.
 */
package cn.com.milania.sdk.types;

public class CameraInfoEx {
    /**
     * Starts null until a caller assigns it, so reading base fields first throws
     * NullPointerException.
     */
    public CameraInfo baseInfo;
    public long timeCurrent;
    public float fEnvTemp;
    public int intAutoEnlargeRange;
    public int intContrastOffset;
    public int intBrightOffset;
    public float fObjDist;
    public int intEnlargeX1;
    public int intEnlargeX2;
    public int byteEnlargeY1;
    public int byteEnlargeY2;
    public double dblLongitude;
    public double dblLatitude;
    public float fAltitude;
    public String charLensName;
    public float fFocalLength;
    /**
     * Array fields are never allocated here and start null.
     */
    public int intCaliBlackbodyRange[];
    public long intCameraSN;
    public int[] intCamTemperature;
    public int bSubSectionEnlarge;
    public float fTaoAtm;
    public float fTaoFilter;
    public int intPaletteIndex;
    public int intTempUnit; //0:C, 1:F, 2:K
    public int intEmbededVisWidth;
    public int intEmbededVisHeight;
    public float fEmissivity;
    public int[] dwReserved0;
    public int[] dwReserved1;
    public int[] dwReserved2;
}
