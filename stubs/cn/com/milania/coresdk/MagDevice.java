// Stand-in for MagDevice of the newer camera SDK cn.com.milania.coresdk, which cannot be had here: the
// members the app calls, answered by the simulated camera (cn.com.milania.sim.SimCamera) and the shared
// MDT codec (SimMdt). getDevices finds the one simulated USB camera; a link completes on the main
// looper (linkResult(1)); the first preparation after a link downloads the calibration in the
// background, reporting progress; stitching appends each triggered frame to a panorama.
package cn.com.milania.coresdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import cn.com.milania.coresdk.types.CameraInfo;
import cn.com.milania.coresdk.types.CorrectionPara;
import cn.com.milania.coresdk.types.DDTPara;
import cn.com.milania.coresdk.types.EnumInfo;
import cn.com.milania.coresdk.types.MDT;
import cn.com.milania.coresdk.types.RemoteInfo;
import cn.com.milania.coresdk.types.StatisticInfo;
import cn.com.milania.sim.SimCamera;
import cn.com.milania.sim.SimMdt;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class MagDevice {
    /** Frames a panorama takes before stitching reports that it is complete. */
    private static final int STITCH_FRAMES = 8;

    /** 1 linked, -1 failed, -2 detached; on the main looper. */
    public interface ILinkCallback {
        void linkResult(int result);
    }

    /** Calibration download progress, on a background thread, until percent 100 or err != 0. */
    public interface IPrepareTransferCallback {
        void prepareInBackground(int err, int percent);
    }

    /** A new frame, on the frame thread; camState bit 15 battery present, 14 charging, 11-13 level. */
    public interface INewFrameCallback {
        void newFrame(int camState, int streamType);
    }

    /** result bit 0 image ready, bit 1 continue, bits 2-11 received, 12-21 handled, 22-31 succeeded. */
    public interface IStitchingCallback {
        void stitching(Bitmap map, int x0, int y0, int x1, int y1, int result);
    }

    /** The linked camera or the loaded DDT. */
    private volatile SimCamera mCamera;
    private SimCamera mPending;
    private volatile boolean mLinked, mCalibrated;
    private IStitchingCallback mStitching;
    private Bitmap mPanorama;
    private int mStitched;

    public static void setFilter(int oem) {
        // the simulated camera passes every OEM filter
    }

    public static void init(Context context) {
        // nothing to set up for the simulated camera
    }

    public static int getDevices(Context context, int port, int type, ArrayList<EnumInfo> devices) {
        EnumInfo info = new EnumInfo();
        info.id = SimCamera.USB_ID;
        info.name = SimCamera.USB_NAME;
        devices.add(info);
        return 1;
    }

    public static boolean copyBitmap(Bitmap dst, Bitmap src) {
        return SimCamera.copy(dst, src);
    }

    public static boolean blendBitmap(Bitmap dst, Bitmap src, int ratio) {
        return SimCamera.blend(dst, src, ratio);
    }

    /** -1 for an unknown camera or a busy device; else 0 (pending): linkResult(1) follows. */
    public int linkCamera(Context context, int usbId, ILinkCallback callback) {
        if (mCamera != null || mPending != null || usbId != SimCamera.USB_ID) {
            return -1;
        }
        SimCamera camera = new SimCamera(true);
        mPending = camera;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mPending == camera) {
                mPending = null;
                mCalibrated = false;
                mCamera = camera;
                mLinked = true;
                callback.linkResult(1);
            }
        });
        return 0;
    }

    public boolean isLinked() {
        return mLinked;
    }

    public void dislinkCamera() {
        mPending = null;
        stopStitching(true);
        SimCamera camera = mCamera;
        if (mLinked && camera != null) {
            mLinked = false;
            mCamera = null;
            camera.release();
        }
    }

    public boolean getCameraInfo(CameraInfo info) {
        SimCamera c = mCamera;
        if (c == null || info == null) {
            return false;
        }
        info.name = c.name;
        info.type = c.type;
        info.curFps = info.maxFps = c.fps;
        info.bmpWidth = info.fpaWidth = c.width();
        info.bmpHeight = info.fpaHeight = c.height();
        return true;
    }

    public boolean getRemoteInfo(RemoteInfo info) {
        SimCamera c = mCamera;
        if (c == null || info == null) {
            return false;
        }
        info.serialNumber = c.serial;
        return true;
    }

    /** -1 not linked; 1 the calibration download runs (progress through the callback); 0 ready. */
    public int prepareProcessImage(IPrepareTransferCallback callback) {
        SimCamera c = mCamera;
        if (!mLinked || c == null) {
            return -1;
        }
        if (mCalibrated) {
            return 0;
        }
        Thread download = new Thread(() -> {
            for (int percent = 0; percent <= 100; percent += 10) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    break;
                }
                if (mCamera != c) {
                    break;
                }
                mCalibrated = percent == 100;
                callback.prepareInBackground(0, percent);
            }
            if (!mCalibrated) {
                callback.prepareInBackground(-1, 0);
            }
        }, "calibration download");
        download.setDaemon(true);
        download.start();
        return 1;
    }

    public boolean startProcessImage(INewFrameCallback callback, int colorbarWidth, int colorbarHeight) {
        SimCamera c = mCamera;
        return mLinked && mCalibrated && c != null
                && c.start((state, stream) -> callback.newFrame(state, stream), colorbarWidth, colorbarHeight, 2);
    }

    public boolean isProcessingImage() {
        SimCamera c = mCamera;
        return c != null && c.isRunning();
    }

    public void stopProcessImage() {
        SimCamera c = mCamera;
        if (c != null) {
            c.stop();
        }
    }

    public void lock() {
        SimCamera c = mCamera;
        if (c != null) {
            c.lock.lock();
        }
    }

    public void unlock() {
        SimCamera c = mCamera;
        if (c != null && c.lock.isHeldByCurrentThread()) {
            c.lock.unlock();
        }
    }

    public void pause() {
        SimCamera c = mCamera;
        if (c != null) {
            c.pause(true);
        }
    }

    public void resume() {
        SimCamera c = mCamera;
        if (c != null) {
            c.pause(false);
        }
    }

    public boolean isPaused() {
        SimCamera c = mCamera;
        return c != null && c.isPaused();
    }

    public boolean triggrtFFC() {
        SimCamera c = mCamera;
        return c != null && c.ffc();
    }

    public boolean setSubsectionEnlargePara(int lowerTemp, int upperTemp, int grey1, int grey2) {
        SimCamera c = mCamera;
        return c != null && c.setManual(lowerTemp, upperTemp, grey1, grey2);
    }

    public boolean setAutoEnlargePara(int range, int brightness, int contrast) {
        SimCamera c = mCamera;
        if (c != null) {
            c.setAuto(range, brightness, contrast);
        }
        return c != null;
    }

    public boolean setIsothermalPara(int lowerTemp, int upperTemp) {
        SimCamera c = mCamera;
        return c != null && c.setIso(lowerTemp, upperTemp);
    }

    public void setColorPalette(int index) {
        SimCamera c = mCamera;
        if (c != null) {
            c.setPalette(index);
        }
    }

    public boolean setImageTransform(int flip, int rotate) {
        SimCamera c = mCamera;
        return c != null && c.transform(flip, rotate);
    }

    public int fixTemperature(int temperature, float emissivity, int pos) {
        SimCamera c = mCamera;
        return c == null ? temperature : c.fix(temperature, emissivity);
    }

    public int fixTemperature(int temperature, float emissivity, int x, int y) {
        return fixTemperature(temperature, emissivity, 0);
    }

    public int getTemperatureProbe(int x, int y, int radius) {
        SimCamera c = mCamera;
        return c == null ? Integer.MIN_VALUE : c.probe(x, y, radius);
    }

    public boolean getRectTemperatureInfo(int x0, int y0, int x1, int y1, int[] info) {
        SimCamera c = mCamera;
        return c != null && c.rect(x0, y0, x1, y1, info);
    }

    public boolean getLineTemperatureInfo(int x0, int y0, int x1, int y1, int[] info) {
        SimCamera c = mCamera;
        return c != null && c.line(x0, y0, x1, y1, info);
    }

    public Bitmap getOutputImage() {
        SimCamera c = mCamera;
        return c == null ? null : c.image();
    }

    /** The rendered image of a loaded DDT. */
    public Bitmap getOutputImage2() {
        return getOutputImage();
    }

    public Bitmap getOutputColorBarImage() {
        SimCamera c = mCamera;
        return c == null ? null : c.colorBar();
    }

    public boolean getFrameStatisticInfo(StatisticInfo info) {
        SimCamera c = mCamera;
        if (c == null || info == null) {
            return false;
        }
        int[] s = c.statistics();
        info.maxTemperature = s[0];
        info.minTemperature = s[1];
        info.aveTemperature = s[2];
        info.maxPos = s[3];
        info.minPos = s[4];
        info.aveNETDt = s[5];
        return true;
    }

    public boolean getFixPara(CorrectionPara para) {
        SimCamera c = mCamera;
        if (c == null || para == null) {
            return false;
        }
        c.getCorrection(para);
        return true;
    }

    public float setFixPara(CorrectionPara para) {
        SimCamera c = mCamera;
        return c == null || para == null ? 0f : c.setCorrection(para);
    }

    public int saveDDT2Buffer(byte[] buffer) {
        SimCamera c = mCamera;
        return c == null ? -1 : c.saveDdt(buffer);
    }

    public boolean saveDDT(String path) {
        SimCamera c = mCamera;
        return c != null && c.saveDdt(path);
    }

    public boolean saveMDT(MDT mdt, String path) {
        return mdt != null && path != null && !path.isEmpty() && SimMdt.save(mdt, path);
    }

    public boolean loadMDT(String path, MDT mdt) {
        return mdt != null && path != null && !path.isEmpty() && SimMdt.load(path, mdt);
    }

    public boolean loadDDT(String path, int colorbarWidth, int colorbarHeight, INewFrameCallback callback,
                           DDTPara para) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] buffer = new byte[(int) file.length()];
            file.readFully(buffer);
            return loadBufferedDDT(colorbarWidth, colorbarHeight, buffer, callback, para);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** The buffer may be a DDT or a whole MDT file; false when the device is busy or it is neither. */
    public boolean loadBufferedDDT(int colorbarWidth, int colorbarHeight, byte[] buffer, INewFrameCallback callback,
                                   DDTPara para) {
        SimCamera c = mCamera == null ? SimCamera.load(buffer, colorbarWidth, colorbarHeight) : null;
        if (c == null) {
            return false;
        }
        mCamera = c;
        if (callback != null) {
            c.notifyOnce((state, stream) -> callback.newFrame(state, stream));
        }
        return true;
    }

    public void unloadDDT() {
        if (!mLinked) {
            mCamera = null;
        }
    }

    public boolean startStitching(int moduleHeight, int cmosWidth, int focalLength, int pixelSize,
                                  IStitchingCallback callback) {
        if (!isProcessingImage() || callback == null) {
            return false;
        }
        mStitching = callback;
        mPanorama = null;
        mStitched = 0;
        return true;
    }

    /** Appends the current frame to the right of the panorama and reports it. */
    public boolean triggerStitching() {
        SimCamera c = mCamera;
        IStitchingCallback callback = mStitching;
        if (c == null || callback == null) {
            return false;
        }
        Bitmap panorama;
        c.lock.lock();
        try {
            Bitmap frame = c.image();
            int left = mPanorama == null ? 0 : mPanorama.getWidth();
            panorama = Bitmap.createBitmap(left + frame.getWidth(),
                    Math.max(frame.getHeight(), mPanorama == null ? 0 : mPanorama.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(panorama);
            if (mPanorama != null) {
                canvas.drawBitmap(mPanorama, 0, 0, null);
            }
            canvas.drawBitmap(frame, left, 0, null);
        } finally {
            c.lock.unlock();
        }
        mPanorama = panorama;
        int n = ++mStitched;
        callback.stitching(panorama, 0, 0, panorama.getWidth() - 1, panorama.getHeight() - 1,
                1 | (n < STITCH_FRAMES ? 2 : 0) | n << 2 | n << 12 | n << 22);
        return true;
    }

    public void stopStitching(boolean force) {
        mStitching = null;
        mPanorama = null;
    }

    public boolean isStitching() {
        return mStitching != null;
    }
}
