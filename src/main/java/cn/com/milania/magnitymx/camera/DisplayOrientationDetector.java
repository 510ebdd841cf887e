/*
 * Turns display rotation constants into degrees and forwards each new value to
 * onDisplayOrientationChanged, for one display at a time. enable registers a DisplayManager
 * listener and reports the current rotation at once. Later onDisplayChanged events for that
 * display trigger a report only when the degrees differ from the last one sent.
 */
package cn.com.milania.magnitymx.camera;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.Surface;

/**
 * Watches the rotation of one display while enabled and reports it in degrees (0, 90, 180, 270):
 * once on enable, then on every change.
 */
abstract class DisplayOrientationDetector {

    private final DisplayManager mDisplayManager;
    private Display mDisplay;
    /**
     * -1 matches no rotation, so the first dispatch after enable always reports.
     */
    private int mLastKnownDisplayOrientation = -1;

    private final DisplayManager.DisplayListener mListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            // Events for other displays are ignored, and so are late ones after disable has
            // cleared mDisplay.
            if (mDisplay != null && mDisplay.getDisplayId() == displayId) {
                dispatch();
            }
        }
    };

    public DisplayOrientationDetector(Context context) {
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    /**
     * Call on a looper thread (the UI thread); changes are reported on it.
     */
    public void enable(Display display) {
        // Unregisters any earlier listener and resets the last value first, so enabling twice
        // neither registers the listener twice nor suppresses the first report.
        disable();
        mDisplay = display;
        if (display != null) {
            // A null handler delivers events on the calling thread's looper.
            mDisplayManager.registerDisplayListener(mListener, null);
            dispatch();
        }
    }

    public void disable() {
        mDisplayManager.unregisterDisplayListener(mListener);
        mDisplay = null;
        mLastKnownDisplayOrientation = -1;
    }

    private void dispatch() {
        int degrees;
        switch (mDisplay.getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        if (degrees != mLastKnownDisplayOrientation) {
            mLastKnownDisplayOrientation = degrees;
            onDisplayOrientationChanged(degrees);
        }
    }

    public abstract void onDisplayOrientationChanged(int displayOrientation);
}
