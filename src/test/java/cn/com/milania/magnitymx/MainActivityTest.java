package cn.com.milania.magnitymx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Timer;
import java.util.TimerTask;

import cn.com.milania.magnitymx.data.DeviceInfo;
import cn.com.milania.magnitymx.live.CachedValue;
import cn.com.milania.magnitymx.live.LivePresenter;
import cn.com.milania.magnitymx.util.MsgBus;
import cn.com.milania.magnitymx.util.SharedPreferencesUtils;
import cn.com.milania.sim.SimCamera;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class MainActivityTest {

    @Test
    public void mainScreenPlaysTheSimulatedCamera() throws Exception {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        Host.run(2000);

        LivePresenter presenter = Host.field(activity, "mLivePresenter");
        assertTrue(presenter.isPlaying());
        CachedValue value = presenter.getCachedValueModel();
        assertTrue(value.mMaxTemp > value.mMinTemp);
        assertTrue(Host.framesPosted(activity.getWindow().getDecorView()) > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_show_type).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void anMxUsbCameraLinkedOnChannel0PlaysAndIsUnlinkedWhenTheScreenCloses() throws Exception {
        int next = SimCamera.sNextChannel;
        SimCamera.sNextChannel = 0;
        try {
            ActivityController<MainActivity> controller = Host.launch();
            // an MX camera on USB, selected as the app selects one, is allowed and linked on channel 0
            MsgBus.getInstance().postMsg("SELECTED_DEVICE_CHANGED", "PARAMETER1",
                    new DeviceInfo(SimCamera.USB_NAME, -1, SimCamera.USB_ID, 0, "", 1, 2), "PARAMETER2", 1);
            assertTrue(Cloud.until(() -> SimCamera.get(0) != null && SimCamera.get(0).isRunning(), 10000));
            controller.pause().stop().destroy();
            assertNull(SimCamera.get(0));
        } finally {
            SimCamera.sNextChannel = next;
        }
    }

    @Test
    public void theIdleMonitorOfACloudDeviceStopsWhenTheScreenIsLeftAndRunsOnReturn() throws Exception {
        SharedPreferencesUtils.putBooleanWithCommit("mIsSelectedDeviceCloud", true);
        ActivityController<MainActivity> controller = Host.launch();
        LivePresenter presenter = Host.field(controller.get(), "mLivePresenter");
        assertTrue(Cloud.until(presenter::isPlaying, 10000));
        Timer timer = Host.field(controller.get(), "mTimer");
        controller.pause().stop();
        // a cancelled timer takes no more tasks
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
        controller.start().resume();
        assertNotSame(timer, Host.field(controller.get(), "mTimer"));
        controller.pause().stop().destroy();
    }
}
