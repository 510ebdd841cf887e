/*
 * Tests the device list screen against the simulated cameras. Its online fragment lists cameras as
 * rows that are maps of text and check image, and selecting a row or leaving the screen sends a
 * SELECTED_DEVICE_CHANGED message over MsgBus, which the live view acts on. listenForSelection
 * records those messages, and waitFor polls with Host.run until the screens catch up, so each
 * assertion follows a wait. Receivers are unregistered right after the step they observe, so later
 * messages are not counted.
 */
package cn.com.milania.magnitymx.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.com.milania.magnitymx.Host;
import cn.com.milania.magnitymx.MainActivity;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.data.DeviceInfo;
import cn.com.milania.magnitymx.database.local.DeviceInfoRoomDatabase;
import cn.com.milania.magnitymx.dialog.DialogFragmentDeviceInfo;
import cn.com.milania.magnitymx.live.LivePresenter;
import cn.com.milania.magnitymx.util.ActivityUtils;
import cn.com.milania.magnitymx.util.MsgBus;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Host.HostSurfaceView.class)
public class DeviceListActivityTest {

    @Test
    public void listsOnlineCamerasAndSelectingOneTellsTheLiveView() throws Exception {
        ActivityController<MainActivity> main = Host.launch();
        final LivePresenter live = Host.field(main.get(), "mLivePresenter");
        // The main screen's live view must have a device before the device list is opened from it.
        waitFor(() -> live.getDeviceInfo() != null);
        main.get().findViewById(R.id.live_online_device_btn).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class, intent).setup();
        DeviceListActivity list = controller.get();
        final ListView online = ((OnlineDeviceFragment) list.getSupportFragmentManager().findFragmentById(R.id.device_online_list)).getListView();
        // Both simulated cameras must be listed before rows are read.
        waitFor(() -> online.getAdapter() != null && online.getAdapter().getCount() == 2);
        // Row order is not fixed, so the CX160 row's index is found first, and MX256 takes the
        // other of the two positions.
        int cx160 = "CX160 (simulated)".equals(row(online, 0).get("text")) ? 0 : 1;
        int mx256 = 1 - cx160;
        assertEquals("CX160 (simulated)", row(online, cx160).get("text"));
        assertEquals("MX256 (simulated)", row(online, mx256).get("text"));
        // the camera on the live view comes checked
        assertEquals(R.drawable.check, row(online, cx160).get("img"));

        final List<Intent> sent = new ArrayList<>();
        BroadcastReceiver receiver = listenForSelection(sent);
        // The click is handled on the main looper; unregistering right after keeps later
        // broadcasts out of sent.
        shadowOf(online).performItemClick(mx256);
        shadowOf(Looper.getMainLooper()).idle();
        MsgBus.getInstance().unregister(receiver);
        assertEquals(1, sent.size());
        // The message carries the chosen DeviceInfo as PARAMETER1 and 1 as PARAMETER2; leaving the
        // screen, in the other test, sends 0 instead.
        DeviceInfo selected = sent.get(0).getParcelableExtra("PARAMETER1");
        assertEquals("MX256 (simulated)", selected.getCameraName());
        assertEquals(1, sent.get(0).getIntExtra("PARAMETER2", 0));
        // the check stays on the chosen camera when the list is enumerated anew
        final Object before = online.getAdapter();
        // A new adapter object marks a fresh enumeration, so the wait compares identity with the
        // old adapter.
        waitFor(() -> online.getAdapter() != before);
        assertEquals(R.drawable.check, row(online, mx256).get("img"));
        assertEquals(R.drawable.uncheck, row(online, cx160).get("img"));

        // the live view takes and links the chosen camera, and the info dialog shows it
        waitFor(() -> live.getDeviceInfo() != null && "MX256 (simulated)".equals(live.getDeviceInfo().getCameraName())
                && live.getDeviceInfo().getSerialNo() == 25601);
        // The info action opens a dialog fragment; the fragment list is searched for it, and the
        // last match is kept.
        list.findViewById(R.id.action_device_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment info = null;
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragmentDeviceInfo) info = (DialogFragment) f;
        }
        assertEquals("MX256 (simulated)", ((TextView) info.getDialog().findViewById(R.id.device_name)).getText().toString());
        assertEquals("25601", ((TextView) info.getDialog().findViewById(R.id.device_serial_number)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) info.getDialog().findViewById(R.id.device_ip)).getText().toString());
        // once closed, the dialog takes no later device info
        TextView name = info.getDialog().findViewById(R.id.device_name);
        // The name view is held from before dismissal so its text can still be checked after a
        // SEND_DEVICE_INFO message.
        info.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        DeviceInfo other = new DeviceInfo();
        other.setCameraName("Other");
        MsgBus.getInstance().postMsg("SEND_DEVICE_INFO", "PARAMETER1", other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MX256 (simulated)", name.getText().toString());
        controller.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void listsOutliveTheirViewsAndLeavingTellsTheLiveViewTheSelection() {
        Application app = RuntimeEnvironment.getApplication();
        // Stores a camera in the local database before the screen opens.
        DeviceInfoRoomDatabase.getInstance(app).deviceInfoDao().insertDeviceInfo(
                new DeviceInfo("yard", 5, 0x1401A8C0, 0, 0, "", "", 0, 0, 0, "", "", false));
        // ActivityUtils.overlay starts the device list for the simulated CX160; the intent it
        // started is read back from the application shadow and used to build the screen.
        ActivityUtils.overlay(app, DeviceListActivity.class, 0, new DeviceInfo("CX160 (simulated)", -1, 1001, -1, null, 1, 1));
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        FragmentManager fm = controller.get().getSupportFragmentManager();
        final OnlineDeviceFragment online = (OnlineDeviceFragment) fm.findFragmentById(R.id.device_online_list);
        Fragment peer = fm.findFragmentById(R.id.device_peer_list);
        waitFor(() -> online.getListAdapter() != null);
        // The first adapter is kept so that a later enumeration can be told apart by identity.
        final Object enumerated = online.getListAdapter();
        assertNotNull(enumerated);

        final List<Intent> sent = new ArrayList<>();
        BroadcastReceiver receiver = listenForSelection(sent);
        // the views go, as on leaving the screen, and come back
        fm.beginTransaction().detach(online).detach(peer).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        MsgBus.getInstance().unregister(receiver);
        // Detaching alone sends exactly one selection message, naming CX160 and with 0 as
        // PARAMETER2, unlike the 1 that a row click sends.
        assertEquals(1, sent.size());
        assertEquals("CX160 (simulated)", ((DeviceInfo) sent.get(0).getParcelableExtra("PARAMETER1")).getName());
        assertEquals(0, sent.get(0).getIntExtra("PARAMETER2", 1));
        fm.beginTransaction().attach(online).attach(peer).commitNow();

        // the cameras are enumerated anew, and the local camera is listed once
        waitFor(() -> online.getListAdapter() != enumerated);
        assertNotSame(enumerated, online.getListAdapter());
        ExpandableListView peers = peer.getView().findViewById(R.id.expandable_list_view);
        assertEquals(1, peers.getExpandableListAdapter().getGroupCount());
        controller.pause().stop().destroy();
    }

    /** Registers a receiver that adds each SELECTED_DEVICE_CHANGED broadcast to sent. */
    private static BroadcastReceiver listenForSelection(final List<Intent> sent) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                sent.add(i);
            }
        };
        // Listens under the SELECTED_DEVICE_CHANGED action only.
        MsgBus.getInstance().register(receiver, "SELECTED_DEVICE_CHANGED");
        return receiver;
    }

    /**
     * Rows of the online list are maps; the tests read their "text" and "img" keys.
     */
    private static Map<?, ?> row(ListView list, int position) {
        return (Map<?, ?>) list.getAdapter().getItem(position);
    }

    private static void waitFor(BooleanSupplier done) {
        // Checks up to 800 times with Host.run(25) between checks and returns quietly if the
        // condition never holds, so the assertion after each call is what fails.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) Host.run(25);
    }
}
