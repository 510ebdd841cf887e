/*
 * Wraps one MagDevice to load DDT data from a byte buffer or by name, unload it, read and write
 * MDT metadata, and return the device's output bitmap. Each load hands a new DDTPara and a new
 * callback to the device. If the device reports failure, both fields go back to null, so the
 * fields are non-null only after a successful load.
 */
package cn.com.milania.magnitymx.media;

import android.graphics.Bitmap;

import cn.com.milania.coresdk.MagDevice;
import cn.com.milania.coresdk.types.DDTPara;
import cn.com.milania.coresdk.types.MDT;

class DDTModel implements IDDTContract.IModel {
    /**
     * Passed to the device on each load. It is null before any load, after a failed load and after
     * unloadDDT.
     */
    private DDTPara mDDTPara;

    /**
     * Given to the device as its new-frame callback. Its body does nothing with the frame.
     */
    private class DDTCallback implements MagDevice.INewFrameCallback {
        @Override
        public void newFrame(int cameraState, int streamType) {

        }
    }

    private DDTCallback mDDTCallback;
    private MagDevice mDevice = new MagDevice();

    @Override
    public boolean loadBufferDDT(byte[] buf) {
        boolean result = true;

        mDDTPara = new DDTPara();
        mDDTCallback = new DDTCallback();

        // The two integer arguments go to the device unchanged. A false return clears the per-load
        // state and is passed on to the caller.
        if (!mDevice.loadBufferedDDT(32, 16, buf, mDDTCallback, mDDTPara)) {
            mDDTPara = null;
            mDDTCallback = null;
            result = false;
        }

        return result;
    }

    @Override
    public boolean saveMDT(MDT meta, String filePath) {
        return mDevice.saveMDT(meta, filePath);
    }

    @Override
    public boolean loadDDT(String ddt) {
        boolean result = true;

        mDDTPara = new DDTPara();
        mDDTCallback = new DDTCallback();

        if (!mDevice.loadDDT(ddt, 32, 16, mDDTCallback, mDDTPara)) {
            mDDTPara = null;
            mDDTCallback = null;
            result = false;
        }

        return result;
    }

    @Override
    public void unloadDDT() {
        // The per-load fields are cleared before the device unload is requested.
        mDDTPara = null;
        mDDTCallback = null;

        mDevice.unloadDDT();
    }

    @Override
    public boolean loadMDT(String mediaPathName, MDT meta) {
        return mDevice.loadMDT(mediaPathName, meta);
    }

    @Override
    public Bitmap getBitmap() {
        return mDevice.getOutputImage2();
    }
}
