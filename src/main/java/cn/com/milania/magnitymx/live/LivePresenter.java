/*
 * Drives the live thermal-camera screen. It switches between two device models, answers MsgBus
 * broadcasts, keeps up to ten ROIs with cached temperature figures, and saves captures as MDT
 * files plus a database record. start() registers the broadcast receiver and creates a background
 * HandlerThread, and stop() tears both down, so captures and stitching stops only work between the
 * two calls. Each new frame enters through onNewFrameCome, which refreshes the cached statistics
 * on some frames and asks the surface view to draw. Access to the model is wrapped in
 * mModel.lock()/unlock(); most walks over the ROI list are wrapped in RoiInfo.lock()/unlock(),
 * taken inside the model lock where both are held.
 */
package cn.com.milania.magnitymx.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;
import android.widget.Toast;

import cn.com.milania.coresdk.MagDevice;
import cn.com.milania.coresdk.types.EnumInfo;
import cn.com.milania.magnitymx.CameraInfoCompat;
import cn.com.milania.magnitymx.CorrectionParaCompat;
import cn.com.milania.magnitymx.MDTCompat;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.ROICompat;
import cn.com.milania.magnitymx.StatisticInfoCompat;
import cn.com.milania.magnitymx.data.DeviceInfo;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.scanner.ScanActivity;
import cn.com.milania.magnitymx.task.ITaskParser;
import cn.com.milania.magnitymx.task.SqliteTask;
import cn.com.milania.magnitymx.task.SqliteTaskParser;
import cn.com.milania.magnitymx.task.TaskData;
import cn.com.milania.magnitymx.task.TreeItem;
import cn.com.milania.magnitymx.util.FileUtils;
import cn.com.milania.magnitymx.util.MagSQLiteUtils;
import cn.com.milania.magnitymx.util.MsgBus;
import cn.com.milania.magnitymx.util.ParseUtils;
import cn.com.milania.magnitymx.util.ScreenUtils;
import cn.com.milania.magnitymx.util.log.LogUtils;
import cn.com.milania.sdk.MagService;
import cn.com.milania.sdk.types.AutoEnlargeEnhancement;
import cn.com.milania.sdk.types.EnumerationInfo;
import cn.com.milania.sdk.types.IsoThermalEnhancement;
import cn.com.milania.sdk.types.ManualEnlargeEnhancement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LivePresenter implements ILiveContract.IPresenter {
    /**
     * Bundle key that saveDeviceInfo writes the current DeviceInfo under and setDeviceInfo reads
     * back, so the selected device survives a saved-state round trip.
     */
    private static final String SELECTED_DEVICE_INFO = "SELECTED_DEVICE_INFO";
    /**
     * addRoi accepts an ROI only while the list has at most MAX_ROI_NUM - 1 entries, so the list
     * never grows past ten through that path.
     */
    private static final int MAX_ROI_NUM = 10;

    public static final int SETTINGS_FRAGMENT_TYPE = 0;
    public static final int STANDING_BOOK_FRAGMENT_TYPE = 1;

    private ILiveContract.IView mView;
    private ILiveContract.IMainView mMainView;
    private ILiveContract.ISurfaceView mSurfaceView;
    private ILiveContract.IVisibleView mVisibleView;
    private LocalConfig mLocalConfig;

    private DeviceModel mDeviceModel;
    private CXDeviceModel mCxDeviceModel;
    /**
     * The active model. Every assignment in this class points it at either mCxDeviceModel or
     * mDeviceModel, so switching devices never builds a new model.
     */
    private ILiveContract.IModel mModel;
    private VideoEncoder mVideoEncoder;

    /**
     * Holds the frame's max/min temperatures and their positions. updateCachedValue writes it, and
     * the drawing side reads it through getCachedValueModel.
     */
    private CachedValue mCachedValue;
    private List<RoiInfo> mRoiList;
    /**
     * Decoded JPEG of the current task's reference MDT, handed out by getReferenceBitmap. It is
     * replaced or recycled only while the surface view's ref-bitmap lock is held, so drawing never
     * meets a half-released bitmap.
     */
    private Bitmap mTaskRefBitmap;

    /**
     * Capture guard: true when no capture is in flight. capturePhoto clears it, and it is set
     * again on IR-only completion, on each early failure, or when the background save reports
     * MSG_SNAP_VISIBLE_FINISHED.
     */
    private boolean mIsSnapFinished;
    /**
     * While stitching, the UI handler re-posts MSG_START_CAPTURE_PHOTO every 500 ms, and each tick
     * runs one stitching step.
     */
    private static final int CAPTURE_PHOTO_INTERVAL = 500;
    private static final int MSG_START_CAPTURE_PHOTO = 0;
    /**
     * MSG_STOP_CAPTURE_PHOTO is handled by both handlers: the background one stops the model, then
     * forwards the same code to the UI one to end the tick loop.
     */
    private static final int MSG_STOP_CAPTURE_PHOTO = 1;
    private static final int MSG_SNAP_VISIBLE = 2;
    private static final int MSG_SNAP_VISIBLE_FINISHED = 3;
    private static final int MSG_PREPARE_PROGRESS = 4;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * Built with Handler(Callback), so it runs on the looper of the thread that constructs the
     * presenter. Every message posted here from the background thread or from model callbacks is
     * handled on that thread.
     */
    private Handler mUiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_START_CAPTURE_PHOTO: {
                    // The next tick is queued before stepping, so the 500 ms loop keeps going even
                    // when triggrtStitching declines because a stop is pending. Only
                    // MSG_STOP_CAPTURE_PHOTO ends it.
                    mUiHandler.sendEmptyMessageDelayed(MSG_START_CAPTURE_PHOTO, CAPTURE_PHOTO_INTERVAL);
                    triggrtStitching();
                }
                break;

                case MSG_STOP_CAPTURE_PHOTO: {
                    // Clears the queued tick and any duplicate stop request, which ends the loop
                    // that startStitching started.
                    mUiHandler.removeMessages(MSG_START_CAPTURE_PHOTO);
                    mUiHandler.removeMessages(MSG_STOP_CAPTURE_PHOTO);

                    if (mMainView != null)
                        mMainView.onStitchingStopped();

                    if (mView != null) {
                        mView.hideWaitingDialog();
                    }
                }
                break;

                case MSG_PREPARE_PROGRESS: {
                    if (mView != null) {
                        // Fields as packed by onPrepareProgressInBackground: arg1 is the status,
                        // arg2 the progress. Status 0 updates the bar; any other status hides it.
                        int status = message.arg1;
                        int progress = message.arg2;
                        if (status == 0) {
                            mView.onPrepareProgressChanged(progress);
                        } else {
                            mView.hidePrepareProgressBar();
                        }
                    }
                }
                break;

                case MSG_SNAP_VISIBLE_FINISHED: {
                    // obj holds the saved path on success and null on failure. Either way the
                    // capture guard is released below, so a failed visible save does not block
                    // later captures.
                    String pathName = (String) message.obj;
                    if (pathName != null && mView != null) {
                        mView.updateBrowseBtnImage(pathName);
                    }
                    mIsSnapFinished = true;
                }
                break;

                default:
                    break;
            }
            return true;
        }
    });
    /**
     * Receives one row per successful capture: device serial, file name and MD5.
     */
    private MagSQLiteUtils mMagSQLiteUtils;

    /**
     * Start time in milliseconds for the timeElapsedBegin/timeElapsedEnd pair.
     */
    private long mTimeElapsedBegin;
    private TaskData mTaskData;
    /**
     * Capture JPEG size: 640x480 when the camera bitmap is wider than tall, 480x640 otherwise.
     */
    private static final int MEDIA_STORE_WH_MIN = 480;
    private static final int MEDIA_STORE_WH_MAX = 640;

    /**
     * Set on the UI thread when a stitching stop is requested and cleared on the background thread
     * once the model has stopped. It is volatile so the UI-thread ticks see the change and skip
     * stepping while the stop is in progress.
     */
    private volatile boolean stitchStopPending;

    @Override
    public boolean isMgsRecording() {
        // With no model this reports not recording.
        return null == mModel ? false : mModel.isMgsRecording();
    }

    @Override
    public void startMgsRecording() {
        // Names the file from the last scan result with an .mgs extension. If no path can be
        // generated, recording is not started.
        File outputFile = FileUtils.generateMediaStoragePathName(MagApp.getInstance(), ScanActivity.mLastScanResult, ".mgs");
        if (outputFile != null && mModel != null) {
            mModel.startMgsRecording(outputFile.getAbsolutePath());
        }
    }

    @Override
    public void stopMgsRecording() {
        if (mModel != null) {
            mModel.stopMgsRecording();
        }
    }

    /**
     * Builds both device models up front, each with this presenter as its callback, so later
     * device changes only reassign mModel.
     */
    public LivePresenter(Context context) {
        mLocalConfig = MagApp.getLocalConfig();
        mDeviceModel = new DeviceModel(this);
        mCxDeviceModel = new CXDeviceModel(this);
        mModel = mCxDeviceModel; //第一次启动的时候，默认是CX
        mVideoEncoder = new VideoEncoder();
        mCachedValue = new CachedValue();
        mRoiList = new ArrayList<>();
        mMagSQLiteUtils = MagApp.getmMagSQLiteUtils();
    }

    /**
     * Dispatches the four actions that start() registers for. Other actions fall through with no
     * effect.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "SELECTED_DEVICE_CHANGED":
                    actionSelectedDeviceChanged(intent);
                    break;
                case "UPDATE_PALETTE":
                    actionUpdatePalette(intent);
                    break;
                case "GET_DEVICE_INFO":
                    actionGetDeviceInfo(intent);
                    break;
                case "UPDATE_TASK_REFIMAGE_OVERLAY":
                    actionUpdateTaskRef(intent);
                    break;
            }

        }
    };

    /**
     * PARAMETER2 non-zero forces a restart even for the same device; autoPlayUsbDeviceIfCan posts
     * 1 for this. The old model is stopped before mModel is swapped so its play loop ends.
     * Communication type 1 with the CX 160-core USB type picks the CX model, and anything else
     * picks the generic model. Playback then restarts after 50 ms.
     */
    private void actionSelectedDeviceChanged(Intent intent) {
        DeviceInfo selectedDeviceInfo = intent.getParcelableExtra("PARAMETER1");
        boolean selectLocalSharedPref = intent.getIntExtra("PARAMETER2", 0) != 0;
        if (selectLocalSharedPref || !mModel.isSameDevice(selectedDeviceInfo)) {
            stopPlay();
            if (selectedDeviceInfo.getCommunicationType() == 1
                    && selectedDeviceInfo.getUsbType() == DeviceInfo.USBTYPE_CX_160CORE) {
                mModel = mCxDeviceModel;
            } else {
                mModel = mDeviceModel;
            }
            mModel.setDeviceInfo(selectedDeviceInfo);
            delayedStartPlay(50);
        }
    }


    private void actionUpdatePalette(Intent intent) {
        // Falls back to palette index 2 when the extra is missing. The index is stored in config
        // even when not playing, and the model is changed live only while it plays.
        int paletteId = intent.getIntExtra("PARAMETER1", 2);
        mLocalConfig.setPaletteIndex(paletteId);

        if (isPlaying() && mModel != null) {
            mModel.lock();
            mModel.setColorPalette(paletteId);
            mModel.unlock();
        }
    }

    /**
     * Replies on MsgBus with SEND_DEVICE_INFO. Nothing is posted when no model or no device info
     * exists.
     */
    private void actionGetDeviceInfo(Intent intent) {
        if (mModel != null) {
            DeviceInfo deviceInfo = mModel.getDeviceInfo();
            if (deviceInfo != null) {
                MsgBus.getInstance().postMsg("SEND_DEVICE_INFO", "PARAMETER1", deviceInfo);
            }
        }
    }

    /**
     * Clears the old reference bitmap and every ROI before loading. As a result, an empty path, a
     * missing file or a failed load all leave both the overlay and the ROI list empty. The failure
     * toast appears only when the IR reference display is on.
     */
    private void actionUpdateTaskRef(Intent intent) {
        if (mSurfaceView == null)
            return;

        mSurfaceView.lockRefBitmap();

        if (mTaskRefBitmap != null && !mTaskRefBitmap.isRecycled()) {
            mTaskRefBitmap.recycle();
            mTaskRefBitmap = null;
        }

        mSurfaceView.unlockRefBitmap();

        RoiInfo.lock();
        mRoiList.clear();
        RoiInfo.unlock();

        String mdtPathName = intent.getStringExtra("PARAMETER1");
        if (mdtPathName == null || mdtPathName.isEmpty()) {
            return;
        }

        File file = new File(mdtPathName);
        if (!file.exists()) {
            return;
        }

        MDTCompat mdtCompat = new MDTCompat();
        if (!mModel.loadMDT(mdtPathName, mdtCompat)
                || mdtCompat.jpgBuf == null) {
            if (mLocalConfig.isIrRefOn()) {
                Toast.makeText(MagApp.getInstance(), R.string.loadReferenceFail, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // The lock is taken a second time so the new bitmap is published under it. A failed decode
        // leaves mTaskRefBitmap null, which getReferenceBitmap then returns.
        mSurfaceView.lockRefBitmap();
        mTaskRefBitmap = BitmapFactory.decodeByteArray(mdtCompat.jpgBuf, 0, mdtCompat.jpgBuf.length);
        if (mTaskRefBitmap == null && mLocalConfig.isIrRefOn()) {
            Toast.makeText(MagApp.getInstance(), R.string.loadReferenceFail, Toast.LENGTH_SHORT).show();
        }
        mSurfaceView.unlockRefBitmap();

        ROICompat[] roiCompats;
        if (mdtCompat.labBuf == null) {
            return;
        }
        roiCompats = mdtCompat.labBuf;

        RoiInfo.lock();
        // Reads labSize entries from labBuf and turns each into an RoiInfo. A label type outside
        // point, line and rect stays TYPE_NONE.
        for (int i = 0; i < mdtCompat.labSize; i++) {
            ROICompat roiCompat = roiCompats[i];
            int type = RoiInfo.TYPE_NONE;
            switch (roiCompat.type) {
                case ROICompat.RoiPoint: {
                    type = RoiInfo.TYPE_POINT;
                }
                break;
                case ROICompat.RoiLine: {
                    type = RoiInfo.TYPE_LINE;
                }
                break;
                case ROICompat.RoiRect: {
                    type = RoiInfo.TYPE_RECT;
                }
                break;
            }
            RoiInfo roiInfo = new RoiInfo(type);
            roiInfo.setBeginPoint(roiCompat.x0, roiCompat.y0);
            roiInfo.setEndPoint(roiCompat.x1, roiCompat.y1);

            roiInfo.setFinished();
            // Added as non-manual, so the view gets no onRoiAdd callback. The size check and the
            // ten-ROI cap still apply, so labels past the tenth are dropped. RoiInfo's lock is
            // already held around this loop.
            addRoi(roiInfo, false);
        }
        RoiInfo.unlock();

    }

    /**
     * Links this presenter to each non-null view. A null argument still clears the stored
     * reference.
     */
    @Override
    public void setSurfaceView(ILiveContract.ISurfaceView iSurfaceView, ILiveContract.IVisibleView iVisibleView) {
        mSurfaceView = iSurfaceView;
        if (mSurfaceView != null) {
            mSurfaceView.setPresenter(this);
        }

        mVisibleView = iVisibleView;
        if (mVisibleView != null) {
            mVisibleView.setPresenter(this);
        }
    }

    @Override
    public void setView(ILiveContract.IMainView mainView, ILiveContract.IView view) {
        // mMainView is stored without a back-link; only mView receives setPresenter.
        mMainView = mainView;
        mView = view;
        if (mView != null) {
            mView.setPresenter(this);
        }
    }

    /**
     * Call order matters: the receiver is registered before the task overlay post, so this
     * presenter can catch its own UPDATE_TASK_REFIMAGE_OVERLAY and load the current task's
     * reference.
     */
    @Override
    public void start() {
        if (MagApp.mIsInDeveloping) {
            LogUtils.i("LivePresenter::start()");
        }

        MsgBus.getInstance().register(mReceiver, new String[]{"SELECTED_DEVICE_CHANGED", "UPDATE_PALETTE", "GET_DEVICE_INFO", "UPDATE_TASK_REFIMAGE_OVERLAY"});

        if (mLocalConfig.isTaskEnabled() && !mLocalConfig.getTaskLastName().isEmpty()) {
            MsgBus.getInstance().postMsg("UPDATE_TASK_REFIMAGE_OVERLAY", "PARAMETER1", FileUtils.getCurrentTaskFile(MagApp.getInstance()).getAbsolutePath());
        }

        // The guard is reset so captures work again after a stop/start cycle. The background
        // thread is created fresh on every start because stop() quits it.
        mIsSnapFinished = true;
        mBackgroundThread = new HandlerThread("backgroundthread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_STOP_CAPTURE_PHOTO: {
                        // obj carries the boolean force flag boxed by stopStitching.
                        boolean force = (boolean) message.obj;
                        mModel.lock();
                        mModel.stopStitching(force);
                        mModel.unlock();
                        // The pending flag is cleared only after the model has stopped. Then the
                        // UI thread is told to end the tick loop and hide the waiting dialog.
                        stitchStopPending = false;
                        mUiHandler.sendEmptyMessage(MSG_STOP_CAPTURE_PHOTO);
                        break;
                    }
                    case MSG_SNAP_VISIBLE: {
                        // Reply prepared with a null path, meaning failure. It is sent on every
                        // exit path so the UI handler always releases mIsSnapFinished.
                        Message msg = new Message();
                        msg.what = MSG_SNAP_VISIBLE_FINISHED;
                        msg.obj = null;

                        Bundle data = message.getData();
                        if (null == data) {
                            mUiHandler.sendMessage(msg);
                            Toast.makeText(MagApp.getInstance().getApplicationContext(), R.string.captureFail, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String pathName = data.getString("pathName");
                        byte[] irBuf = data.getByteArray("irData");//jpg
                        byte[] ddtBuf = data.getByteArray("ddtData");
                        ROICompat[] roiCompats = (ROICompat[]) data.getParcelableArray("roiData");

                        // The visible picture is grabbed here on the background thread, which is
                        // why capturePhoto hands this case off. A null buffer still lets the IR
                        // data be saved, with a different toast.
                        byte[] visibleBuffer = mVisibleView.capturePicture();

                        if (!mModel.saveMDT(irBuf, ddtBuf, visibleBuffer, roiCompats, null, null, pathName)) {
                            mUiHandler.sendMessage(msg);
                            Toast.makeText(MagApp.getInstance().getApplicationContext(), R.string.captureFail, Toast.LENGTH_SHORT).show();
                        } else {
                            // The task advances only after the MDT file is written.
                            setTaskCaptureStatusAndGotoNextTask();

                            if (visibleBuffer == null) {
                                Toast.makeText(MagApp.getInstance().getApplicationContext(), R.string.captureIrSuccVisibleFail, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(MagApp.getInstance().getApplicationContext(), R.string.captureSucc, Toast.LENGTH_SHORT).show();
                            }

                            msg.obj = pathName;
                            mUiHandler.sendMessage(msg);

                            // Decimal serial number of the current device, used as the key of the
                            // database row.
                            String sn_str = Integer.toString(mModel.getDeviceInfo().getSerialNo(), 10); //figure当前设备设备号

                            // MD5 and database insertion happen only for a non-empty path.
                            if (pathName != null && !pathName.equals("")) {
                                File file = new File(pathName); //figure该文件的路径
                                String md5_str = ParseUtils.calcMd5(file);

                                mMagSQLiteUtils.insertFile(sn_str, file.getName(), md5_str, 0);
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

    /**
     * Unregistering first stops broadcasts from arriving after the views are nulled. The reference
     * bitmap is recycled under the surface view's lock while that view is still known. Queued
     * background and UI messages are then discarded, so a stitching stop or visible save still
     * queued is dropped.
     */
    @Override
    public void stop() {
        MsgBus.getInstance().unregister(mReceiver);

        if (mSurfaceView != null)
            mSurfaceView.lockRefBitmap();
        if (mTaskRefBitmap != null && !mTaskRefBitmap.isRecycled()) {
            mTaskRefBitmap.recycle();
            mTaskRefBitmap = null;
        }
        if (mSurfaceView != null)
            mSurfaceView.unlockRefBitmap();

        mMainView = null;
        mView = null;
        mSurfaceView = null;
        mVisibleView = null;

        // Pending messages are removed before quitSafely, so no queued capture runs after this
        // point.
        mBackgroundHandler.removeCallbacksAndMessages(null);
        mBackgroundHandler = null;
        mBackgroundThread.quitSafely();
        mBackgroundThread = null;

        mUiHandler.removeCallbacksAndMessages(null);
        mUiHandler = null;

        if (MagApp.mIsInDeveloping) {
            LogUtils.i("LivePresenter::stop()");
        }
    }

    @Override
    public void onDeviceConnectedChanged(boolean isConnected) {
        if (mView != null) {
            mView.onDeviceConnectedChanged(isConnected);
        }
    }


    @Override
    public Bitmap getReferenceBitmap() {
        return mTaskRefBitmap;
    }

    /**
     * First tries to play the current device. If that fails (no surface view or model start
     * fails), it falls back to probing for an attached USB camera.
     */
    @Override
    public void surfaceCreated() {
        mIsSurfaceCreated = true;
        if (!startPlay()) {
            autoPlayUsbDeviceIfCan();
        }
    }

    private boolean mIsSurfaceCreated;

    @Override
    public boolean isSurfaceCreated() {
        return mIsSurfaceCreated;
    }

    @Override
    public void surfaceDestroyed() {
        mIsSurfaceCreated = false;
    }

    @Override
    public int calculateNewImagePos() {
        if (mSurfaceView == null) {
            return mModel.calculateNewImagePos(320, 240);
        }

        return mModel.calculateNewImagePos(mSurfaceView.getParentWidth(), mSurfaceView.getParentHeight());
    }


    /**
     * Centres an image of size[0] x size[1] inside the surface view's parent; both rotation groups
     * compute the same offsets. Example: parent 1080x1920 with size 1080x810 gives x = 0, y = 555.
     * The IR and visible views get the same rectangle so their images overlay.
     */
    @Override
    public void onNewImagePosCalculated(int[] size) {
        if (mSurfaceView != null && mVisibleView != null) {
            int defaultOrientation = ScreenUtils.getRotation(MagApp.getInstance());
            int x = 0, y = 0;

            switch (defaultOrientation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    x = (mSurfaceView.getParentWidth() - size[0]) / 2;
                    y = (mSurfaceView.getParentHeight() - size[1]) / 2;
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    x = (mSurfaceView.getParentWidth() - size[0]) / 2;
                    y = (mSurfaceView.getParentHeight() - size[1]) / 2;
                    break;
                default:
                    break;
            }

            mSurfaceView.calculateNewImagePos(x, y, size[0], size[1]);
            mVisibleView.calculateNewImagePos(x, y, size[0], size[1]);
        }
    }

    /**
     * Returns true only when a surface view exists and the model started. Drawing is flagged as
     * started before the model starts so the first frame has somewhere to go. For C1 and C1ProLt
     * cameras, task mode and the IR reference are switched off in config.
     */
    @Override
    public boolean startPlay() {
        boolean ret = false;
        if (mSurfaceView != null) {
            mSurfaceView.onIrDrawingStart();
            if (mModel.startPlay()) {
                CameraInfoCompat cameraInfo = new CameraInfoCompat();
                mModel.getCameraInfo(cameraInfo);
                if (cameraInfo.type.equals("C1") || cameraInfo.type.equals("C1ProLt")) {
                    mLocalConfig.setTaskEnabled(false);
                    mLocalConfig.openIrRef(false);
                }
                ret = true;
            }
        }

        return ret;
    }

    @Override
    public void stopPlay() {
        mModel.stopPlay();
        if (mSurfaceView != null) {
            mSurfaceView.onIrDrawingStopped();
        }
    }

    @Override
    public void pause() {
        // The model is paused only when the visible view actually paused, which keeps the two
        // streams in step.
        if (mVisibleView != null && mVisibleView.pause()) {
            mModel.pause();
            // 因为暂停之后，绘制也停止了，但是此时的info和roi信息还是与暂停之前的状态一致，
            // 为了能看到hold住那一刻的数值，所以这里重新获取了一次
            postInvalidate(true);
        }
    }

    @Override
    public void resume() {
        if (mVisibleView != null && mVisibleView.resume()) {
            // Same pairing as pause: the model resumes only when the visible view resumed.
            mModel.resume();
        }
    }

    @Override
    public boolean isPause() {
        return mModel.isPaused();
    }

    /**
     * Without a surface view this does nothing, matching startPlay.
     */
    @Override
    public void delayedStartPlay(int timeInMs) {
        if (mSurfaceView != null) {
            mSurfaceView.onIrDrawingStart();
            mModel.delayedStartPlay(timeInMs);
        }
    }

    @Override
    public boolean isPlaying() {
        return mModel.isPlaying();
    }

    @Override
    public void triggerFFC() {
        if (mModel != null) {
            mModel.triggerFFC();
        }
    }

    @Override
    public void saveDeviceInfo(Bundle bundle) {
        if (bundle != null) {
            bundle.putParcelable(SELECTED_DEVICE_INFO, mModel.getDeviceInfo());
        }
    }

    /**
     * Uses the same model-choice rule as actionSelectedDeviceChanged. A bundle without the entry
     * keeps the current model but still passes null to its setDeviceInfo.
     */
    @Override
    public void setDeviceInfo(Bundle bundle) {
        if (bundle != null) {
            DeviceInfo selectedDeviceInfo = bundle.getParcelable(SELECTED_DEVICE_INFO);
            if (selectedDeviceInfo != null) {
                if (selectedDeviceInfo.getCommunicationType() == 1
                        && selectedDeviceInfo.getUsbType() == DeviceInfo.USBTYPE_CX_160CORE) {
                    mModel = mCxDeviceModel;
                } else {
                    mModel = mDeviceModel;
                }
            }
            mModel.setDeviceInfo(selectedDeviceInfo);
        }
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return mModel.getDeviceInfo();
    }


    /**
     * Holds the model lock for the whole refresh and takes RoiInfo's lock inside it, so stats and
     * ROI values come from one frame. If the frame statistics call fails, the previous max/min
     * values stay. ROIs that are not isBigEnouth keep their old values.
     */
    private void updateCachedValue() {
        StatisticInfoCompat statisticInfoCompat = new StatisticInfoCompat();
        mModel.lock();
        if (mModel.getFrameStatisticInfo(statisticInfoCompat)) {
            mCachedValue.mMaxTemp = statisticInfoCompat.maxTemperature;
            mCachedValue.mMaxPos = statisticInfoCompat.maxPos;
            mCachedValue.mMinTemp = statisticInfoCompat.minTemperature;
            mCachedValue.mMinPos = statisticInfoCompat.minPos;
        }

        RoiInfo.lock();
        for (RoiInfo roiInfo : mRoiList) {
            if (!roiInfo.isBigEnouth()) {
                continue;
            }

            switch (roiInfo.getType()) {
                case RoiInfo.TYPE_POINT:
                // Points and rects both use the rect query over begin and end points. The five
                // returned ints go to setTempInfo in the order received.
                case RoiInfo.TYPE_RECT: {
                    int[] tempInfo = new int[5];
                    if (mModel.getRectTemperatureInfo(roiInfo.getBeginPointX(), roiInfo.getBeginPointY(), roiInfo.getEndPointX(), roiInfo.getEndPointY(), tempInfo)) {
                        roiInfo.setTempInfo(tempInfo[0], tempInfo[1], tempInfo[2], tempInfo[3], tempInfo[4]);
                    }
                }
                break;
                case RoiInfo.TYPE_LINE: {
                    int[] tempInfo = new int[5];
                    if (mModel.getLineTemperatureInfo(roiInfo.getBeginPointX(), roiInfo.getBeginPointY(), roiInfo.getEndPointX(), roiInfo.getEndPointY(), tempInfo)) {
                        roiInfo.setTempInfo(tempInfo[0], tempInfo[1], tempInfo[2], tempInfo[3], tempInfo[4]);
                    }
                }
                break;

                default:

                    break;
            }
        }
        RoiInfo.unlock();

        mModel.unlock();
    }

    @Override
    public int correctTemperature(int temperature, float emissivity, int x, int y) {
        return mModel.correctTemperature(temperature, emissivity, x, y);
    }

    @Override
    public int correctTemperature(int temperature, float emissivity, int pos) {
        return mModel.correctTemperature(temperature, emissivity, pos);
    }

    @Override
    public void onPrepareProgressInBackground(int status, int progress) {
        // Called from the model's worker side. The values are moved to the UI thread as arg1/arg2
        // of MSG_PREPARE_PROGRESS.
        mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_PREPARE_PROGRESS, status, progress));
    }

    /**
     * The 0x0F mask refreshes statistics on frames 0, 16, 32, and so on. Frame 37 gives 37 & 15 =
     * 5 and is skipped. The surface view draws every frame, and the encoder is notified only while
     * recording.
     */
    @Override
    public void onNewFrameCome(int frameIndex, int cameraState, int recvFps, int drawFps) {
        if (mModel.isPaused()) { //暂停模式，每一帧去获取信息，目的是替换掉mCachedValue里的数据
            updateCachedValue();
        } else if (0 == (frameIndex & 0x0F)) { //每隔16帧获取一次
            updateCachedValue();
        }

        if (mSurfaceView != null)
            mSurfaceView.onDraw(frameIndex, cameraState, recvFps, drawFps);
        if (isRecording()) {//录像开关开启状态下，通知编码器
            mVideoEncoder.notify_();
        }
    }

    @Override
    public CachedValue getCachedValueModel() {
        return mCachedValue;
    }

    /**
     * Exposes the model lock so views can read model bitmaps without the model changing underneath
     * them.
     */
    @Override
    public void lock() {
        mModel.lock();
    }

    @Override
    public void unlock() {
        mModel.unlock();
    }

    @Override
    public Bitmap getOutputVideoImage() {
        return mModel.getOutputVideoImage();
    }

    @Override
    public Bitmap getOutputTempImage() {
        return mModel.getOutputTempImage();
    }

    @Override
    public Bitmap getColorBarImage() {
        return mModel.getOutputColorBarImage();
    }

    @Override
    public void capturePhoto(boolean isVisible) {
        // Only one capture runs at a time. The flag is reset here for IR-only captures and on each
        // failure, and by MSG_SNAP_VISIBLE_FINISHED when the visible image is saved on the
        // background thread.
        if (mIsSnapFinished) {
            mIsSnapFinished = false;

            // The animation plays before any step that can fail, so it shows even when no file
            // ends up written.
            mView.playCapturePhotoAnim();

            File outputFile = FileUtils.generateMediaStoragePathName(MagApp.getInstance(), ScanActivity.mLastScanResult, ".jpg");
            if (null == outputFile) {
                mIsSnapFinished = true;
                return;
            }

            CameraInfoCompat cameraInfoCompat = new CameraInfoCompat();
            if (!mModel.getCameraInfo(cameraInfoCompat)) {
                LogUtils.w("Fail to get camera information");
                mIsSnapFinished = true;
                return;
            }

            final Bitmap outputBmp;

            if (cameraInfoCompat.bmpWidth > cameraInfoCompat.bmpHeight) {
                outputBmp = Bitmap.createBitmap(MEDIA_STORE_WH_MAX, MEDIA_STORE_WH_MIN, Bitmap.Config.ARGB_8888);
            } else {
                outputBmp = Bitmap.createBitmap(MEDIA_STORE_WH_MIN, MEDIA_STORE_WH_MAX, Bitmap.Config.ARGB_8888);
            }

            if (outputBmp == null) {
                mIsSnapFinished = true;
                return;
            }

            // Saving the DDT, refreshing statistics, painting the annotated picture and taking the
            // ROI snapshot all happen under one model lock. That way the raw data, figures and
            // image saved together describe the same frame.
            mModel.lock();

            byte[] ddtBuf = mModel.saveDDT2Buffer();
            updateCachedValue(); //其中也有调用 mModel.lock();   mModel.unlock();

            mSurfaceView.fillSignedPicture(outputBmp);

            ROICompat[] compats = toROICompat();
            mModel.unlock();

            byte[] mdtJpegBuf;
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // JPEG at quality 90. The finally block recycles the bitmap whether or not
                // compression succeeded, and the catch releases the guard.
                outputBmp.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
                mdtJpegBuf = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
            } catch (Exception e) {
                LogUtils.e("Capture photo fail (" + e.getMessage() + ")");
                mIsSnapFinished = true;
                return;
            } finally {
                if (!outputBmp.isRecycled()) {
                    outputBmp.recycle();
                }
            }

            // The IR-only path saves on the calling thread and releases the guard right away,
            // whether the save succeeded or failed.
            if (!isVisible) {
                if (!mModel.saveMDT(mdtJpegBuf, ddtBuf, null, compats, null, null, outputFile.getAbsolutePath())) {
                    Toast.makeText(MagApp.getInstance().getApplicationContext(), R.string.captureFail, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MagApp.getInstance(), outputFile.getName(), Toast.LENGTH_SHORT).show();
                    mView.updateBrowseBtnImage(outputFile.getAbsolutePath());
                    setTaskCaptureStatusAndGotoNextTask();

                    String sn_str = Integer.toString(mModel.getDeviceInfo().getSerialNo(), 10); //figure当前设备设备号
                    String md5_str = ParseUtils.calcMd5(outputFile);
                    mMagSQLiteUtils.insertFile(sn_str, outputFile.getName(), md5_str, 0);

                }
                mIsSnapFinished = true;
            } else {
                // The visible path hands the JPEG, DDT buffer and ROI snapshot to the background
                // thread. The guard stays held until MSG_SNAP_VISIBLE_FINISHED returns.
                Message msg = new Message();
                msg.what = MSG_SNAP_VISIBLE;
                Bundle data = new Bundle();
                data.putString("pathName", outputFile.getAbsolutePath());
                data.putByteArray("irData", mdtJpegBuf);
                data.putByteArray("ddtData", ddtBuf);
                data.putParcelableArray("roiData", compats);
                msg.setData(data);
                mBackgroundHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Runs only when task mode and auto-advance are both on. ids[0] is the parent id and ids[1]
     * the current task id. The current task is marked captured (status 1) in SQLite and in the
     * cached tree, then the next id is read; an id below 1 means there is none. The finally block
     * closes the database even when the early return is taken, and that return skips every
     * tree-update post.
     */
    private void setTaskCaptureStatusAndGotoNextTask() {
        if (mLocalConfig.isTaskEnabled() && mLocalConfig.isTaskGotoNextAuto()) {
            File file = new File(FileUtils.getTasksStoragePath(MagApp.getInstance()), mLocalConfig.getTaskFileName());
            long[] ids = mLocalConfig.getTaskIds();

            long nextTaskId = -1;
            boolean bSucc = true;
            try {
                if (!SqliteTask.open(file) ||
                        !SqliteTask.updateCaptureStatus(ids[1], 1)) {
                    return;
                } else {
                    //update cache
                    updateOrderForTaskData(ids, 1);

                    nextTaskId = SqliteTask.getNextTaskId(ids[1]);
                    if (nextTaskId < 1) {
                        bSucc = false;
                    }
                }
            } catch (Exception e) {
                LogUtils.e("Fail to set task capture status or get next task (" + e.getMessage() + ")");
                bSucc = false;
            } finally {
                SqliteTask.close();
            }

            // To move on, the next task must parse into at least two names. On success the config
            // is updated, then the overlay reload and the tree update with old and new ids are
            // posted. Otherwise the tree is updated with null new ids, so only the captured mark
            // shows.
            if (bSucc && mLocalConfig.isTaskGotoNextAuto()) {
                long[] newIds = new long[2];
                String[] names = null;
                try {
                    ITaskParser taskParser = new SqliteTaskParser();
                    names = taskParser.parseTask(file, nextTaskId, newIds);
                    if (names == null || names.length < 2) {
                        bSucc = false;
                    }
                } catch (Exception e) {
                    bSucc = false;
                    LogUtils.e("Fail to parse task " + mLocalConfig.getTaskFileName() + ", " + e.getMessage());
                }

                if (bSucc) {
                    mLocalConfig.setTaskFirstName(names[0]);
                    mLocalConfig.setTaskLastName(names[1]);
                    mLocalConfig.setTaskIds(newIds);

                    MsgBus.getInstance().postMsg("UPDATE_TASK_REFIMAGE_OVERLAY", "PARAMETER1", FileUtils.getCurrentTaskFile(MagApp.getInstance()).getAbsolutePath());
                    MsgBus.getInstance().postMsg("ACTION_UPDATE_TASK_TREE", "PARAMETER1", ids, "PARAMETER2", newIds);
                } else {
                    MsgBus.getInstance().postMsg("ACTION_UPDATE_TASK_TREE", "PARAMETER1", ids, "PARAMETER2", null);
                }
            } else {
                MsgBus.getInstance().postMsg("ACTION_UPDATE_TASK_TREE", "PARAMETER1", ids, "PARAMETER2", null);
            }
        }
    }

    /**
     * Only ROIs passing isBigEnouth are converted. Non-line shapes swap the y values: begin
     * (10,20) and end (50,60) are stored as x0=10, y0=60, x1=50, y1=20. Lines keep begin and end
     * as they are. Every entry gets the emissivity from config's getFixParam and colour 0xFFFFFF.
     * Returns null, not an empty array, when nothing qualifies.
     */
    private ROICompat[] toROICompat() {
        List<ROICompat> tmpCompatList = new ArrayList<>();
        RoiInfo.lock();
        for (RoiInfo roiInfo : mRoiList) {
            if (!roiInfo.isBigEnouth()) {
                continue;
            }

            ROICompat roiCompat = new ROICompat();
            switch (roiInfo.getType()) {
                case RoiInfo.TYPE_POINT: {
                    roiCompat.type = ROICompat.RoiPoint;
                }
                break;
                case RoiInfo.TYPE_RECT: {
                    roiCompat.type = ROICompat.RoiRect;
                }
                break;
                case RoiInfo.TYPE_LINE: {
                    roiCompat.type = ROICompat.RoiLine;
                }
                break;
                default: {
                    roiCompat.type = ROICompat.RoiNone;
                }
                break;
            }

            roiCompat.targetType = 0;
            roiCompat.maxTemp = roiInfo.getMaxTemp();
            roiCompat.minTemp = roiInfo.getMinTemp();
            roiCompat.aveTemp = roiInfo.getAveTemp();
            roiCompat.maxPos = roiInfo.getMaxPos();
            roiCompat.minPos = roiInfo.getMinPos();
            if (roiInfo.getType() == RoiInfo.TYPE_LINE) {
                roiCompat.x0 = roiInfo.getBeginPointX();
                roiCompat.y0 = roiInfo.getBeginPointY();
                roiCompat.x1 = roiInfo.getEndPointX();
                roiCompat.y1 = roiInfo.getEndPointY();
            } else {
                roiCompat.x0 = roiInfo.getBeginPointX();
                roiCompat.y0 = roiInfo.getEndPointY();
                roiCompat.x1 = roiInfo.getEndPointX();
                roiCompat.y1 = roiInfo.getBeginPointY();
            }
            roiCompat.color = 0xFFFFFF;
            roiCompat.emissivity = getLocalConfig().getFixParam();
            roiCompat.lowerAlarmTemp = roiInfo.getLowerAlarmTemp();
            roiCompat.upperAlarmTemp = roiInfo.getHigherAlarmTemp();
            roiCompat.name = roiInfo.getName();

            roiCompat.reserved1 = 0;
            roiCompat.reserved2 = 0;
            roiCompat.reserved3 = 0;
            roiCompat.reserved4 = 0;
            tmpCompatList.add(roiCompat);
        }
        RoiInfo.unlock();

        ROICompat[] compats;
        int len = tmpCompatList.size();
        if (len < 1) {
            compats = null;
        } else {
            compats = new ROICompat[tmpCompatList.size()];
            int i = 0;
            for (ROICompat compat : tmpCompatList) {
                compats[i++] = compat;
            }
        }

        return compats;
    }

    /**
     * Clamps the value to [0.2, 1.0]: 0.05 becomes 0.2 and 1.3 becomes 1.0. It is applied only
     * when a visible view is attached.
     */
    @Override
    public void setVisibleAlpha(float alpha) {
        if (alpha < 0.2f) {
            alpha = 0.2f;
        } else if (alpha > 1.0f) {
            alpha = 1.0f;
        }

        if (mVisibleView != null) {
            mVisibleView.setVisibleAlpha(alpha);
        }
    }

    @Override
    public void setRefAlpha(float alpha) {
        if (alpha < 0f) {
            alpha = 0f;
        } else if (alpha > 1.0f) {
            alpha = 1.0f;
        }

        mLocalConfig.setRefAlpha(alpha);
    }

    @Override
    public void showWaitMessage() {
        Toast.makeText(MagApp.getInstance(), R.string.deviceIsTransferring, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean captureVideo(boolean bStart) {
        return false;
    }

    @Override
    public boolean isRecording() {
        return mVideoEncoder.isRecording();
    }

    @Override
    public void fillSignedPicture(Bitmap bmp) {
        if (mSurfaceView != null) {
            mSurfaceView.fillSignedPicture(bmp);
        }
    }

    @Override
    public LocalConfig getLocalConfig() {
        return mLocalConfig;
    }

    /**
     * Splits a row-major sensor index into row = pos / fpaWidth and column = pos - row * fpaWidth,
     * scales both to the screen, and flips Y. Example: a 160x120 sensor with pos 3300 gives row 20
     * and column 100; on a 640x480 screen that is x = 400, y = 479 - 80 = 399. A zero sensor size
     * makes the division throw, and the catch turns it into (0,0).
     */
    @Override
    public int[] sensorPos2ScreenXY(int sensorPos, int screenWidth, int screenHeight) {
        CameraInfoCompat cameraInfoCompat = new CameraInfoCompat();
        mModel.getCameraInfo(cameraInfoCompat);

        int[] coor = new int[2];
        try {
            int y = sensorPos / cameraInfoCompat.fpaWidth;
            coor[0] = (sensorPos - y * cameraInfoCompat.fpaWidth) * screenWidth / cameraInfoCompat.fpaWidth;
            coor[1] = screenHeight - 1 - y * screenHeight / cameraInfoCompat.fpaHeight;
        } catch (Exception e) {
            coor[0] = 0;
            coor[1] = 0;
        }
        return coor;
    }

    /**
     * Scales sensor coordinates to the screen with Y flipped, then clamps to the screen. Example:
     * sensor (159,0) on a 160x120 sensor and a 640x480 screen gives (636, 479).
     */
    @Override
    public int[] sensorXY2ScreenXY(int sensorX, int sensorY, int screenWidth, int screenHeight) {
        CameraInfoCompat cameraInfoCompat = new CameraInfoCompat();
        mModel.getCameraInfo(cameraInfoCompat);

        int[] coor = new int[2];
        try {
            coor[0] = sensorX * screenWidth / cameraInfoCompat.fpaWidth;
            coor[1] = screenHeight - 1 - sensorY * screenHeight / cameraInfoCompat.fpaHeight;
        } catch (Exception e) {
            coor[0] = 0;
            coor[1] = 0;
        }

        if (coor[0] < 0) {
            coor[0] = 0;
        } else if (coor[0] > screenWidth - 1) {
            coor[0] = screenWidth - 1;
        }

        if (coor[1] < 0) {
            coor[1] = 0;
        } else if (coor[1] > screenHeight - 1) {
            coor[1] = screenHeight - 1;
        }

        return coor;
    }

    /**
     * Inverse of sensorXY2ScreenXY, based on the live image size reported by the surface view.
     * Example: a 640x480 live image, screen point (320,240) and a 160x120 sensor give (80, 119 -
     * 60 = 59). The result is clamped to the sensor bounds.
     */
    @Override
    public int[] screenXY2SensorXY(int screenX, int screenY) {
        CameraInfoCompat cameraInfoCompat = new CameraInfoCompat();
        mModel.getCameraInfo(cameraInfoCompat);
        int[] coor = new int[2];
        coor[0] = screenX * cameraInfoCompat.fpaWidth / mSurfaceView.getLiveImageWidth();
        coor[1] = cameraInfoCompat.fpaHeight - 1 - screenY * cameraInfoCompat.fpaHeight / mSurfaceView.getLiveImageHeight();

        if (coor[0] < 0) {
            coor[0] = 0;
        } else if (coor[0] > cameraInfoCompat.fpaWidth - 1) {
            coor[0] = cameraInfoCompat.fpaWidth - 1;
        }

        if (coor[1] < 0) {
            coor[1] = 0;
        } else if (coor[1] > cameraInfoCompat.fpaHeight - 1) {
            coor[1] = cameraInfoCompat.fpaHeight - 1;
        }

        return coor;
    }


    @Override
    public CameraInfoCompat getCameraInfo() {
        CameraInfoCompat cameraInfo = new CameraInfoCompat();
        mModel.getCameraInfo(cameraInfo);
        return cameraInfo;
    }


    @Override
    public void setRoiType(int roiType) {
        mLocalConfig.setRoiType(roiType);
    }

    /**
     * The name is picked before insertion so getRoiName does not count the new ROI. The view hears
     * about the new index only for manually drawn rectangles. Returns false when the ROI is too
     * small or ten ROIs already exist.
     */
    @Override
    public boolean addRoi(RoiInfo roiInfo, boolean isManual) {
        boolean ret = false;

        if (roiInfo.isBigEnouth() && mRoiList.size() <= (MAX_ROI_NUM - 1)) {
            String roiName = getRoiName(roiInfo.getType());

            roiInfo.setName(roiName);
            mRoiList.add(roiInfo);

            int index = mRoiList.indexOf(roiInfo);

            if (roiInfo.getType() == RoiInfo.TYPE_RECT && isManual) {
                mView.onRoiAdd(index, roiName);
            }

            ret = true;
        }

        return ret;
    }

    /**
     * Collects names of same-type ROIs, then picks the first free number from 1 after the Pt/Rt/Ln
     * prefix; other types get just the number. With Rt1 and Rt3 present the result is Rt2. Trying
     * size + 1 candidates always finds a free one, since n names cannot fill n + 1 slots.
     */
    private String getRoiName(int type) {
        String result = "";
        List<String> targetRoiNames = new ArrayList<String>();
        for (RoiInfo item : mRoiList) {
            if (item.getType() == type) {
                String name = "";
                if (item.getName() == null) {
                    name = "";
                } else {
                    name = item.getName();
                }
                targetRoiNames.add(name);
            }
        }
        if (type == RoiInfo.TYPE_POINT) {
            result += "Pt";
        } else if (type == RoiInfo.TYPE_RECT) {
            result += "Rt";
        } else if (type == RoiInfo.TYPE_LINE) {
            result += "Ln";
        }

        for (int i = 0; i < targetRoiNames.size() + 1; i++) {
            String name = result + (i + 1);
            if (!targetRoiNames.contains(name)) {
                result = name;
                break;
            }
        }
        return result;
    }

    /**
     * Returns false when index is past the end of the list. Otherwise it sets both alarm limits
     * and renames the ROI, without re-checking the name for duplicates.
     */
    @Override
    public boolean setRoiAlarmTemp(int index, String roiName, int lowerTemp, int higherTemp) {
        boolean ret = false;
        if (mRoiList.size() > index) {
            mRoiList.get(index).setAlarmTempInfo(lowerTemp, higherTemp);
            mRoiList.get(index).setName(roiName);
            ret = true;
        }

        return ret;
    }

    /**
     * Hit-tests in list order, so among overlapping ROIs the earliest added is the one removed.
     */
    @Override
    public boolean delRoi(int sensorX, int sensorY) {
        boolean ret = false;

        Iterator<RoiInfo> it = mRoiList.iterator();
        while (it.hasNext()) {
            RoiInfo roiInfo = it.next();
            if (roiInfo.isPointIn(sensorX, sensorY)) {
                it.remove();
                ret = true;
                break; //只删除第一个命中的 roi
            }
        }

        return ret;
    }

    @Override
    public List<RoiInfo> getRoiList() {
        return mRoiList;
    }

    /**
     * Pass true to refresh cached figures first, so a redraw while paused shows current ROI
     * values.
     */
    @Override
    public void postInvalidate(boolean updateCachedValue) {
        if (updateCachedValue) {
            updateCachedValue();
        }
        mModel.postInvalidate();
    }

    @Override
    public void startVisibleCamera() {
        if (mVisibleView != null) {
            mVisibleView.show(true);
        }
    }

    @Override
    public void stopVisibleCamera() {
        if (mVisibleView != null) {
            mVisibleView.show(false);
        }
    }

    @Override
    public void showChildFragment(int id) {
        if (mView != null) {
            mView.showChildFragment(id);
        }
    }

    @Override
    public void hideChildFragment(int id) {
        if (mView != null) {
            mView.hideChildFragment(id);
        }
    }

    @Override
    public boolean isChildFragmentVisible(int id) {
        return mView == null ? false : mView.isChildFragmentVisible(id);
    }

    /**
     * Returns the frame statistics, or null when the model cannot provide them.
     */
    @Override
    public Object getDeviceState() {
        StatisticInfoCompat statisticInfo = new StatisticInfoCompat();

        if (!mModel.getFrameStatisticInfo(statisticInfo)) {
            statisticInfo = null;
        }

        return statisticInfo;
    }

    /**
     * When turning on with a stored range that is empty or inverted (min >= max), the range is
     * seeded from the current frame. The statistics are scaled by 1000 relative to the config
     * values, so 23456 is stored as 23. Turning off switches the model back to automatic
     * enhancement with range 5. Returns the stored range.
     */
    @Override
    public int[] openManualEnlarge(boolean on) {
        if (on) {
            int[] temp = mLocalConfig.getEnlargeTemp();
            if (temp[0] >= temp[1]) {
                StatisticInfoCompat statistic = new StatisticInfoCompat();
                mModel.lock();
                mModel.getFrameStatisticInfo(statistic);
                mModel.unlock();

                mLocalConfig.setEnlargeTemp(statistic.minTemperature / 1000, statistic.maxTemperature / 1000);
            }
        } else {
            AutoEnlargeEnhancement para = new AutoEnlargeEnhancement();
            para.range = 5;
            para.brightness = 0;
            para.contrast = 0;

            mModel.lock();
            mModel.setEnhancementMethod(para);
            mModel.unlock();
        }

        mLocalConfig.openManualEnlarge(on);

        return mLocalConfig.getEnlargeTemp();
    }

    /**
     * The range is always stored but applied only while manual enlarge is on. It is scaled by 1000
     * for the model: min 20, max 40 becomes 20000..40000, mapped across grey levels 0 to 255.
     */
    @Override
    public void setEnlargeParam(int min, int max) {
        mLocalConfig.setEnlargeTemp(min, max);
        if (mLocalConfig.isManualEnlargeOn()) {
            ManualEnlargeEnhancement enlargeEnhancement = new ManualEnlargeEnhancement();
            enlargeEnhancement.lowerLimitTemp = min * 1000;
            enlargeEnhancement.upperLimitTemp = max * 1000;
            enlargeEnhancement.grayScale1 = 0; //min
            enlargeEnhancement.grayScale2 = 255; //max

            mModel.lock();
            mModel.setEnhancementMethod(enlargeEnhancement);
            mModel.unlock();
        }
    }

    /**
     * Same pattern as openManualEnlarge, but the seed range runs from average + 5 to max. Example:
     * average 25300 and max 41800 store 30..41. Turning off likewise restores automatic
     * enhancement with range 5.
     */
    @Override
    public int[] openIso(boolean on) {
        if (on) {
            int[] temp = mLocalConfig.getIsoTemp();
            if (temp[0] >= temp[1]) {
                StatisticInfoCompat statistic = new StatisticInfoCompat();
                mModel.lock();
                mModel.getFrameStatisticInfo(statistic);
                mModel.unlock();

                mLocalConfig.setIsoTemp(statistic.aveTemperature / 1000 + 5, statistic.maxTemperature / 1000);
            }
        } else {
            AutoEnlargeEnhancement para = new AutoEnlargeEnhancement();
            para.range = 5;
            para.brightness = 0;
            para.contrast = 0;

            mModel.lock();
            mModel.setEnhancementMethod(para);
            mModel.unlock();
        }

        mLocalConfig.openIso(on);

        return mLocalConfig.getIsoTemp();
    }

    @Override
    public void setIsoParam(int min, int max) {
        // Stored always; it reaches the model, scaled by 1000, only while isothermal mode is on.
        mLocalConfig.setIsoTemp(min, max);
        if (mLocalConfig.isIsoOn()) {
            IsoThermalEnhancement para = new IsoThermalEnhancement();
            para.lowerLimitTemp = min * 1000;
            para.upperLimitTemp = max * 1000;

            mModel.lock();
            mModel.setEnhancementMethod(para);
            mModel.unlock();
        }
    }


    /**
     * Stream type 4 removes point ROIs first. Playback is then stopped, the type saved, and
     * playback started, so the new type is read at startup.
     */
    @Override
    public void setStreamType(int streamType) {
        if (streamType == 4) { //需要清除 point 类型的 roi
            RoiInfo.lock();
            Iterator<RoiInfo> iter = mRoiList.iterator();
            while (iter.hasNext()) {
                RoiInfo roi = iter.next();
                if (roi.getType() == RoiInfo.TYPE_POINT) {
                    iter.remove();
                }
            }
            RoiInfo.unlock();
        }

        stopPlay();
        mLocalConfig.setStreamType(streamType);
        startPlay();
    }

    /**
     * Read-modify-write of the correction parameters under one lock, so only emissivity changes.
     * The config is updated only when the read succeeded, which keeps it matching the model.
     */
    @Override
    public void setEmissivity(float emissivity) {
        boolean bSetOk = false;

        CorrectionParaCompat correctionParaCompat = new CorrectionParaCompat();

        mModel.lock();
        if (mModel.getCorrectionPara(correctionParaCompat)) {
            correctionParaCompat.fEmissivity = emissivity;

            mModel.setCorrectionPara(correctionParaCompat, true);
            bSetOk = true;
        }
        mModel.unlock();

        if (bSetOk) {
            mLocalConfig.SetCorrectionParam(emissivity);
        }
    }

    @Override
    public void openAlarm(boolean on) {
        mLocalConfig.openAlarm(on);
    }

    @Override
    public void setAlarmTemp(int temp) {
        mLocalConfig.setAlarmTemp(temp);
    }

    @Override
    public void openRef(boolean on) {
        mLocalConfig.openIrRef(on);
    }

    @Override
    public Rect getChildFragmentPos(int fragmentType) {
        return mView == null ? null : mView.getChildFragmentPos(fragmentType);
    }

    @Override
    public boolean copyBitmap(Bitmap dst, Bitmap src) {
        return mModel.copyBitmap(dst, src);
    }

    @Override
    public boolean blendBitmap(Bitmap dst, Bitmap src, int alpha) {
        return mModel.blendBitmap(dst, src, alpha);
    }

    /**
     * On success, the first tick starts the 500 ms stitching loop, and both views are told the
     * mode changed. On failure, only a toast is shown.
     */
    @Override
    public boolean startStitching(int moduleHeight, int cmosWidth, int focusLength, int pixelSize) {
        if (MagApp.mIsInDeveloping) {
            LogUtils.i("start stitching...");
        }
        boolean ret = false;
        mModel.lock();
        ret = mModel.startStitching(moduleHeight, cmosWidth, focusLength, pixelSize);
        mModel.unlock();

        if (!ret) {
            Toast.makeText(MagApp.getInstance(), R.string.stitchingFail, Toast.LENGTH_SHORT).show();
        } else {
            mUiHandler.sendEmptyMessage(MSG_START_CAPTURE_PHOTO);
            if (mView != null) {
                mView.onChangeToStitchingMode();
            }

            if (mMainView != null) {
                mMainView.onStitchingStarted();
            }
            ret = true;
        }

        return ret;
    }

    /**
     * Declines to step while a stop is pending, so no stitching step runs after the stop has been
     * requested.
     */
    @Override
    public boolean triggrtStitching() {
        boolean ret;
        if (stitchStopPending) {
            ret = false;
        } else {
            mModel.lock();
            ret = mModel.triggrtStitching();
            mModel.unlock();
        }

        return ret;
    }

    /**
     * Does nothing unless stitching. The blocking model stop runs on the background thread, and
     * the waiting dialog stays up until the UI handler gets MSG_STOP_CAPTURE_PHOTO back.
     */
    @Override
    public void stopStitching(boolean force) {
        if (isStitching()) {
            stitchStopPending = true;
            if (mView != null) {
                mView.showWaitingDialog();
            }

            if (MagApp.mIsInDeveloping) {
                LogUtils.i("stop stitching...");
            }
            Message message = new Message();
            message.what = MSG_STOP_CAPTURE_PHOTO;
            message.obj = force;

            mBackgroundHandler.sendMessage(message);
        }
    }

    @Override
    public boolean isStitching() {
        boolean ret = false;
        mModel.lock();
        ret = mModel.isStitching();
        mModel.unlock();

        return ret;
    }

    /**
     * Acts only when the mode changes. Mode 0 forces stitching to stop; any other mode tells the
     * view to switch to stitching mode. The new mode is then saved.
     */
    @Override
    public void setCaptureMode(int captureMode) {
        LocalConfig localConfig = getLocalConfig();
        int lastCaptureMode = localConfig.getCaptureMode();

        if (captureMode != lastCaptureMode) {
            if (captureMode == 0) {
                if (isStitching()) {
                    stopStitching(true);
                }
            } else {
                if (mView != null) {
                    mView.onChangeToStitchingMode();
                }
            }

            localConfig.setCaptureMode(captureMode);
        }
    }

    /**
     * Only runs when nothing is playing. The CX enumeration is tried first, and its first device
     * is selected if its id differs from the current device's getDeviceIp. Only when nothing is
     * found and no device was ever selected does it ask MagService for one device, accepting
     * camera type 1. Either choice is posted with PARAMETER2 = 1 to force the restart.
     */
    @Override
    public void autoPlayUsbDeviceIfCan() {
        if (!mModel.isPlaying()) {
            DeviceInfo oldDeviceInfo = getDeviceInfo();
            Context ctx = MagApp.getInstance();

            ArrayList<EnumInfo> enumInfos = new ArrayList<>();
            MagDevice.getDevices(ctx, 33596, 1, enumInfos);

            if (!enumInfos.isEmpty()) {
                EnumInfo enumInfo = enumInfos.get(0);
                if (oldDeviceInfo == null || oldDeviceInfo.getDeviceIp() != enumInfo.id) {
                    DeviceInfo newDeviceInfo = new DeviceInfo(enumInfo.name, -1, enumInfo.id, -1, null, 1, 1);

                    MsgBus.getInstance().postMsg("SELECTED_DEVICE_CHANGED",
                            "PARAMETER1", newDeviceInfo,
                            "PARAMETER2", 1);
                    if (MagApp.mIsInDeveloping) {
                        LogUtils.i("autoPlayCx");
                    }
                }
            } else if (oldDeviceInfo == null) {
                EnumerationInfo[] deviceArray = new EnumerationInfo[1];
                int ret = MagService.getDevices(ctx, 33596, 2, deviceArray);
                if (ret > 0) {
                    EnumerationInfo deviceInfo = deviceArray[0];
                    if (deviceInfo.intCameraType == 1) {
                        DeviceInfo newDeviceInfo = new DeviceInfo(deviceInfo.charCameraName, -1, deviceInfo.intCameraIpOrUsbId, deviceInfo.intControllerIp, deviceInfo.charCameraMAC, deviceInfo.intCameraType, 2);
                        MsgBus.getInstance().postMsg("SELECTED_DEVICE_CHANGED",
                                "PARAMETER1", newDeviceInfo,
                                "PARAMETER2", 1);

                        if (MagApp.mIsInDeveloping) {
                            LogUtils.i("autoPlayMx");
                        }
                    }
                }
            }

        }
    }

    @Override
    public void timeElapsedBegin() {
        // Stores the start time in milliseconds; both timeElapsedEnd variants measure from it.
        mTimeElapsedBegin = System.currentTimeMillis();
    }

    @Override
    public long timeElapsedEnd() {
        return System.currentTimeMillis() - mTimeElapsedBegin;
    }

    @Override
    public void timeElapsedEnd(Canvas canvas, int left, int top, Paint paint) {
        long timeElapsed = System.currentTimeMillis() - mTimeElapsedBegin;
        canvas.drawText("" + timeElapsed, left, top, paint);
    }

    /**
     * Finds the parent whose id is ids[0] and sets the status on its child with id ids[1]. The
     * search stops after that parent, and it does nothing when no task data is set.
     */
    private void updateOrderForTaskData(long[] ids, int captureStatus) {
        if (mTaskData == null) {
            return;
        }

        for (TreeItem parentItem : mTaskData.getParentItems()) {
            if (parentItem.getId() != ids[0]) {
                continue;
            }

            for (TreeItem childItem : parentItem.getChilds()) {
                if (childItem.getId() == ids[1]) {
                    childItem.setUserData(captureStatus);
                }
            }

            break;
        }
    }

    /**
     * Sets the given status on every child of every parent, for example to reset the whole tree.
     * It does nothing when no task data is set.
     */
    @Override
    public void updateOrderForTaskData(int captureStatus) {
        if (mTaskData == null) {
            return;
        }

        for (TreeItem parentItem : mTaskData.getParentItems()) {
            for (TreeItem childItem : parentItem.getChilds()) {
                childItem.setUserData(captureStatus);
            }
        }
    }

    @Override
    public void setTaskData(TaskData taskData) {
        // The cached tree that updateOrderForTaskData edits; setTaskCaptureStatusAndGotoNextTask
        // updates it alongside the database.
        mTaskData = taskData;
    }


    @Override
    public TaskData getTaskData() {
        return mTaskData;
    }

}
