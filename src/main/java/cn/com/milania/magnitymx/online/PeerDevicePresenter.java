/*
 * Builds the device list, tracks the selection, and turns bus messages into calls on the view.
 * start() clears the list, then adds one group per label for the logged-in user's cloud devices,
 * then one group for each locally stored DeviceInfo; it restores the selected positions from
 * shared preferences and hands everything to the view. Between start() and stop() a
 * BroadcastReceiver registered on MsgBus handles list-update, add, edit and delete messages.
 * stop() unregisters that receiver, posts the current local device, and writes every single-device
 * group back to the local DAO.
 */
package cn.com.milania.magnitymx.online;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ExpandableListAdapter;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.adapter.DeviceExpandableListViewAdapter;
import cn.com.milania.magnitymx.data.DeviceInfo;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.data.UserInfo;
import cn.com.milania.magnitymx.database.cloud.CloudDevice;
import cn.com.milania.magnitymx.database.cloud.CloudDeviceDao;
import cn.com.milania.magnitymx.database.cloud.CloudDeviceRoomDatabase;
import cn.com.milania.magnitymx.database.local.DeviceInfoDao;
import cn.com.milania.magnitymx.database.local.DeviceInfoRoomDatabase;
import cn.com.milania.magnitymx.device.DeviceGroup;
import cn.com.milania.magnitymx.device.DeviceItem;
import cn.com.milania.magnitymx.util.LanguageUtils;
import cn.com.milania.magnitymx.util.MsgBus;
import cn.com.milania.magnitymx.util.SharedPreferencesUtils;
import cn.com.milania.magnitymx.util.Utils;
import cn.com.milania.magnitymx.util.log.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeerDevicePresenter implements IDeviceContract.IPeerPresenter {

    private static final String TAG = "PeerDevicePresenter";

    /**
     * Shared preference keys that hold the selected group and child index.
     */
    private static final String SELECTED_GROUP_POS = "SELECTED_GROUP_POS";
    private static final String SELECTED_CHILD_POS = "SELECTED_CHILD_POS";

    private IDeviceContract.IPeerView mPeerView;
    private Context mContext;

    /**
     * Passed to the view in initData; each entry is either a group of cloud devices sharing one
     * label or a single local device.
     */
    private ArrayList<DeviceGroup> mDeviceGroups;

    /**
     * A value of -1 means nothing is selected; updateAdapter, loadSelected and the list-clear
     * message set these values.
     */
    private int mSelectedGroupPos = -1;
    private int mSelectedChildPos = -1;
    /**
     * Last non-null device given to updateSelectedDeviceInfo; notifyLiveWindow posts it, and
     * stop() posts it as well.
     */
    private DeviceInfo mCurSelectedDevice;

    private CloudDeviceDao mCloudDeviceDao;
    private DeviceInfoDao mDeviceInfoDao;

    public PeerDevicePresenter(IDeviceContract.IPeerView view, Context context) {
        mPeerView = view;
        mContext = context;
        // Registers this presenter with the view; the fragment casts it back to this class.
        mPeerView.setPresenter(this);
        mDeviceGroups = new ArrayList<>();
    }

    @Override
    public void start() {
        // The receiver stays registered until stop() unregisters it.
        MsgBus.getInstance().register(mReceiver,
                new String[]{"UPDATE_DEVICE_LIST", "ADD_DEVICE",
                "EDIT_DEVICE", "DELETE_DEVICE",
                "UPDATE_ENUM_DEVICE_INFO"});

        // add login user's cloud devices to list
        LocalConfig localConfig = MagApp.getLocalConfig();
        // Clearing first keeps repeated start() calls from adding the same groups twice.
        mDeviceGroups.clear();

        if (mCloudDeviceDao == null) {
            mCloudDeviceDao = CloudDeviceRoomDatabase.getInstance(mContext).cloudDeviceDao();
        }

        UserInfo userInfo = localConfig.getUserInfo();
        if (userInfo.isLogin()) {
            // Cloud devices are loaded only when a user is logged in; otherwise the list holds
            // local devices only.
            CloudDevice[] cloudDevices = mCloudDeviceDao.loadUserDevices(userInfo.getUserId());
            HashMap<String, List<DeviceItem>> deviceItemHashMap = new HashMap<>();
            for (CloudDevice cloudDevice : cloudDevices) {
                // Only the online flag, name, serial number and device id come from the cloud
                // record; every other field gets a zero or empty value.
                DeviceItem deviceItem = new DeviceItem(cloudDevice.isOnline(), cloudDevice.getName(),
                        false, cloudDevice.getSerialNumber(), 0, "", 0.0, "", 0,
                        "", 0, 0, 0, 0.0, cloudDevice.deviceId);

                String label = "";
                // A null label is mapped to "" so that unlabeled devices share one bucket with
                // empty-labeled ones.
                if (cloudDevice.label == null) {
                    label = "";
                } else {
                    label = cloudDevice.label;
                }

                if (deviceItemHashMap.containsKey(label)) {
                    List<DeviceItem> targetList = deviceItemHashMap.get(label);
                    if (targetList != null) {
                        targetList.add(deviceItem);
                    }
                } else {
                    List<DeviceItem> targetList = new ArrayList<>();
                    targetList.add(deviceItem);
                    deviceItemHashMap.put(label, targetList);
                }
            }

            String defaultGroupName = LanguageUtils.getStringWithAppLocale(
                    MagApp.getInstance().getApplicationContext(), R.string.default_group_name);
            // HashMap iteration order is unspecified, so the cloud groups are not sorted by label.
            for (Map.Entry<String, List<DeviceItem>> entry : deviceItemHashMap.entrySet()) {
                // The empty key gets the localized default name; for example, labels null, "" and
                // "A" yield two groups: the default name and "A".
                String groupName = entry.getKey().equals("") ?
                        defaultGroupName : entry.getKey();
                // The cast holds because every list put into the map is created as an ArrayList
                // above.
                ArrayList<DeviceItem> itemList = (ArrayList<DeviceItem>) entry.getValue();
                DeviceGroup deviceGroup = new DeviceGroup(groupName, itemList);
                mDeviceGroups.add(deviceGroup);
            }
        }

        if (mDeviceInfoDao == null) {
            mDeviceInfoDao = DeviceInfoRoomDatabase.getInstance(mContext).deviceInfoDao();
        }

        // Local devices come after all cloud groups, so their group indices are offset by the
        // number of cloud groups.
        DeviceInfo[] deviceInfos = mDeviceInfoDao.loadAllDeviceInfo();
        for (DeviceInfo deviceInfo : deviceInfos) {
            DeviceGroup group = new DeviceGroup(deviceInfo);
            mDeviceGroups.add(group);
        }

        // Restoring the positions before the view calls lets refreshData highlight and expand the
        // saved selection.
        loadSelected(null);
        mPeerView.initData(mDeviceGroups);
        mPeerView.refreshData(mSelectedGroupPos, mSelectedChildPos);
    }

    @Override
    public void refresh() {

    }

    @Override
    public void stop() {
        MsgBus.getInstance().unregister(mReceiver);

        // A local device is posted with PARAMETER2 0 on stop; notifyLiveWindow posts with 1.
        if (mCurSelectedDevice != null && !mCurSelectedDevice.isOnlineDevice()) {
            MsgBus.getInstance().postMsg("SELECTED_DEVICE_CHANGED",
                    "PARAMETER1", mCurSelectedDevice, "PARAMETER2", 0);
        }

        if (mDeviceInfoDao == null) {
            mDeviceInfoDao = DeviceInfoRoomDatabase.getInstance(mContext).deviceInfoDao();
        }
        // flush() runs before the loop, which then inserts the DeviceInfo of every single-device
        // group; cloud groups are never written here.
        mDeviceInfoDao.flush();
        for (DeviceGroup group : mDeviceGroups) {
            if (group.isDevice()) {
                DeviceInfo deviceInfo = group.getmCurrentDeviceInfo();
                mDeviceInfoDao.insertDeviceInfo(deviceInfo);
            }
        }
    }

    @Override
    public void sendSelChangedMsgToAnotherListFragment() {
        // This receiver also gets the message, but it acts only on PARAMETER1 1, so 0 leaves its
        // own selection alone.
        MsgBus.getInstance().postMsg("UPDATE_DEVICE_LIST", "PARAMETER1", 0);
    }

    @Override
    public void updateSelectedDeviceInfo(DeviceInfo deviceInfo) {
        // A null device is ignored and the previous selection is kept.
        if (deviceInfo != null) {
            mCurSelectedDevice = deviceInfo;
            // 当前选中设备是云设备时候默认切换到云码流播放
            if (deviceInfo.ismIsCloud()) {
                // Selecting a cloud device also forces stream type 4; the cloud flag is committed
                // for every non-null device.
                SharedPreferencesUtils.putIntWithCommit("mStreamType", 4);
            }
            SharedPreferencesUtils.putBooleanWithCommit("mIsSelectedDeviceCloud",
                    deviceInfo.ismIsCloud());
        }
    }

    @Override
    public void notifyLiveWindow() {
        MsgBus.getInstance().postMsg("SELECTED_DEVICE_CHANGED",
                "PARAMETER1", mCurSelectedDevice, "PARAMETER2", 1);
    }

    @Override
    public DeviceInfo getSelected(int groupPos, int childPos) {
        // An out-of-range group, such as -1 or the size of the list, yields null.
        if (groupPos < 0 || groupPos >= mDeviceGroups.size()) {
            return null;
        }

        // 选中序列化设备
        DeviceGroup deviceGroup = mDeviceGroups.get(groupPos);
        // Single-device groups return their stored DeviceInfo whatever childPos is, which lets
        // header clicks with -1 select them.
        if (deviceGroup.isDevice()) {
            return deviceGroup.getmCurrentDeviceInfo();
        }

        // 选中在线设备
        if (childPos < 0 || childPos >= deviceGroup.getmDevices().size()) {
            return null;
        }

        DeviceItem deviceItem = deviceGroup.getmDevices().get(childPos);
        LocalConfig localConfig = MagApp.getLocalConfig();

        UserInfo userInfo = localConfig.getUserInfo();

        String serverAddr = localConfig.getServerAddr();

        // The default cloud address is used unless the configured server address is an IP literal.
        String cloudIp = DeviceInfo.DEFAULT_CLOUD_IP_STR;
        if (serverAddr != null && Utils.isIp(serverAddr)) {
            cloudIp = serverAddr;
        }

        // Integer.parseInt throws NumberFormatException when the serial number is not a decimal
        // int; the logged-in user's name and password are passed twice.
        return new DeviceInfo(deviceItem.getDevice_name(),
                Integer.parseInt(deviceItem.getSerial_number()),
                0, DeviceInfo.DEFAULT_CAM_CMD_PORT, DeviceInfo.DEFAULT_CAM_IMG_PORT, userInfo.getUserName(),
                userInfo.getUserPwd(), Utils.convertIpAddr(cloudIp), DeviceInfo.DEFAULT_CLOUD_CMD_PORT,
                DeviceInfo.DEFAULT_CLOUD_IMG_PORT, userInfo.getUserName(), userInfo.getUserPwd(), true);
    }

    @Override
    public void updateAdapter(int groupPos, int childPos, ExpandableListAdapter adapter) {
        // With any other adapter type, the stored positions are left unchanged.
        if (adapter instanceof DeviceExpandableListViewAdapter) {
            ((DeviceExpandableListViewAdapter) adapter).setSelected(groupPos, childPos);
            mSelectedGroupPos = groupPos;
            mSelectedChildPos = childPos;
        }
    }

    @Override
    public void saveSelected(Bundle bundle) {
        // The bundle is ignored, and both values are committed to shared preferences.
        SharedPreferencesUtils.putIntWithCommit(SELECTED_GROUP_POS, mSelectedGroupPos);
        SharedPreferencesUtils.putIntWithCommit(SELECTED_CHILD_POS, mSelectedChildPos);
    }

    @Override
    public void loadSelected(Bundle bundle) {
        // The default is -1 when no position has been saved, which means no selection.
        mSelectedGroupPos = SharedPreferencesUtils.getInt(SELECTED_GROUP_POS, -1);
        mSelectedChildPos = SharedPreferencesUtils.getInt(SELECTED_CHILD_POS, -1);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int groupPos;
            int param;
            switch (intent.getAction()) {
                case "UPDATE_DEVICE_LIST":
                    param = intent.getIntExtra("PARAMETER1", 0);
                    // PARAMETER1 1 clears the selection; refreshData(-1, -1) removes the highlight
                    // without expanding any group.
                    if (param == 1) { // delete all devices in device list
                        mCurSelectedDevice = null;
                        mSelectedGroupPos = -1;
                        mSelectedChildPos = -1;
                        mPeerView.refreshData(mSelectedGroupPos, mSelectedChildPos);
                    }
                    break;
                case "ADD_DEVICE":
                    DeviceInfo deviceInfo = intent.getParcelableExtra("PARAMETER1");
                    if (deviceInfo != null) {
                        // An added device becomes a new single-device group appended through the
                        // view.
                        DeviceGroup group = new DeviceGroup(deviceInfo);
                        mPeerView.addData(group);
                    }
                    break;
                case "EDIT_DEVICE":
                    deviceInfo = intent.getParcelableExtra("PARAMETER1");
                    if (deviceInfo != null) {
                        groupPos = intent.getIntExtra("PARAMETER2", 0);
                        // The index must be inside the list; for example, with 4 groups only 0 to
                        // 3 are accepted, and a missing extra reads as 0.
                        if (groupPos <= mDeviceGroups.size() - 1 && groupPos >= 0) {
                            DeviceGroup group = new DeviceGroup(deviceInfo);
                            mPeerView.updateData(groupPos, group);
                        }
                    }
                    break;
                case "DELETE_DEVICE":
                    groupPos = intent.getIntExtra("PARAMETER1", 0);
                    // The same range check applies here; the fragment's context menu supplies this
                    // index.
                    if (groupPos <= mDeviceGroups.size() - 1 && groupPos >= 0) {
                        mPeerView.removeData(groupPos);
                    }
                    break;
                case "UPDATE_ENUM_DEVICE_INFO":
                    try {
                        DeviceInfo parcelableExtra = intent.getParcelableExtra("PARAMETER1");
                    } catch (Exception e) {
                        LogUtils.e("Broadcast for 'update enum device info' exception");
                    }
                    break;
            }
        }
    };
}
