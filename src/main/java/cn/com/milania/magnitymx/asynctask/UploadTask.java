/*
 * Uploads a single network item in the background and reports its progress and outcome to an
 * UploadTaskListener. doInBackground marks the item running and hands it to MagHttpClient with a
 * callback. The callback forwards per-file progress and, on the response, clears mRunning, sets
 * the item's final status and notifies the listener. mRunning therefore spans from doInBackground
 * to the response, not to onPostExecute.
 */
package cn.com.milania.magnitymx.asynctask;

import android.os.AsyncTask;

import cn.com.milania.magnitymx.media.NetworkItem;
import cn.com.milania.magnitymx.server.MagHttpCallback;
import cn.com.milania.magnitymx.server.MagHttpClient;
import cn.com.milania.magnitymx.server.MagHttpClientInterface;
import cn.com.milania.magnitymx.server.MagHttpResponse;
import cn.com.milania.magnitymx.server.ServerResponse;

import org.json.JSONObject;
import org.json.JSONTokener;

public class UploadTask extends AsyncTask<NetworkItem, Integer, Boolean> {
    private static final String TAG = "UploadTask";

    /**
     * Set from the first execute argument before the upload starts, so the callback always has it.
     */
    private NetworkItem mTaskItem;
    private UploadTaskListener mTaskListener;

    /**
     * False before start, true once doInBackground begins, false again when the upload response
     * arrives.
     */
    private boolean mRunning = false;

    public UploadTask(UploadTaskListener listener) {
        mTaskListener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Reset so a caller checking isRunning before the background work begins sees false.
        mRunning = false;
    }

    @Override
    protected Boolean doInBackground(NetworkItem... networkItems) {
        mRunning = true;
        // Only the first item is uploaded; further arguments are ignored.
        mTaskItem = networkItems[0];

        final MagHttpClient client = new MagHttpClient();
        final MagHttpCallback callback = new MagHttpCallback() {
            @Override
            public void onProgressUpdate(double progress) {
                mTaskItem.setmProgress(progress);
                // Only per-file progress is reported; this task keeps no overall total.
                mTaskListener.onProgress(NetworkItem.ACTION_UPLOAD, mTaskItem.getmFileName(), progress);
            }

            @Override
            public void onResponse(ServerResponse serverResponse, int action) {
                // The upload has ended; cleared before the listener may start the next one.
                mRunning = false;
                final MagHttpResponse response = (MagHttpResponse) serverResponse;
                final int responseCode = response.getHttpResponseCode();
                // A non-OK HTTP code fails the item without reading the payload.
                if (responseCode != MagHttpClientInterface.REQUEST_OK) {
                    mTaskItem.setmStatus(NetworkItem.STATUS_FAILED);
                    mTaskListener.onFinished(NetworkItem.ACTION_UPLOAD, MagHttpResponse.FILE_UPLOAD_FAILED, mTaskItem.getmFileName());
                } else {
                    final String payload = response.getPayload();
                    try {
                        // A payload that is not JSON, is not an object, or has no code throws, and
                        // the catch treats it as a failed upload.
                        final JSONObject jsonObject = (JSONObject) new JSONTokener(payload).nextValue();
                        final int resCode = jsonObject.getInt("code");
                        switch (resCode) {
                            case MagHttpResponse.FILE_UPLOAD_SUCCESS:
                                // In every case of this switch the listener is notified before the
                                // status is set.
                                mTaskListener.onFinished(NetworkItem.ACTION_UPLOAD, MagHttpResponse.FILE_UPLOAD_SUCCESS, mTaskItem.getmFileName());
                                mTaskItem.setmStatus(NetworkItem.STATUS_COMPLETED);
                                break;
                            case MagHttpResponse.FILE_UPLOAD_FAILED:
                                mTaskListener.onFinished(NetworkItem.ACTION_UPLOAD, MagHttpResponse.FILE_UPLOAD_FAILED, mTaskItem.getmFileName());
                                mTaskItem.setmStatus(NetworkItem.STATUS_FAILED);
                                break;
                            case MagHttpResponse.FILE_CREATE_DEVICE_NOT_ALLOWED:
                                mTaskListener.onFinished(NetworkItem.ACTION_UPLOAD, MagHttpResponse.FILE_CREATE_DEVICE_NOT_ALLOWED, mTaskItem.getmFileName());
                                mTaskItem.setmStatus(NetworkItem.STATUS_FAILED);
                                break;
                            case MagHttpResponse.FILE_USER_STORAGE_SPACE_USED_UP:
                                mTaskListener.onFinished(NetworkItem.ACTION_UPLOAD, MagHttpResponse.FILE_USER_STORAGE_SPACE_USED_UP, mTaskItem.getmFileName());
                                mTaskItem.setmStatus(NetworkItem.STATUS_FAILED);
                                break;
                            case MagHttpResponse.SYSTEM_STORAGE_SPACE_USED_UP:
                                mTaskListener.onFinished(NetworkItem.ACTION_UPLOAD, MagHttpResponse.SYSTEM_STORAGE_SPACE_USED_UP, mTaskItem.getmFileName());
                                mTaskItem.setmStatus(NetworkItem.STATUS_FAILED);
                                break;
                            // Any other code (e.g. 400100, session ended) fails the item too, so
                            // the queue does not wait for it forever.
                            default:
                                // The raw server code is passed on, so the listener can tell which
                                // unknown code ended the upload.
                                mTaskListener.onFinished(NetworkItem.ACTION_UPLOAD, resCode, mTaskItem.getmFileName());
                                mTaskItem.setmStatus(NetworkItem.STATUS_FAILED);
                                break;
                        }
                    } catch (Exception e) {
                        mTaskListener.onFinished(NetworkItem.ACTION_UPLOAD, MagHttpResponse.FILE_UPLOAD_FAILED, mTaskItem.getmFileName());
                        mTaskItem.setmStatus(NetworkItem.STATUS_FAILED);
                    }
                }
            }
        };

        // Set before the upload starts, so it cannot replace the status the callback sets.
        mTaskItem.setmStatus(NetworkItem.STATUS_RUNNING);
        client.uploadSmallFile(mTaskItem.getmFile(), "/", callback);

        // Always true; results come only through the listener.
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // mRunning stays set: the upload goes on in the client's own thread until its response.
    }

    /**
     * Reflects the upload itself rather than the AsyncTask's own state.
     */
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * statusCode is a MagHttpResponse constant, or the server's raw code for codes outside those
     * cases.
     */
    public interface UploadTaskListener {
        void onFinished(int action, int statusCode, String filename);
        /**
         * progress is the single file's percentage as the client reports it.
         */
        void onProgress(int action, String filename, double progress);
    }
}
