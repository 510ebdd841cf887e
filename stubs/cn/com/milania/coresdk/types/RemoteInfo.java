// Stand-in for RemoteInfo of the camera SDK cn.com.milania.coresdk, which cannot be had here: the camera's own settings; the app reads the serial number.
package cn.com.milania.coresdk.types;

public class RemoteInfo {
    public int serialNumber;
}
