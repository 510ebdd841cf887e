/*
 * Checks the account screen and its logout against the cloud stub. After a login, the test stores
 * a device list as the cloud sync would and opens the screen. It asserts the shown name, group and
 * rank, and proves the session cookie works by fetching devices. After the logout menu item, the
 * screen finishes and the user is logged out, the stored devices remain, and the old session is
 * refused by the server.
 */
package cn.com.milania.magnitymx.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import cn.com.milania.magnitymx.Cloud;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.data.UserInfo;
import cn.com.milania.magnitymx.http.api.ApiRequest;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    @Rule
    public final Cloud mCloud = new Cloud();

    @Test
    public void showsAccountAndLogoutEndsTheServerSession() {
        Cloud.login(mCloud.server);
        // The user's cloud devices, as the cloud sync saves them, outlive the logout.
        UserInfo synced = UserInfo.load();
        // Two serials in one comma-separated string; after logout they read back as the array
        // [16001, 25601].
        synced.setDevices("16001,25601");
        synced.save();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals("inspector", ((TextView) account.findViewById(R.id.setting_account_name)).getText().toString());
        assertEquals("line-team", ((TextView) account.findViewById(R.id.setting_account_group)).getText().toString());
        assertEquals(account.getString(R.string.account_rank_20),
                ((TextView) account.findViewById(R.id.setting_account_rank)).getText().toString());

        ApiRequest api = new ApiRequest(MagApp.getLocalConfig().getServerBasicURL());
        // This call is made before logout, so the same request object can later show the server's
        // changed answer.
        assertEquals(200002, api.userDevicesGetRx(7).blockingFirst().getCode());
        shadowOf(account).clickMenuItem(R.id.account_logout);

        assertTrue(account.isFinishing());
        assertFalse(MagApp.getLocalConfig().getUserInfo().isLogin());
        assertEquals("[16001, 25601]", Arrays.toString(MagApp.getLocalConfig().getUserInfo().getDevices()));
        // The session's cookie no longer opens the user's data on the server.
        assertTrue(Cloud.until(() -> api.userDevicesGetRx(7).blockingFirst().getCode() == 400100, 10000));
    }
}
