package cn.com.milania.magnitymx;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app the way Android would: Robolectric creates MagApp from the manifest and
 * launches the launcher activity; the user allows what it asks for; the screen is saved.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        System.out.println("Launched: " + activity.getClass().getName());
        Host.grantPermissions(activity);
        Host.run(500);
        Host.createSurfaces(activity.getWindow().getDecorView());
        Host.run(3000);
        Host.grantPermissions(activity);
        System.out.println("Frames drawn on the live view: " + Host.framesPosted(activity.getWindow().getDecorView()));
        File png = Host.screenshot(activity, new File("target/start/main-window.png"));
        System.out.println("Screenshot: " + png.getAbsolutePath());
        controller.pause().stop().destroy();
    }
}
