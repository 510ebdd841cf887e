/*
 * Connects a MagDevice to the simulated USB camera and checks the whole link. The test forces the
 * simulator to hand out channel 0, and the reported result arrives through a callback only once
 * the main looper runs. The camera on channel 0 exists while the device is connected and is gone
 * after disconnect.
 */
package cn.com.milania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.milania.sim.SimCamera;

@RunWith(RobolectricTestRunner.class)
public class MagDeviceTest {

    @Test
    public void aUsbCameraAllowedAndLinkedOnChannel0IsConnectedUntilDisconnect() {
        // The simulator's static next channel is saved and set to 0, then restored in finally so
        // later tests keep their numbering.
        int next = SimCamera.sNextChannel;
        SimCamera.sNextChannel = 0;
        try {
            MagDevice device = new MagDevice();
            // Starts at pending, so the check below proves the callback ran.
            int[] result = {MagDevice.CONN_PENDING};
            assertEquals(MagDevice.CONN_PENDING,
                    device.connectUsb(RuntimeEnvironment.getApplication(), SimCamera.USB_ID, r -> result[0] = r));
            shadowOf(Looper.getMainLooper()).idle(); // the user allows the USB access
            assertEquals(MagDevice.CONN_SUCC, result[0]);
            assertNotNull(SimCamera.get(0));
            device.disconnect();
            assertFalse(device.isConnected());
            // Disconnect frees channel 0 in the simulator.
            assertNull(SimCamera.get(0));
        } finally {
            SimCamera.sNextChannel = next;
        }
    }
}
