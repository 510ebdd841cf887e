/*
 * Checks the app-update dialog with the cloud stub as update host. The main screen's version check
 * stores the offer and shows UpdateDialog. Its button downloads the APK into the others folder and
 * starts the package installer on it. The settings test points the stored APK URL at a file the
 * stub lacks, and expects a timeout toast, no file and no started activity. The dialog helper
 * waits for the fragment and flushes the main thread before reading its view.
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
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import cn.com.milania.magnitymx.C;
import cn.com.milania.magnitymx.Cloud;
import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MainActivity;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.settings.SettingsActivity;
import cn.com.milania.magnitymx.util.SharedPreferencesUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class UpdateDialogTest {

    @Rule
    public final Cloud mCloud = new Cloud();
    /**
     * The download folder checked by both tests; it is expected to start empty.
     */
    private final File mOthers = new File(Environment.getExternalStorageDirectory(), "milania/mx/others");

    @Before
    public void setUp() {
        // Set before each test, since both tests start an update check against this host.
        SharedPreferencesUtils.putStringWithCommit(C.AppUpdate.HOST_SETTING, mCloud.server.url() + "/");
    }

    private static View dialog(FragmentActivity activity, Class<?> type) {
        // The wait's result is not asserted; if the fragment never appears, the cast below gets
        // null and getView throws.
        Cloud.until(() -> activity.getSupportFragmentManager().findFragmentByTag(type.getName()) != null, 20000);
        // Runs pending main-thread work so the dialog's view exists and holds its text.
        shadowOf(Looper.getMainLooper()).idle();
        return ((UpdateDialog) activity.getSupportFragmentManager().findFragmentByTag(type.getName())).getView();
    }

    @Test
    public void mainScreenOffersNewVersionAndInstallsItsDownloadedApk() throws Exception {
        MainActivity activity = Host.launch().get();
        View dialog = dialog(activity, UpdateDialog.class);
        // The check stores its result: has-new flag, version code 28 and the APK URL under the
        // update host.
        assertTrue(SharedPreferencesUtils.getBoolean("mxHasNew", false));
        assertEquals(28, SharedPreferencesUtils.getInt("verCode", 0));
        assertEquals(mCloud.server.url() + "/APPs/MAG-Mx-2.0.8.apk", SharedPreferencesUtils.getString("apkUrl", ""));
        assertEquals("New version 2.0.8", ((TextView) dialog.findViewById(R.id.update_title)).getText().toString());
        assertEquals("Fixes a few faults.", ((TextView) dialog.findViewById(R.id.update_description)).getText().toString());

        dialog.findViewById(R.id.update_button).performClick();
        // A one-element array, so the lambda can keep the last started intent.
        Intent[] install = new Intent[1];
        // Other started intents are skipped; only an ACTION_VIEW one ends the wait.
        assertTrue(Cloud.until(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(install[0].getAction()), 20000));

        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content://cn.com.milania.magnitymx.fileprovider/others/MAG-Mx-2.0.8.apk", install[0].getData().toString());
        // The installer gets read access to the content URI.
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Only the APK is left in the folder, so no temporary file remains.
        assertArrayEquals(new String[]{"MAG-Mx-2.0.8.apk"}, mOthers.list());
        assertArrayEquals(Files.readAllBytes(new File("stubs/cloud/data/APPs/MAG-Mx-2.0.8.apk").toPath()),
                Files.readAllBytes(new File(mOthers, "MAG-Mx-2.0.8.apk").toPath()));
    }

    /** The settings row offers the stored version; an APK the site no longer has is an error, not a file. */
    @Test
    public void missingApkIsReportedAndLeavesNoFile() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(Cloud.until(() -> settings.findViewById(R.id.settingsNewVersionIndicator).getVisibility() == View.VISIBLE, 20000));
        // Overwritten after the check finished, so the dialog offers an APK that the stub does not
        // serve.
        SharedPreferencesUtils.putStringWithCommit("apkUrl", mCloud.server.url() + "/APPs/MAG-Mx-2.0.7.apk");

        settings.findViewById(R.id.settingsCheckForUpdatesLayout).performClick();
        dialog(settings, UpdateDialog.class).findViewById(R.id.update_button).performClick();
        // The failed download is shown with the request-timeout string.
        assertTrue(Cloud.until(() -> settings.getString(R.string.requestTimeout).equals(ShadowToast.getTextOfLatestToast()), 20000));

        // The failure does not leave a partial file behind.
        assertEquals(0, mOthers.list().length);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
