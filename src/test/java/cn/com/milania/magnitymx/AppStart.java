/*
 * Drives one cold start from end to end and prints what happened rather than asserting it. It
 * prints the application class, the launched activity, how many services the app started, the
 * frames its SurfaceViews posted, a PNG of the window, and each log file with its size. Reading
 * the printed lines is how the run is checked.
 */
package cn.com.milania.magnitymx;

import android.app.Service;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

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
        // Sends logcat output to standard output, so the app's own log appears in the test output.
        ShadowLog.stream = System.out;
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        System.out.println("Launched: " + activity.getClass().getName());
        List<ServiceController<? extends Service>> services = Host.startServices();
        System.out.println("Services started: " + services.size());
        // Three seconds of real time let background work post its results and let the live view
        // draw frames.
        Host.run(3000);
        System.out.println("Frames drawn on the live view: " + Host.framesPosted(activity.getWindow().getDecorView()));
        File png = Host.screenshot(activity, new File("target/start/main-window.png"));
        System.out.println("Screenshot: " + png.getAbsolutePath());
        for (File log : new File(Environment.getExternalStorageDirectory(), "milania/mx/log").listFiles()) {
            System.out.println("Log file: " + log.getAbsolutePath() + " (" + log.length() + " bytes)");
        }
        // The activity is taken down through pause, stop and destroy, and then each started
        // service is destroyed.
        controller.pause().stop().destroy();
        services.forEach(ServiceController::destroy);
    }
}
