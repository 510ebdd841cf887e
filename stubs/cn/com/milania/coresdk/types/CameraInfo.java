// Stand-in for CameraInfo of the camera SDK cn.com.milania.coresdk, which cannot be had here: the camera's name, type, frame rates and sizes (bitmap and sensor, after rotation).
package cn.com.milania.coresdk.types;

public class CameraInfo {
    public String name;
    public String type;
    public int curFps;
    public int maxFps;
    public int bmpWidth;
    public int bmpHeight;
    public int fpaWidth;
    public int fpaHeight;
}
