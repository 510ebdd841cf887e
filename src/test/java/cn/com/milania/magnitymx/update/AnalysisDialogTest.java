/*
 * Checks the analysis button of the single-media screen with a CloudServer serving the stub data
 * folder as the update site. The first click must start the analysis app for the picture's path.
 * With activity resolution turned on, the same click finds no app and shows AnalysisDialog
 * instead. Its download button fetches the APK into the others folder and starts an install intent
 * through the file provider. The teardown stops the server and empties the provider's static root
 * cache, since each test gets new storage.
 */
package cn.com.milania.magnitymx.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import cloud.CloudServer;
import cn.com.milania.magnitymx.C;
import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.media.MediaSingleActivity;
import cn.com.milania.magnitymx.media.Shots;
import cn.com.milania.magnitymx.util.SharedPreferencesUtils;

/** The analysis button of the single media view: the analysis app, or else its download from the update site. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class AnalysisDialogTest {

    /**
     * Made fresh for each test and stopped in tearDown.
     */
    private CloudServer mServer;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; its url() then holds the chosen one.
        mServer = new CloudServer(0, new File("stubs/cloud/data"), null);
        // Stored before the activity is built, so the download reads this host.
        SharedPreferencesUtils.putStringWithCommit(C.AppUpdate.HOST_SETTING, mServer.url() + "/");
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        // The file provider keeps its roots for the process; the next test's storage lies elsewhere.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void opensThePictureInTheAnalysisAppOrDownloadsAndInstallsThatApp() throws Exception {
        String name = Shots.save("A");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaSingleActivity.class)
                .putStringArrayListExtra(MediaSingleActivity.MEDIANAMELIST, new ArrayList<>(Collections.singletonList(name)));
        MediaSingleActivity single = Robolectric.buildActivity(MediaSingleActivity.class, intent).setup().get();

        single.findViewById(R.id.id_btn_media_analysis).performClick();
        ShadowActivity.IntentForResult open = shadowOf(single).getNextStartedActivityForResult();
        // 297 is the request code this screen uses for the analysis app; the data URI is the
        // scheme plus the picture's absolute path.
        assertEquals(297, open.requestCode);
        assertEquals("thermoscope://" + new File(Shots.dir(), name).getAbsolutePath(), open.intent.getDataString());

        // without the app, the user is offered its download
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        single.findViewById(R.id.id_btn_media_analysis).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AnalysisDialog dialog = (AnalysisDialog) single.getSupportFragmentManager().findFragmentByTag(AnalysisDialog.class.getName());
        // Turned off again so that the install intent is recorded rather than refused.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        shadowOf(single).getNextStartedActivity(); // the first opening
        dialog.getView().findViewById(R.id.thermoscope_download_button).performClick();
        Intent install = null;
        // The download runs in the background; this polls in 50 ms steps, up to 200 times, until
        // an intent is started.
        for (int i = 0; i < 200 && install == null; i++) {
            Host.run(50);
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The provider path others maps to the app's milania/mx/others folder checked on the next
        // line.
        assertEquals("content://cn.com.milania.magnitymx.fileprovider/others/Thermoscope.apk", install.getDataString());
        assertArrayEquals(Files.readAllBytes(new File("stubs/cloud/data/APPs/Thermoscope.apk").toPath()),
                Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "milania/mx/others/Thermoscope.apk").toPath()));
        // The dialog closes once the install starts.
        assertNull(single.getSupportFragmentManager().findFragmentByTag(AnalysisDialog.class.getName()));
    }
}
