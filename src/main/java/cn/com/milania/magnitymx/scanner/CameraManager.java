/*
 * Wraps a CameraView so a barcode scanner can start, stop and configure the camera and crop each
 * preview frame to a scanning window. The window is sized on screen from the display metrics. It
 * is then mapped into preview-frame coordinates using the preview size and rotation. Both
 * rectangles are cached, and they are rebuilt lazily after stop() or a manual size change clears
 * them. buildLuminanceSource uses the mapped window to crop a raw frame for ZXing, and each camera
 * call is skipped when the view is null.
 */
package cn.com.milania.magnitymx.scanner;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Size;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.camera.CameraView;
import cn.com.milania.magnitymx.util.ScreenUtils;

import com.google.zxing.PlanarYUVLuminanceSource;

public class CameraManager {

    private CameraView mCameraView;
    /**
     * Scanning window in screen pixels, centred on the display; stays null until first requested.
     */
    private Rect mFramingRect;
    /**
     * The same window in preview-frame pixels; it is derived from mFramingRect, so it must be
     * cleared whenever that changes.
     */
    private Rect mFramingRectInPreview;

    private static final int MIN_FRAME_WIDTH = 240;
    private static final int MIN_FRAME_HEIGHT = 240;
    private static final int MAX_FRAME_WIDTH = 1200;
    private static final int MAX_FRAME_HEIGHT = 675;

    public CameraManager(CameraView cameraView) {
        mCameraView = cameraView;
    }

    /**
     * Enabling the preview callback is what makes the view deliver frames to the callback's
     * onFramePreview.
     */
    public void init(CameraView.Callback callback) {
        if (mCameraView != null) {
            mCameraView.setCallback(callback);
            mCameraView.setPreviewCallbackAllowed(true);
        }
    }

    public void start() {
        if (mCameraView != null) {
            mCameraView.start();
        }
    }

    public void stop() {
        if (mCameraView != null) {
            mCameraView.stop();
        }
        // Clearing both caches makes the next request recompute them, so a changed screen or
        // preview size is picked up.
        mFramingRect = null;
        mFramingRectInPreview = null;
    }

    public boolean isCameraOpened() {
        return mCameraView == null ? false : mCameraView.isCameraOpened();
    }

    public int getPreviewRotation() {
        return mCameraView == null ? 0 : mCameraView.getPreviewRotation();
    }

    public synchronized Rect getFramingRect() {
        if (mFramingRect == null) {
            if (mCameraView == null) {
                return null;
            }

            DisplayMetrics screenResolution = ScreenUtils.getScreenSize(MagApp.getInstance());
            if (screenResolution == null) {
                return null;
            }

            // Example: a 1080x1920 screen gives width 5*1080/8 = 675 (in range) and height 1200,
            // clamped to 675. The offsets are (1080-675)/2 = 202 and (1920-675)/2 = 622, giving
            // Rect(202, 622, 877, 1297).
            int width = findDesiredDimensionInRange(screenResolution.widthPixels, MIN_FRAME_WIDTH, MAX_FRAME_WIDTH);
            int height = findDesiredDimensionInRange(screenResolution.heightPixels, MIN_FRAME_HEIGHT, MAX_FRAME_HEIGHT);

            int leftOffset = (screenResolution.widthPixels - width) / 2;
            int topOffset = (screenResolution.heightPixels - height) / 2;
            mFramingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
        }
        return mFramingRect;
    }

    /**
     * Takes 5/8 of the resolution with integer arithmetic (multiply before divide) and clamps the
     * result to [hardMin, hardMax].
     */
    private static int findDesiredDimensionInRange(int resolution, int hardMin, int hardMax) {
        int dim = 5 * resolution / 8; // Target 5/8 of each dimension
        if (dim < hardMin) {
            return hardMin;
        }
        if (dim > hardMax) {
            return hardMax;
        }
        return dim;
    }

    public synchronized Rect getFramingRectInPreview() {
        if (mFramingRectInPreview == null) {

            Rect framingRect = getFramingRect();
            if (framingRect == null) {
                return null;
            }

            Rect rect = new Rect(framingRect);

            DisplayMetrics screenResolution = ScreenUtils.getScreenSize(MagApp.getInstance());
            Size cameraResolution = mCameraView.getPreviewSize();
            if (cameraResolution == null || screenResolution == null) {
                return null;
            }

            int rotation = mCameraView.getPreviewRotation();
            int previewWidth = cameraResolution.getWidth();
            int previewHeight = cameraResolution.getHeight();
            float ratio;
            // The cross-multiplication compares aspect ratios without dividing: when the screen is
            // relatively taller than the preview, heights set the screen-to-preview scale,
            // otherwise widths do.
            if (rotation == 0 || rotation == 180) {
                if (screenResolution.heightPixels * previewWidth > screenResolution.widthPixels * previewHeight) {
                    ratio = previewHeight / (float) screenResolution.heightPixels;
                } else {
                    ratio = previewWidth  / (float) screenResolution.widthPixels;
                }
                rect.left *= ratio;
                rect.right *= ratio;
                // For 180 degrees, (previewHeight / ratio - y) * ratio equals previewHeight - y *
                // ratio, so the old bottom yields the new top; left and right are only scaled.
                if (rotation == 0) {
                    rect.top *= ratio;
                    rect.bottom *= ratio;
                } else {
                    // Flip vertically for a 180 degree preview
                    int top = (int) ((previewHeight / ratio - rect.bottom) * ratio);
                    int bottom = (int) ((previewHeight / ratio - rect.top) * ratio);
                    rect.top = top;
                    rect.bottom = bottom;
                }

            } else {
                // At 90 or 270 degrees the axes are swapped, so screen height is matched against
                // preview width and screen width against preview height.
                if (screenResolution.heightPixels * previewHeight > screenResolution.widthPixels * previewWidth) {
                    ratio = previewWidth / (float) screenResolution.heightPixels;
                } else {
                    ratio = previewHeight  / (float) screenResolution.widthPixels;
                }
                // Example at 90: a 1080x1920 screen and a 1920x1080 preview give equal products,
                // so ratio = 1080/1080 = 1. Rect(202, 622, 877, 1297) then becomes left 622, right
                // 1297, top 1080-877 = 203 and bottom 1080-202 = 878; preview x follows screen y,
                // and preview y mirrors screen x.
                if (rotation == 90) {
                    int left = (int) (rect.top * ratio);
                    int right = (int) (rect.bottom * ratio);
                    rect.top = (int) ((previewHeight / ratio - rect.right) * ratio);
                    rect.bottom = (int) ((previewHeight / ratio - rect.left) * ratio);
                    rect.left = left;
                    rect.right = right;
                } else {
                    // Every rotation other than 0, 90 and 180 lands here: preview y follows screen
                    // x, and preview x mirrors screen y against previewWidth.
                    int left = (int) ((previewWidth / ratio - rect.bottom) * ratio);
                    int right = (int) ((previewWidth / ratio - rect.top) * ratio);
                    rect.top = (int) (rect.left * ratio);
                    rect.bottom = (int) (rect.right * ratio);
                    rect.left = left;
                    rect.right = right;
                }
            }
            mFramingRectInPreview = rect;
        }
        return mFramingRectInPreview;
    }

    /**
     * Clamps each requested size to the screen and centres it; only the preview-space cache is
     * dropped, since the screen rectangle is replaced directly.
     */
    public synchronized void setManualFramingRect(int width, int height) {

        DisplayMetrics screenResolution = ScreenUtils.getScreenSize(MagApp.getInstance());

        if (width > screenResolution.widthPixels) {
            width = screenResolution.widthPixels;
        }
        if (height > screenResolution.heightPixels) {
            height = screenResolution.heightPixels;
        }
        int leftOffset = (screenResolution.widthPixels - width) / 2;
        int topOffset = (screenResolution.heightPixels - height) / 2;
        mFramingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
        mFramingRectInPreview = null;
    }

    /**
     * width and height are the full frame size. Null is returned while the preview-space window
     * cannot be computed, for example with no camera view, screen metrics or preview size.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        if (rect == null) {
            return null;
        }

        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
    }

    public void takePicture() {
        if (mCameraView != null) {
            mCameraView.takePicture();
        }
    }

    public void pausePreview() {
        if (mCameraView != null) {
            mCameraView.pausePreview();
        }
    }

    public void resumePreview() {
        if (mCameraView != null) {
            mCameraView.resumePreview();
        }
    }

    public void setFlashMode(int flash) {
        if (mCameraView != null) {
            mCameraView.setFlash(flash);
        }
    }

}
