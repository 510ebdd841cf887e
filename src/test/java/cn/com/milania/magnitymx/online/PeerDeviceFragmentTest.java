/*
 * Checks that the peer list of the device list screen shows the logged-in user's cloud devices
 * grouped by label. Groups for locally added cameras are skipped, and each other group becomes its
 * label mapped to the names and serials of its devices. A TreeMap sorts the labels, so the printed
 * map has a fixed order.
 */
package cn.com.milania.magnitymx.online;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeMap;

import cn.com.milania.magnitymx.Cloud;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.device.DeviceGroup;
import cn.com.milania.magnitymx.device.DeviceItem;

@RunWith(RobolectricTestRunner.class)
public class PeerDeviceFragmentTest {

    @Rule
    public final Cloud mCloud = new Cloud();

    @Test
    public void listsTheUsersCloudDevicesByLabel() {
        Cloud.login(mCloud.server);
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ExpandableListView list = activity.getSupportFragmentManager().findFragmentById(R.id.device_peer_list)
                .getView().findViewById(R.id.expandable_list_view);

        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        TreeMap<String, String> groups = new TreeMap<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (((DeviceGroup) adapter.getGroup(g)).isDevice()) continue; // a locally added camera
            StringBuilder devices = new StringBuilder();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                DeviceItem item = (DeviceItem) adapter.getChild(g, c);
                // Devices are appended with no separator between them; each group here holds one,
                // giving e.g. "CX160 16001".
                devices.append(item.getDevice_name()).append(' ').append(item.getSerial_number());
            }
            groups.put(((DeviceGroup) adapter.getGroup(g)).getmName(), devices.toString());
        }
        assertEquals("{north gate=CX160 16001, spare camera=MX256 25601}", groups.toString());
    }
}
