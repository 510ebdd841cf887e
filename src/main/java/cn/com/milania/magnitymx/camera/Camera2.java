/*
 * Drives one camera from opening to preview and stills. openCamera picks a camera and sizes,
 * builds a camera thread and ImageReaders, and asks CameraManager to open; onOpened then starts a
 * capture session whose repeating preview request feeds the view's SurfaceTexture and, when
 * allowed, a YUV reader. takePicture and pause send one JPEG capture to the still reader, and the
 * still's arrival ends a pending pause by stopping the repeating request until resume restarts it.
 * Mutable camera state is guarded by this object's monitor, which the camera-thread callbacks also
 * take, and closeCamera tears everything down in one place.
 */
package cn.com.milania.magnitymx.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The back camera through android.hardware.camera2, previewing on the host view's SurfaceTexture.
 * Camera events (opened, closed, error, pictures and preview frames) are reported on the camera
 * thread; changes of the view (aspect ratio, transform) are made on the UI thread.
 */
class Camera2 {
    private static final String TAG = "Camera2";

    /**
     * Upper bound for every chosen stream size, preview and JPEG alike; sizes wider or taller than
     * this are picked only when no size fits within it.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    private final CameraViewImpl mImpl;
    private final CameraManager mCameraManager;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * Camera thread: mHandler runs on its looper and receives all device, session, capture and
     * ImageReader callbacks; both are null while closed.
     */
    private HandlerThread mThread;
    private Handler mHandler;
    private CameraDevice mCamera;
    private CameraCaptureSession mSession;
    private CaptureRequest.Builder mPreviewBuilder;
    private ImageReader mStillReader;
    private ImageReader mFrameReader;
    /**
     * True from the openCamera request until onOpened or closeCamera; it blocks a second open and
     * tells onOpened whether the open was abandoned.
     */
    private boolean mOpening;
    private Size mPreviewSize;
    private int mSensorOrientation;
    private boolean mFlashSupported;
    private int mDisplayOrientation;
    private int mFlash = CameraView.FLASH_OFF;
    private boolean mPreviewCallbackAllowed;
    /**
     * mPausing means pause asked for a still and the preview is still running; mPaused means the
     * still arrived and the repeating request was stopped. Volatile because isPaused and isPausing
     * read them without the lock.
     */
    private volatile boolean mPaused;
    private volatile boolean mPausing;
    /**
     * Last view size seen by openCamera or configureTransform, reused when the transform is redone
     * after the session is configured or the display turns.
     */
    private int mViewWidth;
    private int mViewHeight;

    Camera2(CameraViewImpl impl) {
        mImpl = impl;
        mCameraManager = (CameraManager) impl.getContextInternal().getSystemService(Context.CAMERA_SERVICE);
    }

    void setDisplayOrientation(int degrees) {
        mDisplayOrientation = degrees;
        if (isCameraOpened()) {
            // Only redone while a camera is open; otherwise the session's onConfigured does it
            // once the preview starts.
            updateAspectRatio();
            configureTransform(mViewWidth, mViewHeight);
        }
    }

    /**
     * Frames reach onFramePreview only from a camera opened after this was allowed.
     */
    void setPreviewCallbackAllowed(boolean allowed) {
        mPreviewCallbackAllowed = allowed;
    }

    synchronized void openCamera(int width, int height) {
        // Recorded before the early return so a repeated call while opening still updates the size
        // used for the transform.
        mViewWidth = width;
        mViewHeight = height;
        if (mCamera != null || mOpening) {
            return;
        }
        try {
            String id = chooseCamera();
            if (id == null) {
                Log.e(TAG, "no camera");
                mImpl.onError(-1);
                return;
            }
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);
            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // A missing SENSOR_ORIENTATION counts as 0 so getPreviewRotation still yields a value.
            mSensorOrientation = sensorOrientation == null ? 0 : sensorOrientation;
            Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            mFlashSupported = flash != null && flash;
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            mPreviewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class), width, height);
            // With an unbounded view no size can cover it, so this takes the largest JPEG size
            // within 1920x1080, or the first size when none fits.
            Size jpegSize = choosePreviewSize(map.getOutputSizes(ImageFormat.JPEG), Integer.MAX_VALUE, Integer.MAX_VALUE);

            // The thread and readers exist before the open request so every callback has its
            // handler; each reader holds at most two images.
            mThread = new HandlerThread("Camera2");
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
            mStillReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
            mStillReader.setOnImageAvailableListener(mOnStillAvailable, mHandler);
            if (mPreviewCallbackAllowed) {
                // The YUV reader is sized like the preview so each frame matches the preview
                // buffer.
                mFrameReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(),
                        ImageFormat.YUV_420_888, 2);
                mFrameReader.setOnImageAvailableListener(mOnFrameAvailable, mHandler);
            }
            // Set just before the request, so closeCamera clearing it in the meantime makes
            // onOpened close the arriving device.
            mOpening = true;
            mCameraManager.openCamera(id, mStateCallback, mHandler);
        } catch (Exception e) {
            Log.e(TAG, "open camera error: " + e.getMessage());
            // Releases the thread and readers built above; mCamera is still null on this path, so
            // onCameraClosed is not sent.
            closeCamera();
            mImpl.onError(-1);
        }
    }

    void closeCamera() {
        boolean wasOpen;
        // Resets the opening and pause flags so a later open starts unpaused, then closes session,
        // device and readers and lets the camera thread finish its queued messages before
        // quitting.
        synchronized (this) {
            wasOpen = mCamera != null;
            mOpening = false;
            mPaused = false;
            mPausing = false;
            if (mSession != null) {
                mSession.close();
                mSession = null;
            }
            if (mCamera != null) {
                mCamera.close();
                mCamera = null;
            }
            if (mStillReader != null) {
                mStillReader.close();
                mStillReader = null;
            }
            if (mFrameReader != null) {
                mFrameReader.close();
                mFrameReader = null;
            }
            if (mThread != null) {
                mThread.quitSafely();
                mThread = null;
                mHandler = null;
            }
        }
        // Reported outside the lock, and only if a device had been set, so closing an unopened or
        // still-opening camera sends no onCameraClosed.
        if (wasOpen) {
            mImpl.onCameraClosed();
        }
    }

    /**
     * Turns the preview so that it stands upright on the display (UI thread).
     */
    void configureTransform(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        Size preview = mPreviewSize;
        if (preview == null || width == 0 || height == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, width, height);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        // Display at 90 or 270: a buffer rect with swapped sides is centred on the view, the view
        // is mapped onto it, then scaled about the centre by the larger of the two ratios.
        // Example: view 1920x1080 and preview 1920x1080 give scale max(1080/1080, 1920/1920) = 1.
        if (mDisplayOrientation % 180 == 90) {
            RectF bufferRect = new RectF(0, 0, preview.getHeight(), preview.getWidth());
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) height / preview.getHeight(), (float) width / preview.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
        }
        // Rotates by minus the display rotation about the view centre; at 0 and 180 this is the
        // only step applied.
        matrix.postRotate(-mDisplayOrientation, centerX, centerY);
        mImpl.setTransformInternal(matrix);
    }

    boolean isCameraOpened() {
        return mCamera != null;
    }

    /**
     * One of CameraView.FLASH_*; a camera without flash keeps it off.
     */
    synchronized void setFlash(int flash) {
        mFlash = flash;
        // Without a session, or while paused, only mFlash is stored; takePicture and the next
        // preview session apply it when they build their requests.
        if (mSession != null && !mPaused) {
            applyFlash(mPreviewBuilder);
            repeat();
        }
    }

    /**
     * A JPEG of the current view arrives through onPictureTaken.
     */
    synchronized void takePicture() {
        // Clearing mPausing here is what tells pause that no still was requested.
        if (mSession == null) {
            mPausing = false;
            return;
        }
        try {
            // Still requests target only the JPEG reader, and JPEG_ORIENTATION carries the same
            // rotation that preview frames report.
            CaptureRequest.Builder builder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(mStillReader.getSurface());
            applyFlash(builder);
            builder.set(CaptureRequest.JPEG_ORIENTATION, getPreviewRotation());
            mSession.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    Log.e(TAG, "capture failed: " + failure.getReason());
                    // Every failure path clears mPausing, so a pause whose still fails leaves the
                    // preview running.
                    mPausing = false;
                }
            }, mHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "take picture error: " + e.getMessage());
            mPausing = false;
        }
    }

    /**
     * Freezes the preview after taking a still, which arrives through onPictureTaken. False when
     * no still was requested.
     */
    synchronized boolean pause() {
        if (mSession == null || mPaused || mPausing) {
            return false;
        }
        // Set before takePicture so the still listener, which needs the same lock, sees it;
        // takePicture clears it on any synchronous failure, and that cleared value is what this
        // returns.
        mPausing = true;
        takePicture();
        return mPausing;
    }

    synchronized boolean resume() {
        if (mSession == null || (!mPaused && !mPausing)) {
            return false;
        }
        // Clears both flags, so a resume while mPausing also cancels the freeze when the still
        // later arrives; returns whether the repeating request was restarted.
        mPaused = false;
        mPausing = false;
        return repeat();
    }

    boolean isPaused() {
        return mPaused;
    }

    boolean isPausing() {
        return mPausing;
    }

    Size getPreviewSize() {
        return mPreviewSize;
    }

    /**
     * Clockwise turn in degrees (0, 90, 180, 270) from the preview frames to the display.
     */
    int getPreviewRotation() {
        // Example: sensor 90 and display 0 give 90; sensor 90 and display 270 give (90 - 270 +
        // 360) % 360 = 180. Adding 360 keeps the value non-negative before the modulo.
        return (mSensorOrientation - mDisplayOrientation + 360) % 360;
    }

    private String chooseCamera() throws CameraAccessException {
        String[] ids = mCameraManager.getCameraIdList();
        for (String id : ids) {
            Integer facing = mCameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return id;
            }
        }
        // With no back-facing camera this falls back to the first listed id, or null when none is
        // listed.
        return ids.length > 0 ? ids[0] : null;
    }

    /**
     * The smallest size within 1920x1080 that covers the view (long side to long side), else the
     * largest one within it.
     */
    private static Size choosePreviewSize(Size[] sizes, int width, int height) {
        // Matching long side to long side makes the choice the same for portrait and landscape
        // views. Example: view 800x600 with sizes 1920x1080, 1280x720 and 640x480: the two larger
        // sizes cover it, the smaller area wins, so 1280x720.
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        Size cover = null;
        Size largest = null;
        for (Size s : sizes) {
            if (s.getWidth() > MAX_PREVIEW_WIDTH || s.getHeight() > MAX_PREVIEW_HEIGHT) {
                continue;
            }
            long area = (long) s.getWidth() * s.getHeight();
            if (largest == null || area > (long) largest.getWidth() * largest.getHeight()) {
                largest = s;
            }
            if (s.getWidth() >= longSide && s.getHeight() >= shortSide
                    && (cover == null || area < (long) cover.getWidth() * cover.getHeight())) {
                cover = s;
            }
        }
        if (cover != null) {
            return cover;
        }
        // sizes[0] is used only when every size exceeds the 1920x1080 bound.
        return largest != null ? largest : sizes[0];
    }

    private void applyFlash(CaptureRequest.Builder builder) {
        int aeMode = CaptureRequest.CONTROL_AE_MODE_ON;
        int flashMode = CaptureRequest.FLASH_MODE_OFF;
        // AE stays ON and the flash OFF for FLASH_OFF, for any unknown value and whenever the
        // camera has no flash; torch keeps AE ON and lights the flash through FLASH_MODE.
        if (mFlashSupported) {
            switch (mFlash) {
                case CameraView.FLASH_ON:
                    aeMode = CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
                    break;
                case CameraView.FLASH_TORCH:
                    flashMode = CaptureRequest.FLASH_MODE_TORCH;
                    break;
                case CameraView.FLASH_AUTO:
                    aeMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
                    break;
                case CameraView.FLASH_RED_EYE:
                    aeMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE;
                    break;
            }
        }
        builder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
        builder.set(CaptureRequest.FLASH_MODE, flashMode);
    }

    private boolean repeat() {
        try {
            // Re-issues the preview builder with no capture callback; any failure is logged and
            // reported as false.
            mSession.setRepeatingRequest(mPreviewBuilder.build(), null, mHandler);
            return true;
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "preview error: " + e.getMessage());
            return false;
        }
    }

    /**
     * UI thread: the view takes the preview's shape as it appears on the display.
     */
    private void updateAspectRatio() {
        Size preview = mPreviewSize;
        if (preview != null) {
            // Example: preview 1920x1080 with rotation 90 is reported as 1080:1920.
            if (getPreviewRotation() % 180 == 90) {
                mImpl.setAspectRatio(preview.getHeight(), preview.getWidth());
            } else {
                mImpl.setAspectRatio(preview.getWidth(), preview.getHeight());
            }
        }
    }

    private synchronized void startPreviewSession() {
        SurfaceTexture texture = mImpl.getSurfaceTextureInternal();
        // Returns without effect when the view has no SurfaceTexture yet or the camera was closed.
        if (mCamera == null || texture == null) {
            return;
        }
        // The texture's buffer is set to the preview size so the camera writes frames of exactly
        // that size.
        texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        Surface surface = new Surface(texture);
        try {
            mPreviewBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // The preview request targets the view, plus the YUV reader when present. The still
            // reader is only a session output, so only still requests fill it.
            mPreviewBuilder.addTarget(surface);
            List<Surface> outputs = new ArrayList<>();
            outputs.add(surface);
            outputs.add(mStillReader.getSurface());
            if (mFrameReader != null) {
                mPreviewBuilder.addTarget(mFrameReader.getSurface());
                outputs.add(mFrameReader.getSurface());
            }
            applyFlash(mPreviewBuilder);
            mCamera.createCaptureSession(outputs, mSessionCallback, mHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "preview session error: " + e.getMessage());
            mImpl.onError(-1);
        }
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            synchronized (Camera2.this) {
                if (!mOpening) {
                    // closed while it was opening
                    camera.close();
                    return;
                }
                mOpening = false;
                mCamera = camera;
            }
            // The listener hears of the open before the session exists; startPreviewSession then
            // runs on the camera thread and takes the lock itself.
            mImpl.onCameraOpened();
            startPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            // closeCamera releases the session, readers and thread and sends onCameraClosed if the
            // camera had been set.
            closeCamera();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "camera error: " + error);
            camera.close();
            closeCamera();
            // The camera's own error code is passed on, unlike the -1 used for the other failures.
            mImpl.onError(error);
        }
    };

    private final CameraCaptureSession.StateCallback mSessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            synchronized (Camera2.this) {
                // The camera was closed while the session was being configured, so the session is
                // not kept.
                if (mCamera == null) {
                    return;
                }
                mSession = session;
                repeat();
            }
            // Aspect ratio and transform change the view, so they are posted to the UI thread
            // instead of run on the camera thread.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateAspectRatio();
                    configureTransform(mViewWidth, mViewHeight);
                }
            });
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.e(TAG, "preview session not configured");
            mImpl.onError(-1);
        }
    };

    private final ImageReader.OnImageAvailableListener mOnStillAvailable = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            byte[] data;
            synchronized (Camera2.this) {
                // Ignores images from a reader that closeCamera has already cleared or a later
                // open has replaced.
                if (reader != mStillReader) {
                    return;
                }
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                // The JPEG data sits in the first plane; it is copied out so the image can be
                // closed and returned to the reader before the listener runs.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                data = new byte[buffer.remaining()];
                buffer.get(data);
                image.close();
                if (mPausing) {
                    // The still is in: freeze the preview on the last frame shown.
                    mPausing = false;
                    mPaused = true;
                    try {
                        mSession.stopRepeating();
                    } catch (CameraAccessException | IllegalStateException e) {
                        Log.e(TAG, "pause error: " + e.getMessage());
                    }
                }
            }
            // Delivered outside the lock on the camera thread, whether or not the still came from
            // pause.
            mImpl.onPictureTaken(data);
        }
    };

    private final ImageReader.OnImageAvailableListener mOnFrameAvailable = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            byte[] data;
            int width;
            int height;
            synchronized (Camera2.this) {
                if (reader != mFrameReader) {
                    return;
                }
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                // The luminance plane, row by row without the row padding.
                width = image.getWidth();
                height = image.getHeight();
                Image.Plane plane = image.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                // Example: width 640 with a row stride of 768 copies buffer bytes 768 to 1407 into
                // data[640..1279] for row 1.
                data = new byte[width * height];
                for (int row = 0; row < height; row++) {
                    buffer.position(row * plane.getRowStride());
                    buffer.get(data, row * width, width);
                }
                image.close();
            }
            // The current preview rotation is read after the lock and sent with each frame.
            mImpl.onFramePreview(data, width, height, getPreviewRotation());
        }
    };
}
