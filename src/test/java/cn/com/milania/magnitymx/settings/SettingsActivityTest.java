/*
 * Drives the settings screen and its sub-screens: camera rotation, language and about. A
 * before-method points the update check at the cloud stub, so opening settings finds a newer
 * version. Two helpers open settings while waiting for that check and read the offered update
 * notes. The language test relies on the stored locale changing both strings from resources and
 * the update notes fetched from the site.
 */
package cn.com.milania.magnitymx.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import cn.com.milania.magnitymx.C;
import cn.com.milania.magnitymx.Cloud;
import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.MainActivity;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.login.LoginDialog;
import cn.com.milania.magnitymx.settings.camera.CameraActivity;
import cn.com.milania.magnitymx.settings.language.LanguageActivity;
import cn.com.milania.magnitymx.update.UpdateDialog;
import cn.com.milania.magnitymx.util.SharedPreferencesUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class SettingsActivityTest {

    @Rule
    public final Cloud mCloud = new Cloud();

    @Before
    public void startUpdateSite() {
        // The update host must be stored before any activity starts its version check; the
        // trailing slash joins it to relative paths.
        SharedPreferencesUtils.putStringWithCommit(C.AppUpdate.HOST_SETTING, mCloud.server.url() + "/");
    }

    /**
     * Clicks a view, runs the queued main-thread work, then pops the next intent the activity
     * started, or null if none.
     */
    private static Intent clickAndGetStarted(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the settings screen and waits for its update check. */
    private static SettingsActivity openSettings(Intent intent) {
        // A null intent is allowed and builds the activity without extras.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Runs background work in 25 ms steps until the new-version dot is shown or 200 rounds
        // (about 5 s) pass. It returns either way, so callers assert the visibility themselves.
        for (int i = 0; i < 200 && settings.findViewById(R.id.settingsNewVersionIndicator).getVisibility() != View.VISIBLE; i++) {
            Host.run(25);
        }
        return settings;
    }

    /** The notes of the update that the settings screen offers. */
    private static String updateNotes(SettingsActivity settings) {
        settings.findViewById(R.id.settingsCheckForUpdatesLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by its class name as tag; if the click did not show it, dialog is
        // null and the next line throws.
        Fragment dialog = settings.getSupportFragmentManager().findFragmentByTag(UpdateDialog.class.getName());
        return ((TextView) dialog.getView().findViewById(R.id.update_description)).getText().toString();
    }

    @Test
    public void mainSettingsActionOpensSettingsAndItsScreens() {
        ActivityController<MainActivity> main = Host.launch();
        // The intent started by the main screen's settings action is the one used to open
        // settings.
        SettingsActivity settings = openSettings(clickAndGetStarted(main.get(), R.id.action_settings));
        // the update site offers verCode 28, newer than the app's 27
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settingsNewVersionIndicator).getVisibility());
        assertEquals("Fixes a few faults.", updateNotes(settings));

        assertEquals(CameraActivity.class.getName(), clickAndGetStarted(settings, R.id.settingsCameraLayout).getComponent().getClassName());
        assertEquals(LanguageActivity.class.getName(), clickAndGetStarted(settings, R.id.settingsLanguagesLayout).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), clickAndGetStarted(settings, R.id.settingsAboutLayout).getComponent().getClassName());
        // logged out: the account row asks for a login instead of opening the account screen
        settings.findViewById(R.id.settingsAccountLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag(LoginDialog.class.getName()));
        // The main activity is torn down so it does not outlive this test's cloud rule.
        main.pause().stop().destroy();
    }

    @Test
    public void cameraScreenStoresTheRotation() {
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class).setup();
        // nothing stored yet: shown as 0 degrees
        assertTrue(((RadioButton) camera.get().findViewById(R.id.camera_rotate_0)).isChecked());
        camera.get().findViewById(R.id.camera_rotate_270).performClick();
        // Default 4 tells a missing key apart from a stored value; 270 degrees is stored as 3,
        // which fits one step per 90 degrees.
        assertEquals(3, SharedPreferencesUtils.getInt("rotate", 4));
        camera.pause().stop().destroy();

        // A new activity reads the stored value back, so the choice survives the screen being
        // closed.
        CameraActivity again = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.camera_rotate_270)).isChecked());
    }

    @Test
    public void languageScreenStoresTheLocaleAndScreensFollowIt() {
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        assertTrue(((RadioButton) language.findViewById(R.id.language_auto)).isChecked());
        language.findViewById(R.id.language_zh).performClick();
        assertEquals("zh", MagApp.getLocalConfig().getmAppLocale());
        // the app's screens are started afresh from the launcher activity
        Intent restart = shadowOf(language).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The clear-task flag drops the old screens, so they are not shown in the previous
        // language.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(language.isFinishing());

        SettingsActivity settings = openSettings(null);
        assertEquals("zh", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The stub's notes follow the stored locale, as well as the app's own strings.
        assertEquals("修复了若干问题。", updateNotes(settings));
        assertEquals("设置", settings.getTitle().toString());
        LanguageActivity shown = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        assertTrue(((RadioButton) shown.findViewById(R.id.language_zh)).isChecked());
        // Switching back to English means the locale does not carry over to the next test's
        // settings.
        shown.findViewById(R.id.language_en).performClick();
        assertEquals("Settings", openSettings(null).getTitle().toString());
    }

    @Test
    public void aboutShowsTheVersionName() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView version = about.findViewById(R.id.id_swVersion).findViewById(R.id.id_text2);
        // The version name shown is the app's own, 2.0.7, which is older than the 2.0.8 the stub
        // offers.
        assertEquals("2.0.7", version.getText().toString());
    }
}
