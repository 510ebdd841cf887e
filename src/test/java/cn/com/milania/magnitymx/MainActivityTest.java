/*
 * Robolectric tests that launch MainActivity through Host on a landscape 800x480 configuration and
 * check the live screen. The first lets the app run, then reads the presenter through Host.field
 * and checks three things: it is playing, its cached temperatures form a real range, and frames
 * have reached the window. The second marks the chosen device as a cloud device and drives the
 * lifecycle by hand. It checks that leaving the screen cancels the idle timer and that coming back
 * installs a new one. Each test ends with pause, stop and destroy.
 */
package cn.com.milania.magnitymx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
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

import cn.com.milania.magnitymx.live.CachedValue;
import cn.com.milania.magnitymx.live.LivePresenter;
import cn.com.milania.magnitymx.util.SharedPreferencesUtils;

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
        // The comparison is strict, so a reading where the maximum equals the minimum fails.
        assertTrue(value.mMaxTemp > value.mMinTemp);
        assertTrue(Host.framesPosted(activity.getWindow().getDecorView()) > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_show_type).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void theIdleMonitorOfACloudDeviceStopsWhenTheScreenIsLeftAndRunsOnReturn() throws Exception {
        // Written before launch so the activity already sees the cloud flag when it starts.
        SharedPreferencesUtils.putBooleanWithCommit("mIsSelectedDeviceCloud", true);
        ActivityController<MainActivity> controller = Host.launch();
        LivePresenter presenter = Host.field(controller.get(), "mLivePresenter");
        assertTrue(Cloud.until(presenter::isPlaying, 10000));
        // The timer is read only after playback has begun, so it is the instance that stop must
        // cancel.
        Timer timer = Host.field(controller.get(), "mTimer");
        controller.pause().stop();
        // a cancelled timer takes no more tasks
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
        controller.start().resume();
        // Resume must create a new Timer, because the cancelled one would throw on its next
        // schedule call.
        assertNotSame(timer, Host.field(controller.get(), "mTimer"));
        controller.pause().stop().destroy();
    }
}
