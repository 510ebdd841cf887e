/*
 * A camera preview shown as a movable, pinch-resizable window, with its bounds saved per screen
 * orientation in LocalConfig. It also hands still pictures to callers synchronously. show(true)
 * starts a background HandlerThread, restores the window position, installs the camera callback
 * and starts the camera; show(false) undoes these steps in reverse. Pictures arrive in
 * onPictureTaken, which stores them in the shared mBytes under mLock and signals mCondition.
 * capturePicture and the MSG_PAUSE handler each wait on that condition for up to five seconds.
 * While paused, the frame taken by the pause handler is kept, and capturePicture returns copies of
 * it.
 */
package cn.com.milania.magnitymx.live;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.camera.CameraView;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.util.log.LogUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VisibleView extends CameraView implements
        ILiveContract.IVisibleView,
        Handler.Callback {
    /**
     * Bounds, in pixels, on the width a pinch may produce; a move giving a width outside 320..4096
     * is ignored, and height is not checked.
     */
    private static final int MIN_SIZE = 320;
    private static final int MAX_SIZE = 4096;

    /**
     * DRAG is set by the first finger down, ZOOM by a second finger, and NONE once any finger
     * lifts.
     */
    private static final int MODE_NONE = -1;
    private static final int MODE_DRAG = 0;
    private static final int MODE_ZOOM = 1;

    private static final int MSG_PAUSE = 0;

    private ILiveContract.IPresenter mPresenter;

    /**
     * Start positions of pointers 0 and 1, in view coordinates, plus the window size when the
     * second finger landed; zoom scales from these.
     */
    private int mStartX0 = 0;
    private int mStartY0 = 0;
    private int mStartX1 = 0;
    private int mStartY1 = 0;
    private int mStartWidth = 0;
    private int mStartHeight = 0;

    /**
     * Created by show(true) and torn down by show(false); pause() queues work here and returns at
     * once, so the caller never waits for the picture.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    private Lock mLock = new ReentrantLock();
    private Condition mCondition = mLock.newCondition();
    /**
     * Static, so every VisibleView instance shares this one picture slot.
     */
    private static volatile byte[] mBytes = null;

    private CameraView.Callback mCallback = new CameraView.Callback() {
        @Override
        public void onPictureTaken(byte[] data) {
            LogUtils.t("onPictureTaken: " + Thread.currentThread().getName());

            // The waiting thread holds mLock from takePicture or pausePreview until await releases
            // it. When this callback runs on another thread, it therefore cannot signal before the
            // waiter is waiting.
            mLock.lock();
            // Toasts must be shown on the main looper, hence the post to mUiHandler.
            if (isPaused()) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), R.string.livePause, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // hand the picture over to the thread waiting in capturePicture or handleMessage
            mBytes = data;
            mCondition.signal();
            mLock.unlock();
        }

        @Override
        public void onCameraOpened() {
            LogUtils.t("onCameraOpened");
        }

        @Override
        public void onCameraClosed() {
            LogUtils.t("onCameraClosed");
        }

        @Override
        public void onVideoRecorded(String path) {
        }

        @Override
        public void onFramePreview(byte[] data, int width, int height, int orientation) {
        }

        @Override
        public void onError(int error) {
        }
    };

    private int mMode = MODE_NONE;
    private LocalConfig mLocalConfig;
    /**
     * Only posts toasts; show(false), capturePicture, pause and resume clear its pending posts.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());

    public VisibleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void startBackgroundThread() {
        // Idempotent: a second call while the thread exists does nothing.
        if (null == mBackgroundThread) {
            mBackgroundThread = new HandlerThread("visiblePauseThread");
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper(), this);
        }
    }

    private void stopBackgroundThread() {
        if (null != mBackgroundThread) {
            // Drops queued pause messages first; quitSafely then lets a running one finish, and
            // join waits for it. The fields are reset only if join returns, so after an
            // interruption the old thread is still referenced.
            mBackgroundHandler.removeCallbacksAndMessages(null);
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setVisibleAlpha(float alpha) {
        setAlpha(alpha);
        // Persisted so the next setPresenter restores the same alpha.
        mLocalConfig.setVisibleAlpha(alpha);
    }

    @Override
    public void calculateNewImagePos(int dx, int dy, int width, int height) {
    }

    @Override
    public void setPresenter(ILiveContract.IPresenter presenter) {
        mPresenter = presenter;

        // mLocalConfig is assigned only here, and setVisibleAlpha and onTouchEvent dereference it,
        // so this must run before either.
        mLocalConfig = mPresenter.getLocalConfig();
        setAlpha(mLocalConfig.getVisibleAlpha());
    }

    @Override
    public void show(boolean bShow) {
        // Acts only when the requested state differs from the current visibility, so a repeated
        // show(true) does not restart the camera.
        if (bShow != (VISIBLE == getVisibility())) {
            LogUtils.t("show visible: " + bShow);
            if (bShow) {
                setVisibility(VISIBLE);

                // The thread is started before start(), so pause() has a handler as soon as the
                // camera runs.
                startBackgroundThread();

                loadAndSetPosition();
                setCallback(mCallback);
                setFlash(MagApp.getLocalConfig().getVisibleFlashMode());
                start();
            } else {
                // Reverse order: the camera stops before its callback is removed, and the thread
                // is joined last.
                mUiHandler.removeCallbacksAndMessages(null);

                stop();
                setCallback(null);

                stopBackgroundThread();

                setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    public boolean capturePicture(String pathName) {
        return false;
    }

    @Override
    public byte[] capturePicture() {
        // The result stays null when the view is not shown, after a timeout or on any exception.
        byte[] bytes = null;
        if (isShown()) {
            mUiHandler.removeCallbacksAndMessages(null);
            // A queued MSG_PAUSE that has not started yet is dropped here, so it cannot compete
            // with this capture for mCondition.
            mBackgroundHandler.removeCallbacksAndMessages(null);

            LogUtils.t("capturePicture: " + Thread.currentThread().getName());
            try {
                mLock.lock();
                if (isPaused()) {
                    // Returns a copy, so callers cannot alter the stored paused frame. If no frame
                    // was stored, the copy throws and the catch turns that into a null result.
                    bytes = Arrays.copyOf(mBytes, mBytes.length);
                    return bytes;
                }

                if (takePicture()) {
                    // await releases mLock while waiting, letting onPictureTaken store mBytes and
                    // signal; it returns false after five seconds.
                    if (mCondition.await(5, TimeUnit.SECONDS)) {
                        bytes = Arrays.copyOf(mBytes, mBytes.length);
                    } else {
                        LogUtils.t("wait visible snap timeout");
                    }
                }
            } catch (Exception e) {
                LogUtils.e("visible snap error: " + e.getMessage());
                bytes = null;
            } finally {
                // While paused, the frame stored by the pause handler is kept for later calls;
                // otherwise mBytes is cleared after each call.
                if (!isPaused()) {
                    mBytes = null;
                }
                mLock.unlock();
            }
        }
        return bytes;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PAUSE:
                try {
                    mLock.lock();
                    // pausing takes a picture; keep it so capturePicture can return it while paused
                    if (pausePreview()) {
                        // On timeout mBytes is cleared, so a later paused capture gets no frame at
                        // all rather than an older one.
                        if (mCondition.await(5, TimeUnit.SECONDS)) {
                            // Replaces the camera's array with a private copy.
                            mBytes = Arrays.copyOf(mBytes, mBytes.length);
                        } else {
                            mBytes = null;
                            LogUtils.t("wait visible snap timeout");
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e("visible pause error: " + e.getMessage());
                } finally {
                    mLock.unlock();
                }
                break;
        }
        // True tells the Looper the message was handled.
        return true;
    }

    @Override
    public boolean pause() {
        if (isShown()) {
            mUiHandler.removeCallbacksAndMessages(null);

            LogUtils.t("pause: " + Thread.currentThread().getName());
            mBackgroundHandler.sendEmptyMessage(MSG_PAUSE);
        }
        return true;
    }

    @Override
    public boolean resume() {
        if (isShown()) {
            mUiHandler.removeCallbacksAndMessages(null);
            // Drops any pause still queued; resumePreview then runs under mLock, so it cannot
            // interleave with the pause handler or a capture.
            mBackgroundHandler.removeCallbacksAndMessages(null);

            try {
                mLock.lock();
                if (!resumePreview()) {
                    return true;
                }
            } catch (Exception e) {
                LogUtils.e("visible resume error: " + e.getMessage());
            } finally {
                mLock.unlock();
            }
        }
        // Every path returns true, including a failed resumePreview or an exception.
        return true;
    }

    /**
     * Bounds are stored as left, top, right and bottom. All zeros means nothing was saved, and a
     * rectangle with no area is ignored. Example: parent 1920x1080, saved 100,50,740,530 gives
     * 640x480 and margins 100, 50, 1920-100-640=1180, 1080-50-480=550.
     */
    public void loadAndSetPosition() {
        LocalConfig config = mPresenter.getLocalConfig();
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            left = config.getVisibleWindowLandscapeLeft();
            top = config.getVisibleWindowLandscapeTop();
            right = config.getVisibleWindowLandscapeRight();
            bottom = config.getVisibleWindowLandscapeBottom();
        } else {
            left = config.getVisibleWindowPortraitLeft();
            top = config.getVisibleWindowPortraitTop();
            right = config.getVisibleWindowPortraitRight();
            bottom = config.getVisibleWindowPortraitBottom();
        }
        if (0 != left || 0 != top || 0 != right || 0 != bottom) {
            if (left < right && top < bottom) {
                int width = right - left;
                int height = bottom - top;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                View parent = (View) getParent();
                params.leftMargin = left;
                params.topMargin = top;
                // Right and bottom margins come from the parent's current size, so the parent must
                // already be laid out.
                params.rightMargin = parent.getWidth() - left - width;
                params.bottomMargin = parent.getHeight() - top - height;
                setLayoutParams(params);
            }
        }
    }

    /**
     * Inverse of loadAndSetPosition: right = parent width - rightMargin, and bottom likewise.
     */
    private void savePosition() {
        LocalConfig config = mPresenter.getLocalConfig();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        View parent = (View) getParent();
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            config.setVisibleWindowLandscape(params.leftMargin, params.topMargin,
                    parent.getWidth() - params.rightMargin, parent.getHeight() - params.bottomMargin);
        } else {
            config.setVisibleWindowPortrait(params.leftMargin, params.topMargin,
                    parent.getWidth() - params.rightMargin, parent.getHeight() - params.bottomMargin);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside adjusting mode, touches get CameraView's normal handling.
        if (!mLocalConfig.isInVisibleAdjustingMode()) {
            return super.onTouchEvent(event);
        }

        // The mask strips the pointer index that ACTION_POINTER_DOWN/UP carry.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mMode = MODE_DRAG;
                mStartX0 = (int) event.getX(0);
                mStartY0 = (int) event.getY(0);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a zoom; the size is measured from the margins at
                // that moment.
                if (2 == event.getPointerCount()) {
                    mMode = MODE_ZOOM;
                    mStartX1 = (int) event.getX(1);
                    mStartY1 = (int) event.getY(1);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                    View parent = (View) getParent();
                    mStartWidth = parent.getWidth() - params.leftMargin - params.rightMargin;
                    mStartHeight = parent.getHeight() - params.topMargin - params.bottomMargin;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                View parent = (View) getParent();
                if (MODE_DRAG == mMode) {
                    // Left and right margins change by the same dx, so dragging keeps the size
                    // unchanged.
                    int dx = (int) event.getX() - mStartX0;
                    int dy = (int) event.getY() - mStartY0;
                    int left = params.leftMargin + dx;
                    int top = params.topMargin + dy;
                    int right = params.rightMargin - dx;
                    int bottom = params.bottomMargin - dy;
                    // keep at least half of the view inside the parent
                    if (left > parent.getWidth() - getWidth() / 2) {
                        left = parent.getWidth() - getWidth() / 2;
                        right = params.rightMargin - (left - params.leftMargin);
                    }
                    if (top > parent.getHeight() - getHeight() / 2) {
                        top = parent.getHeight() - getHeight() / 2;
                        bottom = params.bottomMargin - (top - params.topMargin);
                    }
                    if (right > parent.getWidth() - getWidth() / 2) {
                        right = parent.getWidth() - getWidth() / 2;
                        left = params.leftMargin - (right - params.rightMargin);
                    }
                    if (bottom > parent.getHeight() - getHeight() / 2) {
                        bottom = parent.getHeight() - getHeight() / 2;
                        top = params.topMargin - (bottom - params.bottomMargin);
                    }
                    params.leftMargin = left;
                    params.topMargin = top;
                    params.rightMargin = right;
                    params.bottomMargin = bottom;
                    setLayoutParams(params);
                } else if (MODE_ZOOM == mMode) {
                    // zoom = current finger distance / start distance. Example: 200 growing to 300
                    // gives 1.5, so a 400 px width becomes 600, inside 320..4096.
                    int distance = calDistance((int) event.getX(0), (int) event.getY(0),
                            (int) event.getX(1), (int) event.getY(1));
                    // If both fingers started on the same pixel, zoom becomes infinite or NaN. The
                    // width then casts to Integer.MAX_VALUE or 0, and the range check rejects it.
                    int startDistance = calDistance(mStartX0, mStartY0, mStartX1, mStartY1);
                    float zoom = (float) distance / (float) startDistance;
                    int newWidth = (int) (mStartWidth * zoom);
                    if (newWidth >= MIN_SIZE && newWidth <= MAX_SIZE) {
                        // Moves the left and top edges by finger 0's current position minus its
                        // start position scaled by zoom. Right and bottom then follow from the
                        // scaled start size.
                        params.leftMargin = (int) (params.leftMargin + event.getX(0) - mStartX0 * zoom);
                        params.topMargin = (int) (params.topMargin + event.getY(0) - mStartY0 * zoom);
                        params.rightMargin = parent.getWidth() - params.leftMargin - (int)(mStartWidth * zoom);
                        params.bottomMargin = parent.getHeight() - params.topMargin - (int)(mStartHeight * zoom);
                        setLayoutParams(params);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            // Any finger lifting ends the gesture and saves; a remaining finger does nothing until
            // a new ACTION_DOWN.
            case MotionEvent.ACTION_UP:
                mMode = MODE_NONE;
                savePosition();
                break;
            default:
                break;
        }

        // In adjusting mode every event is consumed, so nothing reaches CameraView.
        return true;
    }

    private int calDistance(int x1, int y1, int x2, int y2) {
        // Euclidean distance, truncated to int.
        return (int) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * Errors are printed, not thrown, and the stream is closed in finally even when write fails.
     */
    private static void writeToFile(String path, byte[] value) {
        FileOutputStream fileOut = null;

        try {
            fileOut = new FileOutputStream(path);
            fileOut.write(value);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != fileOut) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
