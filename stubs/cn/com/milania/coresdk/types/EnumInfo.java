// Stand-in for EnumInfo of the camera SDK cn.com.milania.coresdk, which cannot be had here: one attached camera found by MagDevice.getDevices (USB id and name).
package cn.com.milania.coresdk.types;

public class EnumInfo {
    public int id;
    public String name;
}
