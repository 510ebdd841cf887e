/*
 * Decodes camera preview frames for barcodes on a background HandlerThread. The constructor sets
 * the reader's hints, start must run before frames are sent, notifyDecode queues a frame, and
 * handleMessage decodes it on that thread and sends one reply to the UI handler. stop ends the
 * thread, and frames sent after it are dropped.
 */
package cn.com.milania.magnitymx.scanner;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.com.milania.magnitymx.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Decodes preview frames with zxing on its own thread. Every frame is answered with one message to
 * the UI handler: R.id.decode_succeeded with the Result, or R.id.decode_failed.
 */
public class AsyncDecode implements Handler.Callback {

    /**
     * The reader is used only on the decoder thread, so it is never touched by two threads at
     * once.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    private HandlerThread mThread;
    private Handler mHandler;
    private Handler mUiHandler;
    private CameraManager mCameraManager;

    public AsyncDecode(ResultPointCallback callback) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // The reader calls this callback on the decoder thread while it searches a frame.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, callback);
        mReader.setHints(hints);
    }

    public void start(Handler ui, CameraManager cameraManager) {
        mUiHandler = ui;
        mCameraManager = cameraManager;
        mThread = new HandlerThread("AsyncDecode");
        mThread.start();
        // Passing this as the callback sends every queued frame to handleMessage on the new
        // thread.
        mHandler = new Handler(mThread.getLooper(), this);
    }

    /**
     * data holds the luminance plane of a width x height frame first.
     */
    public void notifyDecode(byte[] data, int width, int height) {
        if (mHandler != null) {
            // The frame travels as arg1 width, arg2 height and obj data. If start has not run or
            // stop has, the frame is dropped and no reply is sent.
            mHandler.obtainMessage(0, width, height, data).sendToTarget();
        }
    }

    public void stop() {
        if (mThread != null) {
            // quit throws away frames still queued, so those frames get no reply either.
            mThread.quit();
            mThread = null;
            mHandler = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        Result result = null;
        // A null source, from the camera manager, is answered as a failure without a decode.
        PlanarYUVLuminanceSource source = mCameraManager.buildLuminanceSource((byte[]) msg.obj, msg.arg1, msg.arg2);
        if (source != null) {
            try {
                result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // not found in this frame
            } finally {
                // The reset runs after every attempt, found or not, so no state from one frame
                // carries into the next.
                mReader.reset();
            }
        }
        if (result != null) {
            Message.obtain(mUiHandler, R.id.decode_succeeded, result).sendToTarget();
        } else {
            Message.obtain(mUiHandler, R.id.decode_failed).sendToTarget();
        }
        // Every message counts as handled, since each one is a frame.
        return true;
    }
}
