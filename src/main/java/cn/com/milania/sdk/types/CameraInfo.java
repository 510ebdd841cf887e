/*
 * Public mutable record of a camera's frame rates, sensor and video dimensions, and name strings.
 */
package cn.com.milania.sdk.types;

public class CameraInfo {
    public int intCurrentFPS;
    public int intMaxFPS;
    public int intFPAWidth;
    public int intFPAHeight;
    public int intVideoWidth;
    public int intVideoHeight;
    public String charName;
    public String charType;
}
