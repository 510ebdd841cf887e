/*
 * Drives login through the settings screen against the HTTP server held by the Cloud rule, then
 * checks what the app keeps afterwards. Each test types credentials with Cloud.typeLogin and then
 * polls with Cloud.until, for up to 20 seconds, for an asynchronous effect before it asserts. A
 * successful login must save the user profile, the server URL and two cloud devices. A rejected
 * password must give exactly one failure toast. A failed device list after login must still count
 * as a successful login. The last test checks that a session survives cookies stripped of their
 * attributes.
 */
package cn.com.milania.magnitymx.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.com.milania.magnitymx.Cloud;
import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.data.UserInfo;
import cn.com.milania.magnitymx.database.cloud.CloudDevice;
import cn.com.milania.magnitymx.database.cloud.CloudDeviceRoomDatabase;
import cn.com.milania.magnitymx.http.api.ApiRequest;
import cn.com.milania.magnitymx.settings.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    @Rule
    public final Cloud mCloud = new Cloud();

    @Test
    public void loginAtTypedServerStoresUserAndCloudDevices() {
        // Clears user 7's device rows first, so the count of 2 awaited below can only come from
        // this login and not from rows an earlier test left.
        CloudDeviceRoomDatabase.getInstance(MagApp.getInstance()).cloudDeviceDao().deleteUserDevices(7);
        ActivityController<SettingsActivity> settings = Cloud.typeLogin(mCloud.server, "inspector", "inspect-123");
        // Device rows are written some time after login succeeds, so the test polls the DAO
        // instead of asserting at once.
        assertTrue(Cloud.until(() -> CloudDeviceRoomDatabase.getInstance(MagApp.getInstance())
                .cloudDeviceDao().loadUserDevices(7).length == 2, 20000));

        UserInfo user = MagApp.getLocalConfig().getUserInfo();
        assertTrue(user.isLogin());
        assertEquals(7, user.getUserId());
        assertEquals("line-team", user.getUserGroup());
        assertEquals(20, user.getUserRank());
        assertEquals(mCloud.server.url(), MagApp.getLocalConfig().getServerBasicURL());
        // The latest toast must be the success message, which the app shows from a string
        // resource.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loginSucc), ShadowToast.getTextOfLatestToast());
        assertEquals("inspector", ((TextView) settings.get().findViewById(R.id.settings_account_name)).getText().toString());

        CloudDevice[] devices = CloudDeviceRoomDatabase.getInstance(MagApp.getInstance()).cloudDeviceDao().loadUserDevices(7);
        // Sorting the two serial numbers makes the comparison independent of the order in which
        // the DAO returns rows.
        String[] serials = {devices[0].serialNumber, devices[1].serialNumber};
        Arrays.sort(serials);
        assertEquals("[16001, 25601]", Arrays.toString(serials));
    }

    @Test
    public void wrongPasswordIsReportedOnce() {
        Cloud.typeLogin(mCloud.server, "inspector", "wrong");
        assertTrue(Cloud.until(() -> ShadowToast.shownToastCount() > 0, 20000));
        // Waits on after the first toast appears, so that a second, duplicate failure toast would
        // still be caught by the count of 1.
        Host.run(500);

        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loginFail), ShadowToast.getTextOfLatestToast());
        assertFalse(MagApp.getLocalConfig().getUserInfo().isLogin());
    }

    @Test
    public void failedDeviceListAfterLoginIsNoLoginFailure() throws Exception {
        AtomicBoolean refused = new AtomicBoolean();
        // Host.field hands back the server's underlying HttpServer. Requests under /v1/device/
        // then reach this handler, which answers 500 with no body (length -1) and records that it
        // was hit.
        HttpServer http = Host.field(mCloud.server, "mServer");
        http.createContext("/v1/device/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            refused.set(true);
        });
        Cloud.typeLogin(mCloud.server, "inspector", "inspect-123");
        // Waiting on the flag rather than on a toast makes sure the device request was actually
        // refused before anything is checked.
        assertTrue(Cloud.until(refused::get, 20000));
        Host.run(500);

        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loginSucc), ShadowToast.getTextOfLatestToast());
        assertTrue(MagApp.getLocalConfig().getUserInfo().isLogin());
        // Scans every file in the app's log folder, because an uncaught exception from the failed
        // device list would be written there as "Crash in thread".
        for (File log : new File(Environment.getExternalStorageDirectory(), "milania/mx/log").listFiles()) {
            assertFalse(new String(Files.readAllBytes(log.toPath())).contains("Crash in thread"));
        }
    }

    /** A session whose cookies the server sets with only a name and value goes on working. */
    @Test
    public void cookiesWithoutAttributesKeepTheSession() {
        ApiRequest api = new ApiRequest(mCloud.server.url());
        // blockingFirst waits for the login reply, after which the stored cookie set holds this
        // session's cookies.
        api.userLoginRx("inspector", "inspect-123", "", "", "", "").blockingFirst();
        HashSet<String> plain = new HashSet<>();
        for (String cookie : MagApp.getLocalConfig().getmCookiesSet()) {
            // Keeping only the text before the first "; " reduces each cookie to its name=value
            // pair and drops any attributes.
            plain.add(cookie.split("; ")[0]);
        }
        // A second login holds another session and token until the plain cookies replace them.
        api.userLoginRx("inspector", "inspect-123", "", "", "", "").blockingFirst();
        // Restoring the first session's bare cookies must still let the device query for user 7
        // return the expected code.
        MagApp.getLocalConfig().setmCookiesSet(plain);
        assertEquals(200002, api.userDevicesGetRx(7).blockingFirst().getCode());
    }
}
