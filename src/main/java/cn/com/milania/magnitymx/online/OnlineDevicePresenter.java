/*
 * Drives the online device list. A Timer posts an enumerate message every second, and the receiver
 * answers it by forcing the loader to run. Each finished load replaces the device list, keeps
 * camera names already shown for devices that are found again, and rebuilds the view's rows with a
 * check mark on the selected device. The selection is stored as a DeviceInfo and matched by name.
 * It is shared with the rest of the app through bus messages and survives recreation through a
 * Bundle. start and stop must be called in pairs.
 */
package cn.com.milania.magnitymx.online;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.Adapter;
import android.widget.SimpleAdapter;

import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.data.DeviceInfo;
import cn.com.milania.magnitymx.util.MsgBus;
import cn.com.milania.magnitymx.util.SharedPreferencesUtils;
import cn.com.milania.magnitymx.util.log.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class OnlineDevicePresenter implements IDeviceContract.IPresenter, LoaderManager.LoaderCallbacks<List<DeviceInfo>> {

    private IDeviceContract.IView mView;
    private LoaderManager mLoadManager;
    /**
     * Kept so refresh can force a reload. It is cleared on reset, which makes refresh a no-op.
     */
    private Loader mLoader;
    private Timer mTimer;
    private List<DeviceInfo> mDevices;
    private Context mContext;
    private DeviceInfo mCurSelectedDevice;
    private static final int LOADER_ID = 0x912;
    private static final String SELECTED_DEVICE = "SELECTED_DEVICE";
    /**
     * Snapshot of the list before the newest load, used only to carry camera names over.
     */
    private List<DeviceInfo> mPreviousDevices;


    public OnlineDevicePresenter(IDeviceContract.IView view, LoaderManager loaderManager, Context context) {
        mView = view;
        mContext = context;
        // Registers with the view at once, which is why the activity can create this object
        // without keeping a reference.
        mView.setPresenter(this);
        mLoadManager = loaderManager;
    }

    @Override
    public void start() {
        if (mDevices == null) {
            mDevices = new ArrayList<>();
        }
        // A selection restored from state or the intent is shown as a row until the first load
        // replaces mDevices.
        if (mCurSelectedDevice != null) {
            mDevices.add(mCurSelectedDevice);
        }

        // initLoader calls back into onCreateLoader. Starting the loader forces a first
        // enumeration, because onStartLoading calls forceLoad.
        mLoader = mLoadManager.initLoader(LOADER_ID, null, this);
        MsgBus.getInstance().register(mReceiver, new String[]{"ENUM_ONLINE_DEVICE", "UPDATE_DEVICE_LIST", "UPDATE_ENUM_DEVICE_INFO"});
        mTimer = new Timer();
        // The timer thread only posts a message; the reload itself starts in the receiver. The
        // first post comes after 500 ms, then one every 1000 ms.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MsgBus.getInstance().postEmptytMsg("ENUM_ONLINE_DEVICE");
            }
        }, 500, 1000);
    }

    @Override
    public void stop() {
        if (mLoadManager != null) {
            mLoadManager.destroyLoader(LOADER_ID);
        }

        // Assumes start ran first; otherwise mTimer is still null.
        mTimer.cancel();
        MsgBus.getInstance().unregister(mReceiver);

        if (mCurSelectedDevice != null && mCurSelectedDevice.isOnlineDevice()) {
            // On leaving, an online selection is posted with PARAMETER2 0. A click posts it with
            // 1.
            MsgBus.getInstance().postMsg("SELECTED_DEVICE_CHANGED", "PARAMETER1", mCurSelectedDevice, "PARAMETER2", 0);
        }
    }

    @Override
    public void refresh() {
        if (mLoader != null) {
            mLoader.forceLoad();
        }
    }

    @Override
    public DeviceInfo getSelected(final int position) {
        // Out-of-range positions return null. For example, with 3 devices position 2 returns the
        // last one and position 3 returns null.
        return mDevices != null && position <= mDevices.size() -1 ? mDevices.get(position) : null;
    }

    @Override
    public void sendSelChangedMsgToAnotherListFragment() {
        SharedPreferencesUtils.putBooleanWithCommit("mIsSelectedDeviceCloud", false);
        // This presenter's own receiver acts on UPDATE_DEVICE_LIST only when PARAMETER1 is 0, so
        // posting 1 leaves its own selection in place.
        MsgBus.getInstance().postMsg("UPDATE_DEVICE_LIST", "PARAMETER1", 1);
    }

    @Override
    public void updateSelectedDeviceInfo(final DeviceInfo info) {
        mCurSelectedDevice = info;
    }

    @Override
    public void notifyLiveWindow() {
        MsgBus.getInstance().postMsg("SELECTED_DEVICE_CHANGED", "PARAMETER1",  mCurSelectedDevice, "PARAMETER2", 1);
    }

    @Override
    public void updateListAdapter(final int selectedId, final Adapter adapter) {
        String[] adapterKeys = mView.getAdapterItemKeys();
        // Walks every row from last to first. The cast works because updateList builds each row as
        // a HashMap.
        for (int i = adapter.getCount() - 1; i != -1; i--) {
            HashMap<String, Object> item = (HashMap<String, Object>) adapter.getItem(i);
            if (i == selectedId) {
                item.put(adapterKeys[1], R.drawable.check);
            } else {
                item.put(adapterKeys[1], R.drawable.uncheck);
            }
        }

        if (adapter instanceof SimpleAdapter) {
            SimpleAdapter sa = (SimpleAdapter) adapter;
            sa.notifyDataSetChanged();
        }
    }

    @Override
    public void saveSelected(Bundle bundle) {
        if (bundle != null) {
            bundle.putParcelable(SELECTED_DEVICE, mCurSelectedDevice);
        }
    }

    @Override
    public void loadSelected(Bundle bundle) {
        if (bundle != null) {
            mCurSelectedDevice = bundle.getParcelable(SELECTED_DEVICE);
        }
    }

    @Override
    public Loader<List<DeviceInfo>> onCreateLoader(int id, Bundle args) {
        return new EnumOnlineDeviceTask(mContext);
    }

    private void updateList() {
        if (mDevices == null) {
            mView.updateDeviceListView(null);
        } else {
            String[] adapterKeys = mView.getAdapterItemKeys();
            List<Map<String, Object>> adapterList = new ArrayList<>();

            for (DeviceInfo deviceInfo : mDevices) {
                Map<String, Object> adapterItem = new HashMap<>();
                adapterItem.put(adapterKeys[0], deviceInfo.getCameraName());
                // Matched by name rather than by identity, so a new DeviceInfo for the same device
                // from a later load stays checked.
                adapterItem.put(adapterKeys[1], mCurSelectedDevice != null && deviceInfo.getName().equals(mCurSelectedDevice.getName()) ? R.drawable.check : R.drawable.uncheck);
                adapterList.add(adapterItem);
            }

            mView.updateDeviceListView(adapterList);
        }
    }

    @Override
    public void onLoadFinished(Loader<List<DeviceInfo>> loader, List<DeviceInfo> data) {
        // The previous list is copied before mDevices is replaced, so its names survive for the
        // merge below.
        if (mDevices != null) {
            if (mPreviousDevices == null) {
                mPreviousDevices = new ArrayList<>();
            } else {
                mPreviousDevices.clear();
            }
            for (DeviceInfo dev : mDevices) {
                mPreviousDevices.add(dev);
            }

            // Keep camera names already shown for devices found again
            if (mPreviousDevices.size() > 0) {
                for (DeviceInfo enumInfo : data) {
                    String enumDevName = enumInfo.getName();
                    for (DeviceInfo previousDev : mPreviousDevices) {
                        String previousDeviceName = previousDev.getName();
                        // For example, if device "A" was shown with camera name "Lab" and the new
                        // load also finds "A", the new entry takes "Lab". Devices not found again
                        // simply drop out.
                        if (previousDeviceName.equals(enumDevName)) {
                            enumInfo.setCameraName(previousDev.getCameraName());
                        }
                    }
                }
            }
        }

        mDevices = data;
        updateList();
    }

    @Override
    public void onLoaderReset(Loader<List<DeviceInfo>> loader) {
        // Once the loader is reset, refresh does nothing and updateList shows nothing until start
        // runs again.
        mLoader = null;
        mDevices = null;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "ENUM_ONLINE_DEVICE":
                    refresh();
                    break;
                case "UPDATE_DEVICE_LIST": {
                    int param = intent.getIntExtra("PARAMETER1", 0);
                    // Only 0 clears the selection and redraws. The 1 posted by
                    // sendSelChangedMsgToAnotherListFragment is ignored here.
                    if (param == 0) {
                        mCurSelectedDevice = null;
                        updateList();
                    }
                }
                break;
                case "UPDATE_ENUM_DEVICE_INFO": {
                    DeviceInfo devInfo = null;
                    try {
                        devInfo = intent.getParcelableExtra("PARAMETER1");
                    } catch (Exception e) {
                        LogUtils.e("Broadcast for 'update enum device info' exception");
                    }
                    // A failed or missing extra leaves devInfo null, and then the message is
                    // dropped.
                    if (mDevices == null || devInfo == null)
                        break;

                    for (DeviceInfo enumInfo : mDevices) {
                        String enumDevName = enumInfo.getName();
                        // Only the first device with a matching name is renamed.
                        if (devInfo.getName().equals(enumDevName)) {
                            enumInfo.setCameraName(devInfo.getCameraName());
                            break;
                        }
                    }
                }
                    break;
                default:
                    break;
            }
        }
    };
}
