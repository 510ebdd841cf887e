/*
 * Shows device groups in an expandable list, keeps a subtitle with the group count, and passes
 * header and child clicks to a PeerDevicePresenter that owns the data and the selection. The
 * presenter must be attached through setPresenter before onCreateView, because that method already
 * calls it and then calls start(). start() calls back initData and refreshData, and bus messages
 * call back addData, updateData and removeData. A long press on a single-device group offers Edit,
 * which opens an add/edit dialog, and Delete, which posts DELETE_DEVICE for the presenter to act
 * on.
 */
package cn.com.milania.magnitymx.online;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.adapter.DeviceExpandableListViewAdapter;
import cn.com.milania.magnitymx.data.DeviceInfo;
import cn.com.milania.magnitymx.device.DeviceGroup;
import cn.com.milania.magnitymx.dialog.DialogFragmentDeviceAddEdit;
import cn.com.milania.magnitymx.util.FragmentUtils;
import cn.com.milania.magnitymx.util.MsgBus;

import java.util.ArrayList;

public class PeerDeviceFragment extends Fragment
        implements IDeviceContract.IPeerView {


    private static final String TAG = "PeerDeviceFragment";

    private TextView mSubTitleTextView;
    /**
     * Group count shown in the subtitle: initData sets it, and addData and removeData add or
     * subtract one.
     */
    private int mDeviceGroupNum = 0;

    private ExpandableListView mExpandableListView;
    private DeviceExpandableListViewAdapter mExpandableListViewAdapter;

    private PeerDevicePresenter mPeerPresenter;

    private static final int MENU_EDIT = 0x01;
    private static final int MENU_DELETE = 0x02;
    /**
     * Group index captured in onCreateContextMenu and read back in onContextItemSelected; it stays
     * -1 until a menu has been built.
     */
    private int mMenuSelectedGroupPos = -1;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_device_expandable_list, container, false);
        mSubTitleTextView = root.findViewById(R.id.title);
        mExpandableListView = root.findViewById(R.id.expandable_list_view);

        // A device handed over through the activity intent becomes the current selection before
        // start() loads the list, but only when it is not an online device.
        DeviceInfo deviceInfo = (DeviceInfo) FragmentUtils.getResult(getActivity().getIntent());
        if (deviceInfo != null) {
            if (!deviceInfo.isOnlineDevice()) {
                mPeerPresenter.updateSelectedDeviceInfo(deviceInfo);
            }
        }

        // start() calls initData and refreshData on this view, which use both views found above,
        // so it must run after the lookups.
        mPeerPresenter.start();
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerForContextMenu(mExpandableListView);

        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // With childPos -1, getSelected returns a device only for single-device groups, so
                // a click on a cloud label header just expands or collapses without changing the
                // selection.
                DeviceInfo deviceInfo = mPeerPresenter.getSelected(groupPosition, -1);
                if (deviceInfo != null) {
                    mPeerPresenter.updateAdapter(groupPosition, -1, parent.getExpandableListAdapter());
                    mPeerPresenter.sendSelChangedMsgToAnotherListFragment();
                    mPeerPresenter.updateSelectedDeviceInfo(deviceInfo);
                    mPeerPresenter.notifyLiveWindow();
                }
                // Returning false keeps the list's default expand/collapse behaviour.
                return false;
            }
        });

        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Order matters: set the adapter highlight and the stored positions, tell the
                // other list fragment, update the current device, then post it to the live window;
                // a null from getSelected is ignored by updateSelectedDeviceInfo, so the previous
                // device is posted again.
                mPeerPresenter.updateAdapter(groupPosition, childPosition, parent.getExpandableListAdapter());
                mPeerPresenter.sendSelChangedMsgToAnotherListFragment();
                mPeerPresenter.updateSelectedDeviceInfo(mPeerPresenter.getSelected(groupPosition, childPosition));
                mPeerPresenter.notifyLiveWindow();
                return false;
            }
        });
    }

    @Override
    public void updateData(int groupPos, DeviceGroup deviceGroup) {
        // Needs the adapter created in initData, so this only works after start() has run.
        mExpandableListViewAdapter.updateData(groupPos, deviceGroup);
    }

    @Override
    public void addData(DeviceGroup deviceGroup) {
        // The count goes up by one per added group; for example, 3 groups become 4 and the
        // subtitle is reformatted with 4.
        mDeviceGroupNum++;
        mSubTitleTextView.setText(
                String.format(getResources().getString(R.string.peer_device_subtitle), mDeviceGroupNum));
        mExpandableListViewAdapter.addData(deviceGroup);
    }

    @Override
    public void initData(ArrayList<DeviceGroup> deviceGroups) {
        mDeviceGroupNum = deviceGroups.size();

        mSubTitleTextView.setText(
                String.format(getResources().getString(R.string.peer_device_subtitle), mDeviceGroupNum));

        // Each initData builds a new adapter that replaces the old one, so later refreshData calls
        // act on this list.
        mExpandableListViewAdapter = new DeviceExpandableListViewAdapter(getActivity(), deviceGroups);
        mExpandableListView.setAdapter(mExpandableListViewAdapter);
    }

    @Override
    public void refreshData(int groupPos, int childPos) {
        // Does nothing until both the list and an adapter exist.
        if (mExpandableListView != null && mExpandableListViewAdapter != null) {
            mExpandableListViewAdapter.setSelected(groupPos, childPos);
            int count = mExpandableListViewAdapter.getGroupCount();
            // Positions of -1 or past the end skip expansion; for example, with 5 groups a
            // restored position 2 expands group 2, while 7 only goes to setSelected.
            if (groupPos >= 0 && groupPos < count) {
                mExpandableListView.expandGroup(groupPos);
            }
        }
    }

    @Override
    public void removeData(int groupPos) {
        mDeviceGroupNum--;
        mSubTitleTextView.setText(
                String.format(getResources().getString(R.string.peer_device_subtitle), mDeviceGroupNum));

        mExpandableListViewAdapter.removeData(groupPos);
    }

    @Override
    public void setPresenter(IDeviceContract.IPeerPresenter presenter) {
        // Only a PeerDevicePresenter can be attached; another implementation makes this cast throw
        // ClassCastException.
        mPeerPresenter = (PeerDevicePresenter) presenter;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Writes the selected positions to shared preferences (the bundle is not used), then
        // stop() unregisters the receiver and stores the local devices.
        mPeerPresenter.saveSelected(null);
        mPeerPresenter.stop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter ignores outState and commits the positions to shared preferences instead.
        mPeerPresenter.saveSelected(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        // A long press on a child also yields its parent group, so the menu always refers to a
        // group.
        mMenuSelectedGroupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        DeviceGroup group = (DeviceGroup) mExpandableListViewAdapter.getGroup(mMenuSelectedGroupPos);
        // Only single-device groups get Edit and Delete; a cloud label group gets an empty menu.
        if (group.isDevice()) {
            menu.add(0, MENU_EDIT, 1, getResources().getString(R.string.deviceEditAction));
            menu.add(0, MENU_DELETE, 2, getResources().getString(R.string.deviceDelAction));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_EDIT:
                DeviceInfo info = ((DeviceGroup) mExpandableListViewAdapter.getGroup(mMenuSelectedGroupPos)).getmCurrentDeviceInfo();
                // The dialog gets the group's current device and the group index.
                DialogFragmentDeviceAddEdit d = DialogFragmentDeviceAddEdit.newInstance(info, mMenuSelectedGroupPos);
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    // The dialog's class name is used as its fragment tag.
                    d.show(getFragmentManager(), d.getClass().toString());
                }
                break;
            case MENU_DELETE:
                // Deletion goes through the bus: the presenter's receiver range-checks the index
                // and then calls removeData.
                MsgBus.getInstance().postMsg("DELETE_DEVICE", "PARAMETER1", mMenuSelectedGroupPos);
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }
}
