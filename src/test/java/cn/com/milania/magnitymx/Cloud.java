/*
 * A JUnit ExternalResource that, when used as a rule, gives each test its own CloudServer with a
 * fresh temporary upload folder. It also holds static helpers that act as the user: logging in
 * through the settings screen and the login dialog, ending the server session, and waiting for a
 * condition. Each wait blocks the test thread and pumps the main looper in 20 ms steps, so the
 * app's callbacks are delivered while it waits.
 */
package cn.com.milania.magnitymx;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;
import cn.com.milania.magnitymx.database.cloud.CloudDeviceRoomDatabase;
import cn.com.milania.magnitymx.http.api.ApiRequest;
import cn.com.milania.magnitymx.http.api.CommonResponse;
import cn.com.milania.magnitymx.login.LoginDialog;
import cn.com.milania.magnitymx.settings.SettingsActivity;

/**
 * The cloud stand-in for a test, and what a user does to reach it. As a rule, it runs the stand-in
 * on a free port with its own upload folder for each test.
 */
public final class Cloud extends ExternalResource {

    /**
     * The TemporaryFolder is created and deleted by hand in before and after, so the folder exists
     * before the server starts and is removed only after the server stops.
     */
    private final TemporaryFolder mFolder = new TemporaryFolder();
    public File uploads;
    public CloudServer server;

    @Override
    protected void before() throws IOException {
        mFolder.create();
        uploads = mFolder.getRoot();
        server = start(uploads);
    }

    @Override
    protected void after() {
        server.stop();
        mFolder.delete();
    }

    public static CloudServer start(File uploads) throws IOException {
        // Port 0 leaves the choice of port to the server, and type reads the real one back through
        // port(). The data path is relative, so it resolves against the working directory.
        return new CloudServer(0, new File("stubs/cloud/data"), uploads);
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before the clock, so a condition that already holds returns
        // true at once; false comes only from a check made after the deadline.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Host.run(20);
        }
        return true;
    }

    /**
     * Opens the login dialog from the settings screen, types the server's address and port and the
     * user's name and password, and presses login. Returns the settings screen.
     */
    public static ActivityController<SettingsActivity> typeLogin(CloudServer server, String name, String password) {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().findViewById(R.id.settingsAccountLayout).performClick();
        // Idling runs the fragment transaction that shows the dialog, so findFragmentByTag can
        // find it under its class name.
        shadowOf(Looper.getMainLooper()).idle();
        type((LoginDialog) settings.get().getSupportFragmentManager().findFragmentByTag(LoginDialog.class.getName()),
                server, name, password);
        return settings;
    }

    /** Types the server's address and port and the user's name and password into the login dialog, and presses login. */
    public static void type(LoginDialog dialog, CloudServer server, String name, String password) {
        // The server listens on this machine, so the loopback address and the server's actual port
        // are typed in.
        View root = dialog.getView();
        root.findViewById(R.id.serverSettingMoreIndicator).performClick();
        ((EditText) root.findViewById(R.id.serverAddr)).setText("127.0.0.1");
        ((EditText) root.findViewById(R.id.serverPort)).setText(String.valueOf(server.port()));
        ((EditText) root.findViewById(R.id.userName)).setText(name);
        ((EditText) root.findViewById(R.id.userPwd)).setText(password);
        root.findViewById(R.id.loginButton).performClick();
    }

    /** The server ends the session (as a logout does) while the app still counts the user as logged in. */
    public static void endSession() {
        ApiRequest api = new ApiRequest(MagApp.getLocalConfig().getServerBasicURL());
        // Only the server is told: the callback ignores every outcome, and the local config still
        // records the user as logged in.
        api.userLogout("", "", "", "", new ApiRequest.ApiCallback() {
            public void success(CommonResponse response) {
            }

            public void fail(Throwable e) {
            }

            public void error() {
            }
        });
        // Each poll blocks on a fresh devices request for user 7 until the server answers with
        // code 400100, for up to 20 s.
        until(() -> api.userDevicesGetRx(7).blockingFirst().getCode() == 400100, 20000);
    }

    /** Logs in as the inspector (user 7) and waits until all of the user's cloud devices are stored. */
    public static void login(CloudServer server) {
        typeLogin(server, "inspector", "inspect-123");
        until(() -> MagApp.getLocalConfig().getUserInfo().isLogin(), 20000);
        // The device count comes from the server after login, and the wait ends once the Room
        // database holds that many devices for user 7, so the stored list matches the server's by
        // the time login returns.
        int devices = new ApiRequest(MagApp.getLocalConfig().getServerBasicURL()).userDevicesGetRx(7).blockingFirst().getData().getDevice_list().length;
        until(() -> CloudDeviceRoomDatabase.getInstance(MagApp.getInstance()).cloudDeviceDao().loadUserDevices(7).length == devices, 20000);
    }
}
