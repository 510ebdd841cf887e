/*
 * Base of the live tests: it holds the launched MainActivity, its controller and its
 * LivePresenter, and adds helpers that act as a user and wait for the app. launch() must run
 * first, since every other helper reads activity or presenter. close() tears the activity down
 * after each test, so the next test starts from a fresh one. Waiting steps the main looper in 50
 * ms slices through Host.run instead of sleeping.
 */
package cn.com.milania.magnitymx.live;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MainActivity;
import cn.com.milania.sim.SimCamera;

/** The main screen playing the simulated camera, and what a user does on it, for the live tests. */
public abstract class LiveScreen {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected LivePresenter presenter;

    protected void launch() throws Exception {
        controller = Host.launch();
        activity = controller.get();
        // The presenter is read from the activity's private field by reflection.
        presenter = Host.field(activity, "mLivePresenter");
        until(presenter::isPlaying);
        // Lets 300 ms pass after playback starts so the first frames are drawn.
        Host.run(300);
    }

    /** Runs the main looper until the condition holds (frames come from other threads). */
    protected static void until(BooleanSupplier condition) {
        until(condition, 10000);
    }

    protected static void until(BooleanSupplier condition, long ms) {
        // The looper is stepped 50 ms at a time until the condition holds or the wall-clock limit
        // passes. The final assert rechecks, so a condition met on the last step passes and a
        // timeout fails the test.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Host.run(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** The simulated camera the live model plays (the truth the app's values are checked against). */
    protected SimCamera camera() throws Exception {
        // The model's device is either a coresdk MagDevice, whose mCamera field holds the
        // SimCamera, or another device whose mChannel selects the SimCamera.
        Object device = Host.field(Host.field(presenter, "mModel"), "mDevice");
        if (device instanceof cn.com.milania.coresdk.MagDevice) {
            return Host.field(device, "mCamera");
        }
        return SimCamera.get(Host.<Integer>field(device, "mChannel"));
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        // 200 ms after each click lets the handlers posted by the click run.
        Host.run(200);
    }

    @SuppressWarnings("unchecked")
    protected <T extends DialogFragment> T dialog(Class<T> type) {
        // Searches the activity's fragments and one level of their child fragments and returns the
        // first match; deeper nesting is not searched.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (type.isInstance(child)) {
                    return (T) child;
                }
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }
}
