package cn.com.milania.magnitymx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import cn.com.milania.magnitymx.live.CachedValue;
import cn.com.milania.magnitymx.live.LivePresenter;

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
}
