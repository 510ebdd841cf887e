/*
 * Round-trip test of DeviceInfo's Parcelable support. Two devices, built with different
 * constructors and setters, are written as one typed list into a single Parcel, read back through
 * DeviceInfo.CREATOR and compared as field strings. Sharing one parcel also checks that each
 * record reads exactly the bytes it wrote: a mismatch in the first would shift every field of the
 * second.
 */
package cn.com.milania.magnitymx.data;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoParcelTest {

    /** An online cloud camera and an offline camera, parceled one after the other, come back whole. */
    @Test
    public void devicesInAListComeBackWhole() {
        DeviceInfo online = new DeviceInfo("CX160", -1, 1001, -1, null, 1, 1);
        online.setmIsCloud(true);
        online.setWidthPixels(160);
        online.setHeightPixels(120);
        DeviceInfo offline = new DeviceInfo("yard", 5, 0x1401A8C0, 0, 0, "", "", 0, 0, 0, "", "", false);
        offline.setControllerIp(0x0101A8C0);
        offline.setMac("00:11:22:33:44:55");
        offline.setCommunicationType(2);
        offline.setUsbType(2);
        offline.setWidthPixels(256);
        offline.setHeightPixels(192);
        offline.setCameraName("yard east");

        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(Arrays.asList(online, offline));
        // Reading starts at the current position, which is the end of the written data until it is
        // rewound to 0.
        parcel.setDataPosition(0);
        List<DeviceInfo> copies = parcel.createTypedArrayList(DeviceInfo.CREATOR);
        // The copies are already built, so the parcel can go back to the pool before the
        // assertions.
        parcel.recycle();

        assertEquals(fields(online), fields(copies.get(0)));
        assertEquals(fields(offline), fields(copies.get(1)));
    }

    /**
     * Joins every compared getter into one space-separated string, so a failing assertion shows
     * all the differing fields at once. A newly parceled field needs adding here to be checked.
     */
    private static String fields(DeviceInfo d) {
        return d.getName() + " " + d.getSerialNo() + " " + d.isOnlineDevice() + " " + d.ismIsCloud() + " "
                + d.getDeviceIp() + " " + d.getControllerIp() + " " + d.getMac() + " " + d.getCommunicationType() + " "
                + d.getUsbType() + " " + d.getWidthPixels() + "x" + d.getHeightPixels() + " " + d.getCameraName() + " "
                + d.getmCamCmdPort() + " " + d.getDeviceUser() + " " + d.getCloudIp() + " " + d.getCloudUser();
    }
}
