/*
 * Robolectric test of the Room DAO for local devices. It clears the table, inserts a device and
 * renames it, then inserts a second device with the same serial number and MAC but a new IP. A
 * single row must remain, holding the second insert's name and IP.
 */
package cn.com.milania.magnitymx.database.local;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.milania.magnitymx.data.DeviceInfo;
import cn.com.milania.magnitymx.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoRoomDatabaseTest {

    @Test
    public void savesUpdatesAndLoadsDevice() {
        DeviceInfoDao dao = DeviceInfoRoomDatabase.getInstance(RuntimeEnvironment.getApplication()).deviceInfoDao();
        // Emptied first so the row count below doesn't depend on rows left by other tests.
        dao.flush();
        DeviceInfo device = new DeviceInfo("camera", 1234, Utils.convertIpAddr("192.168.1.20"), 0, "00:11", 0, 0);
        dao.insertDeviceInfo(device);
        device.setName("renamed");
        dao.updateDeviceInfo(device);
        assertEquals("renamed", dao.loadAllDeviceInfo()[0].getName());
        // Same serial 1234 and MAC as the first device; the assertions below show it replaces the
        // renamed row instead of adding a second one.
        dao.insertDeviceInfo(new DeviceInfo("camera", 1234, Utils.convertIpAddr("192.168.1.21"), 0, "00:11", 0, 0));

        DeviceInfo[] all = dao.loadAllDeviceInfo();
        assertEquals(1, all.length);
        assertEquals("camera", all[0].getName());
        assertEquals("192.168.1.21", Utils.convertIpAddr(all[0].getDeviceIp()));
        assertEquals(1234, all[0].getSerialNo());
    }
}
