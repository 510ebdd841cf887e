/*
 * Public-field record identifying one camera by version, type, IP-or-USB id, controller IP, name
 * and MAC.
 */
package cn.com.milania.sdk.types;

public class EnumerationInfo {
    public int intVersion;
    public int intCameraType;
    public int intCameraIpOrUsbId;
    public int intControllerIp;
    public String charCameraName;
    public String charCameraMAC;
}
