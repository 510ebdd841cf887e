/*
 * Mutable holder for a camera's name, type, frame rates and two width/height pairs.
 */
package cn.com.milania.magnitymx;

public class CameraInfoCompat {
    public String name;
    public String type;
    public int curFps;
    public int maxFps;
    public int bmpWidth;
    public int bmpHeight;
    public int fpaWidth;
    public int fpaHeight;
}
