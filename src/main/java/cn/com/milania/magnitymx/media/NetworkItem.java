/*
 * Holds the state of one file transfer, upload or download, for a file name that the constructor
 * resolves to a File under the media storage directory. Each item starts as waiting with zero
 * progress, and status, progress and result code are then updated through setters as the transfer
 * runs. Being Serializable, an item can be passed between components as one object.
 */
package cn.com.milania.magnitymx.media;

import android.content.Context;

import cn.com.milania.magnitymx.util.FileUtils;

import java.io.File;
import java.io.Serializable;

public class NetworkItem implements Serializable{

    public static final int ACTION_UPLOAD = 0;
    public static final int ACTION_DOWNLOAD = 1;

    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_COMPLETED = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_REMOVED = 3;
    public static final int STATUS_RETRY = 4;
    public static final int STATUS_PAUSE = 4;

    // 等待：状态标志
    public static final int STATUS_WAITING = -1;

    private String mFileName;
    private File mFile;
    // Set by the upload's callback thread while NetworkTask's loop polls it on its own thread.
    private volatile int mStatus;

    private int mAction;
    private double mProgress;
    private int mResultCode;

    public NetworkItem(String name, int action, Context context){
        mFileName = name;
        File fileDir = FileUtils.getMediaStorageDirectory(context);
        // Fixed here; setmFileName leaves this File unchanged, so both setters are needed to point
        // the item at another file.
        mFile = new File( fileDir, mFileName);
        mAction = action;
        mStatus = STATUS_WAITING;
        mProgress = 0;
    }

    public String getmFileName() {
        return mFileName;
    }

    public void setmFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public File getmFile() {
        return mFile;
    }

    public void setmFile(File mFile) {
        this.mFile = mFile;
    }

    public int getmStatus() {
        return mStatus;
    }

    public void setmStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public int getmAction() {
        return mAction;
    }

    public void setmAction(int mAction) {
        this.mAction = mAction;
    }

    public double getmProgress() {
        return mProgress;
    }

    public void setmProgress(double mProgress) {
        this.mProgress = mProgress;
        // Values of 100 or more are stored as 100, so 102.5 becomes 100; values below 100,
        // negative ones included, are kept as given.
        if(mProgress>=100){
            this.mProgress = 100;
        }
    }

    public int getmResultCode() {
        return mResultCode;
    }

    public void setmResultCode(int mResultCode) {
        this.mResultCode = mResultCode;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null || getClass() != obj.getClass()) {
            return false;
        }
        NetworkItem item = (NetworkItem)obj;

        if(item == this) {
            return true;
        }

        // Equality needs the same name, action and current on-disk length. File.length() reads the
        // file system on each call and gives 0 for a missing file, so two items can stop being
        // equal while one file is still being written.
        return mFileName.equals(item.getmFileName())
                && mFile.length() == item.getmFile().length()
                && mAction == item.getmAction();
    }
}
