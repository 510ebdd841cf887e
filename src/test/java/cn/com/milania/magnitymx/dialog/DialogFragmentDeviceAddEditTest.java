/*
 * Robolectric tests of the add-device dialog opened from DeviceListActivity. openAddDialog clicks
 * the add action, idles the main looper so the fragment transaction runs, then finds the dialog
 * fragment; fill types into one of its fields. One test enters an invalid and then a valid IP. It
 * checks the toast, that the dialog stays open on error, the saved row, and that a new list
 * activity reloads the row. The other test loops through incomplete entries that must each be
 * refused with their own message and leave the list unchanged.
 */
package cn.com.milania.magnitymx.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.data.DeviceInfo;
import cn.com.milania.magnitymx.database.local.DeviceInfoRoomDatabase;
import cn.com.milania.magnitymx.online.DeviceListActivity;
import cn.com.milania.magnitymx.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentDeviceAddEditTest {

    /**
     * Returns null when no DialogFragmentDeviceAddEdit was added, so the caller then fails with
     * NullPointerException on first use.
     */
    private static Dialog openAddDialog(DeviceListActivity list) {
        list.findViewById(R.id.action_online_add).performClick();
        // Without idling, the transaction started by the click has not run yet and no dialog
        // fragment would be found.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragmentDeviceAddEdit) return ((DialogFragmentDeviceAddEdit) f).getDialog();
        }
        return null;
    }

    private static void fill(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void addDialogSavesDeviceAndRejectsBadIp() {
        // Cleared so that the single saved row checked later is the one this test adds.
        DeviceInfoRoomDatabase.getInstance(RuntimeEnvironment.getApplication()).deviceInfoDao().flush();
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        Dialog dialog = openAddDialog(controller.get());
        // The last octet, 300, is above 255, so the entry must be refused with ipNotNumberError.
        fill(dialog, R.id.id_ip, "127.0.0.300");
        dialog.findViewById(R.id.id_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ipNotNumberError), ShadowToast.getTextOfLatestToast());
        // After a refusal the dialog stays open, with its fields kept, for correction.
        assertTrue(dialog.isShowing());

        fill(dialog, R.id.id_ip, "127.0.0.30");
        fill(dialog, R.id.id_cmd_port, "40001");
        fill(dialog, R.id.id_img_port, "40002");
        dialog.findViewById(R.id.id_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With a valid IP and numeric ports the dialog closes and the list gains one group.
        assertTrue(!dialog.isShowing());
        ExpandableListView peers = controller.get().findViewById(R.id.expandable_list_view);
        assertEquals(1, peers.getExpandableListAdapter().getGroupCount());
        controller.pause().stop().destroy();

        DeviceInfo[] saved = DeviceInfoRoomDatabase.getInstance(RuntimeEnvironment.getApplication()).deviceInfoDao().loadAllDeviceInfo();
        assertEquals(1, saved.length);
        // No name was typed, so the saved name equals the IP string.
        assertEquals("127.0.0.30", saved[0].getName());
        assertEquals("127.0.0.30", Utils.convertIpAddr(saved[0].getDeviceIp()));
        assertEquals(40001, saved[0].getmCamCmdPort());
        assertEquals(40002, saved[0].getmCamImgPort());
        assertTrue(!saved[0].ismIsCloud());

        // the list comes back with the saved device
        ActivityController<DeviceListActivity> again = Robolectric.buildActivity(DeviceListActivity.class).setup();
        peers = again.get().findViewById(R.id.expandable_list_view);
        assertEquals(1, peers.getExpandableListAdapter().getGroupCount());
        again.pause().stop().destroy();
    }

    @Test
    public void addDialogRejectsIncompleteEntries() {
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        ExpandableListView peers = controller.get().findViewById(R.id.expandable_list_view);
        // Counted before the dialog opens, so the final check shows that none of the refused cases
        // added a row, whatever the database already held.
        int stored = peers.getExpandableListAdapter().getGroupCount();
        Dialog dialog = openAddDialog(controller.get());
        // {serial number, IP, command port, expected message}; the last one is a cloud device
        String[][] cases = {
                {"", "", "33596", "snAndIpAllNullError"},
                {"99999999999", "", "33596", "snAndIpAllNullError"},
                {"", "127.0.0.30", "3359x", "portMustBeDigits"},
                {"", null, "33596", "snNotNullForCloudDevice"}};
        for (String[] c : cases) {
            // A null IP marks the cloud case: the switch is turned on instead of typing an IP, and
            // the IP field keeps the previous case's text.
            if (c[1] == null) {
                ((Switch) dialog.findViewById(R.id.id_connect_cloud)).setChecked(true);
            } else {
                fill(dialog, R.id.id_ip, c[1]);
            }
            // The fields keep their text between cases, so every case sets the serial number and
            // port again.
            fill(dialog, R.id.id_devicesn, c[0]);
            fill(dialog, R.id.id_cmd_port, c[2]);
            dialog.findViewById(R.id.id_ok).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Context app = RuntimeEnvironment.getApplication();
            // The expected message is looked up by resource name: for example, "portMustBeDigits"
            // resolves to that string's id. The table can therefore hold names instead of ids.
            assertEquals(app.getString(app.getResources().getIdentifier(c[3], "string", app.getPackageName())), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        assertEquals(stored, peers.getExpandableListAdapter().getGroupCount());
    }
}
