/*
 * TextureView that shows a Camera2 preview and hosts that camera: it listens to its own surface
 * texture and is the CameraViewImpl handed to Camera2, exposing context, surface and transform and
 * receiving camera events. start opens the camera at once if the surface is ready; otherwise it
 * sets mShouldOpenCamera, and onSurfaceTextureAvailable opens it later. Destroying the surface
 * closes the camera. Camera events go on to the optional Callback, and while the view is attached
 * a display orientation detector passes rotation changes to the camera.
 */
package cn.com.milania.magnitymx.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Size;
import android.view.TextureView;

import cn.com.milania.magnitymx.util.log.LogUtils;

public class CameraView extends TextureView implements TextureView.SurfaceTextureListener, CameraViewImpl {

    // Flash modes accepted by setFlash.
    public static final int FLASH_OFF = 0;

    public static final int FLASH_ON = 1;

    public static final int FLASH_TORCH = 2;

    public static final int FLASH_AUTO = 3;

    public static final int FLASH_RED_EYE = 4;

    private Camera2 mCamera;

    private final DisplayOrientationDetector mDisplayOrientationDetector;

    private Callback mCallback;

    /**
     * Aspect ratio for onMeasure; if either is 0 there is no ratio and the view takes the measure
     * spec size.
     */
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    /**
     * Set when start finds no surface yet; consumed by onSurfaceTextureAvailable.
     */
    private boolean mShouldOpenCamera;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setSurfaceTextureListener(this);

        mCamera = new Camera2(this);
        // Forwards each display rotation change to the camera; active only between attach and
        // detach.
        mDisplayOrientationDetector = new DisplayOrientationDetector(context) {
            @Override
            public void onDisplayOrientationChanged(int displayOrientation) {
                mCamera.setDisplayOrientation(displayOrientation);
            }
        };
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mDisplayOrientationDetector.enable(ViewCompat.getDisplay(this));
        LogUtils.t("mDisplayOrientationDetector enable");
    }

    @Override
    protected void onDetachedFromWindow() {
        mDisplayOrientationDetector.disable();
        LogUtils.t("mDisplayOrientationDetector disable");

        super.onDetachedFromWindow();
    }

    @Override
    public void setAspectRatio(int width, int height) {
        // Zero is allowed and turns the ratio off; requestLayout makes onMeasure apply the new
        // ratio.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }

        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        // The chosen size covers the spec in both directions. Example: spec 1080x500 with ratio
        // 4:3 gives 500*4/3 = 666; 1080 is larger, so the result is 1080x810. Spec 1080x1920 with
        // ratio 3:4 gives 1920*3/4 = 1440, which is not smaller than 1080, so the result is
        // 1440x1920. Integer division truncates.
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else {
            if (width > height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            } else {
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        LogUtils.i("onSurfaceTextureAvailable " + this.toString());
        // Opens only if start was deferred; clearing the flag stops a later surface recreation
        // from reopening the camera without a new start.
        if (mShouldOpenCamera) {
            mCamera.openCamera(width, height);
            mShouldOpenCamera = false;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Recomputes the preview transform for the new surface size.
        mCamera.configureTransform(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LogUtils.i("onSurfaceTextureDestroyed " + this.toString());
        // Returning true tells TextureView to release the texture, so the camera is closed first.
        mCamera.closeCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public Context getContextInternal() {
        return getContext();
    }

    @Override
    public SurfaceTexture getSurfaceTextureInternal() {
        return getSurfaceTexture();
    }

    @Override
    public void setTransformInternal(Matrix matrix) {
        setTransform(matrix);
    }

    @Override
    public void onCameraOpened() {
        // Each event is dropped when no Callback is set.
        if (mCallback != null) {
            mCallback.onCameraOpened();
        }
    }

    @Override
    public void onCameraClosed() {
        if (mCallback != null) {
            mCallback.onCameraClosed();
        }
    }

    public boolean isCameraOpened(){
        return mCamera.isCameraOpened();
    }

    @Override
    public void onPictureTaken(byte[] data) {
        if (mCallback != null) {
            mCallback.onPictureTaken(data);
        }
    }

    @Override
    public void onVideoRecorded(String path) {
        if (mCallback != null) {
            mCallback.onVideoRecorded(path);
        }
    }

    @Override
    public void onFramePreview(byte[] data, int width, int height, int orientation) {
        if(mCallback != null) {
            mCallback.onFramePreview(data, width, height, orientation);
        }
    }

    @Override
    public void onError(int error) {
        if(mCallback != null) {
            mCallback.onError(error);
        }
    }

    public void setFlash(int flash) {
        mCamera.setFlash(flash);
    }

    public void setPreviewCallbackAllowed(boolean allowed) {
        mCamera.setPreviewCallbackAllowed(allowed);
    }

    public boolean takePicture() {
        // Always returns true; any image is delivered through onPictureTaken.
        mCamera.takePicture();
        return true;
    }

    public boolean pausePreview(){
        return mCamera.pause();
    }

    public boolean resumePreview(){
        return mCamera.resume();
    }

    public boolean isPaused(){
        return mCamera.isPaused();
    }

    public boolean isPausing(){
        return mCamera.isPausing();
    }

    public boolean start() {
        if (isAvailable()) {
            // Cleared so a deferred request left by an earlier start cannot open the camera a
            // second time.
            mShouldOpenCamera = false;
            mCamera.openCamera(getWidth(), getHeight());
            LogUtils.i("start1");
        } else {
            mShouldOpenCamera = true;
            LogUtils.i("start2");
            // false means the open waits until the surface becomes available.
            return false;
        }
        return true;
    }

    public void stop() {
        mCamera.closeCamera();
    }

    public Size getPreviewSize() {
        return mCamera.getPreviewSize();
    }

    public int getPreviewRotation() {
        return mCamera.getPreviewRotation();
    }

    /**
     * Receives the camera events CameraView forwards; each is delivered only when set through
     * setCallback.
     */
    public interface Callback {

        void onCameraOpened();

        void onCameraClosed();

        void onPictureTaken(byte[] data);

        void onVideoRecorded(String path);

        void onFramePreview(byte[] data, int width,int height, int orientation);

        void onError(int error);
    }

}
