// Stand-in for MagUsb of the camera SDK cn.com.milania.sdk, which cannot be had here: USB access to
// the simulated USB camera (cn.com.milania.sim.SimCamera.USB_ID). A permission request is answered
// later on the main looper (granted, with the camera's handle); other ids fail.
package cn.com.milania.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.com.milania.sim.SimCamera;

public class MagUsb {
    private volatile boolean mOpen;

    /** status -1 granted (channel = USB handle), -2 failed, -4 detached; on the main looper. */
    public interface IUSBCallback {
        void usbResult(Context context, int status, int channel, MagDevice.IUsbConnCallback connCallback);
    }

    public void init(Context context) {
        mOpen = true;
    }

    /** -2 fail, -3 pending (the result comes through callback), otherwise the handle to link. */
    public int requestPermission(Context context, int usbfd, IUSBCallback callback,
                                 MagDevice.IUsbConnCallback connCallback) {
        if (!mOpen || usbfd != SimCamera.USB_ID) {
            return -2;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mOpen) {
                callback.usbResult(context, -1, usbfd, connCallback);
            }
        });
        return -3;
    }

    public void exit(Context context) {
        mOpen = false;
    }
}
