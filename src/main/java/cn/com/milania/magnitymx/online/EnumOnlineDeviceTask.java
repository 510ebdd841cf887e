/*
 * Lists the devices that are online, as a support Loader, by merging the results of two SDK
 * enumerations into one list of DeviceInfo. Each start forces a fresh run on a worker thread.
 * Results are dropped once the loader is reset, and while it is stopped nothing is delivered.
 * Entries from the first SDK come first, then those from the second.
 */
package cn.com.milania.magnitymx.online;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import cn.com.milania.coresdk.MagDevice;
import cn.com.milania.coresdk.types.EnumInfo;
import cn.com.milania.magnitymx.data.DeviceInfo;
import cn.com.milania.magnitymx.util.TimeUtils;
import cn.com.milania.sdk.MagService;
import cn.com.milania.sdk.types.EnumerationInfo;

import java.util.ArrayList;
import java.util.List;

public class EnumOnlineDeviceTask extends AsyncTaskLoader<List<DeviceInfo>> {

    private Context mContext;

    public EnumOnlineDeviceTask(Context ctx) {
        super(ctx);
        // Keeps the application context so a loader that outlives its activity does not hold on to
        // that activity.
        mContext = ctx.getApplicationContext();
    }

    @Override
    protected void onStartLoading() {
        // Nothing is cached, so every start, and every forceLoad from the presenter's timer, runs
        // a full enumeration.
        forceLoad();
    }

    @Override
    public List<DeviceInfo> loadInBackground() {
        // Enumeration is started, and there is a 100 ms pause before the table is read. Up to 128
        // entries fit, and the returned count limits the loop below.
        MagService.enumCameras();
        TimeUtils.delay(100);
        EnumerationInfo[] deviceInfoTable = new EnumerationInfo[128];
        int numberCamerasFound = MagService.getDevices(mContext, 33596, 2, deviceInfoTable);
        ArrayList<DeviceInfo> onlineDeviceList = new ArrayList<DeviceInfo>();

        for (int i = 0; i < numberCamerasFound; i++) {
            EnumerationInfo deviceInfo = deviceInfoTable[i];
            // Every entry starts with no USB type and is raised only for the matching camera type.
            int usbType = DeviceInfo.USBTYPE_NONE;
            // Camera type 1 maps to USB type 2; any other type maps to 0.
            if (deviceInfo.intCameraType == 1) {
                usbType = DeviceInfo.USBTYPE_MX;
            }

            DeviceInfo entry = new DeviceInfo(deviceInfo.charCameraName, DeviceInfo.INVALID_SN, deviceInfo.intCameraIpOrUsbId, deviceInfo.intControllerIp, deviceInfo.charCameraMAC, deviceInfo.intCameraType, usbType);
            onlineDeviceList.add(entry);
        }

        // The second SDK fills a list rather than an array, and its entries are added after those
        // of the first.
        ArrayList<EnumInfo> devices = new ArrayList<>();
        MagDevice.getDevices(mContext, 33596, 1, devices);
        for (EnumInfo device: devices) {
            // MagDevice entries get camera type 1, USB type 1, controller -1 and no MAC.
            DeviceInfo entry = new DeviceInfo(device.name, DeviceInfo.INVALID_SN, device.id, DeviceInfo.INVALID_IP, null, 1, DeviceInfo.USBTYPE_CX_160CORE);
            onlineDeviceList.add(entry);
        }

        return onlineDeviceList;
    }

    @Override
    public void deliverResult(List<DeviceInfo> data) {
        if (isReset()) {
            // The Loader has been reset; ignore the result.
            return;
        }

        // A Loader must not deliver its result after stopLoading() has been called.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels any load still running, so its result is never delivered.
        onCancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
    }
}
