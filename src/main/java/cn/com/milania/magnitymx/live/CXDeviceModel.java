/*
 * Runs a networked thermal camera through MagDevice for the live screen and adapts the SDK's types
 * to the app's Compat types. startPlay links the camera, then startPlay2 sizes the image and
 * colour bar and prepares image processing. Preparation can finish at once or in the background;
 * the background result is posted to mHandler, which calls playOnly. playOnly creates a NewFrame,
 * whose worker thread waits for frame signals from the SDK and passes each frame to the presenter.
 * An asynchronous link reports through linkResult, which runs startPlay2 itself, and stopPlay
 * tears everything down in reverse order.
 */
package cn.com.milania.magnitymx.live;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.com.milania.coresdk.MagDevice;
import cn.com.milania.coresdk.types.CameraInfo;
import cn.com.milania.coresdk.types.CorrectionPara;
import cn.com.milania.coresdk.types.MDT;
import cn.com.milania.coresdk.types.ROI;
import cn.com.milania.coresdk.types.RemoteInfo;
import cn.com.milania.coresdk.types.StatisticInfo;
import cn.com.milania.magnitymx.CameraInfoCompat;
import cn.com.milania.magnitymx.CorrectionParaCompat;
import cn.com.milania.magnitymx.MDTCompat;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.ROICompat;
import cn.com.milania.magnitymx.StatisticInfoCompat;
import cn.com.milania.magnitymx.data.DeviceInfo;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.util.LocationUtils;
import cn.com.milania.magnitymx.util.MsgBus;
import cn.com.milania.magnitymx.util.ScreenUtils;
import cn.com.milania.magnitymx.util.SharedPreferencesUtils;
import cn.com.milania.magnitymx.util.Utils;
import cn.com.milania.magnitymx.util.log.LogUtils;
import cn.com.milania.sdk.types.AutoEnlargeEnhancement;
import cn.com.milania.sdk.types.IsoThermalEnhancement;
import cn.com.milania.sdk.types.ManualEnlargeEnhancement;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements ILinkCallback so that a link still pending when linkCamera returns is later reported
 * to linkResult.
 */
public class CXDeviceModel implements ILiveContract.IModel, MagDevice.ILinkCallback {

    /**
     * Message codes for mHandler; the background-prepare callback sends them with arg1 set to the
     * error and arg2 to the percent.
     */
    private static final int WHAT_PREPARE_IN_BACKGROUND_FAIL = -1;
    private static final int WHAT_PREPARE_IN_BACKGROUND_SUCC = 0;

    private LivePresenter mPresenter;
    private DeviceInfo mDeviceInfo;
    private MagDevice mDevice;
    private NewFrame mNewFrame;
    /**
     * True while a link attempt is outstanding; startPlay refuses to act while it is set, and
     * linkOnly or linkResult clears it.
     */
    private boolean mIsLinking;
    private LocalConfig mLocalConfig;
    /**
     * True while a background calibration prepare may still be running, so that linkResult does
     * not start a second prepare on top of it.
     */
    private boolean mIsDownloadingCali;

    public CXDeviceModel(LivePresenter presenter) {
        mPresenter = presenter;
        mDevice = new MagDevice();
        // Kept as one instance so that delayedStartPlay and stopPlay can cancel a pending start
        // with removeCallbacks.
        mDelayedStartPlayRunnable = new Runnable() {
            @Override
            public void run() {
                startPlay();
            }
        };
        mLocalConfig = MagApp.getLocalConfig();
    }

    @Override
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    @Override
    public boolean isSameDevice(DeviceInfo deviceInfo) {
        // Two null infos also count as the same device, which is the state left after linkResult
        // clears the info on detach.
        return (mDeviceInfo != null && mDeviceInfo.isSameDevice(deviceInfo))
                || (mDeviceInfo == null && deviceInfo == null);
    }

    @Override
    public int calculateNewImagePos(final int screenWidth, final int screenHeight) {
        int newImageHeight = 0;
        if (mDevice.isLinked()) {
            int newImageWidth;
            CameraInfo cameraInfo = new CameraInfo();
            if (!mDevice.getCameraInfo(cameraInfo)) {
                // A linked camera whose info cannot be read is unlinked, so later calls find it
                // not linked.
                dislinkOnly();
            } else {
                // sizes are snapped to multiples of 12, keeping 3:4 for portrait and 4:3 for landscape images
                if (cameraInfo.bmpWidth < cameraInfo.bmpHeight) {
                    if (screenWidth * 4 > screenHeight * 3) {
                        newImageHeight = screenHeight / 12 * 12;
                        newImageWidth = newImageHeight * 3 / 4;
                    } else {
                        newImageWidth = screenWidth / 12 * 12;
                        newImageHeight = newImageWidth * 4 / 3;
                    }
                } else {
                    if (screenWidth * 3 > screenHeight * 4) {
                        newImageHeight = screenHeight / 12 * 12;
                        newImageWidth = newImageHeight * 4 / 3;
                    } else {
                        newImageWidth = screenWidth / 12 * 12;
                        newImageHeight = newImageWidth * 3 / 4;
                    }
                }
                mPresenter.onNewImagePosCalculated(new int[]{newImageWidth, newImageHeight});
            }
        }
        return newImageHeight;
    }

    @Override
    public boolean startPlay() {
        boolean ret = false;
        if (!mIsLinking && mPresenter.isSurfaceCreated()) {
            if (mDevice.isLinked()) {
                ret = true;
            } else if (!linkOnly()) {
                mPresenter.onDeviceConnectedChanged(false);
            } else {
                ret = startPlay2();
            }
        }
        return ret;
    }

    @Override
    public boolean isMgsRecording() {
        return false;
    }

    @Override
    public void startMgsRecording(String folder) {

    }

    @Override
    public void stopMgsRecording() {

    }

    @Override
    public void triggerFFC() {
        // Forwards to the SDK method, spelled as the SDK declares it.
        if (mDevice != null) {
            mDevice.triggrtFFC();
        }
    }

    /**
     * Expects a linked camera. Every failure path unlinks and reports disconnected; the
     * background-prepare path reports disconnected until mHandler receives the result.
     */
    private boolean startPlay2() {
        boolean ret = false;
        if (!mPresenter.isSurfaceCreated()) {
            dislinkOnly();
            mPresenter.onDeviceConnectedChanged(false);
        } else {
            int newImageHeight = mPresenter.calculateNewImagePos();
            if (newImageHeight <= 0) {
                dislinkOnly();
                mPresenter.onDeviceConnectedChanged(false);
            } else {
                // The colour bar height is four fifths of the image height, rounded down to a
                // multiple of 4. For example, 1068 gives 854, and 854 & ~3 gives 852.
                mLocalConfig.setColorbarSize(LiveSurfaceView.LIVE_COLORBAR_WIDTH, newImageHeight * 4 / 5 & ~3);
                // Set before the prepare call, because the callback may clear the flag before
                // prepareProcessImage returns.
                mIsDownloadingCali = true;
                int result = mDevice.prepareProcessImage(new MagDevice.IPrepareTransferCallback() {
                    @Override
                    public void prepareInBackground(int err, int percent) {
                        // Progress is reported on every call; only an error or 100 percent ends
                        // the prepare, and both go through mHandler so that playOnly runs from the
                        // handler rather than inside the SDK callback.
                        mPresenter.onPrepareProgressInBackground(err, percent);
                        LogUtils.i("error:" + err + ", percent: " + percent);
                        if (err != 0) {
                            mHandler.sendMessage(mHandler.obtainMessage(WHAT_PREPARE_IN_BACKGROUND_FAIL, err, percent));
                            mIsDownloadingCali = false;
                        } else if (percent == 100) {
                            mHandler.sendMessage(mHandler.obtainMessage(WHAT_PREPARE_IN_BACKGROUND_SUCC, err, percent));
                            mIsDownloadingCali = false;
                        }
                    }
                });
                // -1 means the prepare failed at once; any value other than 1 or -1 means the
                // device is ready now and playback starts right here.
                if (result == -1) {
                    mIsDownloadingCali = false;
                    dislinkOnly();
                    mPresenter.onDeviceConnectedChanged(false);
                } else if (result == 1) {
                    // calibration data is still being downloaded in background
                    mPresenter.onDeviceConnectedChanged(false);
                } else {
                    mIsDownloadingCali = false;
                    if (!playOnly()) {
                        dislinkOnly();
                        mPresenter.onDeviceConnectedChanged(false);
                    } else {
                        mPresenter.onDeviceConnectedChanged(true);
                        if (MagApp.mIsInDeveloping) {
                            LogUtils.i("start play ir");
                        }
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * A producer/consumer hand-off. The SDK's newFrame bumps the frame index and signals under
     * mLock, and the worker snapshots the index and state, clears the flag and calls the presenter
     * outside the lock. Frames that arrive while the worker is busy merge into one wake-up, which
     * carries the newest index.
     */
    private class NewFrame implements MagDevice.INewFrameCallback {
        /**
         * Size of the sliding window of frame intervals used for the developer FPS figures.
         */
        private static final int STAT_FRAME_NUM = 20;
        /**
         * Allocated only when MagApp.mIsInDeveloping is set, and every use is guarded by that same
         * flag.
         */
        private long[] mReceivedTicks;
        private AtomicInteger mReceivedFps;
        /**
         * Starts at -1 so that the first frame gets index 0, which also seeds mPrevTime in
         * newFrame.
         */
        private volatile int mFrameIndex = -1;
        /**
         * Set by newFrame, invalidate and stopThread and cleared by the worker; the wait loop uses
         * it to guard against spurious wake-ups.
         */
        private volatile boolean mIsSignaled;
        private volatile boolean mIsExitThread;
        private Lock mLock;
        private Condition mCondition;
        private Thread mThread;
        private volatile int mCameraState;
        public NewFrame() {
            if (MagApp.mIsInDeveloping) {
                mReceivedTicks = new long[STAT_FRAME_NUM];
                mReceivedFps = new AtomicInteger(0);
            }

            mLock = new ReentrantLock();
            mCondition = mLock.newCondition();
            mThread = new NewFrameThread();
            mThread.start();
        }

        private class NewFrameThread extends Thread {
            @Override
            public void run() {
                // Local copies, so the presenter call after the unlock uses a consistent pair of
                // index and state.
                int frameIndex = 0;
                int cameraState = 0;
                int i = 0;
                int drawingFps = 0;
                int receivedFps = 0;
                long[] drawingTicks = new long[STAT_FRAME_NUM];
                long newTime;
                long oldTime = 0;

                while (!mIsExitThread) {
                    mLock.lock();
                    try {
                        while (!mIsSignaled) {
                            mCondition.await();
                        }
                        frameIndex = mFrameIndex;
                        cameraState = mCameraState;
                        mIsSignaled = false;
                    } catch (InterruptedException e) {
                        //ignore
                    } finally {
                        mLock.unlock();
                    }

                    // Checked after waking so that the signal from stopThread ends the loop
                    // without one more presenter call.
                    if (mIsExitThread) {
                        break;
                    }

                    if (MagApp.mIsInDeveloping) {
                        // The first wake-up only records a start time. Intervals fill slots 1 to
                        // 19, then slot 0 at i = 20, so the average is computed only once all 20
                        // slots hold real intervals.
                        if (i == 0) {
                            oldTime = System.currentTimeMillis();
                        } else {
                            newTime = System.currentTimeMillis();
                            drawingTicks[i % STAT_FRAME_NUM] = newTime - oldTime;
                            oldTime = newTime;
                        }

                        if (i > STAT_FRAME_NUM - 1) {

                            long totalTick = 0;
                            for (int s = 0; s < STAT_FRAME_NUM; ++s) {
                                totalTick += drawingTicks[s];
                            }
                            // Integer arithmetic: 200000 / totalTick / 10. For example, 20
                            // intervals totalling 800 ms give 250, then 25 fps.
                            drawingFps = (int) (1000 * 10 * STAT_FRAME_NUM / totalTick / 10);
                        }
                        i++;
                        // The received rate is computed on the SDK's frame thread; the
                        // AtomicInteger publishes it to this worker.
                        receivedFps = mReceivedFps.get();
                    }
                    // Called for every wake-up, including those from invalidate, which repeat the
                    // last frame index.
                    mPresenter.onNewFrameCome(frameIndex, cameraState, receivedFps, drawingFps);
                }
            }
        }

        /**
         * Sets both the exit flag and the signal flag under the lock, so a worker inside the await
         * loop leaves it. join then blocks the caller until the worker has made its last presenter
         * call.
         */
        public void stopThread() {
            mLock.lock();
            mIsExitThread = true;
            mIsSignaled = true;
            mCondition.signal();
            mLock.unlock();
            try {
                mThread.join();
            } catch (InterruptedException e) {
                // ignore
            }
        }

        /**
         * Wakes the worker without advancing the frame index, so the presenter redraws the current
         * frame.
         */
        public void invalidate() {
            mLock.lock();
            mCondition.signal();
            mIsSignaled = true;
            mLock.unlock();
        }

        @Override
        public void newFrame(int iCamState, int iStreamType) {
            mLock.lock();
            mFrameIndex++;
            mIsSignaled = true;
            mCameraState = iCamState;
            mCondition.signal();
            mLock.unlock();
            if (MagApp.mIsInDeveloping) {
                long newTime;

                if (mFrameIndex == 0) {
                    mPrevTime = System.currentTimeMillis();
                } else {
                    newTime = System.currentTimeMillis();
                    // Same sliding window as the worker uses, indexed by the frame counter. For
                    // example, 20 intervals of 40 ms give 200000 / 800 / 10 = 25 fps.
                    mReceivedTicks[mFrameIndex % STAT_FRAME_NUM] = newTime - mPrevTime;
                    mPrevTime = newTime;
                }

                if (mFrameIndex > STAT_FRAME_NUM - 1) {
                    long totalTick = 0;
                    for (int i = 0; i < STAT_FRAME_NUM; ++i) {
                        totalTick += mReceivedTicks[i];
                    }
                    mReceivedFps.set((int) (1000 * 10 * STAT_FRAME_NUM / totalTick / 10));
                }
            }
        }

        private long mPrevTime;
    }

    /**
     * Created with the looper of the thread that builds this model; the prepare results from
     * startPlay2 arrive here.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean ret = true;

            switch (msg.what) {
                case WHAT_PREPARE_IN_BACKGROUND_FAIL:
                    dislinkOnly();
                    mPresenter.onDeviceConnectedChanged(false);
                    Toast.makeText(MagApp.getInstance(), R.string.prepare_fail, Toast.LENGTH_SHORT).show();
                    break;
                case WHAT_PREPARE_IN_BACKGROUND_SUCC:
                    // The background prepare finished, so playback starts as it does for an
                    // immediate result in startPlay2. Returning false lets the Handler's own
                    // handleMessage also run.
                    if (!playOnly()) {
                        dislinkOnly();
                        mPresenter.onDeviceConnectedChanged(false);
                        ret = false;
                    } else {
                        mPresenter.onDeviceConnectedChanged(true);
                        if (MagApp.mIsInDeveloping) {
                            LogUtils.i("start play ir");
                        }
                    }
                    break;
            }

            return ret;
        }
    });

    /**
     * A separate handler used only by the stitching listener to post its UI work.
     */
    private Handler handler = new Handler();

    @Override
    public void delayedStartPlay(int timeMs) {
        // Removing first keeps at most one pending start, and each call restarts the delay.
        mHandler.removeCallbacks(mDelayedStartPlayRunnable);

        mHandler.postDelayed(mDelayedStartPlayRunnable, timeMs);
    }

    @Override
    public void stopPlay() {
        // Cancelled first so that a pending delayed start cannot re-link the camera after this
        // stop.
        mHandler.removeCallbacks(mDelayedStartPlayRunnable);
        if (mPresenter.isStitching()) {
            mPresenter.stopStitching(true);
        }
        // Processing stops before the frame thread is joined and before the camera is unlinked.
        if (mDevice.isProcessingImage()) {
            mDevice.stopProcessImage();
            if (MagApp.mIsInDeveloping) {
                LogUtils.i("stop play ir");
            }
        }
        if (mNewFrame != null) {
            mNewFrame.stopThread();
            mNewFrame = null;
        }
        if (mDevice.isLinked()) {
            mDevice.dislinkCamera();
        }
        mPresenter.onDeviceConnectedChanged(false);
    }

    @Override
    public boolean isPlaying() {
        return mDevice.isProcessingImage();
    }

    @Override
    public void lock() {
        // The same device lock that playOnly holds while it applies the stored parameters.
        mDevice.lock();
    }

    @Override
    public void unlock() {
        mDevice.unlock();
    }

    @Override
    public void pause() {
        mDevice.pause();
    }

    @Override
    public void resume() {
        mDevice.resume();
    }

    @Override
    public boolean isPaused() {
        return mDevice.isPaused();
    }

    @Override
    public boolean setEnhancementMethod(Object obj) {
        boolean result = true;
        if (obj instanceof ManualEnlargeEnhancement) {
            ManualEnlargeEnhancement enhancement = (ManualEnlargeEnhancement) obj;
            result = mDevice.setSubsectionEnlargePara(enhancement.lowerLimitTemp, enhancement.upperLimitTemp,
                    enhancement.grayScale1, enhancement.grayScale2);
        } else if (obj instanceof AutoEnlargeEnhancement) {
            AutoEnlargeEnhancement enhancement = (AutoEnlargeEnhancement) obj;
            mDevice.setAutoEnlargePara(enhancement.range, enhancement.brightness, enhancement.contrast);
        } else if (obj instanceof IsoThermalEnhancement) {
            IsoThermalEnhancement isoThermalEnhancement = (IsoThermalEnhancement) obj;
            mDevice.setIsothermalPara(isoThermalEnhancement.lowerLimitTemp, isoThermalEnhancement.upperLimitTemp);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public int correctTemperature(int currentTemp, float newEmm, int screenX, int screenY) {
        return mDevice.fixTemperature(currentTemp, newEmm, screenX, screenY);
    }

    @Override
    public int correctTemperature(int currentTemp, float newEmm, int pos) {
        return mDevice.fixTemperature(currentTemp, newEmm, pos);
    }

    @Override
    public int getTemperatureProbe(int screenX, int screenY, int radius) {
        return mDevice.getTemperatureProbe(screenX, screenY, radius);
    }

    @Override
    public boolean getRectTemperatureInfo(int x0, int y0, int x1, int y1, int[] result) {
        return mDevice.getRectTemperatureInfo(x0, y0, x1, y1, result);
    }

    @Override
    public boolean getLineTemperatureInfo(int x0, int y0, int x1, int y1, int[] result) {
        return mDevice.getLineTemperatureInfo(x0, y0, x1, y1, result);
    }

    @Override
    public Bitmap getOutputVideoImage() {
        return null;
    }

    @Override
    public Bitmap getOutputTempImage() {
        return mDevice.getOutputImage();
    }

    @Override
    public Bitmap getOutputColorBarImage() {
        return mDevice.getOutputColorBarImage();
    }

    @Override
    public void setColorPalette(int index) {
        mDevice.setColorPalette(index);
    }

    @Override
    public boolean getFrameStatisticInfo(StatisticInfoCompat statisticInfo) {
        // Returns false for a null argument or when the device has no statistics; the Compat
        // object is filled only on success.
        boolean result = false;
        if (statisticInfo != null) {
            StatisticInfo info = new StatisticInfo();

            if (mDevice.getFrameStatisticInfo(info)) {
                statisticInfo.maxTemperature = info.maxTemperature;
                statisticInfo.minTemperature = info.minTemperature;
                statisticInfo.aveTemperature = info.aveTemperature;
                statisticInfo.maxPos = info.maxPos;
                statisticInfo.minPos = info.minPos;
                statisticInfo.aveNETDt = info.aveNETDt;
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean getCameraInfo(CameraInfoCompat cameraInfo) {
        boolean result = false;
        if (cameraInfo != null) {
            CameraInfo info = new CameraInfo();

            if (mDevice.getCameraInfo(info)) {
                cameraInfo.fpaWidth = info.fpaWidth;
                cameraInfo.fpaHeight = info.fpaHeight;
                cameraInfo.name = info.name;
                cameraInfo.type = info.type;
                cameraInfo.maxFps = info.maxFps;
                cameraInfo.curFps = info.curFps;
                cameraInfo.bmpWidth = info.bmpWidth;
                cameraInfo.bmpHeight = info.bmpHeight;
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean getCorrectionPara(CorrectionParaCompat correctionParaCompat) {
        boolean result = false;

        if (correctionParaCompat != null) {
            CorrectionPara correctionPara = new CorrectionPara();

            if (mDevice.getFixPara(correctionPara)) {
                correctionParaCompat.fDistance = correctionPara.fDistance;
                correctionParaCompat.fEmissivity = correctionPara.fEmissivity;
                correctionParaCompat.fTemp = correctionPara.fTemp;
                correctionParaCompat.fRH = correctionPara.fRH;
                correctionParaCompat.fVisDistance = correctionPara.fVisDistance;
                correctionParaCompat.fRain = correctionPara.fRain;
                correctionParaCompat.fSnow = correctionPara.fSnow;
                correctionParaCompat.fExtrapara1 = correctionPara.fExtrapara1;
                correctionParaCompat.fExtrapara2 = correctionPara.fExtrapara2;
                correctionParaCompat.fTaoAtm = correctionPara.fTaoAtm;
                correctionParaCompat.fTaoFilter = correctionPara.fTaoFilter;
                result = true;
            }
        }

        return result;
    }

    @Override
    public float setCorrectionPara(CorrectionParaCompat correctionPara, boolean bEnableCameraCorrect) {
        // Copies field by field into a fresh SDK object and returns the float the SDK's setFixPara
        // yields.
        CorrectionPara correction = new CorrectionPara();
        correction.fDistance = correctionPara.fDistance;
        correction.fEmissivity = correctionPara.fEmissivity;
        correction.fTemp = correctionPara.fTemp;
        correction.fRH = correctionPara.fRH;
        correction.fVisDistance = correctionPara.fVisDistance;
        correction.fRain = correctionPara.fRain;
        correction.fSnow = correctionPara.fSnow;
        correction.fExtrapara1 = correctionPara.fExtrapara1;
        correction.fExtrapara2 = correctionPara.fExtrapara2;
        correction.fTaoAtm = correctionPara.fTaoAtm;
        correction.fTaoFilter = correctionPara.fTaoFilter;
        return mDevice.setFixPara(correction);
    }

    @Override
    public boolean saveDDT(String fileName) {
        return mDevice.saveDDT(fileName);
    }

    @Override
    public boolean saveMDT(byte[] imgIr, byte[] ddt, byte[] imgVis, ROICompat[] roi, byte[] text, byte[] audio, String fileName) {
        // A null or empty roi array leaves labels null, so labSize becomes 0.
        ROI[] labels = null;

        if (roi != null && roi.length > 0) {
            labels = new ROI[roi.length];

            int i = 0;
            for (ROICompat label : roi) {
                ROI l = new ROI();
                l.type = label.type;
                l.targetType = label.targetType;
                l.maxTemp = label.maxTemp;
                l.minTemp = label.minTemp;
                l.aveTemp = label.aveTemp;
                l.maxPos = label.maxPos;
                l.minPos = label.minPos;
                l.x0 = label.x0;
                l.y0 = label.y0;
                l.x1 = label.x1;
                l.y1 = label.y1;
                l.color = label.color;
                l.emissivity = label.emissivity;
                l.lowerAlarmTemp = label.lowerAlarmTemp;
                l.upperAlarmTemp = label.upperAlarmTemp;
                l.name = label.name;
                // Reserved fields are always written as 0 rather than copied.
                l.reserved1 = 0;
                l.reserved2 = 0;
                l.reserved3 = 0;
                l.reserved4 = 0;
                labels[i++] = l;
            }
        }

        MDT mdt = new MDT();
        byte[] tempBuf;
        // When writeGpsToJpg returns null, the unmodified infrared JPEG is stored.
        tempBuf = Utils.writeGpsToJpg(imgIr,
                LocationUtils.getInstance(MagApp.getInstance()).getLocation());
        if (tempBuf == null) {
            mdt.jpgBuf = imgIr;
        } else {
            mdt.jpgBuf = tempBuf;
        }
        // Each size is the array length, or 0 for a null buffer.
        mdt.jpgSize = mdt.jpgBuf == null ? 0 : mdt.jpgBuf.length;
        mdt.ddtBuf = ddt;
        mdt.ddtSize = ddt == null ? 0 : ddt.length;
        mdt.visBuf = imgVis;
        mdt.visSize = imgVis == null ? 0 : imgVis.length;
        mdt.labBuf = labels;
        mdt.labSize = labels == null ? 0 : labels.length;
        mdt.txtBuf = text;
        mdt.txtSize = text == null ? 0 : text.length;
        mdt.audBuf = audio;
        mdt.audSize = audio == null ? 0 : audio.length;

        return mDevice.saveMDT(mdt, fileName);
    }

    @Override
    public boolean loadMDT(String fileName, MDTCompat mdtCompat) {
        boolean result = false;
        MDT mdt = new MDT();
        if (mDevice.loadMDT(fileName, mdt)) {
            mdtCompat.jpgBuf = mdt.jpgBuf;
            mdtCompat.jpgSize = mdt.jpgSize;
            mdtCompat.ddtBuf = mdt.ddtBuf;
            mdtCompat.ddtSize = mdt.ddtSize;
            mdtCompat.visBuf = mdt.visBuf;
            mdtCompat.visSize = mdt.visSize;
            mdtCompat.txtBuf = mdt.txtBuf;
            mdtCompat.txtSize = mdt.txtSize;
            mdtCompat.audBuf = mdt.audBuf;
            mdtCompat.audSize = mdt.audSize;
            mdtCompat.labSize = mdt.labSize;
            if (mdt.labBuf == null) {
                mdtCompat.labBuf = null;
            } else {
                int len = mdt.labBuf.length;
                mdtCompat.labBuf = new ROICompat[len];
                for (int i = 0; i < len; ++i) {
                    ROICompat label = new ROICompat();
                    label.type = mdt.labBuf[i].type;
                    label.targetType = mdt.labBuf[i].targetType;
                    label.maxTemp = mdt.labBuf[i].maxTemp;
                    label.minTemp = mdt.labBuf[i].minTemp;
                    label.aveTemp = mdt.labBuf[i].aveTemp;
                    label.maxPos = mdt.labBuf[i].maxPos;
                    label.minPos = mdt.labBuf[i].minPos;
                    label.x0 = mdt.labBuf[i].x0;
                    label.y0 = mdt.labBuf[i].y0;
                    label.x1 = mdt.labBuf[i].x1;
                    label.y1 = mdt.labBuf[i].y1;
                    label.color = mdt.labBuf[i].color;
                    label.emissivity = mdt.labBuf[i].emissivity;
                    label.lowerAlarmTemp = mdt.labBuf[i].lowerAlarmTemp;
                    label.upperAlarmTemp = mdt.labBuf[i].upperAlarmTemp;
                    label.name = mdt.labBuf[i].name;
                    label.reserved1 = 0;
                    label.reserved2 = 0;
                    label.reserved3 = 0;
                    label.reserved4 = 0;
                    mdtCompat.labBuf[i] = label;
                }
            }
            result = true;
        }

        return result;
    }

    @Override
    public byte[] saveDDT2Buffer() {
        // Capacity is a 4096-byte allowance plus 2 bytes per sensor pixel. A 1024x768 sensor is
        // assumed when camera info cannot be read. For example, a 384x288 sensor gives 4096 +
        // 221184 = 225280 bytes.
        int bufferSize = 1024 * 768 * 2 + 4096;
        CameraInfo cameraInfo = new CameraInfo();

        if (mDevice.getCameraInfo(cameraInfo)) {
            bufferSize = 4096 + cameraInfo.fpaWidth * cameraInfo.fpaHeight * 2;
        }

        byte[] ddtBuffer = new byte[bufferSize];
        int ddtSize = mDevice.saveDDT2Buffer(ddtBuffer);

        // Trimmed to the size the device wrote; zero or negative means failure and gives null.
        return ddtSize <= 0 ? null : Arrays.copyOf(ddtBuffer, ddtSize);
    }

    private Runnable mDelayedStartPlayRunnable;

    @Override
    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    @Override
    public void linkResult(int result) {
        mIsLinking = false;

        switch (result) {
            case 1:
                afterLinkSucc();
                // Starts only if the device is not already processing and no background prepare is
                // running, so a concurrent startPlay2 cannot begin a second session.
                if (!isPlaying() && !mIsDownloadingCali) {
                    startPlay2();
                }
                break;
            case -1:
                Toast.makeText(MagApp.getInstance(), R.string.link_fail, Toast.LENGTH_SHORT).show();
                break;
            case -2:
                // Detach: the device info is cleared, which makes isSameDevice(null) true
                // afterwards.
                mPresenter.onDeviceConnectedChanged(false);
                setDeviceInfo(null);
                Toast.makeText(MagApp.getInstance(), R.string.camera_detached, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Only communication type 1 is linked; any other type, or a null device info, returns false
     * without trying. Result 1 means linked at once, and -1 means failed. Any other result leaves
     * mIsLinking set until linkResult reports.
     */
    private boolean linkOnly() {
        boolean ret = false;
        if (mDeviceInfo != null) {
            int type = mDeviceInfo.getCommunicationType();
            if (type == 1) {
                mIsLinking = true;
                int iResult = mDevice.linkCamera(MagApp.getInstance(), mDeviceInfo.getDeviceIp(), this);
                if (iResult == -1) {
                    mIsLinking = false;
                    LogUtils.e(String.format(Locale.ENGLISH, "Fail to link %s(ip: %s)", mDeviceInfo.getName(),
                            Utils.convertIpAddr(mDeviceInfo.getDeviceIp())));
                    Toast.makeText(MagApp.getInstance(), R.string.link_fail, Toast.LENGTH_SHORT).show();
                } else if (iResult == 1) {
                    mIsLinking = false;
                    ret = true;
                }
            }
        }

        return ret;
    }

    private void afterLinkSucc() {
        // Rotation is applied straight after linking, before any image is processed.
        autoAdjustRotation(ScreenUtils.getRotation(MagApp.getInstance()));

        RemoteInfo remoteInfo = new RemoteInfo();
        // Only a successful remote-info read updates the device info with serial, camera name and
        // sensor size and broadcasts it on MsgBus. mDeviceInfo is non-null here because linkOnly
        // links only with a device info set.
        if (mDevice.getRemoteInfo(remoteInfo)) {
            mDeviceInfo.setSerialNo(remoteInfo.serialNumber);
            CameraInfo camInfo = new CameraInfo();
            mDevice.getCameraInfo(camInfo);
            mDeviceInfo.setCameraName(camInfo.name);
            Log.d("MainActivityCX", "name:"+camInfo.name+ "type:"+camInfo.type);
            mDeviceInfo.setWidthPixels(camInfo.fpaWidth);
            mDeviceInfo.setHeightPixels(camInfo.fpaHeight);
            MsgBus.getInstance().postMsg("UPDATE_ENUM_DEVICE_INFO", "PARAMETER1", mDeviceInfo);
        }
    }

    private void dislinkOnly() {
        if (mDevice.isLinked()) {
            mDevice.dislinkCamera();
        }
    }

    /**
     * Returns true only when processing started and the stored parameters were read and applied.
     * Any failure after linking unlinks the camera.
     */
    private boolean playOnly() {
        boolean ret = false;
        if (mDevice.isLinked()) {
            CameraInfo camInfo = new CameraInfo();
            if (!mDevice.getCameraInfo(camInfo)) {
                mDevice.dislinkCamera();
                LogUtils.e("Fail to get camera info from " + mDeviceInfo.getName());
            } else {
                // Created, and its worker started, before startProcessImage, since it is the
                // callback that receives frames.
                mNewFrame = new NewFrame();
                if (mDevice.startProcessImage(mNewFrame, mLocalConfig.getColorbarWidth(), mLocalConfig.getColorbarHeight())) {
                    CorrectionPara param = new CorrectionPara();
                    // Held while emissivity, palette and enhancement are applied so these settings
                    // go in together; both branches release it.
                    mDevice.lock();
                    if (!mDevice.getFixPara(param)) {
                        mDevice.dislinkCamera();
                        LogUtils.e("Fail to get fixed param from " + mDeviceInfo.getName());
                        mDevice.unlock();
                    } else {
                        // Keeps the device's other correction values and replaces only emissivity
                        // with the stored one.
                        param.fEmissivity = mLocalConfig.getFixParam();
                        mDevice.setFixPara(param);
                        mDevice.setColorPalette(mLocalConfig.getPaletteIndex());

                        if (mLocalConfig.isManualEnlargeOn()) {
                            int[] t = mLocalConfig.getEnlargeTemp();
                            // Stored limits are scaled by 1000 before use, and a range is applied
                            // only when lower < upper; otherwise the device keeps its current
                            // setting.
                            if (t[0] < t[1]) {
                                mDevice.setSubsectionEnlargePara(t[0] * 1000, t[1] * 1000, 0, 255);
                            }
                        } else {
                            mDevice.setAutoEnlargePara(5, 0, 0);
                        }
                        if (mLocalConfig.isIsoOn()) {
                            int[] t = mLocalConfig.getIsoTemp();
                            if (t[0] < t[1]) {
                                mDevice.setIsothermalPara(t[0] * 1000, t[1] * 1000);
                            }
                        }
                        mDevice.unlock();
                        ret = true;
                    }
                }
                // On a failure the frame worker, blocked waiting for a frame, is stopped.
                if (!ret) {
                    mNewFrame.stopThread();
                    mNewFrame = null;
                }
            }
        }
        return ret;
    }

    private void autoAdjustRotation(int rotation) {
        boolean result = false;
        // The stored value defaults to 4. For camera types without "c1", both PTZ branches turn 4
        // into 0. Because every case below reduces modulo 4, a stored 4 gives the same transform
        // as 0.
        int rotate = SharedPreferencesUtils.getInt("rotate", 4);
        CameraInfo cameraInfo = new CameraInfo();
        mDevice.getCameraInfo(cameraInfo);
        if (!cameraInfo.type.toLowerCase().contains("c1")){
            boolean mIsPTZConnected = SharedPreferencesUtils.getBoolean("mIsPTZConnected", false);
            if (mIsPTZConnected && rotate == 4) {
                rotate = 0;
            }
            if (!mIsPTZConnected && rotate == 4) {
                rotate = 0;
            }
        }

        // Screen rotation maps to a device transform offset from the stored value. For example,
        // with a stored 0, rotation 0 gives 1, rotation 1 gives 0, rotation 2 gives 3 and rotation
        // 3 gives 2.
        switch (rotation) {
            case 0:
                result = mDevice.setImageTransform(0, (rotate + 1) % 4);
                break;
            case 1:
                result = mDevice.setImageTransform(0, (rotate + 0) % 4);
                break;
            case 2:
                result = mDevice.setImageTransform(0, (rotate + 3) % 4);
                break;
            case 3:
                result = mDevice.setImageTransform(0, (rotate + 2) % 4);
                break;
        }

        if (!result) {
            LogUtils.e("Fail to do image transforming");
        }
    }

    @Override
    public void postInvalidate() {
        // Has an effect only while playing, since mNewFrame exists only between playOnly and
        // stopPlay.
        if (mNewFrame != null) {
            mNewFrame.invalidate();
        }
    }

    @Override
    public boolean copyBitmap(Bitmap dstBmp, Bitmap srcBmp) {
        return MagDevice.copyBitmap(dstBmp, srcBmp);
    }

    @Override
    public boolean blendBitmap(Bitmap baseBmp, Bitmap blendingBmp, int alpha) {
        return MagDevice.blendBitmap(baseBmp, blendingBmp, alpha);
    }

    @Override
    public boolean startStitching(int moduleHeight, int cmosWidth, int focusLength, int pixelSize) {
        // A fresh listener for each run, kept in a field while stitching is active and dropped by
        // stopStitching.
        mStitchingEventListener = new StitchingEventListener();

        return mDevice.startStitching(moduleHeight, cmosWidth, focusLength, pixelSize, mStitchingEventListener);
    }
    @Override
    public boolean triggrtStitching() {
        return mDevice.triggerStitching();
    }

    @Override
    public void stopStitching(boolean force) {
        mDevice.stopStitching(force);
        mStitchingEventListener = null;
    }

    @Override
    public boolean isStitching() {
        return mDevice.isStitching();
    }

    /**
     * Decodes the packed result. Bit 0 marks a finished image, and bit 1 is 0 when stitching
     * should stop. Bits 2-11, 12-21 and 22-31 hold the received, handled and succeeded counts, 10
     * bits each.
     */
    private class StitchingEventListener implements MagDevice.IStitchingCallback {
        @Override
        public void stitching(Bitmap stitchMap, int x0, int y0, int x1, int y1, final int result) {
            if ((result & 0x01) == 1) {
                final int ret = (result >>> 1) & 0x01;
                // The crop rectangle is inclusive, hence the +1 on each dimension. The crop is
                // saved as a JPEG at quality 90 under external storage and recycled once written.
                Bitmap bmp = Bitmap.createBitmap(stitchMap, x0, y0, x1 - x0 + 1, y1 - y0 + 1);
                try {
                    File file = new File(Environment.getExternalStorageDirectory(), "milania/stitch" + System.currentTimeMillis() + ".jpg");
                    file.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    }
                } catch (Exception e) {
                    LogUtils.e("Capture photo fail (" + e.getMessage() + ")");
                } finally {
                    if (!bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }

                // For example, three received, handled and succeeded images set 3 in each field,
                // which selects the all-succeeded message.
                final int received = (result >>> 2) & 0x3FF;
                final int handled = (result >>> 12) & 0x3FF;
                final int succeeded = (result >>> 22) & 0x3FF;
                // The presenter call and the toast are posted to the plain handler rather than run
                // in the SDK callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String msg = "";
                        if (ret == 0) {
                            mPresenter.stopStitching(true);
                        }

                        // The success text is shown only when all three counts agree; otherwise
                        // the text lists the three counts.
                        if (received == handled && received == succeeded) {
                            msg = "图像拼接成功";
                        } else if (received != handled) {
                            msg = "需要拼接数：" + received + ", 实际拼接数：" + handled
                                    + ", 成功拼接数：" + succeeded;
                        } else if (handled != succeeded) {
                            msg = "需要拼接数：" + received + ", 实际拼接数：" + handled
                                    + ", 成功拼接数：" + succeeded;
                        }

                        Toast.makeText(MagApp.getInstance(), msg, Toast.LENGTH_LONG).show();

                        LogUtils.i("stitching finished...");
                    }
                });
            }
        }
    }

    /**
     * Holds the current stitching listener; set in startStitching and cleared in stopStitching.
     */
    private StitchingEventListener mStitchingEventListener;

}
