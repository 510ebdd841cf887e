/*
 * Shows two device lists, online devices and peer devices, in fragment slots on one screen, with a
 * toolbar for going back, adding a device and opening device info. initView reuses any fragment
 * already in a slot, or adds a new one, and then builds one presenter per list. Each presenter
 * hooks itself into its fragment. The lists then run on their own and talk to each other through
 * the message bus.
 */
package cn.com.milania.magnitymx.online;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;

import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.base.BaseActivity;
import cn.com.milania.magnitymx.dialog.DialogFragmentDeviceAddEdit;
import cn.com.milania.magnitymx.dialog.DialogFragmentDeviceInfo;
import cn.com.milania.magnitymx.util.ActivityUtils;

public class DeviceListActivity extends BaseActivity {

    /**
     * Builds a bare instance with no extras; the shown code never uses it to start the screen.
     */
    public static DeviceListActivity newInstance() {
        return new DeviceListActivity();
    }

    @Override
    protected void setBeforeLayout() {
    }

    @Override
    protected int getActivityLayoutId() {
        return R.layout.activity_online_device_list;
    }

    private int getColor_(int resId) {
        return ContextCompat.getColor(this, resId);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // The toolbar is looked up first because the three click targets below are searched for
        // inside it.
        mToolbar = this.obtainView(R.id.onlineDeviceToolbar);

        // One listener serves all three toolbar buttons and branches on the clicked view's id.
        View.OnClickListener onClickListener = new MagOnClickListener();
        this.obtainView(mToolbar, R.id.toolbar_icon).setOnClickListener(onClickListener);
        this.obtainView(mToolbar, R.id.action_online_add).setOnClickListener(onClickListener);
        this.obtainView(mToolbar, R.id.action_device_info).setOnClickListener(onClickListener);

        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores fragments on its own, so a
        // fragment is added only when its slot is empty; this avoids stacking duplicates.
        mOnlineFragment = fm.findFragmentById(R.id.device_online_list);
        if (mOnlineFragment == null) {
            mOnlineFragment = new OnlineDeviceFragment();
            ActivityUtils.addFragmentToActivity(fm, mOnlineFragment, R.id.device_online_list, false);
        }

        mPeerFragment = fm.findFragmentById(R.id.device_peer_list);
        if (mPeerFragment == null) {
            mPeerFragment = new PeerDeviceFragment();
            ActivityUtils.addFragmentToActivity(fm, mPeerFragment, R.id.device_peer_list, false);
        }

        // The presenters must exist before the fragments create their views, because each
        // fragment's onCreateView calls its presenter. The constructor links the two by calling
        // setPresenter, so the new object needs no field here.
        new OnlineDevicePresenter((OnlineDeviceFragment)mOnlineFragment, getSupportLoaderManager(), DeviceListActivity.this);
        new PeerDevicePresenter((PeerDeviceFragment)mPeerFragment, DeviceListActivity.this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityUtils.setEffect(this, 0.8f,0.1f);
    }

    private Fragment mOnlineFragment;
    private Fragment mPeerFragment;
    private View mToolbar;

    private class MagOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.toolbar_icon:
                    onBackPressed();
                    break;

                case R.id.action_online_add: {
                    // Opens the add/edit dialog with no device and index -1, the arguments used
                    // here for adding rather than editing.
                    DialogFragmentDeviceAddEdit d = DialogFragmentDeviceAddEdit.newInstance(null, -1);
                    // The dialog's class string serves as the fragment tag.
                    d.show(getSupportFragmentManager(), d.getClass().toString());
                }
                break;

                case R.id.action_device_info: {
                    DialogFragmentDeviceInfo dlg = new DialogFragmentDeviceInfo();
                    dlg.show(getSupportFragmentManager(), dlg.getClass().toString());
                }
                break;

                default:
                    break;
            }
        }
    }

}
