package cn.com.milania.sdk.types;

/**
 * One object-recognition report, handed to MagDevice.IObjRecoCallBack; the app reads no field of it.
 */
public class ObjRecoInfo {
}
