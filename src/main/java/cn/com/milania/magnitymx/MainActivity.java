/*
 * Drives the main live-view screen. It wires a toolbar, a slide-out tune bar and a bottom bar to
 * an ILiveContract.IPresenter, which handles playback, capture and stitching and gives access to
 * the LocalConfig, and to a LiveFragment that shows the stream. Tune-bar taps open dialogs seeded
 * from LocalConfig, and their results come back through onFunctionOpened and onDataChanged, which
 * hand them to the presenter or store them in the config. onResume registers broadcast receivers
 * for wifi state and remote capture commands and onPause unregisters them, so the two must stay
 * paired. For a cloud device a Timer checks every second for ten minutes without a touch and,
 * through mHandler, stops play and shows a tips dialog whose answer may restart it.
 */
package cn.com.milania.magnitymx;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.milania.magnitymx.base.BaseActivity;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.dialog.DialogFragmentEmissivity;
import cn.com.milania.magnitymx.dialog.DialogFragmentPalette;
import cn.com.milania.magnitymx.dialog.DialogFragmentRoiSelection;
import cn.com.milania.magnitymx.dialog.DialogFragmentSlider;
import cn.com.milania.magnitymx.dialog.DialogFragmentStopPlayTips;
import cn.com.milania.magnitymx.dialog.DialogFragmentTaskManager;
import cn.com.milania.magnitymx.dialog.DialogFragmentTitleAboveList;
import cn.com.milania.magnitymx.dialog.DialogFragmentValue;
import cn.com.milania.magnitymx.dialog.ISettingsFeedback;
import cn.com.milania.magnitymx.http.update.UpdateRequest;
import cn.com.milania.magnitymx.live.ILiveContract;
import cn.com.milania.magnitymx.live.LiveFragment;
import cn.com.milania.magnitymx.live.LivePresenter;
import cn.com.milania.magnitymx.media.BitmapUtilities;
import cn.com.milania.magnitymx.media.MediaSingleActivity;
import cn.com.milania.magnitymx.media.MediaUtils;
import cn.com.milania.magnitymx.online.DeviceListActivity;
import cn.com.milania.magnitymx.scanner.ScanActivity;
import cn.com.milania.magnitymx.settings.SettingsActivity;
import cn.com.milania.magnitymx.task.ITaskParser;
import cn.com.milania.magnitymx.task.SqliteTask;
import cn.com.milania.magnitymx.task.SqliteTaskParser;
import cn.com.milania.magnitymx.update.DownloadPresenter;
import cn.com.milania.magnitymx.update.DownloadProgressDialog;
import cn.com.milania.magnitymx.update.UpdateDialog;
import cn.com.milania.magnitymx.update.UpdatePresenter;
import cn.com.milania.magnitymx.util.ActivityUtils;
import cn.com.milania.magnitymx.util.FileUtils;
import cn.com.milania.magnitymx.util.LocationUtils;
import cn.com.milania.magnitymx.util.MsgBus;
import cn.com.milania.magnitymx.util.SharedPreferencesUtils;
import cn.com.milania.magnitymx.util.log.LogUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the presenter's main-view callbacks, the ROI dialog callback, the settings-dialog
 * feedback, and the Handler callback used by the idle monitor.
 */
public class MainActivity extends BaseActivity implements DialogFragmentRoiSelection.IRoiSelectionChanged, ILiveContract.IMainView, ISettingsFeedback, Handler.Callback {

    private static final String TAG = "MainActivity";

    /**
     * Hosts the stream view; the presenter drives it after setView.
     */
    private LiveFragment mLiveFragment;
    /**
     * Every button and dialog result ends up here, and getLocalConfig() on it gives the settings
     * that seed the dialogs.
     */
    private ILiveContract.IPresenter mLivePresenter;

    private View mToolbar;
    /**
     * Its icon shows whether wifi is on the target network; onResume and the wifi receiver set it.
     */
    private ImageView mSettingsAction;
    private ImageView mShowTypeAction;
    private ImageView mMaxTraceAction;
    private ImageView mLogoTitle;
    private View mTunebarView;
    /**
     * Third row of the tune bar, shown or hidden only by the expand indicator.
     */
    private View mHiddenTunebar;
    private ImageView mTunebarExpandIndicator;
    /**
     * Whether the tune bar is slid in. It is saved in onSaveInstanceState and restored in
     * initView, so it survives rotation. The tune action changes it, and so does any touch outside
     * the bar and outside the capture, pause and online-device buttons.
     */
    private boolean isTunebarShown = false;
    /**
     * Toggled only by the expand indicator and not saved across recreation.
     */
    private boolean mTunebarExpanded = false;
    private ImageView mTuneAction;

    private ViewGroup mLiveBottomBar;
    private ImageView mRoiBtn;
    private ImageView mMediaBrowseBtn;
    private ImageView mCaptureBtn;
    private ImageView mCaptureOptBtn;
    /**
     * Set when a capture tap asks for the storage permission. In photo mode
     * onRequestPermissionsResult completes a capture only while this is true, and then clears it.
     */
    private boolean mIsCapturing;
    private ImageView mPauseBtn;

    private ImageView mOnlineDeviceBtn;
    /**
     * Read from shared preferences in onDeviceConnectedChanged. It selects the start/stop
     * behaviour of the pause button and enables the idle monitor.
     */
    private boolean mIsSelectedDeviceCloud = false;

    /**
     * Time of the last touch in ms. dispatchTouchEvent, onResume and startTimer refresh it, and
     * the timer task compares it with the current time.
     */
    private long mLastActionTime;
    private Timer mTimer;
    /**
     * A fresh task is built on every start, because a cancelled Timer cannot be scheduled again
     * and a TimerTask cannot be scheduled twice.
     */
    private ActionMonitorTimerTask mTimerTask;
    /**
     * True from the moment the idle tips dialog is shown until its answer arrives in
     * onDataChanged. It blocks further idle messages and stops onDeviceConnectedChanged from
     * starting the timer.
     */
    private boolean mShownTips;
    /**
     * Created along with the activity, so handleMessage runs on the main thread even when the
     * Timer thread sends the message.
     */
    private Handler mHandler = new Handler(this);

    /**
     * Both receivers are rebuilt and registered in each onResume and unregistered in onPause.
     */
    private BroadcastReceiver mPtzBroadcastReceiver = null;
    private BroadcastReceiver mWifiBroadcastReceiver = null;

    //用来接收升级信息
    private Observer mUpdateObserver;

    @Override
    protected int getActivityLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void setBeforeLayout() {
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        LogUtils.t("MainActivity::onCreate");

        // Restoring isTunebarShown here, before updateTunebar() below, makes the bar reappear in
        // the same state after a rotation.
        if (savedInstanceState != null) {
            //重启APP，横竖屏切换时也会重走oncreate
            isTunebarShown = savedInstanceState.getBoolean("isTunebarShown");
        }

        // 动态获取权限
        ActivityUtils.requestRuntimePermission(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION}, 0);

        // One click listener and one long-click listener serve all toolbar and bottom-bar buttons,
        // and both dispatch on the view id.
        MagOnClickListener clickListener = new MagOnClickListener();
        MagOnLongClickListener longClickListener = new MagOnLongClickListener();

        mToolbar = obtainView(R.id.mainToolbar);
        obtainView(mToolbar, R.id.toolbar_icon).setOnClickListener(clickListener);
        mSettingsAction = obtainView(mToolbar, R.id.action_settings);
        mSettingsAction.setOnClickListener(clickListener);
        mTuneAction = obtainView(mToolbar, R.id.action_tune);
        mTuneAction.setOnClickListener(clickListener);
        mShowTypeAction = obtainView(mToolbar, R.id.action_show_type);
        mShowTypeAction.setOnClickListener(clickListener);
        mShowTypeAction.setOnLongClickListener(longClickListener);
        // The show-type and max-trace buttons stay hidden, keeping their space, until
        // onDeviceConnectedChanged reports a connection.
        mShowTypeAction.setVisibility(View.INVISIBLE);

        mMaxTraceAction = obtainView(mToolbar, R.id.action_max_trace);
        mMaxTraceAction.setOnClickListener(clickListener);
        mMaxTraceAction.setVisibility(View.INVISIBLE);

        mLogoTitle = obtainView(mToolbar, R.id.toolbar_title);
        mLogoTitle.setOnClickListener(clickListener);

        // Every tune-bar item and the expand indicator share one listener that switches on the
        // view id.
        TunebarClickListener tunebarClickListener = new TunebarClickListener();
        mTunebarView = obtainView(R.id.tunebar);
        View btn = mTunebarView.findViewById(R.id.manual_stretch_layout);
        btn.setOnClickListener(tunebarClickListener);
        btn = mTunebarView.findViewById(R.id.isothermy_layout);
        btn.setOnClickListener(tunebarClickListener);
        btn = mTunebarView.findViewById(R.id.emissivity_layout);
        btn.setOnClickListener(tunebarClickListener);
        btn = mTunebarView.findViewById(R.id.color_palette_layout);
        btn.setOnClickListener(tunebarClickListener);
        btn = mTunebarView.findViewById(R.id.temperature_alarm_layout);
        btn.setOnClickListener(tunebarClickListener);
        btn = mTunebarView.findViewById(R.id.task_manager_layout);
        btn.setOnClickListener(tunebarClickListener);
        btn = mTunebarView.findViewById(R.id.base_image_layout);
        btn.setOnClickListener(tunebarClickListener);
        btn = mTunebarView.findViewById(R.id.barcode_scan_layout);
        btn.setOnClickListener(tunebarClickListener);

        btn = mTunebarView.findViewById(R.id.code_stream_layout);
        btn.setOnClickListener(tunebarClickListener);
        mHiddenTunebar = mTunebarView.findViewById(R.id.tune_third_layout);
        mTunebarExpandIndicator = mTunebarView.findViewById(R.id.tunebar_expand_indicator);
        mTunebarExpandIndicator.setOnClickListener(tunebarClickListener);
        // Applies the current isTunebarShown: false on a fresh start, or the restored value after
        // recreation.
        updateTunebar();

        // The listed flavors clear or replace the title image; any other flavor keeps the layout's
        // image.
        switch (BuildConfig.FLAVOR) {
            case "hidelogo":
            case "zhongxing":
                // 去掉标题
                ((ImageView) obtainView(mToolbar, R.id.toolbar_title)).setImageBitmap(null);
                break;
            case "skld":
                // 定制标题
                ((ImageView) obtainView(mToolbar, R.id.toolbar_title)).setImageResource(R.mipmap.logo_skld);
                break;
        }

        // The capture button gets both listeners: a tap captures or stops recording, and a long
        // press starts recording.
        mLiveBottomBar = obtainView(R.id.live_bottom_bar);
        mRoiBtn = obtainView(mLiveBottomBar, R.id.live_roi_btn);
        mMediaBrowseBtn = obtainView(mLiveBottomBar, R.id.media_browse_btn);
        mCaptureBtn = obtainView(mLiveBottomBar, R.id.live_capture_btn);
        mCaptureBtn.setOnLongClickListener(longClickListener);
        mCaptureOptBtn = obtainView(mLiveBottomBar, R.id.live_capture_opt_btn);
        mPauseBtn = obtainView(mLiveBottomBar, R.id.live_pause_btn);
        mOnlineDeviceBtn = obtainView(mLiveBottomBar, R.id.live_online_device_btn);

        mRoiBtn.setOnClickListener(clickListener);
        mMediaBrowseBtn.setOnClickListener(clickListener);
        mCaptureBtn.setOnClickListener(clickListener);
        mCaptureOptBtn.setOnClickListener(clickListener);
        mPauseBtn.setOnClickListener(clickListener);
        mOnlineDeviceBtn.setOnClickListener(clickListener);

        // MVP init
        mLiveFragment = (LiveFragment) getSupportFragmentManager().findFragmentById(R.id.mainView);
        // After recreation the FragmentManager has already restored the fragment into
        // R.id.mainView. A new one is added only when none is found, so a second copy is not
        // stacked on top.
        if (mLiveFragment == null) {
            mLiveFragment = new LiveFragment();
            ActivityUtils.addFragmentToActivity(getSupportFragmentManager(), mLiveFragment, R.id.mainView, false);
        }

        // start() runs before setView(), and setView receives both this activity for main-view
        // callbacks and the fragment for drawing.
        mLivePresenter = new LivePresenter(this);
        mLivePresenter.start();
        mLivePresenter.setView(this, mLiveFragment);

        // 开启定位服务
        LocationUtils.getInstance(MainActivity.this).openLocationSwitch();
        LocationUtils.getInstance(MainActivity.this).registerListener();

        //初始化更新逻辑
        mUpdateObserver = new Observer<Boolean>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean hasNew) {
                //根据更新结果初始化提示框
                boolean isForce = SharedPreferencesUtils.getBoolean("forceUpgrade", false);
                // A false result means no newer version, and nothing is shown.
                if (hasNew) {
                    int verCode = SharedPreferencesUtils.getInt("verCode", 0);
                    String verName = SharedPreferencesUtils.getString("verName", "");
                    boolean isForceUpgrade = SharedPreferencesUtils.getBoolean("forceUpgrade", false);
                    String apkUrl = SharedPreferencesUtils.getString("apkUrl", "");
                    String updateInfoTxt = SharedPreferencesUtils.getString("description", "");
                    String updateInfoTxtEn = SharedPreferencesUtils.getString("descriptionEn", "");
                    // A forced upgrade skips the choice dialog and opens the download dialog
                    // directly. The target file name is built from the format constant and the
                    // version name.
                    if (isForce) {
                        DownloadProgressDialog downloadProgressDialog = new DownloadProgressDialog();
                        String loadPath = String.format(C.AppUpdate.MX_APK_NAME_FORMAT, verName);
                        // The presenter is created with the dialog and the download path and URL,
                        // and is not stored in this class.
                        DownloadPresenter downloadPresenter = new DownloadPresenter(downloadProgressDialog, loadPath, apkUrl);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        if (null != fragmentManager) {
                            downloadProgressDialog.show(fragmentManager, downloadProgressDialog.getClass().getName());
                        }
                    } else {
                        // Without force, UpdateDialog lets the user decide; the description is
                        // passed in both languages.
                        UpdateDialog updateDialog = new UpdateDialog();
                        UpdatePresenter updatePresenter = new UpdatePresenter(updateDialog, verName, apkUrl, updateInfoTxt, updateInfoTxtEn);
                        updateDialog.show(getSupportFragmentManager(), updateDialog.getClass().getName());
                    }
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };

        UpdateRequest updateRequest = new UpdateRequest("");
        //恢复activity不走升级逻辑
        if (savedInstanceState == null) {
            updateRequest.checkForUpdate(mUpdateObserver);
        }

    }

    @Override
    protected void onResume() {
        // Reset here so that, if the timer restarts below, the ten-minute idle count starts at the
        // resume and not at the last touch before the pause.
        mLastActionTime = System.currentTimeMillis();
        super.onResume();
        // The idle monitor stopped in onPause runs again while the cloud device still plays.
        if (mIsSelectedDeviceCloud && mLivePresenter.isPlaying()) {
            startTimer();
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The platform returns a plain-text SSID wrapped in quotes. The substring test below works
        // either way, and upper-casing makes it case-insensitive.
        String ssid = wifiInfo.getSSID().toUpperCase().trim();
        Log.i(TAG, "onResume 连接到网络 " + ssid);

        // Only a match is handled here: the icon and the mIsPTZConnected flag are set, while a
        // non-match leaves both as they were. The wifi receiver clears them later on a disconnect
        // or a non-matching connect.
        boolean match = ssid.contains("HERO-RC");
        if (match) {
            Log.d(TAG, "connected to target wifi");
            mSettingsAction.setImageResource(R.drawable.settings_wifi);
            SharedPreferencesUtils.putBooleanWithCommit("mIsPTZConnected", true);
        }

        //显示最新拍摄的媒体图标
        File mediastorage = FileUtils.getMediaStorageDirectory(this);
        // When the storage directory is missing, the browse button keeps whatever image it had.
        if (mediastorage != null) {
            ArrayList<String> mediaList = new ArrayList<>();
            MediaUtils.updateFileList(MainActivity.this, mediaList);
            if (mediaList.size() > 0) {
                // Uses the first name from updateFileList, the same entry media_browse_btn opens
                // with mediaIndex 0, joined to the storage directory to give a full path.
                String pathname = mediaList.get(0);
                File newestFile = new File(mediastorage, pathname);
                updateBrowseBtnImage(newestFile.getAbsolutePath());
            }
            else{
                //默认背景
                mMediaBrowseBtn.setImageResource(R.mipmap.empty_photo);
            }
        }
        // Remote capture: a "ptz_command" broadcast whose int extra is 2 clicks the capture
        // button, so it runs the same checks as a tap. Any other value, or a missing extra read as
        // 0, is ignored.
        mPtzBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int nValue = intent.getIntExtra("ptz_command_value",0);

                if(nValue == 2) {

                    mCaptureBtn.performClick();
                }
            }
        };

        //注册广播接收PTZ命令，值为2 时拍照
        IntentFilter udpIntentFilter = new IntentFilter();
        udpIntentFilter.addAction("ptz_command");
        // Registered here and unregistered in onPause, so commands are handled only while the
        // screen is in the foreground.
        this.registerReceiver(mPtzBroadcastReceiver , udpIntentFilter);


        // Keeps the settings icon and the mIsPTZConnected preference in step with the wifi link. A
        // connect to a matching SSID sets them; a disconnect, a non-matching connect or wifi being
        // disabled clears them.
        mWifiBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.net.wifi.RSSI_CHANGED")) {
                    //signal strength changed
                    Log.i(TAG, "wifi信号强度变化");

                }

                if (intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
                    //wifi连接上与否
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if(info.getState().equals(NetworkInfo.State.DISCONNECTED)){
                        mSettingsAction.setImageResource(R.drawable.settings);
                        SharedPreferencesUtils.putBooleanWithCommit("mIsPTZConnected", false);
                        Log.i(TAG, "wifi断开");

                    }else if(info.getState().equals(NetworkInfo.State.CONNECTED)){
                        // Same SSID test as in onResume, but here a non-match also resets the icon
                        // and the flag.
                        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        String ssid = wifiInfo.getSSID().toUpperCase().trim();
                        Log.i(TAG, "连接到网络 " + ssid);

                        boolean match = ssid.contains("HERO-RC");
                        Log.d(TAG, "ssid:" + ssid + ", length:" + ssid.length() + ", match:" + match);
                        if (match) {
                            mSettingsAction.setImageResource(R.drawable.settings_wifi);
                            SharedPreferencesUtils.putBooleanWithCommit("mIsPTZConnected", true);
                        }
                        else{
                            mSettingsAction.setImageResource(R.drawable.settings);
                            SharedPreferencesUtils.putBooleanWithCommit("mIsPTZConnected", false);
                        }

                    }

                }

                if (intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")) {
                    // Defaults to disabled when the extra is absent, which clears the icon and the
                    // flag.
                    int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                    if (wifistate ==  WifiManager.WIFI_STATE_DISABLED){
                        //wifi当前是在断开状态
                        mSettingsAction.setImageResource(R.drawable.settings);
                        SharedPreferencesUtils.putBooleanWithCommit("mIsPTZConnected", false);
                        Log.i(TAG, "系统关闭wifi");
                    }
                    else if(wifistate == WifiManager.WIFI_STATE_ENABLED){
                        //wifi当前是在开启状态
                        Log.i(TAG, "系统开启wifi");
                    }
                }

            }
        };

        IntentFilter wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        this.registerReceiver(mWifiBroadcastReceiver, wifiIntentFilter);

        // Checked on every resume, so coming back in portrait while landscape is forced switches
        // the screen to landscape again.
        if (MagApp.mIsForceLandscape) {
            if (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the idle timer here keeps background time from counting as idle; onResume
        // restarts it for a cloud device that is still playing.
        stopTimer();

        // The fields keep the old objects, and onResume replaces them before the next
        // registration, so each pause unregisters exactly the receivers of the last resume.
        if (mPtzBroadcastReceiver != null) {
            this.unregisterReceiver(mPtzBroadcastReceiver);
        }
        if (mWifiBroadcastReceiver != null) {
            this.unregisterReceiver(mWifiBroadcastReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        // Location updates stop before super. Playback is stopped before the presenter itself is
        // shut down.
        LocationUtils.getInstance(MainActivity.this).unregisterListener();
        super.onDestroy();

        mLivePresenter.stopPlay();
        mLivePresenter.stop();
    }

    /**
     * INVISIBLE rather than GONE keeps the toolbar layout from shifting when a device connects or
     * drops.
     */
    private void setToolbarButtonVisibility(boolean visibility) {
        int flag = visibility ? View.VISIBLE : View.INVISIBLE;
        mShowTypeAction.setVisibility(flag);
        mMaxTraceAction.setVisibility(flag);
    }

    /**
     * Called on connection changes; it re-syncs the cloud flag, toolbar buttons, visible camera,
     * icons and idle timer with the current LocalConfig. For example, connected with show type 1
     * and the camera already allowed gives startVisibleCamera and the pip icon. Show type 1
     * without the permission leaves the camera to onRequestPermissionsResult, which starts it on a
     * grant.
     */
    public void onDeviceConnectedChanged(boolean bConnected) {
        mIsSelectedDeviceCloud = SharedPreferencesUtils.getBoolean("mIsSelectedDeviceCloud", false);
        setToolbarButtonVisibility(bConnected);

        if (bConnected && mLivePresenter.getLocalConfig().getShowType() == 1) {
            if (ActivityUtils.requestRuntimePermission(MainActivity.this, new String[]{Manifest.permission.CAMERA}, C.Request.CAMERA_REQ_CODE)) {
                mLivePresenter.startVisibleCamera();
            }
        } else {
            // Reached both on a disconnect and for show type 0, so a disconnect always stops the
            // phone camera.
            mLivePresenter.stopVisibleCamera();
        }

        if (bConnected) {
            if (mLivePresenter.getLocalConfig().isMaxTraceOn()) {
                mMaxTraceAction.setImageResource(R.mipmap.max_trace_on);
            } else {
                mMaxTraceAction.setImageResource(R.mipmap.max_trace_off);
            }
            if (mLivePresenter.getLocalConfig().getShowType() == 0) {
                mShowTypeAction.setImageResource(R.drawable.disp_mode_ironly);
            } else {
                mShowTypeAction.setImageResource(R.drawable.disp_mode_pip);
            }
        } else {
            // Child fragment 0 is hidden when the device drops.
            if (mLivePresenter.isChildFragmentVisible(0)) {
                mLivePresenter.hideChildFragment(0);
            }
        }

        // Shows the resume icon while paused and the pause icon otherwise, so the icon matches the
        // presenter after any connection change.
        if (mLivePresenter.isPause()) {
            mPauseBtn.setImageResource(R.drawable.resume);
        } else {
            mPauseBtn.setImageResource(R.drawable.pause);
        }

        // mShownTips keeps a reconnect from restarting the monitor while the tips dialog waits for
        // an answer.
        if (bConnected && mIsSelectedDeviceCloud && !mShownTips) {
            startTimer();
        }
    }

    /**
     * The presenter is created in initView, so nothing is stored here.
     */
    @Override
    public void setPresenter(ILiveContract.IPresenter presenter) {

    }

    /**
     * While stitching, the capture button becomes a stop button and the other bottom-bar buttons
     * are hidden; onStitchingStopped restores them.
     */
    @Override
    public void onStitchingStarted() {
        mCaptureBtn.setImageResource(R.mipmap.iv_stop);

        mMediaBrowseBtn.setVisibility(View.INVISIBLE);
        mRoiBtn.setVisibility(View.INVISIBLE);
        mPauseBtn.setVisibility(View.INVISIBLE);
        mOnlineDeviceBtn.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStitchingStopped() {
        mCaptureBtn.setImageResource(R.drawable.camera_capture);

        mMediaBrowseBtn.setVisibility(View.VISIBLE);
        mRoiBtn.setVisibility(View.VISIBLE);
        mPauseBtn.setVisibility(View.VISIBLE);
        mOnlineDeviceBtn.setVisibility(View.VISIBLE);
    }

    /**
     * The four numeric arguments go unchanged to the presenter; neither caller uses the return
     * value.
     */
    private boolean startStitching() {
        return mLivePresenter.startStitching(8000, 1000, 25000, 17);
    }

    /**
     * bSelected is true when called from onBackPressed and false when the capture button ends
     * stitching.
     */
    private void stopStitching(boolean bSelected) {
        mLivePresenter.stopStitching(bSelected);
    }

    // of the "ROI" dialog
    @Override
    public void onRoiSelectionChanged(int nRoiItemPosition) {
        // The list position from the ROI dialog is passed straight through as the ROI type.
        mLivePresenter.setRoiType(nRoiItemPosition);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each permission in the result is handled on its own by name, and the request code is not
        // checked, so a grant reaches the same branch whichever request asked for it. Denied
        // entries are skipped.
        LocalConfig localConfig = mLivePresenter.getLocalConfig();
        int basePermission = PackageManager.PERMISSION_GRANTED;
        for (int i = 0; i < permissions.length; ++i) {
            String permission = permissions[i];
            int value = grantResults[i];
            if (value != basePermission) {
                continue;
            }
            switch (permission) {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    LocationUtils.getInstance(MainActivity.this).registerListener();
                    break;
                case Manifest.permission.CAMERA:
                    // Both requests for the camera (the show-type button, and a connection in
                    // picture-in-picture) mean showing the phone camera, then the icon follows.
                    mLivePresenter.startVisibleCamera();
                    localConfig.setShowType(1);

                    // showType was just set to 1, so exchangeLogo ends on the pip drawable.
                    exchangeLogo(mShowTypeAction, R.drawable.disp_mode_pip, R.drawable.disp_mode_ironly, localConfig.getShowType() == 1);
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    // Completes a capture that was waiting for the storage permission. In both
                    // modes mIsCapturing gates it, so a grant with no pending capture takes no
                    // photo and starts no stitching.
                    if (localConfig.getCaptureMode() == 0) {
                        if (mIsCapturing) {
                            mLivePresenter.capturePhoto(localConfig.getShowType() == 1);
                            mCaptureBtn.invalidate();
                            mIsCapturing = false;
                        }
                    } else {
                        if (mIsCapturing && !mLivePresenter.isStitching()) {
                            startStitching();
                        }
                        mIsCapturing = false;
                    }
                    break;
                default:
                    break;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Animates an icon change. The button slides out (right in landscape, down in portrait). When
     * that ends, its image is set to resIdOn or resIdOff according to on, and it slides back in
     * from the opposite side, so the swap happens while the button is off-screen. Orientation is
     * read again at that point.
     */
    private void exchangeLogo(final ImageView btn, final int resIdOn, final int resIdOff, final boolean on) {
        Animation outAnimation;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            outAnimation = AnimationUtils.loadAnimation(this, R.anim.right_out);

        } else {
            outAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
        }
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (on) {
                    btn.setImageResource(resIdOn);
                } else {
                    btn.setImageResource(resIdOff);
                }
                // Drops the finished out animation before the in animation starts.
                btn.clearAnimation();
                btn.invalidate();

                Animation inAnimation;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in);
                } else {
                    inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.top_in);
                }
                btn.startAnimation(inAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        btn.startAnimation(outAnimation);
    }

    /**
     * Back closes child fragment 0 first, then 1. Only when neither is open does it stop any
     * running stitching and leave through the default handling.
     */
    @Override
    public void onBackPressed() {

        // main view
        boolean bSettingsChildFragmentVisible = mLivePresenter.isChildFragmentVisible(0);
        boolean bTaskChildFragmentVisible = mLivePresenter.isChildFragmentVisible(1);
        if (!bSettingsChildFragmentVisible && !bTaskChildFragmentVisible) {
            if (mLivePresenter.isStitching()) {
                stopStitching(true);
            }

            super.onBackPressed();

        } else if (bSettingsChildFragmentVisible) {
            mLivePresenter.hideChildFragment(0);
        } else if (bTaskChildFragmentVisible) {
            mLivePresenter.hideChildFragment(1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the tune-bar state is saved; initView reads it back.
        outState.putBoolean("isTunebarShown", isTunebarShown);
        super.onSaveInstanceState(outState);
    }

    /**
     * Every touch counts as activity for the idle monitor. Screen rectangles of the tune bar and
     * three bottom buttons come from getLocationOnScreen, so they can be compared with the raw
     * touch coordinates.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mLastActionTime = System.currentTimeMillis();
        boolean result;

        int[] location = {0, 0};
        mTunebarView.getLocationOnScreen(location);
        Rect rtTunebar = new Rect(location[0], location[1], location[0] + mTunebarView.getWidth(), location[1] + mTunebarView.getHeight());
        mCaptureBtn.getLocationOnScreen(location);
        Rect rtCaptureBtn = new Rect(location[0], location[1], location[0] + mCaptureBtn.getWidth(), location[1] + mCaptureBtn.getHeight());

        mOnlineDeviceBtn.getLocationOnScreen(location);
        Rect rtOnlineDeviceBtn = new Rect(location[0], location[1], location[0] + mOnlineDeviceBtn.getWidth(), location[1] + mOnlineDeviceBtn.getHeight());

        mPauseBtn.getLocationOnScreen(location);
        Rect rtPauseBtn = new Rect(location[0], location[1], location[0] + mPauseBtn.getWidth(), location[1] + mPauseBtn.getHeight());

        int rawX = (int) ev.getRawX();
        int rawY = (int) ev.getRawY();
        // A touch outside the open tune bar, and outside the capture, pause and online-device
        // buttons, only closes the bar. false is returned without dispatching, so no view sees
        // that event, while those three buttons stay usable with the bar open.
        if (isTunebarShown && !rtTunebar.contains(rawX, rawY) && !rtCaptureBtn.contains(rawX, rawY) && !rtPauseBtn.contains(rawX, rawY) && !rtOnlineDeviceBtn.contains(rawX, rawY)) {
            isTunebarShown = false;
            updateTunebar();
            result = false;
        } else {
            boolean baseFunc = true;
            // A single-finger touch on the capture button always reaches the views, even with a
            // child fragment open, so captures still work over an overlay.
            if (ev.getPointerCount() == 1 && rtCaptureBtn.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                result = super.dispatchTouchEvent(ev);
            } else if (mLivePresenter.isChildFragmentVisible(0)) {
                Rect rect = mLivePresenter.getChildFragmentPos(0);
                // With no known rectangle, the touch is passed on unchanged.
                if (rect != null) {
                    if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                        mLivePresenter.hideChildFragment(0);
                        baseFunc = false;
                    }
                }
                // a touch outside the child fragment only closes it and is consumed
                result = baseFunc ? super.dispatchTouchEvent(ev) : true;
            } else if (mLivePresenter.isChildFragmentVisible(1)) {
                Rect rect = mLivePresenter.getChildFragmentPos(1);
                if (rect != null) {
                    if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                        mLivePresenter.hideChildFragment(1);
                        baseFunc = false;
                    }
                }
                result = baseFunc ? super.dispatchTouchEvent(ev) : true;
            } else {
                result = super.dispatchTouchEvent(ev);
            }
        }
        return result;
    }

    /**
     * Each item opens a dialog seeded from LocalConfig and tagged with the item's own view id.
     * onFunctionOpened and onDataChanged then use that id to route the dialog's answers.
     */
    private class TunebarClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.base_image_layout: {
                    LocalConfig config = mLivePresenter.getLocalConfig();
                    // The reference alpha is stored as a fraction and shown as a percentage from 0
                    // to 100. For example, 0.5 becomes 50, and onDataChanged divides by 100 again.
                    DialogFragmentValue fragmentValue = DialogFragmentValue.newInstance(R.id.base_image_layout,
                            R.string.settingsIrRef, config.isIrRefOn(), R.string.settingsIrRefAlpha, (int) (config.getRefAlpha() * 100.0f), 0, 100);
                    fragmentValue.show(getSupportFragmentManager(), DialogFragmentValue.class.getName());
                }
                break;
                case R.id.barcode_scan_layout: {
                    startActivity(new Intent(MainActivity.this, ScanActivity.class));
                }
                break;
                case R.id.code_stream_layout: {
                    DialogFragmentTitleAboveList dialogFragmentTitleAboveList = DialogFragmentTitleAboveList.newInstance(R.id.code_stream_layout, mLivePresenter.getLocalConfig().getStreamType());
                    dialogFragmentTitleAboveList.show(getSupportFragmentManager(), DialogFragmentTitleAboveList.class.getName());
                }
                break;
                case R.id.color_palette_layout: {
                    DialogFragmentPalette dialogFragmentPalette = DialogFragmentPalette.newInstance(R.id.color_palette_layout, mLivePresenter.getLocalConfig().getPaletteIndex());
                    dialogFragmentPalette.show(getSupportFragmentManager(), DialogFragmentPalette.class.getName());
                }
                break;
                case R.id.emissivity_layout: {
                    DialogFragmentEmissivity dialogFragmentEmissivity = DialogFragmentEmissivity.newInstance(R.id.emissivity_layout, mLivePresenter.getLocalConfig().getFixParam());
                    dialogFragmentEmissivity.show(getSupportFragmentManager(), DialogFragmentEmissivity.class.getName());
                }
                break;
                case R.id.isothermy_layout: {
                    LocalConfig config = mLivePresenter.getLocalConfig();
                    int[] values = config.getIsoTemp();
                    mLivePresenter.lock();
                    StatisticInfoCompat info = (StatisticInfoCompat) mLivePresenter.getDeviceState();
                    mLivePresenter.unlock();

                    int low = values[0];
                    int high = values[1];

                    // Stored limits outside -10..100, or out of order, fall back to the slider
                    // bounds. The low check runs first: low=60, high=40 resets low to -10, then
                    // keeps high=40 because the pair is now ordered. low=20, high=150 keeps low
                    // and resets high to 100.
                    if (low < -10 || low > 100 || low >= high) {
                        low = -10;
                    }
                    if (high < -10 || high > 100 || low >= high) {
                        high = 100;
                    }

                    DialogFragmentSlider dialogFragmentSlider = DialogFragmentSlider.newInstance(R.id.isothermy_layout, config.isIsoOn(),
                            -10, 100, low, high, R.string.settingsIso);
                    dialogFragmentSlider.show(getSupportFragmentManager(), DialogFragmentSlider.class.getName());
                }
                break;
                case R.id.manual_stretch_layout: {
                    LocalConfig config = mLivePresenter.getLocalConfig();
                    int[] values = config.getEnlargeTemp();
                    mLivePresenter.lock();
                    StatisticInfoCompat info = (StatisticInfoCompat) mLivePresenter.getDeviceState();
                    mLivePresenter.unlock();

                    int low = values[0];
                    int high = values[1];
                    // Same clamping as the isotherm case, applied to the stretch limits.
                    if (low < -10 || low > 100 || low >= high) {
                        low = -10;
                    }
                    if (high < -10 || high > 100 || low >= high) {
                        high = 100;
                    }

                    DialogFragmentSlider dialogFragmentSlider = DialogFragmentSlider.newInstance(R.id.manual_stretch_layout, config.isManualEnlargeOn(),
                            -10, 100, low, high, R.string.settingsManual);
                    dialogFragmentSlider.show(getSupportFragmentManager(), DialogFragmentSlider.class.getName());
                }
                break;
                case R.id.task_manager_layout: {
                    LocalConfig config = mLivePresenter.getLocalConfig();
                    // Seeded with the current task file name and the enable and auto-next flags.
                    // onFunctionOpened handles the subIds "task_enable" and "task_gotonext", and
                    // onDataChanged handles "task_changed", "task_reset" and "task_delete".
                    DialogFragmentTaskManager dialogFragmentTaskManager = DialogFragmentTaskManager.newInstance(R.id.task_manager_layout, config.getTaskFileName(), config.isTaskEnabled(), config.isTaskGotoNextAuto());
                    dialogFragmentTaskManager.show(getSupportFragmentManager(), dialogFragmentTaskManager.getClass().getName());
                }
                break;
                case R.id.temperature_alarm_layout: {
                    LocalConfig config = mLivePresenter.getLocalConfig();

                    // The alarm dialog gets -20 and 500 as its value bounds.
                    DialogFragmentValue fragmentValue = DialogFragmentValue.newInstance(R.id.temperature_alarm_layout,
                            R.string.settingsAlarm, config.isAlarmOn(), R.string.settingsAlarmName, config.getAlarmTemp(), -20, 500);
                    fragmentValue.show(getSupportFragmentManager(), DialogFragmentValue.class.getName());
                }
                break;
                case R.id.tunebar_expand_indicator: {
                    // Toggles the third row and flips the indicator icon between its close and
                    // open drawables.
                    mTunebarExpanded = !mTunebarExpanded;
                    if (mTunebarExpanded) {
                        mHiddenTunebar.setVisibility(View.VISIBLE);
                        mTunebarExpandIndicator.setImageDrawable(getResources().getDrawable(R.drawable.more_close_white));
                    } else {
                        mHiddenTunebar.setVisibility(View.GONE);
                        mTunebarExpandIndicator.setImageDrawable(getResources().getDrawable(R.drawable.more_open_white));
                    }
                }
                default:
                    break;
            }
        }
    }

    public void updateBrowseBtnImage(String pathname) {
        // The thumbnail is requested at 56×56, and whatever getBitmapThumbnail returns is set on
        // the button.
        Bitmap bitmap = BitmapUtilities.getBitmapThumbnail(pathname, 56, 56);
        mMediaBrowseBtn.setImageBitmap(bitmap);
    }

    /**
     * Builds both slide animations on each call, relative to the bar's own size, and applies the
     * one that matches isTunebarShown. In portrait the bar moves vertically by its full height (-1
     * to 0 to show, 0 to -1 to hide), so it enters from and leaves to the top. In landscape it
     * does the same horizontally from the left. Each takes 300 ms.
     */
    public void updateTunebar() {
        boolean bPortrait = getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        TranslateAnimation showAction;
        TranslateAnimation hiddenAction;
        if (bPortrait) {
            showAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);

            showAction.setDuration(300);
            hiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f);

            hiddenAction.setDuration(300);
        } else {
            showAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            showAction.setDuration(300);
            hiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            hiddenAction.setDuration(300);
        }

        // Calling it again with an unchanged state just reapplies the same visibility.
        if (!isTunebarShown) {
            mTunebarView.setAnimation(hiddenAction);
            mTunebarView.setVisibility(View.GONE);
        } else {
            mTunebarView.setAnimation(showAction);
            mTunebarView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles on/off switches from the dialogs. Only the isotherm and manual-stretch cases return
     * the presenter's int array; every other id returns null. For the task manager, subId picks
     * which flag of the app-wide LocalConfig is set, and an unknown subId changes nothing.
     */
    @Override
    public int[] onFunctionOpened(int id, String subId, boolean opened) {
        switch (id) {
            case R.id.base_image_layout: {
                mLivePresenter.openRef(opened);
            }
            break;
            case R.id.isothermy_layout: {
                return mLivePresenter.openIso(opened);
            }
            case R.id.manual_stretch_layout: {
                return mLivePresenter.openManualEnlarge(opened);
            }
            case R.id.task_manager_layout: {
                LocalConfig config = MagApp.getLocalConfig();
                switch (subId) {
                    case "task_enable":
                        config.setTaskEnabled(opened);
                        break;
                    case "task_gotonext":
                        config.setTaskGotoNextAuto(opened);
                        break;
                }
            }
            break;
            case R.id.temperature_alarm_layout: {
                mLivePresenter.openAlarm(opened);
            }
            break;
            default:
                break;
        }
        return null;
    }

    /**
     * Values arrive untyped and are read through String.valueOf and a parse, or cast to Number, so
     * either a boxed number or its text works; for example, "0.95" for emissivity becomes 0.95f. A
     * parse, cast or index failure is caught below and logged, and the failing case stops at that
     * point.
     */
    @Override
    public <Object> void onDataChanged(int id, String subId, Object... data) {
        try {
            switch (id) {
                case R.id.base_image_layout:
                    mLivePresenter.setRefAlpha(((Number) data[0]).floatValue() / 100.0f);
                    break;
                case R.id.code_stream_layout:
                    mLivePresenter.setStreamType(Integer.parseInt(String.valueOf(data[0])));
                    break;
                case R.id.color_palette_layout:
                    int paletteIndex = Integer.parseInt(String.valueOf(data[0]));
                    // The palette index is stored in the config and also posted on MsgBus under
                    // "UPDATE_PALETTE".
                    mLivePresenter.getLocalConfig().setPaletteIndex(paletteIndex);
                    MsgBus.getInstance().postMsg("UPDATE_PALETTE", "PARAMETER1", paletteIndex);
                    break;
                case R.id.emissivity_layout:
                    mLivePresenter.setEmissivity(Float.parseFloat(String.valueOf(data[0])));
                    break;
                case R.id.isothermy_layout: {
                    mLivePresenter.setIsoParam(Integer.parseInt(String.valueOf(data[0])), Integer.parseInt(String.valueOf(data[1])));
                }
                break;
                case R.id.manual_stretch_layout: {
                    mLivePresenter.setEnlargeParam(Integer.parseInt(String.valueOf(data[0])), Integer.parseInt(String.valueOf(data[1])));
                }
                break;
                // Answer of the idle tips dialog, identified by its layout id. true clicks pause
                // again, which for a cloud device restarts play and the monitor. Either way,
                // mShownTips is cleared so the monitor can fire again.
                case R.layout.dialog_fragment_stop_play_tips:
                    boolean isResumePlay = (Boolean) data[0];
                    if (isResumePlay) {
                        mPauseBtn.performClick();
                    }
                    mShownTips = false;
                    break;
                case R.id.task_manager_layout: {
                    File file;
                    LocalConfig config = MagApp.getLocalConfig();
                    // subId is mapped to an index for the switch below; an unknown subId stays -1
                    // and does nothing.
                    int index = -1;
                    switch (subId) {
                        case "task_changed":
                            index = 0;
                            break;
                        case "task_reset":
                            index = 1;
                            break;
                        case "task_delete":
                            index = 2;
                            break;
                    }

                    switch (index) {
                        // A newly chosen file: tasking is enabled, the previous file's first and
                        // last names, its ids and the presenter's loaded data are cleared, and
                        // then switchToFirstTask fills them from the new file.
                        case 0:
                            config.setTaskFileName(String.valueOf(data[0]));
                            config.setTaskEnabled(true);
                            config.setTaskFirstName("");
                            config.setTaskLastName("");
                            config.setTaskIds(null);
                            mLivePresenter.setTaskData(null);

                            switchToFirstTask(config);
                            break;
                        case 1:
                            file = new File(FileUtils.getTasksStoragePath(getApplicationContext()), String.valueOf(data[0]));
                            // close() runs in finally, so the database is also closed on the early
                            // return when open fails. That return leaves onDataChanged without
                            // touching the current task.
                            try {
                                if (!SqliteTask.open(file)) {
                                    return;
                                }

                                SqliteTask.resetCaptureStatus();
                            } catch (Exception ex) {
                                LogUtils.i("Fail to reset capture status(" + ex.getMessage() + ")");
                            } finally {
                                SqliteTask.close();
                            }

                            // Only when the reset file is the current one are the order updated
                            // and the first task reloaded.
                            if (String.valueOf(data[0]).equals(config.getTaskFileName())) {
                                mLivePresenter.updateOrderForTaskData(0);
                                switchToFirstTask(config);
                            }
                            break;
                        case 2:
                            file = new File(FileUtils.getTasksStoragePath(getApplicationContext()), String.valueOf(data[0]));
                            // Config and presenter state are cleared only if the file was actually
                            // deleted and was the current task; deleting another file changes
                            // nothing else.
                            boolean delete = file.delete();
                            if (delete && String.valueOf(data[0]).equals(config.getTaskFileName())) {
                                mLivePresenter.setTaskData(null);
                                config.setTaskFileName("");
                                config.setTaskFirstName("");
                                config.setTaskLastName("");
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
                case R.id.temperature_alarm_layout:
                    mLivePresenter.setAlarmTemp(Integer.parseInt(String.valueOf(data[0])));
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            LogUtils.e("Received wrong data from user settings - " + ex.getMessage());
        }
    }

    /**
     * Reads the first task of the configured file. The parser fills the two ids and returns a name
     * pair, and names and ids are stored only when exactly two names come back. The overlay
     * message is posted afterwards in every case, even after a parse failure, with the current
     * task file's path.
     */
    private void switchToFirstTask(LocalConfig config) {
        try {
            ITaskParser parser = new SqliteTaskParser();
            String[] taskName;
            long[] ids = new long[2];
            File file = new File(FileUtils.getTasksStoragePath(getApplicationContext()), config.getTaskFileName());
            taskName = parser.parseFirstTask(file, ids);
            if (taskName != null && taskName.length == 2) {
                config.setTaskFirstName(taskName[0]);
                config.setTaskLastName(taskName[1]);
                config.setTaskIds(ids);
            }
        } catch (Exception ex) {
            LogUtils.e("Fail to parse first task " + config.getTaskFileName() + ", " + ex.getMessage());
        }

        MsgBus.getInstance().postMsg("UPDATE_TASK_REFIMAGE_OVERLAY", "PARAMETER1", FileUtils.getCurrentTaskFile(getApplicationContext()).getAbsolutePath());
    }

    /**
     * Message 1 comes from ActionMonitorTimerTask after ten idle minutes. It clicks pause (for a
     * cloud device that stops play and the timer), shows the tips dialog and sets mShownTips. Any
     * other message is left unconsumed.
     */
    @Override
    public boolean handleMessage(final @NonNull Message msg) {
        boolean bConsumed = false;

        if (msg.what == 1) {
            mPauseBtn.performClick();
            DialogFragmentStopPlayTips dlg = new DialogFragmentStopPlayTips();
            dlg.show(getSupportFragmentManager(), DialogFragmentStopPlayTips.class.getName());
            mShownTips = true;

            bConsumed = true;
        }

        return bConsumed;
    }

    /**
     * Dispatches all toolbar and bottom-bar taps on the view id; many actions first check that the
     * presenter is playing.
     */
    private class MagOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.action_show_type: {
                    LocalConfig localConfig = mLivePresenter.getLocalConfig();
                    // Switching to picture-in-picture needs the camera permission. Without it the
                    // method returns without changing the icon, and a grant in
                    // onRequestPermissionsResult finishes the switch. Switching back needs no
                    // permission.
                    if (localConfig.getShowType() == 0) {
                        if (ActivityUtils.requestRuntimePermission(MainActivity.this, new String[]{Manifest.permission.CAMERA}, C.Request.CAMERA_REQ_CODE)) {
                            mLivePresenter.startVisibleCamera();
                            localConfig.setShowType(1);
                        } else {
                            return;
                        }
                    } else {
                        mLivePresenter.stopVisibleCamera();
                        localConfig.setShowType(0);
                    }

                    exchangeLogo(mShowTypeAction, R.drawable.disp_mode_pip, R.drawable.disp_mode_ironly, localConfig.getShowType() == 1);
                }
                break;
                case R.id.action_max_trace: {
                    // Developer builds log heap figures in MB (bytes / 1024 / 1024) on each
                    // max-trace tap.
                    if (MagApp.mIsInDeveloping) {
                        LogUtils.i("maxMemory: " + (float) (Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024)));
                        LogUtils.i("totalMemory: " + (float) (Runtime.getRuntime().totalMemory() * 1.0 / (1024 * 1024)));
                        LogUtils.i("freeMemory: " + (float) (Runtime.getRuntime().freeMemory() * 1.0 / (1024 * 1024)));
                    }

                    LocalConfig localConfig = mLivePresenter.getLocalConfig();
                    boolean bMaxTraceOn = localConfig.isMaxTraceOn();
                    localConfig.setMaxTraceOn(!bMaxTraceOn);
                    // The state is toggled first, then the icon animates to match the new value.
                    exchangeLogo(mMaxTraceAction, R.mipmap.max_trace_on, R.mipmap.max_trace_off, localConfig.isMaxTraceOn());
                }
                break;
                case R.id.action_settings: {
                    startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                }
                break;
                case R.id.action_tune:
                    // The tune bar toggles only while playing; otherwise a tap does nothing.
                    if (mLivePresenter.isPlaying()) {
                        isTunebarShown = !isTunebarShown;
                        updateTunebar();
                    }
                    break;
                case R.id.live_capture_btn: {
                    if (mLivePresenter.isPlaying()) {
                        // While an MGS recording runs, a tap stops it instead of capturing.
                        if (!mLivePresenter.isMgsRecording()) {
                            mIsCapturing = true;
                            // The capture goes ahead here only when the call returns true.
                            // Otherwise onRequestPermissionsResult finishes it under request code
                            // EXTERNAL_STORAGE_REQ_CODE.
                            if (ActivityUtils.requestRuntimePermission(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, C.Request.EXTERNAL_STORAGE_REQ_CODE)) {
                                LocalConfig localConfig = mLivePresenter.getLocalConfig();
                                // Capture mode 0 takes one photo, including the visible image when
                                // show type is 1. Any other mode toggles stitching on or off.
                                if (localConfig.getCaptureMode() == 0) {
                                    mLivePresenter.capturePhoto(localConfig.getShowType() == 1);
                                    mCaptureBtn.invalidate();
                                    mIsCapturing = false;
                                } else {
                                    if (mLivePresenter.isStitching()) {
                                        stopStitching(false);
                                    } else {
                                        startStitching();
                                    }
                                }
                            }
                        } else {
                            mLivePresenter.stopMgsRecording();
                        }
                    }
                }
                break;
                case R.id.live_capture_opt_btn:
                    // Any non-zero mode sends the next capture tap down the stitching path.
                    mLivePresenter.setCaptureMode(1);
                    break;
                case R.id.live_roi_btn: {
                    DialogFragmentRoiSelection dlg = new DialogFragmentRoiSelection();
                    dlg.show(getSupportFragmentManager(), dlg.getClass().toString());
                }
                break;
                case R.id.media_browse_btn: {
                    ArrayList<String> media = new ArrayList<>();
                    MediaUtils.updateFileList(MainActivity.this, media);
                    // Opens the viewer only if media exists, in preview mode at the first entry,
                    // with the full name list.
                    if (!media.isEmpty()) {
                        Intent intent = new Intent(MainActivity.this, MediaSingleActivity.class);
                        intent.putExtra("mediaWindowFlag", 0);  // preview
                        intent.putExtra("mediaIndex", 0);   // the first one
                        intent.putStringArrayListExtra("mediaNameList", media);
                        startActivity(intent);
                    }
                }
                break;
                case R.id.live_pause_btn: {
                    // A local device pauses and resumes the running stream. A cloud device instead
                    // starts and stops play, and starts and stops the idle monitor with it.
                    if (!mIsSelectedDeviceCloud) {
                        if (mLivePresenter.isPlaying()) {
                            if (mLivePresenter.isPause()) {
                                mLivePresenter.resume();
                                mPauseBtn.setImageResource(R.drawable.pause);
                            } else {
                                mLivePresenter.pause();
                                mPauseBtn.setImageResource(R.drawable.resume);
                            }
                        }
                    } else {
                        if (!mLivePresenter.isPlaying()) {
                            mLivePresenter.delayedStartPlay(50);
                            mPauseBtn.setImageResource(R.drawable.pause);
                            startTimer();
                        } else {
                            mLivePresenter.stopPlay();
                            mPauseBtn.setImageResource(R.drawable.resume);
                            stopTimer();
                        }
                    }
                }
                break;
                case R.id.live_online_device_btn:
                    // 跳转到在线列表
                    ActivityUtils.overlay(MainActivity.this, DeviceListActivity.class, 0, mLivePresenter.getDeviceInfo());
                    break;
                case R.id.toolbar_icon:
                    // Child fragment 1 toggles only while playing, with tasking enabled and a task
                    // file chosen.
                    if (mLivePresenter.isPlaying() && mLivePresenter.getLocalConfig().isTaskEnabled() && !mLivePresenter.getLocalConfig().getTaskFileName().isEmpty()) {
                        if (!mLivePresenter.isChildFragmentVisible(1)) {
                            mLivePresenter.showChildFragment(1);
                        } else {
                            mLivePresenter.hideChildFragment(1);
                        }
                    }
                    break;
                case R.id.toolbar_title:
                    if (mLivePresenter.isPlaying()) {
                        mLivePresenter.triggerFFC();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true for every id, so a long press never also fires the click listener.
     */
    private class MagOnLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.action_show_type: {
                    LocalConfig localConfig = mLivePresenter.getLocalConfig();
                    // Adjusting mode toggles only in picture-in-picture (show type 1), and the
                    // toast names the mode now active.
                    if (localConfig.getShowType() == 1) {
                        boolean inVisibleAdjustingMode = localConfig.isInVisibleAdjustingMode();
                        if (!inVisibleAdjustingMode) {
                            localConfig.setVisibleAdjustingMode(true);
                            Toast.makeText(MainActivity.this, R.string.visibleInAdjustingMode, Toast.LENGTH_SHORT).show();
                        } else {
                            localConfig.setVisibleAdjustingMode(false);
                            Toast.makeText(MainActivity.this, R.string.blendMode, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
                case R.id.live_capture_btn:
                    // With stream type 4, recording is refused with a toast.
                    if (mLivePresenter.getLocalConfig().getStreamType() == 4) {
                        Toast.makeText(MainActivity.this, R.string.recording_fail, Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        mLivePresenter.startMgsRecording();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Runs on the Timer's own thread every second. It posts message 1 to mHandler once more than
     * 600000 ms (10 minutes) have passed since the last touch and no tips dialog is showing. It
     * does no UI work itself; handleMessage does that on the main thread.
     */
    private class ActionMonitorTimerTask extends TimerTask {

        @Override
        public void run() {
            if (System.currentTimeMillis() - mLastActionTime > 600000L && !mShownTips) {
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Any running Timer is cancelled first, so at most one monitor exists. The idle clock and
     * mShownTips are reset, the first check runs at once, and later checks follow every 1000 ms.
     */
    private void startTimer() {
        stopTimer();

        mTimer = new Timer();
        mTimerTask = new ActionMonitorTimerTask();
        mLastActionTime = System.currentTimeMillis();
        mTimer.schedule(mTimerTask, 0, 1000);

        mShownTips = false;
    }

    /**
     * Cancelling ends further checks; mTimer keeps the cancelled object until startTimer replaces
     * it.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bHandled;

        // Either volume key acts as the capture button and is consumed, so the volume does not
        // change; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mCaptureBtn.performClick();
            bHandled = true;
        } else {
            bHandled = super.onKeyDown(keyCode, event);
        }

        return bHandled;
    }
}
