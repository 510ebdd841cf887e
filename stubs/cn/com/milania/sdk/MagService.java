// Stand-in for MagService of the camera SDK cn.com.milania.sdk, which cannot be had here: discovery of
// network cameras, where the one simulated network camera (cn.com.milania.sim.SimCamera) answers at
// SimCamera.NET_ADDR.
package cn.com.milania.sdk;

import android.content.Context;

import cn.com.milania.sdk.types.EnumerationInfo;
import cn.com.milania.sim.SimCamera;

public class MagService {

    /** Asks the cameras to answer; returns how many do. getDevices enumerates by itself as well. */
    public static int enumCameras() {
        return 1;
    }

    /** Fills table[0..n-1] with new entries and returns n. */
    public static int getDevices(Context context, int port, int type, EnumerationInfo[] table) {
        if (table == null || table.length == 0) {
            return 0;
        }
        EnumerationInfo info = new EnumerationInfo();
        info.intVersion = 1;
        info.intCameraType = 0;
        info.intCameraIpOrUsbId = SimCamera.NET_IP;
        info.intControllerIp = 0;
        info.charCameraName = SimCamera.NET_NAME;
        info.charCameraMAC = "02:00:00:00:01:00";
        table[0] = info;
        return 1;
    }
}
