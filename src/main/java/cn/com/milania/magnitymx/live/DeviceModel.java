/*
 * Drives one thermal camera for the live view through a `MagDevice`. It also converts values
 * between the SDK types and the app's Compat types. `startPlay` connects through `linkOnly` and
 * then runs `startPlay2`, which asks the presenter for a layout height, sizes the colour bar and
 * calls `playOnly` to start the stream and apply the saved display settings. A USB connect may
 * finish later in `connectResult`, which does the same post-link work and goes on with
 * `startPlay2`. Frames reach the presenter through a `NewFrame` worker thread. `mIsLinkging`
 * blocks overlapping connects, and `stopPlay` tears down the stream, then the worker, then the
 * connection.
 */
package cn.com.milania.magnitymx.live;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.Toast;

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
import cn.com.milania.sdk.MagDevice;
import cn.com.milania.sdk.types.AutoEnlargeEnhancement;
import cn.com.milania.sdk.types.CameraInfo;
import cn.com.milania.sdk.types.CorrectionPara;
import cn.com.milania.sdk.types.ImageEnhancement;
import cn.com.milania.sdk.types.IsoThermalEnhancement;
import cn.com.milania.sdk.types.MDT;
import cn.com.milania.sdk.types.ManualEnlargeEnhancement;
import cn.com.milania.sdk.types.ROI;
import cn.com.milania.sdk.types.RemoteInfo;
import cn.com.milania.sdk.types.StatisticInfo;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements both the presenter-facing model contract and the USB connection callback, so this
 * same instance is handed to `connectUsb` and receives `connectResult`.
 */
public class DeviceModel implements ILiveContract.IModel, MagDevice.IUsbConnCallback {
    private LivePresenter mPresenter;
    private MagDevice mDevice;
    private DeviceInfo mDeviceInfo;
    /**
     * True while a connect is in progress, and `startPlay` returns false while it is set. After a
     * `linkOnly` result other than 1 or -1 it stays set until `connectResult` clears it.
     */
    private boolean mIsLinkging;
    /**
     * Non-null only from the start of `playOnly` until `stopPlay` or a failed `playOnly`. While it
     * is null, `postInvalidate` does nothing.
     */
    private NewFrame mNewFrame;
    /**
     * Created once so that `delayedStartPlay` can cancel a pending start by identity before
     * posting a new one.
     */
    private Runnable mDelayedStartPlayRunnable;
    private Handler mHandler;
    private LocalConfig mLocalConfig;

    public DeviceModel(LivePresenter presenter) {
        mPresenter = presenter;
        mDevice = new MagDevice();
        // The no-argument `Handler` binds to the looper of the constructing thread, so delayed
        // starts run on that thread.
        mHandler = new Handler();
        mDelayedStartPlayRunnable = new Runnable() {
            @Override
            public void run() {
                startPlay();
            }
        };
        // Config is read once here. Stream type, palette, colour bar size, emissivity and
        // enhancement settings are pulled from it each time `playOnly` runs.
        mLocalConfig = MagApp.getLocalConfig();
    }

    @Override
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    @Override
    public boolean isSameDevice(DeviceInfo deviceInfo) {
        // Two nulls count as the same device, while a stored null against a non-null argument does
        // not.
        return ((mDeviceInfo != null &&
                mDeviceInfo.isSameDevice(deviceInfo)) ||
                (mDeviceInfo == null && deviceInfo == null));
    }

    /*
     * return image height, @see ILiveContract.calculateNewImagePos
     */
    @Override
    public int calculateNewImagePos(int w, int h) {
        // Fits a 3:4 (portrait video) or 4:3 (landscape video) box inside w x h, reports [width,
        // height] to the presenter and returns the height. It returns 0 when disconnected or when
        // camera info can't be read. Example, landscape video with w=1080, h=700: 3240 > 2800, so
        // height = 696 and width = 928.
        int width = 0, height = 0;

        if (!mDevice.isConnected()) {
            return height;
        }

        CameraInfo cameraInfo = new CameraInfo();
        if (!mDevice.getCameraInfo(cameraInfo)) {
            // A failed camera-info read is treated as a lost link: the device is disconnected
            // here, and the caller sees height 0.
            dislinkOnly();
            return height;
        }

        // Video with width equal to height takes the landscape branch.
        if (cameraInfo.intVideoWidth < cameraInfo.intVideoHeight) {
            // The area is wider than 3:4, so height limits. Example, w=500, h=900: 2000 is not
            // above 2700, so width = 492 and height = 656. A multiple of 12 keeps both the 3/4 and
            // 4/3 products exact integers.
            if (w * 4 > h * 3) {
                height = h / 12 * 12;
                width = height * 3 / 4;
            } else {
                width = w / 12 * 12;
                height = width * 4 / 3;
            }
        } else {
            if (w * 3 > h * 4) {
                height = h / 12 * 12;
                width = height * 4 / 3;
            } else {
                width = w / 12 * 12;
                height = width * 3 / 4;
            }
        }

        mPresenter.onNewImagePosCalculated(new int[] {
                width, height,
        });

        return height;
    }

    @Override
    public boolean startPlay() {
        // Returns true at once if the device is already playing, without reconnecting.
        boolean isStart = false;

        if (mIsLinkging || !mPresenter.isSurfaceCreated()) {
            return isStart;
        }

        if (isPlaying()) {
            return true;
        }

        // If a USB connect is still pending, `linkOnly` returns false and the presenter is told
        // "disconnected" for now. `connectResult` later continues with `startPlay2`.
        if (!linkOnly()) {
            mPresenter.onDeviceConnectedChanged(false);
            return isStart;
        }

        isStart = startPlay2();

        return isStart;
    }

    private boolean startPlay2() {
        boolean isStart = false;

        // Checked again because an asynchronous USB connect can complete after the surface is
        // gone.
        if (!mPresenter.isSurfaceCreated()) {
            dislinkOnly();
            mPresenter.onDeviceConnectedChanged(false);
            return isStart;
        }

        // The presenter's own layout step; a height of 0 or below means no usable layout, so the
        // link is dropped.
        int height = mPresenter.calculateNewImagePos();
        if (height <= 0) {
            dislinkOnly();
            mPresenter.onDeviceConnectedChanged(false);
        } else {
            // Colour bar height is four fifths of the image height, rounded down to a multiple of
            // 4 by `& ~3` (the arithmetic binds before `&`). Example: height 492 gives 393, then
            // 392.
            mLocalConfig.setColorbarSize(LiveSurfaceView.LIVE_COLORBAR_WIDTH, height * 4 / 5 & ~3);
            // A failed `playOnly` only disconnects. The presenter is not notified on this path.
            if (!playOnly()) {
                dislinkOnly();
            } else {
                mPresenter.onDeviceConnectedChanged(true);
                if (MagApp.mIsInDeveloping) {
                    LogUtils.i("start play ir");
                }

                isStart = true;
            }
        }

        return isStart;
    }

    @Override
    public void delayedStartPlay(int delayMs) {
        // Removing first makes repeated calls restart the delay instead of queueing several
        // starts.
        mHandler.removeCallbacks(mDelayedStartPlayRunnable);
        mHandler.postDelayed(mDelayedStartPlayRunnable, delayMs);
    }

    @Override
    public void stopPlay() {
        // The stream is stopped before the worker is joined and the link is dropped; the presenter
        // is notified only if a connection was actually open.
        if (mDevice.isPlaying()) {
            mDevice.stop();
            if (MagApp.mIsInDeveloping) {
                LogUtils.i("stop play ir");
            }
        }
        if (mNewFrame != null) {
            // Blocks until the worker thread has exited.
            mNewFrame.stopThread();
            mNewFrame = null;
        }
        if (mDevice.isConnected()) {
            mDevice.disconnect();
            mPresenter.onDeviceConnectedChanged(false);
        }
    }

    @Override
    public boolean isPlaying() {
        return mDevice.isPlaying();
    }

    @Override
    public void lock() {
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
    public boolean setEnhancementMethod(Object para) {
        // The argument must be an `ImageEnhancement` or a subtype, otherwise the cast throws
        // `ClassCastException`.
        return mDevice.setEnhancementMethod((ImageEnhancement) para);
    }

    @Override
    public int correctTemperature(int temp, float emissivity, int x, int y) {
        return mDevice.fixTemperature(temp, emissivity, x, y);
    }

    @Override
    public int correctTemperature(int temp, float emissivity, int pos) {
        return mDevice.fixTemperature(temp, emissivity, pos);
    }

    @Override
    public int getTemperatureProbe(int x, int y, int r) {
        return mDevice.getTemperatureProbe(x, y, r);
    }

    @Override
    public boolean getRectTemperatureInfo(int x0, int y0, int x1, int y1, int[] tmp) {
        return mDevice.getRectTemperatureInfo(x0, y0, x1, y1, tmp);
    }

    @Override
    public boolean getLineTemperatureInfo(int x0, int y0, int x1, int y1, int[] tmp) {
        return mDevice.getLineTemperatureInfo(x0, y0, x1, y1, tmp);
    }

    @Override
    public Bitmap getOutputVideoImage() {
        return mDevice.getOutputVideoImage();
    }

    @Override
    public Bitmap getOutputTempImage() {
        return mDevice.getOutputTempImage();
    }

    @Override
    public Bitmap getOutputColorBarImage() {
        return mDevice.getOutputColorBarImage();
    }

    @Override
    public void setColorPalette(int para) {
        mDevice.setColorPalette(para);
    }

    @Override
    public boolean getFrameStatisticInfo(StatisticInfoCompat info) {
        // A null argument returns false without querying the device. On a failed query the compat
        // object is left untouched.
        boolean isSuccess = false;
        if (info == null) {
            return isSuccess;
        }

        StatisticInfo statisticInfo = new StatisticInfo();
        if (mDevice.getFrameStatisticInfo(statisticInfo)) {
            info.maxTemperature = statisticInfo.intMaxTemperature;
            info.minTemperature = statisticInfo.intMinTemperature;
            info.aveTemperature = statisticInfo.intAveTemperature;
            info.maxPos = statisticInfo.intMaxPos;
            info.minPos = statisticInfo.intMinPos;
            info.aveNETDt = statisticInfo.intAveNETDt;
            isSuccess = true;
        }

        return isSuccess;
    }

    @Override
    public boolean getCameraInfo(CameraInfoCompat info) {
        // Same pattern as the statistics query: copies into `info` only when the device read
        // succeeds.
        boolean isSuccess = false;
        if (info == null) {
            return isSuccess;
        }

        CameraInfo cameraInfo = new CameraInfo();
        if (mDevice.getCameraInfo(cameraInfo)) {
            info.fpaWidth = cameraInfo.intFPAWidth;
            info.fpaHeight = cameraInfo.intFPAHeight;
            info.name = cameraInfo.charName;
            info.type = cameraInfo.charType;
            info.maxFps = cameraInfo.intMaxFPS;
            info.curFps = cameraInfo.intCurrentFPS;
            info.bmpWidth = cameraInfo.intVideoWidth;
            info.bmpHeight = cameraInfo.intVideoHeight;
            isSuccess = true;
        }

        return isSuccess;
    }

    @Override
    public boolean getCorrectionPara(CorrectionParaCompat para) {
        boolean isSuccess = false;
        if (para == null) {
            return isSuccess;
        }

        CorrectionPara correctionPara = new CorrectionPara();
        if (mDevice.getCorrectionPara(correctionPara)) {
            para.fDistance = correctionPara.fDistance;
            para.fEmissivity = correctionPara.fEmissivity;
            para.fTemp = correctionPara.fTemp;
            para.fRH = correctionPara.fRH;
            para.fVisDistance = correctionPara.fVisDistance;
            para.fRain = correctionPara.fRain;
            para.fSnow = correctionPara.fSnow;
            para.fExtrapara1 = correctionPara.fExtrapara1;
            para.fExtrapara2 = correctionPara.fExtrapara2;
            para.fTaoAtm = correctionPara.fTaoAtm;
            para.fTaoFilter = correctionPara.fTaoFilter;
            isSuccess = true;
        }

        return isSuccess;
    }

    @Override
    public float setCorrectionPara(CorrectionParaCompat para, boolean isCameraNormalized) {
        // `para` is dereferenced without a check, so it must be non-null. The device's float
        // result is returned unchanged.
        CorrectionPara correctionPara = new CorrectionPara();
        correctionPara.fDistance = para.fDistance;
        correctionPara.fEmissivity = para.fEmissivity;
        correctionPara.fTemp = para.fTemp;
        correctionPara.fRH = para.fRH;
        correctionPara.fVisDistance = para.fVisDistance;
        correctionPara.fRain = para.fRain;
        correctionPara.fSnow = para.fSnow;
        correctionPara.fExtrapara1 = para.fExtrapara1;
        correctionPara.fExtrapara2 = para.fExtrapara2;
        correctionPara.fTaoAtm = para.fTaoAtm;
        correctionPara.fTaoFilter = para.fTaoFilter;

        return mDevice.setCorrectionPara(correctionPara, isCameraNormalized);
    }

    @Override
    public boolean saveDDT(String filename) {
        return mDevice.saveDDT(filename);
    }

    @Override
    public boolean saveMDT(byte[] jpgBuf, byte[] ddtBuf, byte[] visBuf, ROICompat[] roiCompats,
                           byte[] txtBuf, byte[] audBuf, String mdtPath) {
        // A null or empty ROI array leaves `labBuf` null and `labSize` 0. Otherwise each ROI is
        // copied field by field with its reserved fields zeroed.
        ROI[] roiArr = null;
        if (roiCompats != null && roiCompats.length > 0) {
            roiArr = new ROI[roiCompats.length];

            int i = 0;
            for (ROICompat compat: roiCompats) {
                ROI roi = new ROI();
                roi.type = compat.type;
                roi.targetType = compat.targetType;
                roi.maxTemp = compat.maxTemp;
                roi.minTemp = compat.minTemp;
                roi.aveTemp = compat.aveTemp;
                roi.maxPos = compat.maxPos;
                roi.minPos = compat.minPos;
                roi.x0 = compat.x0;
                roi.y0 = compat.y0;
                roi.x1 = compat.x1;
                roi.y1 = compat.y1;
                roi.color = compat.color;
                roi.emissivity = compat.emissivity;
                roi.lowerAlarmTemp = compat.lowerAlarmTemp;
                roi.upperAlarmTemp = compat.upperAlarmTemp;
                roi.name = compat.name;
                roi.reserved1 = 0;
                roi.reserved2 = 0;
                roi.reserved3 = 0;
                roi.reserved4 = 0;

                roiArr[i++] = roi;
            }
        }

        MDT mdt = new MDT();
        // The current location is written into the JPEG. If that returns null, the original JPEG
        // bytes are stored instead. Each size field below is its buffer's length, or 0 for a null
        // buffer.
        byte[] buffer = Utils.writeGpsToJpg(jpgBuf, LocationUtils.getInstance(MagApp.getInstance()).getLocation());
        if (buffer == null) {
            mdt.jpgBuf = jpgBuf;
        } else {
            mdt.jpgBuf = buffer;
        }
        mdt.jpgSize = mdt.jpgBuf == null ? 0 : mdt.jpgBuf.length;
        mdt.ddtBuf = ddtBuf;
        mdt.ddtSize = ddtBuf == null ? 0 : ddtBuf.length;
        mdt.visBuf = visBuf;
        mdt.visSize = visBuf == null ? 0 : visBuf.length;
        mdt.labBuf = roiArr;
        mdt.labSize = roiArr == null ? 0 : roiArr.length;
        mdt.txtBuf = txtBuf;
        mdt.txtSize = txtBuf == null ? 0 : txtBuf.length;
        mdt.audBuf = audBuf;
        mdt.audSize = audBuf == null ? 0 : audBuf.length;

        return mDevice.saveMDT(mdt, mdtPath);
    }

    @Override
    public boolean loadMDT(String mdtPath, MDTCompat mdt) {
        // On success `mdt` is dereferenced, so it must be non-null. On failure it is not touched
        // and false is returned.
        boolean isSucc = false;
        MDT tmp = new MDT();
        if (mDevice.loadMDT(mdtPath, tmp)) {
            mdt.jpgBuf = tmp.jpgBuf;
            mdt.jpgSize = tmp.jpgSize;
            mdt.ddtBuf = tmp.ddtBuf;
            mdt.ddtSize = tmp.ddtSize;
            mdt.visBuf = tmp.visBuf;
            mdt.visSize = tmp.visSize;
            mdt.txtBuf = tmp.txtBuf;
            mdt.txtSize = tmp.txtSize;
            mdt.audBuf = tmp.audBuf;
            mdt.audSize = tmp.audSize;
            // `labSize` is copied as loaded, while `labBuf` is rebuilt from the loaded array's own
            // length. The reserved fields are set to 0 rather than copied.
            mdt.labSize = tmp.labSize;
            if (tmp.labBuf == null) {
                mdt.labBuf = null;
            } else {
                int n = tmp.labBuf.length;
                mdt.labBuf = new ROICompat[n];
                for (int i = 0; i < n; i++) {
                    ROICompat compat = new ROICompat();
                    compat.type = tmp.labBuf[i].type;
                    compat.targetType = tmp.labBuf[i].targetType;
                    compat.maxTemp = tmp.labBuf[i].maxTemp;
                    compat.minTemp = tmp.labBuf[i].minTemp;
                    compat.aveTemp = tmp.labBuf[i].aveTemp;
                    compat.maxPos = tmp.labBuf[i].maxPos;
                    compat.minPos = tmp.labBuf[i].minPos;
                    compat.x0 = tmp.labBuf[i].x0;
                    compat.y0 = tmp.labBuf[i].y0;
                    compat.x1 = tmp.labBuf[i].x1;
                    compat.y1 = tmp.labBuf[i].y1;
                    compat.color = tmp.labBuf[i].color;
                    compat.emissivity = tmp.labBuf[i].emissivity;
                    compat.lowerAlarmTemp = tmp.labBuf[i].lowerAlarmTemp;
                    compat.upperAlarmTemp = tmp.labBuf[i].upperAlarmTemp;
                    compat.name = tmp.labBuf[i].name;
                    compat.reserved1 = 0;
                    compat.reserved2 = 0;
                    compat.reserved3 = 0;
                    compat.reserved4 = 0;

                    mdt.labBuf[i] = compat;
                }
            }

            isSucc = true;
        }

        return isSucc;
    }

    @Override
    public byte[] saveDDT2Buffer() {
        // Buffer capacity is 2 bytes per FPA pixel plus 4096, with a 1024x768 fallback when camera
        // info fails. Example: 384x288 gives 221184 + 4096 = 225280 bytes.
        byte[] buffer = null;
        int bufLen;
        CameraInfo cameraInfo = new CameraInfo();
        if (mDevice.getCameraInfo(cameraInfo)) {
            bufLen = cameraInfo.intFPAWidth * cameraInfo.intFPAHeight * 2 + 4096;
        } else {
            bufLen = 1024 * 768 * 2 + 4096;
        }

        buffer = new byte[bufLen];
        int realBufLen = mDevice.saveDDT2Buffer(buffer);
        // A non-positive length from the device means no data, and null is returned. Otherwise the
        // array is trimmed to the reported length.
        if (realBufLen <= 0) {
            return null;
        }

        buffer = Arrays.copyOf(buffer, realBufLen);

        return buffer;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    /**
     * Callback for `connectUsb`. Every result clears `mIsLinkging`. Result 1 repeats the post-link
     * step from `linkOnly` and starts playing. Result -2 tells the presenter it is disconnected
     * and clears the device info, so later `linkOnly` calls return false until new info is set.
     * Any other value is ignored.
     */
    @Override
    public void connectResult(int result) {
        mIsLinkging = false;
        switch (result) {
            case 1:
                afterLinkSucc();
                startPlay2();
                break;

            case -1:
                Toast.makeText(MagApp.getInstance(), R.string.link_fail, Toast.LENGTH_SHORT).show();
                break;

            case -2:
                mPresenter.onDeviceConnectedChanged(false);
                setDeviceInfo(null);
                Toast.makeText(MagApp.getInstance(), R.string.camera_detached, Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }
    }

    /**
     * With no device info there is nothing to connect to.
     */
    private boolean linkOnly() {
        if (mDeviceInfo == null) {
            return false;
        }

        // For online devices the communication type chooses the route: type 0 connects over the
        // network with last argument 500, type 1 connects over USB, and any other type fails.
        // Other devices take the network route below with last argument 3000.
        if (mDeviceInfo.isOnlineDevice()) {
            int connectType = mDeviceInfo.getCommunicationType();
            mIsLinkging = true;
            int ret;

            switch (connectType) {
                case 0:
                    // The cloud flag only switches the address and port pair. The credential and
                    // serial arguments are the same in both calls.
                    if (mDeviceInfo.ismIsCloud()) {
                        ret = mDevice.connect(mDeviceInfo.getCloudIp(),
                                mDeviceInfo.getmCloudCmdPort(), mDeviceInfo.getmCloudImgPort(),
                                mDeviceInfo.getCloudUser(), mDeviceInfo.getCloudPwd(),
                                mDeviceInfo.getDeviceUser(), mDeviceInfo.getDevicePwd(),
                                mDeviceInfo.getSerialNo(), 500);
                    } else {
                        ret = mDevice.connect(mDeviceInfo.getDeviceIp(),
                                mDeviceInfo.getmCamCmdPort(), mDeviceInfo.getmCamImgPort(),
                                mDeviceInfo.getCloudUser(), mDeviceInfo.getCloudPwd(),
                                mDeviceInfo.getDeviceUser(), mDeviceInfo.getDevicePwd(),
                                mDeviceInfo.getSerialNo(),500);
                    }
                    break;

                case 1:
                    // The stored device IP value is passed as the second argument, and `this`
                    // receives the later `connectResult`.
                    ret = mDevice.connectUsb(MagApp.getInstance(), mDeviceInfo.getDeviceIp(), this);
                    break;

                default:
                    mIsLinkging = false;
                    return false;
            }

            // Result 1 falls through to the post-link step. Result -1 logs, shows a toast and
            // fails. Any other result returns false with `mIsLinkging` still set, so `startPlay`
            // keeps refusing until `connectResult` clears the flag.
            if (ret == 1) {
            } else if (ret == -1) {
                mIsLinkging = false;
                LogUtils.e(String.format(Locale.ENGLISH, "Fail to link %s(ip: %s)",
                        mDeviceInfo.getName(), Utils.convertIpAddr(mDeviceInfo.getDeviceIp())));
                Toast.makeText(MagApp.getInstance(), R.string.link_fail, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                return false;
            }
        } else {
            boolean isFailed;
            if (mDeviceInfo.ismIsCloud()) {
                isFailed = mDevice.connect(mDeviceInfo.getCloudIp(), mDeviceInfo.getmCloudCmdPort(),
                        mDeviceInfo.getmCloudImgPort(),
                        mDeviceInfo.getCloudUser(), mDeviceInfo.getCloudPwd(),
                        mDeviceInfo.getDeviceUser(), mDeviceInfo.getDevicePwd(), mDeviceInfo.getSerialNo(), 3000) == -1;
            } else {
                isFailed = mDevice.connect(mDeviceInfo.getDeviceIp(), mDeviceInfo.getmCamCmdPort(),
                        mDeviceInfo.getmCamImgPort(),
                        mDeviceInfo.getCloudUser(), mDeviceInfo.getCloudPwd(),
                        mDeviceInfo.getDeviceUser(), mDeviceInfo.getDevicePwd(), mDeviceInfo.getSerialNo(), 3000) == -1;

            }

            // On this route only a result of -1 counts as failure. Every other result goes on to
            // the post-link step.
            if (isFailed) {
                mIsLinkging = false;
                LogUtils.e(String.format(Locale.ENGLISH, "Fail to link %s(sn: %d)",
                        mDeviceInfo.getName(), mDeviceInfo.getSerialNo()));
                Toast.makeText(MagApp.getInstance(), R.string.link_fail, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Reached only after a connect accepted above.
        afterLinkSucc();
        mIsLinkging = false;

        return true;
    }

    /**
     * Reads remote info after connecting. If that read fails, nothing in `mDeviceInfo` is updated
     * and no message is posted.
     */
    private void afterLinkSucc() {
        // USB cameras follow the screen rotation
        if (mDeviceInfo.getCommunicationType() == 1) {
            int angle = ScreenUtils.getRotation(MagApp.getInstance());

            autoAdjustRotation(angle);
        }

        RemoteInfo remoteInfo = new RemoteInfo();
        if (mDevice.getRemoteInfo(remoteInfo)) {
            // Online devices refresh their serial number from the remote, and other devices
            // refresh their IP. Name and FPA size are then stored, and the updated info is
            // broadcast on the message bus.
            if (mDeviceInfo.isOnlineDevice()) {
                mDeviceInfo.setSerialNo(remoteInfo.dwSN);
            } else {
                mDeviceInfo.setDeviceIp(remoteInfo.dwStaticIp);
            }
            mDeviceInfo.setCameraName(remoteInfo.charName);
            CameraInfo cameraInfo = new CameraInfo();
            mDevice.getCameraInfo(cameraInfo);
            mDeviceInfo.setWidthPixels(cameraInfo.intFPAWidth);
            mDeviceInfo.setHeightPixels(cameraInfo.intFPAHeight);
            MsgBus.getInstance().postMsg("UPDATE_ENUM_DEVICE_INFO", "PARAMETER1", mDeviceInfo);
        }
    }

    /**
     * Disconnects without notifying the presenter; callers decide whether to report the change.
     */
    private void dislinkOnly() {
        if (mDevice.isConnected()) {
            mDevice.disconnect();
        }
    }

    /**
     * `NewFrame` is created (which starts its worker) before `play` so the callback exists when
     * frames begin. Every failure path below stops that worker and clears the field.
     */
    private boolean playOnly() {
        if (!mDevice.isConnected()) {
            return false;
        }

        mNewFrame = new NewFrame();

        int streamType;
        // Cloud devices always use stream type 4. Other devices use the configured type.
        if (mDeviceInfo.ismIsCloud()) {
            streamType = 4;
        } else {
            streamType = mLocalConfig.getStreamType();
        }
        if (!mDevice.play(mNewFrame,
                mLocalConfig.getColorbarWidth(), mLocalConfig.getColorbarHeight(),
                streamType)) {
            mNewFrame.stopThread();
            mNewFrame = null;
            return false;
        }

        CorrectionPara param = new CorrectionPara();
        // The correction, palette and enhancement settings are applied while the device lock is
        // held. The failure branch unlocks explicitly before returning.
        mDevice.lock();
        if (!mDevice.getCorrectionPara(param)) {
            mDevice.disconnect();
            LogUtils.e("Fail to get fixed param from " + mDeviceInfo.getName());
            mDevice.unlock();
            mNewFrame.stopThread();
            mNewFrame = null;
            return false;
        }

        // Device correction parameters are kept except emissivity, which is replaced by the
        // configured value.
        param.fEmissivity = mLocalConfig.getFixParam();
        mDevice.setCorrectionPara(param, true);

        mDevice.setColorPalette(mLocalConfig.getPaletteIndex());
        if (mLocalConfig.isManualEnlargeOn()) {
            final int[] enlargeTemp = mLocalConfig.getEnlargeTemp();
            // Manual enlargement is applied only when lower is below upper. Otherwise no
            // enhancement method is set here. Config values are multiplied by 1000, so 20 and 40
            // become 20000 and 40000.
            if (enlargeTemp[0] < enlargeTemp[1]) {
                ManualEnlargeEnhancement enlargePara = new ManualEnlargeEnhancement();
                enlargePara.lowerLimitTemp = enlargeTemp[0] * 1000;
                enlargePara.upperLimitTemp = enlargeTemp[1] * 1000;
                enlargePara.grayScale1 = 0;
                enlargePara.grayScale2 = 255;
                mDevice.setEnhancementMethod(enlargePara);
            }
        } else {
            // Without manual enlargement, the auto method is applied with range 5 and zero
            // brightness and contrast.
            AutoEnlargeEnhancement autoEnlargePara = new AutoEnlargeEnhancement();
            autoEnlargePara.range = 5;
            autoEnlargePara.brightness = 0;
            autoEnlargePara.contrast = 0;
            mDevice.setEnhancementMethod(autoEnlargePara);
        }

        // Isothermal enhancement is set after the enlargement method, only when enabled and its
        // lower bound is below its upper bound, with the same ×1000 scaling.
        if (mLocalConfig.isIsoOn()) {
            final int[] isoThermalTemp = mLocalConfig.getIsoTemp();
            if (isoThermalTemp[0] < isoThermalTemp[1]) {
                IsoThermalEnhancement isoThermalPara = new IsoThermalEnhancement();
                isoThermalPara.lowerLimitTemp = isoThermalTemp[0] * 1000;
                isoThermalPara.upperLimitTemp = isoThermalTemp[1] * 1000;
                mDevice.setEnhancementMethod(isoThermalPara);
            }
        }
        mDevice.unlock();

        return true;
    }

    /**
     * Combines the screen rotation with the stored "rotate" preference (default 4), using offsets
     * of 1, 0, 3 and 2 for rotations 0 to 3, modulo 4. Example: default 4 with rotation 0 gives 5
     * % 4 = 1, and with rotation 2 gives 7 % 4 = 3. Any other rotation leaves `isSucc` false and
     * only logs the error.
     */
    private void autoAdjustRotation(int rotation) {
        boolean isSucc = false;
        int nRotation = SharedPreferencesUtils.getInt("rotate", 4);

        switch (rotation) {
            case 0:
                isSucc = mDevice.setImageTransform(0, (nRotation + 1) % 4);
                break;
            case 1:
                isSucc = mDevice.setImageTransform(0, (nRotation + 0) % 4);
                break;
            case 2:
                isSucc = mDevice.setImageTransform(0, (nRotation + 3) % 4);
                break;
            case 3:
                isSucc = mDevice.setImageTransform(0, (nRotation + 2) % 4);
                break;
            default:
                break;
        }

        if (!isSucc) {
            LogUtils.e("Fail to do image transforming");
        }
    }

    @Override
    public boolean copyBitmap(Bitmap dest, Bitmap source) {
        return MagDevice.copyBitmap(dest, source);
    }

    @Override
    public boolean blendBitmap(Bitmap dest, Bitmap source, int alpha) {
        return MagDevice.blendBitmap(dest, source, alpha);
    }

    @Override
    public boolean startStitching(int moduleHeight, int cmosWidth, int focusLength, int pixelSize) {
        return true;
    }

    @Override
    public boolean triggrtStitching() {
        return false;
    }

    @Override
    public void stopStitching(boolean force) {
    }

    @Override
    public boolean isStitching() {
        return false;
    }

    @Override
    public void postInvalidate() {
        // Wakes the worker without a new frame, so the presenter gets another `onNewFrameCome`
        // with the same frame index as before.
        if (mNewFrame != null) {
            mNewFrame.invalidate();
        }
    }

    @Override
    public boolean isMgsRecording() {
        return mDevice != null && mDevice.isLocalMgsRecording();
    }

    @Override
    public void startMgsRecording(String filepath) {
        if (mDevice != null) {
            // Passes 1 as the rate argument to the local recording call.
            int wFPS = 1;
            mDevice.localStorageMgsRecord(filepath, wFPS);
        }
    }

    @Override
    public void stopMgsRecording() {
        if (mDevice != null) {
            mDevice.localStorageMgsStop();
        }
    }

    @Override
    public void triggerFFC() {
        if (mDevice != null) {
            mDevice.triggerFFC();
        }
    }

    /**
     * Splits the SDK frame callback from presenter work. `newFrame` only updates the index and
     * state and signals under the lock, and a dedicated thread waits and calls the presenter.
     * Frames that arrive before the worker wakes collapse into one call carrying the latest index
     * and state.
     */
    private class NewFrame implements MagDevice.IFrameCallBack {
        private static final int STAT_FRAME_NUM = 20;
        /**
         * Starts at -1 so the first delivered frame has index 0.
         */
        private volatile int mFrameIndex = -1;
        private volatile int mCameraState;
        private AtomicInteger mReceivedFps;
        private long mPrevTime;
        private long[] mReceivedTicks;
        private Thread mThread;

        private volatile boolean mIsExitThread;
        private volatile boolean mIsSignaled;
        private Lock mLock;
        private Condition mCondition;

        public NewFrame() {
            if (MagApp.mIsInDeveloping) {
                // Timing statistics exist only in developing mode. Otherwise these stay null and
                // both fps values reach the presenter as 0.
                mReceivedTicks = new long[STAT_FRAME_NUM];
                mReceivedFps = new AtomicInteger(0);
            }
            mLock = new ReentrantLock();
            mCondition = mLock.newCondition();
            mThread = new NewFrameThread();
            mThread.start();
        }

        /**
         * Setting both flags under the lock wakes a waiting worker, which then returns; `join`
         * waits for that. Calling this from the worker thread itself would block forever on its
         * own `join`.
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
            }
        }

        /**
         * Signals without changing `mFrameIndex` or `mCameraState`, so only a redraw of the
         * current frame is requested.
         */
        public void invalidate() {
            mLock.lock();
            mCondition.signal();
            mIsSignaled = true;
            mLock.unlock();
        }

        @Override
        public void newFrame(int iCameraTemperature, int iFFCCounterdown, int iCamState, int iStreamType) {
            mLock.lock();
            mFrameIndex++;
            mIsSignaled = true;
            mCameraState = iCamState;
            mCondition.signal();
            mLock.unlock();
            if (MagApp.mIsInDeveloping) {
                // Developing-mode receive rate: inter-frame intervals go into a 20-slot ring
                // indexed by frame index modulo 20. The rate is 20000 divided by their sum, so 20
                // intervals of 50 give 1000 and 20 fps.
                if (mFrameIndex == 0) {
                    mPrevTime = System.currentTimeMillis();
                } else {
                    long t = System.currentTimeMillis();
                    mReceivedTicks[mFrameIndex % STAT_FRAME_NUM] = t - mPrevTime;
                    mPrevTime = t;
                }

                if (mFrameIndex > 19) {
                    long tickAvg = 0;
                    for (int i = 0; i < STAT_FRAME_NUM; i++) {
                        tickAvg += mReceivedTicks[i];
                    }
                    mReceivedFps.set((int) (1000 * STAT_FRAME_NUM / tickAvg));
                }
            }
        }

        private class NewFrameThread extends Thread {
            @Override
            public void run() {
                int frameIndex = 0;
                int state = 0;
                int receivedFps = 0;
                int drawingFps = 0;
                int drawingCount = 0;
                long prevTime = 0;
                long[] drawingTicks = new long[STAT_FRAME_NUM];
                // Each pass waits for a signal, copies the index and state under the lock, and
                // calls the presenter after releasing it. That way presenter work never holds the
                // lock that `newFrame` needs.
                while (!mIsExitThread) {
                    mLock.lock();
                    try {
                        while (!mIsSignaled) {
                            mCondition.await();
                        }
                        frameIndex = mFrameIndex;
                        state = mCameraState;
                        mIsSignaled = false;
                    } catch (InterruptedException e) {
                    } finally {
                        mLock.unlock();
                    }

                    // Checked after the wait so that a wakeup from `stopThread` exits before any
                    // presenter call.
                    if (mIsExitThread) {
                        return;
                    }

                    if (MagApp.mIsInDeveloping) {
                        // The drawing rate uses the same 20-slot scheme as the receive rate, but
                        // counts worker passes, including the redraws requested through
                        // `invalidate`.
                        if (drawingCount == 0) {
                            prevTime = System.currentTimeMillis();
                        } else {
                            long t = System.currentTimeMillis();
                            drawingTicks[drawingCount % STAT_FRAME_NUM] = t - prevTime;
                            prevTime = t;
                        }

                        if (drawingCount > 19) {
                            long tickAvg = 0;
                            for (int i = 0; i < STAT_FRAME_NUM; i++) {
                                tickAvg += drawingTicks[i];
                            }
                            drawingFps = (int) (1000 * STAT_FRAME_NUM / tickAvg);
                        }

                        drawingCount++;

                        receivedFps = mReceivedFps.get();
                    }

                    // Outside developing mode, `receivedFps` and `drawingFps` stay 0.
                    mPresenter.onNewFrameCome(frameIndex, state, receivedFps, drawingFps);
                }
            }
        }
    }
}
