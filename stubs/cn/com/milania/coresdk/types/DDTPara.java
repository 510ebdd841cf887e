// Stand-in for DDTPara of the camera SDK cn.com.milania.coresdk, which cannot be had here: the header of a loaded DDT frame; the app only creates it.
package cn.com.milania.coresdk.types;

public class DDTPara {
}
