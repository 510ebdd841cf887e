/*
 * Uploads queued network items one at a time in the background and reports per-file progress,
 * overall progress and each outcome to a NetworkTaskListener. doInBackground feeds its argument
 * through addItems, then walks the list by mCurrentIndex, starting an upload when the item is idle
 * and advancing once it holds a final status. The shared callback finds the item in flight through
 * that same index and sets its final status, which is what lets the loop move on. Byte totals kept
 * by addItems, deleteItem and the callback give the overall percentage.
 */
package cn.com.milania.magnitymx.asynctask;

import android.os.AsyncTask;

import cn.com.milania.magnitymx.media.NetworkItem;
import cn.com.milania.magnitymx.server.MagHttpCallback;
import cn.com.milania.magnitymx.server.MagHttpClient;
import cn.com.milania.magnitymx.server.MagHttpClientInterface;
import cn.com.milania.magnitymx.server.MagHttpResponse;
import cn.com.milania.magnitymx.server.ServerResponse;

import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class NetworkTask extends AsyncTask<NetworkItem[], Integer, Boolean> {
    private static final String TAG = "NetworkTask";

    private NetworkTaskListener mTaskListener;

    /**
     * Shared by the loop and the callback: the callback treats the item at this index as the one
     * being uploaded.
     */
    private int mCurrentIndex = 0;
    /**
     * The loop condition re-reads this on every pass, so items that addItems adds while the loop
     * runs are still reached.
     */
    private int mUploadTotalItemsNum = 0;

    /**
     * Sum of the lengths of items whose HTTP response was OK, whatever the JSON said; with the
     * current item's share it forms the numerator of the overall percentage.
     */
    private long mUploadProcessedBytes = 0;
    /**
     * Lengths of all queued upload files minus removed ones; the denominator of the overall
     * percentage.
     */
    private long mUploadTotalBytes = 0;

    private boolean mRunning = false;

    /**
     * Items are only marked removed, never taken out, so indexes stay valid for the loop and the
     * callback.
     */
    private ArrayList<NetworkItem> mTaskItemList = new ArrayList<>();

    public NetworkTask(NetworkTaskListener listener) {
        mTaskListener = listener;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(NetworkItem[]... arrays) {
        mRunning = true;
        final NetworkItem[] tempItemList = arrays[0];
        addItems(tempItemList);

        final MagHttpClient client = new MagHttpClient();
        final MagHttpCallback callback = new MagHttpCallback() {
            @Override
            public void onProgressUpdate(double progress) {
                final NetworkItem item = mTaskItemList.get(mCurrentIndex);
                item.setmProgress(progress);
                // Progress is a percentage, so the current file adds length * progress / 100
                // bytes. Example: 200 bytes done, a 100-byte file at 50 and 400 bytes in total
                // give (200 + 50) * 100 / 400 = 62.5.
                double totalProgress = (mUploadProcessedBytes + (item.getmFile().length() * progress / 100)) * 100
                        / mUploadTotalBytes;
                mTaskListener.onProgress(NetworkItem.ACTION_UPLOAD, item.getmFileName(), progress, totalProgress);
            }

            @Override
            public void onResponse(ServerResponse serverResponse, int action) {
                final MagHttpResponse response = (MagHttpResponse) serverResponse;
                final int responseCode = response.getHttpResponseCode();
                final NetworkItem item = mTaskItemList.get(mCurrentIndex);

                // A non-OK HTTP code fails the item without reading the payload and adds nothing
                // to mUploadProcessedBytes.
                if (responseCode != MagHttpClientInterface.REQUEST_OK) {
                    item.setmStatus(NetworkItem.STATUS_FAILED);
                    mTaskListener.onFinished(NetworkItem.ACTION_UPLOAD, MagHttpResponse.FILE_UPLOAD_FAILED, item.getmFileName());
                } else {
                    final String payload = response.getPayload();
                    try {
                        // A payload that is not JSON, is not a JSON object, or has no integer code
                        // throws, and the catch fails the item.
                        final JSONObject jsonObject = (JSONObject) new JSONTokener(payload).nextValue();
                        final int resCode = jsonObject.getInt("code");
                        switch (resCode) {
                            case MagHttpResponse.FILE_UPLOAD_SUCCESS:
                                // The listener is told before the status changes, so the loop
                                // stays on this item while onFinished runs.
                                mTaskListener.onFinished(NetworkItem.ACTION_UPLOAD, MagHttpResponse.FILE_UPLOAD_SUCCESS, item.getmFileName());
                                item.setmStatus(NetworkItem.STATUS_COMPLETED);
                                break;
                            case MagHttpResponse.FILE_UPLOAD_FAILED:
                                mTaskListener.onFinished(NetworkItem.ACTION_UPLOAD, MagHttpResponse.FILE_UPLOAD_FAILED, item.getmFileName());
                                item.setmStatus(NetworkItem.STATUS_FAILED);
                                break;
                            case MagHttpResponse.FILE_CREATE_DEVICE_NOT_ALLOWED:
                                mTaskListener.onFinished(NetworkItem.ACTION_UPLOAD, MagHttpResponse.FILE_CREATE_DEVICE_NOT_ALLOWED, item.getmFileName());
                                item.setmStatus(NetworkItem.STATUS_FAILED);
                                break;
                            case MagHttpResponse.FILE_USER_STORAGE_SPACE_USED_UP:
                                mTaskListener.onFinished(NetworkItem.ACTION_UPLOAD, MagHttpResponse.FILE_USER_STORAGE_SPACE_USED_UP, item.getmFileName());
                                item.setmStatus(NetworkItem.STATUS_FAILED);
                                break;
                            case MagHttpResponse.SYSTEM_STORAGE_SPACE_USED_UP:
                                mTaskListener.onFinished(NetworkItem.ACTION_UPLOAD, MagHttpResponse.SYSTEM_STORAGE_SPACE_USED_UP, item.getmFileName());
                                item.setmStatus(NetworkItem.STATUS_FAILED);
                                break;
                            // Any other code (e.g. 400100, session ended) fails the item too, so
                            // the loop does not wait for it forever.
                            default:
                                mTaskListener.onFinished(NetworkItem.ACTION_UPLOAD, resCode, item.getmFileName());
                                item.setmStatus(NetworkItem.STATUS_FAILED);
                                break;
                        }
                    } catch (Exception e) {
                        mTaskListener.onFinished(NetworkItem.ACTION_UPLOAD, MagHttpResponse.FILE_UPLOAD_FAILED, item.getmFileName());
                        mTaskItemList.get(mCurrentIndex).setmStatus(NetworkItem.STATUS_FAILED);
                    }

                    // Counts the item's bytes whatever its outcome, so the overall figure covers
                    // failed items too.
                    mUploadProcessedBytes += item.getmFile().length();
                }
            }
        };

        // Status -1 or 4: start the upload; 1, 2 or 3: move to the next item; otherwise wait.
        while(mCurrentIndex < mUploadTotalItemsNum) {
            final NetworkItem item = mTaskItemList.get(mCurrentIndex);
            if(item.getmStatus() == NetworkItem.STATUS_WAITING || item.getmStatus() == NetworkItem.STATUS_PAUSE) {
                // Status 0 matches neither branch, so this index is polled until a callback sets 1
                // or 2. It is set before the upload starts, so it cannot replace the callback's.
                item.setmStatus(NetworkItem.STATUS_RUNNING);
                client.uploadSmallFile(item.getmFile(), "/", callback);
            } else if(item.getmStatus() == NetworkItem.STATUS_COMPLETED || item.getmStatus() == NetworkItem.STATUS_FAILED
                    || item.getmStatus() == NetworkItem.STATUS_REMOVED) {
                // This is the only place the index advances; removed items are stepped over like
                // finished ones.
                mCurrentIndex++;
            }
        }

        // Always true; outcomes reach the caller only through the listener.
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        mRunning = false;
    }

    /**
     * Appends every upload (action 0) item not already listed, so the list holds only what the loop
     * uploads and its size is the upload count. An empty array changes nothing.
     */
    public void addItems(NetworkItem[] items) {
        int uploadNewNum = 0;
        for(NetworkItem item: items) {
            // Duplicates are judged by contains, so an item passed twice is counted once in both
            // totals.
            if (!mTaskItemList.contains(item)) {
                if(item.getmAction() == NetworkItem.ACTION_UPLOAD){
                    uploadNewNum++;
                    mUploadTotalBytes += item.getmFile().length();
                    mTaskItemList.add(item);
                }
            }
        }
        mUploadTotalItemsNum += uploadNewNum;
    }

    public void deleteItem(NetworkItem item) {
        if (mTaskItemList.contains(item)) {
            // Marking rather than removing keeps indexes stable; the loop then steps over the item
            // while the item count stays the same. Items not in the list are ignored.
            item.setmStatus(NetworkItem.STATUS_REMOVED);

            if(item.getmAction() == NetworkItem.ACTION_UPLOAD)
                mUploadTotalBytes -= item.getmFile().length();
        }
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * statusCode is a MagHttpResponse constant, or the server's raw code for codes outside the
     * handled cases; totalProgress is a percentage over all queued bytes.
     */
    public interface NetworkTaskListener {
        void onFinished(int action, int statusCode, String filename);
        void onProgress(int action, String filename, double progress, double totalProgress);
    }
}
