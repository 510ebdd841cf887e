// Stand-in for the thermal camera behind both SDK stand-ins (cn.com.milania.coresdk.MagDevice and
// ShadowMagDevice, the native side of cn.com.milania.sdk.MagDevice): a simulated sensor whose
// temperature field (milli-degC, position y*width+x, sensor row 0 at the bottom) has a hot spot moving
// over a cooler background. Frames come on a background thread; the frame bitmap is rendered from the
// field with a palette and auto / manual / isotherm enhancement; colour bar, statistics, rect and line
// results, correction parameters, rotation, pause, a reentrant lock, MGS recording, and the DDT form
// of a frame (16-bit centi-kelvin pixels after a small header), shared by both SDKs.
package cn.com.milania.sim;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class SimCamera {
    /** USB id of the simulated USB camera. */
    public static final int USB_ID = 1001;
    /** Address of the simulated network camera: this machine. */
    public static final String NET_ADDR = "127.0.0.1";
    /** NET_ADDR packed as the app packs addresses, first octet in the lowest byte. */
    public static final int NET_IP = 127 | 1 << 24;
    public static final String USB_NAME = "CX160 (simulated)";
    public static final String NET_NAME = "MX256 (simulated)";
    /** Stream type whose frames are the rendered video only. */
    public static final int STREAM_VIDEO = 4;
    /** Noise of the simulated sensor, milli-degC. */
    public static final int NETD = 40;

    private static final int DDT_MAGIC = 0x53444454; // "SDDT"
    private static final int ISO_COLOR = 0xFF00FF00;
    /** Palettes 0..12 (white hot, black hot, iron, rainbow, glow, autumn, winter, hot metal, jet, red
     * saturation, high contrast, red hot, blue-red) as evenly spaced RGB anchors, cold first. */
    private static final int[][] PALETTES = {
            {0x000000, 0xFFFFFF}, {0xFFFFFF, 0x000000},
            {0x000000, 0x1E0A78, 0x8C1496, 0xDC3C28, 0xFA9600, 0xFFDC3C, 0xFFFFFF},
            {0x00007F, 0x0000FF, 0x00FFFF, 0x00FF00, 0xFFFF00, 0xFF7F00, 0xFF0000},
            {0x000000, 0x800000, 0xFF4000, 0xFFB000, 0xFFFFFF}, {0xFF0000, 0xFFFF00}, {0x0000FF, 0x00FF80},
            {0x000000, 0x5A1E00, 0xB4640A, 0xF0C864, 0xFFFFFF},
            {0x00008F, 0x0000FF, 0x00FFFF, 0xFFFF00, 0xFF0000, 0x800000},
            {0x000000, 0x555555, 0xAAAAAA, 0xFFFFFF, 0xFF0000},
            {0x000000, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0xFFFFFF},
            {0x000000, 0x404040, 0x808080, 0xC0C0C0, 0xFF0000}, {0x0000FF, 0xFF0000}};
    private static final int[][] LUTS = new int[PALETTES.length][];
    /** Correction parameter names, as the fields of both SDKs' CorrectionPara. */
    private static final String[] CORR = {"fDistance", "fEmissivity", "fTemp", "fRH", "fVisDistance", "fRain",
            "fSnow", "fExtrapara1", "fExtrapara2", "fTaoAtm", "fTaoFilter"};
    private static final Map<Integer, SimCamera> CHANNELS = new HashMap<>();
    /** The next channel to hand out; a test may set 0, which the sdk hands out too. */
    public static int sNextChannel = 1;

    static {
        for (int p = 0; p < PALETTES.length; p++) {
            int[] a = PALETTES[p];
            int n = a.length - 1;
            LUTS[p] = new int[256];
            for (int g = 0; g < 256; g++) {
                int k = Math.min(n - 1, g * n / 255), f = g * n - k * 255;
                LUTS[p][g] = 0xFF000000 | mix(a[k] >> 16, a[k + 1] >> 16, f) << 16
                        | mix(a[k] >> 8, a[k + 1] >> 8, f) << 8 | mix(a[k], a[k + 1], f);
            }
        }
    }

    /** Receives each frame: camera state bits (15 battery present, 11-13 level) and stream type. */
    public interface FrameListener {
        void frame(int camState, int streamType);
    }

    public final ReentrantLock lock = new ReentrantLock();
    public final boolean usb;
    public final String name, type;
    public final int serial, fps;
    /** Capture time of a loaded DDT, 0 for a live camera. */
    public final long fileTime;
    public int palette = 2, range = 5, brightness, contrast, low, high, grey1, grey2 = 255, isoLow, isoHigh;
    public boolean manual, iso;
    private final long mBornAt = System.currentTimeMillis();
    private final float[] mCorr = {1f, 0.95f, 25f, 0.5f, 10f, 0f, 0f, 0f, 0f, 1f, 1f};
    private int mSceneW, mSceneH, mW, mH, mRotate, mFlip;
    private int[] mField, mBackground, mSceneX, mSceneY, mPixels;
    private int mMin, mMax, mAvg, mStd, mMinPos, mMaxPos;
    private Bitmap mImage, mColorBar;
    private volatile boolean mRunning, mPaused;
    private volatile FrameListener mListener;
    private Thread mThread;
    private int mStreamType = 2, mFfcHold, mSeed = 0x2545F491;
    private long mFrameNo;
    private DataOutputStream mMgs;
    private int mMgsPeriod, mMgsCount;

    /** A live camera: the simulated USB one (160x120) or the network one (256x192). */
    public SimCamera(boolean usb) {
        this.usb = usb;
        name = usb ? USB_NAME : NET_NAME;
        type = usb ? "160Core" : "MX256";
        serial = usb ? 16001 : 25601;
        fps = 25;
        fileTime = 0;
        mSceneW = usb ? 160 : 256;
        mSceneH = usb ? 120 : 192;
        transform(0, 0);
    }

    /** A camera answering from one saved frame (DDT). */
    private SimCamera(DataInputStream in) throws IOException {
        usb = false;
        fps = 0;
        in.readInt();
        fileTime = in.readLong();
        mW = mSceneW = in.readInt();
        mH = mSceneH = in.readInt();
        if (mW <= 0 || mH <= 0 || mW > 4096 || mH > 4096) {
            throw new IOException("bad DDT size");
        }
        name = in.readUTF();
        type = in.readUTF();
        serial = in.readInt();
        for (int i = 0; i < mCorr.length; i++) {
            mCorr[i] = in.readFloat();
        }
        palette = in.readInt();
        range = in.readInt();
        brightness = in.readInt();
        contrast = in.readInt();
        low = in.readInt();
        high = in.readInt();
        grey1 = in.readInt();
        grey2 = in.readInt();
        isoLow = in.readInt();
        isoHigh = in.readInt();
        manual = in.readBoolean();
        iso = in.readBoolean();
        mField = new int[mW * mH];
        for (int i = 0; i < mField.length; i++) {
            mField[i] = in.readUnsignedShort() * 10 - 273150;
        }
        mPixels = new int[mField.length];
        mImage = Bitmap.createBitmap(mW, mH, Bitmap.Config.ARGB_8888);
        stats();
    }

    // ---- channels (handed out from 1 unless a test sets sNextChannel) ----

    public static synchronized int open(SimCamera camera) {
        int channel = sNextChannel++;
        CHANNELS.put(channel, camera);
        return channel;
    }

    public static synchronized SimCamera get(int channel) {
        return CHANNELS.get(channel);
    }

    public static void close(int channel) {
        SimCamera camera;
        synchronized (SimCamera.class) {
            camera = CHANNELS.remove(channel);
        }
        if (camera != null) {
            camera.release();
        }
    }

    public void release() {
        stop();
        stopRecording();
    }

    // ---- frames ----

    /** Starts frames (or hands them to a new listener when already running); false for a saved frame. */
    public boolean start(FrameListener listener, int barW, int barH, int streamType) {
        if (fps == 0) {
            return false;
        }
        lock.lock();
        try {
            mListener = listener;
            mStreamType = streamType;
            setColorBar(barW, barH);
            if (mRunning) {
                return true;
            }
            mRunning = true;
        } finally {
            lock.unlock();
        }
        mThread = new Thread(this::loop, name + " frames");
        mThread.setDaemon(true);
        mThread.start();
        return true;
    }

    /** No frame callback runs once this returns (unless called from the frame thread itself). */
    public void stop() {
        mRunning = false;
        Thread thread = mThread;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mThread = null;
    }

    public boolean isRunning() {
        return mRunning;
    }

    private void loop() {
        long next = System.currentTimeMillis();
        while (mRunning) {
            next += 1000 / fps;
            long wait = next - System.currentTimeMillis();
            try {
                if (wait > 0) {
                    Thread.sleep(wait);
                } else {
                    next -= wait;
                }
                // The app holds the lock while it reads; wait for it, but keep seeing a stop.
                if (!lock.tryLock(100, TimeUnit.MILLISECONDS)) {
                    continue;
                }
            } catch (InterruptedException e) {
                return;
            }
            try {
                if (!mRunning) {
                    return;
                }
                if (mFfcHold > 0) {
                    mFfcHold--; // the shutter is closed: the image stays
                } else if (!mPaused) {
                    mFrameNo++;
                    generate();
                }
                render();
                record();
            } finally {
                lock.unlock();
            }
            FrameListener listener = mListener;
            if (listener != null) {
                listener.frame(cameraState(), mStreamType);
            }
        }
    }

    /** The USB camera runs on a battery that drops one of 7 levels every ten minutes. */
    private int cameraState() {
        if (!usb) {
            return 0;
        }
        long level = 7 - Math.min(6, (System.currentTimeMillis() - mBornAt) / 600000);
        return 1 << 15 | (int) level << 11;
    }

    /** Delivers one frame notice for a loaded frame, off the caller's thread. */
    public void notifyOnce(FrameListener listener) {
        if (listener != null) {
            Thread thread = new Thread(() -> listener.frame(0, 2), name + " frame");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void pause(boolean paused) {
        mPaused = paused;
    }

    public boolean isPaused() {
        return mPaused;
    }

    /** Flat-field correction: the shutter holds the image for half a second. */
    public boolean ffc() {
        mFfcHold = fps / 2;
        return true;
    }

    // ---- the scene ----

    /** Flip (mirror x) and rotate in 90 degree steps; sizes and data turn together. */
    public boolean transform(int flip, int rotate) {
        if (fps == 0 || rotate < 0 || rotate > 3) {
            return false;
        }
        lock.lock();
        try {
            mFlip = flip;
            mRotate = rotate;
            mW = rotate % 2 == 0 ? mSceneW : mSceneH;
            mH = rotate % 2 == 0 ? mSceneH : mSceneW;
            int n = mW * mH;
            mField = new int[n];
            mPixels = new int[n];
            mBackground = new int[n];
            mSceneX = new int[n];
            mSceneY = new int[n];
            for (int y = 0; y < mH; y++) {
                for (int x = 0; x < mW; x++) {
                    int i = y * mW + x, fx = mFlip != 0 ? mW - 1 - x : x;
                    // scene x, y of this sensor pixel for rotate 0, 1, 2, 3
                    int[] s = {fx, y, y, mSceneH - 1 - fx, mSceneW - 1 - fx, mSceneH - 1 - y, mSceneW - 1 - y, fx};
                    mSceneX[i] = s[rotate * 2];
                    mSceneY[i] = s[rotate * 2 + 1];
                    mBackground[i] = background(mSceneX[i], mSceneY[i]);
                }
            }
            mImage = Bitmap.createBitmap(mW, mH, Bitmap.Config.ARGB_8888);
            generate();
            render();
        } finally {
            lock.unlock();
        }
        return true;
    }

    /** Apparent temperature of the still scene: warmer upwards, a warm pipe low down, a cold spot top left. */
    private int background(int x, int y) {
        int t = 20000 + 4000 * y / mSceneH;
        if (Math.abs(y - mSceneH / 4) <= mSceneH / 24) {
            t += 6000;
        }
        double dx = x - mSceneW * 0.2, dy = y - mSceneH * 0.75, r2 = mSceneH * mSceneH / 100.0;
        return t - (int) (9000 * r2 / (r2 + dx * dx + dy * dy));
    }

    /** The next frame: the hot spot moves along a Lissajous path; the camera corrects for emissivity. */
    private void generate() {
        double t = mFrameNo / (double) fps;
        double hx = mSceneW * (0.5 + 0.35 * Math.sin(t * 0.7)), hy = mSceneH * (0.5 + 0.3 * Math.sin(t * 1.1 + 1));
        double r2 = mSceneH * mSceneH / 64.0;
        int amb = Math.round(mCorr[2] * 1000);
        float e = mCorr[1] > 0 ? mCorr[1] : 1f;
        for (int i = 0; i < mField.length; i++) {
            double dx = mSceneX[i] - hx, dy = mSceneY[i] - hy;
            mSeed ^= mSeed << 13;
            mSeed ^= mSeed >>> 17;
            mSeed ^= mSeed << 5;
            int apparent = mBackground[i] + (int) (40000 * r2 / (r2 + dx * dx + dy * dy)) + mSeed % (NETD * 2);
            mField[i] = amb + Math.round((apparent - amb) / e);
        }
        stats();
    }

    private void stats() {
        long sum = 0, sum2 = 0;
        mMinPos = 0;
        mMaxPos = 0;
        for (int i = 0; i < mField.length; i++) {
            int v = mField[i];
            sum += v;
            sum2 += (long) v * v;
            if (v < mField[mMinPos]) {
                mMinPos = i;
            }
            if (v > mField[mMaxPos]) {
                mMaxPos = i;
            }
        }
        mMin = mField[mMinPos];
        mMax = mField[mMaxPos];
        mAvg = (int) (sum / mField.length);
        mStd = (int) Math.sqrt(Math.max(0, sum2 / mField.length - (long) mAvg * mAvg));
    }

    // ---- rendering ----

    /** Grey from the field (auto: avg +- range * std within min..max, or the manual range), then the palette. */
    private void render() {
        int lo = low, hi = high, g1 = grey1, g2 = grey2;
        if (!manual) {
            lo = Math.max(mMin, mAvg - range * mStd);
            hi = Math.min(mMax, mAvg + range * mStd);
            g1 = 0;
            g2 = 255;
        }
        if (hi <= lo) {
            hi = lo + 1;
        }
        int[] lut = LUTS[palette];
        for (int r = 0; r < mH; r++) {
            for (int x = 0; x < mW; x++) {
                int t = mField[(mH - 1 - r) * mW + x];
                int g = t <= lo ? g1 : t >= hi ? g2 : g1 + (int) ((long) (t - lo) * (g2 - g1) / (hi - lo));
                if (!manual) {
                    g = g * (100 + contrast) / 100 + brightness;
                }
                mPixels[r * mW + x] = iso && t >= isoLow && t <= isoHigh ? ISO_COLOR : lut[Math.max(0, Math.min(255, g))];
            }
        }
        mImage.setPixels(mPixels, 0, mW, 0, 0, mW, mH);
        if (mColorBar != null) {
            int w = mColorBar.getWidth(), h = mColorBar.getHeight();
            int[] bar = new int[w * h];
            for (int r = 0; r < h; r++) {
                Arrays.fill(bar, r * w, (r + 1) * w, lut[255 * (h - 1 - r) / Math.max(1, h - 1)]);
            }
            mColorBar.setPixels(bar, 0, w, 0, 0, w, h);
        }
    }

    public void setColorBar(int w, int h) {
        lock.lock();
        try {
            mColorBar = w > 0 && h > 0 ? Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) : null;
            render();
        } finally {
            lock.unlock();
        }
    }

    public boolean setPalette(int index) {
        if (index < 0 || index >= LUTS.length) {
            return false;
        }
        lock.lock();
        palette = index;
        render();
        lock.unlock();
        return true;
    }

    /** Automatic range; also ends the isotherm. */
    public void setAuto(int range, int brightness, int contrast) {
        lock.lock();
        this.range = range;
        this.brightness = brightness;
        this.contrast = contrast;
        manual = false;
        iso = false;
        render();
        lock.unlock();
    }

    /** Temperatures low..high (milli-degC) map to grey grey1..grey2; also ends the isotherm. */
    public boolean setManual(int low, int high, int grey1, int grey2) {
        if (low >= high || grey1 < 0 || grey1 > 255 || grey2 < 0 || grey2 > 255) {
            return false;
        }
        lock.lock();
        this.low = low;
        this.high = high;
        this.grey1 = grey1;
        this.grey2 = grey2;
        manual = true;
        iso = false;
        render();
        lock.unlock();
        return true;
    }

    /** Pixels within low..high (milli-degC) are shown in the isotherm colour. */
    public boolean setIso(int low, int high) {
        if (low > high) {
            return false;
        }
        lock.lock();
        isoLow = low;
        isoHigh = high;
        iso = true;
        render();
        lock.unlock();
        return true;
    }

    public Bitmap image() {
        return mImage;
    }

    public Bitmap colorBar() {
        return mColorBar;
    }

    public int streamType() {
        return mStreamType;
    }

    // ---- measurements ----

    public int width() {
        return mW;
    }

    public int height() {
        return mH;
    }

    /** {max, min, avg, maxPos, minPos, NETD} of the current frame. */
    public int[] statistics() {
        lock.lock();
        try {
            return new int[]{mMax, mMin, mAvg, mMaxPos, mMinPos, NETD};
        } finally {
            lock.unlock();
        }
    }

    /** out = {min, max, avg, minPos, maxPos} over the inclusive sensor rectangle. */
    public boolean rect(int x0, int y0, int x1, int y1, int[] out) {
        lock.lock();
        try {
            int xa = clamp(Math.min(x0, x1), mW), xb = clamp(Math.max(x0, x1), mW);
            int ya = clamp(Math.min(y0, y1), mH), yb = clamp(Math.max(y0, y1), mH);
            int[] idx = new int[(xb - xa + 1) * (yb - ya + 1)];
            int n = 0;
            for (int y = ya; y <= yb; y++) {
                for (int x = xa; x <= xb; x++) {
                    idx[n++] = y * mW + x;
                }
            }
            return summary(idx, n, out);
        } finally {
            lock.unlock();
        }
    }

    /** out = {min, max, avg, minPos, maxPos} over the pixels of the line (Bresenham). */
    public boolean line(int x0, int y0, int x1, int y1, int[] out) {
        lock.lock();
        try {
            x0 = clamp(x0, mW);
            x1 = clamp(x1, mW);
            y0 = clamp(y0, mH);
            y1 = clamp(y1, mH);
            int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0), sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
            int err = dx + dy, n = 0;
            int[] idx = new int[dx - dy + 1];
            while (true) {
                idx[n++] = y0 * mW + x0;
                if (x0 == x1 && y0 == y1) {
                    break;
                }
                int e2 = 2 * err;
                if (e2 >= dy) {
                    err += dy;
                    x0 += sx;
                }
                if (e2 <= dx) {
                    err += dx;
                    y0 += sy;
                }
            }
            return summary(idx, n, out);
        } finally {
            lock.unlock();
        }
    }

    /** Average temperature of the square of radius r around (x, y). */
    public int probe(int x, int y, int r) {
        int[] out = new int[5];
        return rect(x - r, y - r, x + r, y + r, out) ? out[2] : Integer.MIN_VALUE;
    }

    private static int clamp(int v, int size) {
        return Math.max(0, Math.min(size - 1, v));
    }

    private boolean summary(int[] idx, int n, int[] out) {
        if (out == null || out.length < 5 || n == 0) {
            return false;
        }
        long sum = 0;
        int lo = idx[0], hi = idx[0];
        for (int k = 0; k < n; k++) {
            int i = idx[k];
            sum += mField[i];
            if (mField[i] < mField[lo]) {
                lo = i;
            }
            if (mField[i] > mField[hi]) {
                hi = i;
            }
        }
        out[0] = mField[lo];
        out[1] = mField[hi];
        out[2] = (int) (sum / n);
        out[3] = lo;
        out[4] = hi;
        return true;
    }

    // ---- correction ----

    /** Copies the correction parameters into either SDK's CorrectionPara. */
    public void getCorrection(Object para) {
        for (int i = 0; i < CORR.length; i++) {
            set(para, CORR[i], mCorr[i]);
        }
    }

    /** Takes the correction parameters; returns the emissivity now in force. */
    public float setCorrection(Object para) {
        lock.lock();
        for (int i = 0; i < CORR.length; i++) {
            mCorr[i] = (Float) get(para, CORR[i]);
        }
        lock.unlock();
        return mCorr[1];
    }

    public float correction(int index) {
        return mCorr[index];
    }

    /** Re-corrects a temperature measured with the camera's emissivity for another emissivity. */
    public int fix(int t, float emissivity) {
        if (emissivity <= 0 || mCorr[1] <= 0) {
            return t;
        }
        int amb = Math.round(mCorr[2] * 1000);
        return amb + Math.round((t - amb) * mCorr[1] / emissivity);
    }

    // ---- DDT ----

    public byte[] ddt() {
        lock.lock();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(mField.length * 2 + 256);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(DDT_MAGIC);
            out.writeInt(1);
            out.writeLong(fileTime != 0 ? fileTime : System.currentTimeMillis());
            out.writeInt(mW);
            out.writeInt(mH);
            out.writeUTF(name);
            out.writeUTF(type);
            out.writeInt(serial);
            for (float c : mCorr) {
                out.writeFloat(c);
            }
            for (int v : new int[]{palette, range, brightness, contrast, low, high, grey1, grey2, isoLow, isoHigh}) {
                out.writeInt(v);
            }
            out.writeBoolean(manual);
            out.writeBoolean(iso);
            for (int v : mField) {
                out.writeShort(Math.max(0, Math.min(0xFFFF, (v + 273150 + 5) / 10)));
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            lock.unlock();
        }
    }

    /** Bytes written, or -1 when the buffer is too small. */
    public int saveDdt(byte[] buffer) {
        byte[] ddt = ddt();
        if (buffer == null || ddt == null || ddt.length > buffer.length) {
            return -1;
        }
        System.arraycopy(ddt, 0, buffer, 0, ddt.length);
        return ddt.length;
    }

    public boolean saveDdt(String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(ddt());
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** A camera answering from a DDT, or from the DDT inside an MDT file's bytes; null if neither. */
    public static SimCamera load(byte[] buffer, int barW, int barH) {
        if (buffer != null && (buffer.length < 4 || ByteBuffer.wrap(buffer).getInt() != DDT_MAGIC)) {
            buffer = SimMdt.ddtOf(buffer);
        }
        if (buffer == null || buffer.length < 4 || ByteBuffer.wrap(buffer).getInt() != DDT_MAGIC) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, 4, buffer.length - 4));
            SimCamera camera = new SimCamera(in);
            camera.setColorBar(barW, barH);
            return camera;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // ---- MGS recording: each frame's DDT after its length ----

    public boolean record(String path, int period) {
        lock.lock();
        try {
            if (mMgs != null || path == null) {
                return false;
            }
            mMgs = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
            mMgsPeriod = Math.max(1, period);
            mMgsCount = 0;
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            lock.unlock();
        }
    }

    private void record() {
        if (mMgs != null && mMgsCount++ % mMgsPeriod == 0) {
            byte[] ddt = ddt();
            try {
                mMgs.writeInt(ddt.length);
                mMgs.write(ddt);
            } catch (IOException e) {
                stopRecording();
            }
        }
    }

    public void stopRecording() {
        lock.lock();
        try {
            if (mMgs != null) {
                mMgs.close();
            }
        } catch (IOException e) {
            // the file stays as far as it was written
        } finally {
            mMgs = null;
            lock.unlock();
        }
    }

    public boolean isRecording() {
        return mMgs != null;
    }

    // ---- bitmaps ----

    /** Copies same-size pixels, also into a bitmap that is not mutable. */
    public static boolean copy(Bitmap dst, Bitmap src) {
        if (dst == null || src == null || dst.getWidth() != src.getWidth() || dst.getHeight() != src.getHeight()
                || dst.getConfig() != src.getConfig()) {
            return false;
        }
        dst.copyPixelsFromBuffer(ByteBuffer.wrap(raw(src)));
        return true;
    }

    /** Blends src, scaled to dst, into dst at ratio/32. */
    public static boolean blend(Bitmap dst, Bitmap src, int ratio) {
        if (dst == null || src == null || dst.getConfig() != Bitmap.Config.ARGB_8888 || ratio < 0 || ratio > 32) {
            return false;
        }
        Bitmap s = src.getConfig() == Bitmap.Config.ARGB_8888 ? src : src.copy(Bitmap.Config.ARGB_8888, false);
        s = Bitmap.createScaledBitmap(s, dst.getWidth(), dst.getHeight(), true);
        byte[] d = raw(dst), b = raw(s);
        for (int i = 0; i < d.length; i++) {
            d[i] = (byte) (((d[i] & 255) * (32 - ratio) + (b[i] & 255) * ratio) / 32);
        }
        dst.copyPixelsFromBuffer(ByteBuffer.wrap(d));
        return true;
    }

    private static byte[] raw(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    private static int mix(int a, int b, int f) {
        a &= 255;
        b &= 255;
        return a + (b - a) * f / 255;
    }

    // ---- the two SDKs have types with the same field names ----

    static Object get(Object o, String field) {
        try {
            return o.getClass().getField(field).get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static void set(Object o, String field, Object value) {
        try {
            o.getClass().getField(field).set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
