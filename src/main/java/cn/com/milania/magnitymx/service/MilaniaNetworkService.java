/*
 * Runs a bound and started Android service that uploads queued NetworkItems one at a time and,
 * when started for a logged-in user, also launches a background cloud sync. Items arrive through
 * onBind or addUploadItems, and mUploadItemListChange hands only the head of mUploadItemList to a
 * new UploadTask. That task's listener updates the item, the registered NetworkServiceListeners
 * and a single progress notification. When the task finishes, the listener moves the item to
 * mUploadedItemList and starts the next head. The isPaused and isCancelled flags are shared
 * between the control methods and the task callbacks, which discard results while either flag is
 * set.
 */
package cn.com.milania.magnitymx.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.asynctask.CloudSyncTask;
import cn.com.milania.magnitymx.asynctask.UploadTask;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.data.UserInfo;
import cn.com.milania.magnitymx.media.MediaUtils;
import cn.com.milania.magnitymx.media.NetworkItem;
import cn.com.milania.magnitymx.media.NetworkManagerActivity;
import cn.com.milania.magnitymx.media.NetworkServiceListener;
import cn.com.milania.magnitymx.server.MagHttpResponse;
import cn.com.milania.magnitymx.util.MagSQLiteUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MilaniaNetworkService extends Service {
    private static final String TAG = "MilaniaNetworkService";
    /**
     * The most recent upload task; a new one is created for each item, and continueAll and
     * cancelAll act only on this reference.
     */
    private UploadTask mUploadTask;
    private MilaniaNetworkServiceBinder mBinder = new MilaniaNetworkServiceBinder();
    /**
     * Pending queue whose head is the item being uploaded; items leave it when their task
     * finishes, when deleted, or when cancelAll replaces the list.
     */
    private ArrayList<NetworkItem> mUploadItemList = new ArrayList<>();
    /**
     * Finished items, successful or not, kept across batches until deleteUploadedItem removes
     * them.
     */
    private ArrayList<NetworkItem> mUploadedItemList = new ArrayList<>();
    private List<NetworkServiceListener> mNetworkServiceListeners = new ArrayList<>();
    /**
     * Pending upload count; addUploadItems and deleteUploadItem adjust it for upload actions only,
     * while onFinished resets it to the queue size.
     */
    private int mUploadItemNum = 0;
    /**
     * Finished and successful counts for the current batch, used for the summary text and reset to
     * zero when the queue empties.
     */
    private int mUploadedItemNum = 0;
    private int mUploadSuccessItemNum = 0;
    /**
     * Running byte totals summed from item file lengths as items are queued and as they finish.
     */
    private int mUploadBytes = 0;
    private int mUploadedBytes = 0;
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    /**
     * A random id per service instance, so every notify call updates one notification and
     * onDestroy cancels that same one.
     */
    private int mNotificationId;
    private NotificationCompat.Builder mBuilder;
    private UploadTask.UploadTaskListener mUploadTaskListener;
    private boolean isPaused = false;
    private boolean isCancelled = false;
    private CloudSyncTask mCloudSyncTask;
    /**
     * Set on the main thread after the first sync network-error toast, so later network errors in
     * this service instance show no toast.
     */
    boolean isNetworkErrorToasted = false;

    @Override
    public void onCreate() {
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        String title = getApplicationContext().getString(R.string.uploading);
        String content = getApplicationContext().getString(R.string.uploadingProgress);
        // The initial text is formatted with fixed arguments; onProgress and onFinished replace it
        // before the notification is first posted.
        content = String.format(content, 5, 10, 50.0);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .build();
        Intent intent = new Intent(this, NetworkManagerActivity.class);
        // Tapping the notification opens NetworkManagerActivity, and with auto-cancel set below,
        // the tap also dismisses it.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        mBuilder.setContentIntent(pIntent);
        // The bar is indeterminate until the first progress callback switches it to a determinate
        // 0 to 100 bar.
        mBuilder.setProgress(100, 0, true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        Random random = new Random();
        mNotificationId = random.nextInt();
        mBuilder.setAutoCancel(true);
        mNotification = mBuilder.build();
        // Shared by every UploadTask; callbacks find their item by action and file name rather
        // than by reference.
        mUploadTaskListener = new UploadTask.UploadTaskListener() {

            @Override
            public void onProgress(int action, String name, double taskCurrentProgress) {
                for (NetworkItem item : mUploadItemList) {
                    if (item.getmAction() == action) {
                        if (name.equals(item.getmFileName())) {
                            // 暂停或者取消后任务中结果不再处理，不更新通知
                            if (isCancelled || isPaused) {
                                continue;
                            }
                            item.setmStatus(NetworkItem.STATUS_RUNNING);
                            item.setmProgress(taskCurrentProgress);
                            // The item in progress is still queued, so it is excluded: with three
                            // items queued, remainedNum is 2 and the text reports two remaining.
                            int remainedNum = mUploadItemNum - 1;
                            for (NetworkServiceListener listener : mNetworkServiceListeners) {
                                listener.onProgressUpdate(NetworkItem.ACTION_UPLOAD,
                                        item.getmFileName(),
                                        taskCurrentProgress,
                                        taskCurrentProgress,
                                        remainedNum);
                            }

                            String title;
                            if (remainedNum > 0) {
                                title = getApplicationContext().getString(R.string.uploading);
                                String uploadRemained = getApplicationContext().getString(R.string.uploadRemained);
                                String content = String.format(uploadRemained, remainedNum);
                                mBuilder.setContentText(content);
                                // The progress value is truncated for the bar, so 42.7 shows as
                                // 42.
                                mBuilder.setProgress(100, (int)taskCurrentProgress, false);
                            } else {
                                // The last item is still uploading; onFinished shows completion.
                                title = getApplicationContext().getString(R.string.uploading);
                                mBuilder.setProgress(100, (int)taskCurrentProgress, false);
                                mBuilder.setContentText("");
                            }
                            mBuilder.setContentTitle(title);
                            mNotification = mBuilder.build();
                            mNotificationManager.notify(mNotificationId, mNotification);
                        }
                    }
                }
            }

            @Override
            public void onFinished(int action, int resultCode, String name) {
                // Iterates a copy because the matching item is removed from mUploadItemList inside
                // the loop.
                ArrayList<NetworkItem> tempUploadItemList = new ArrayList<>(mUploadItemList);
                for (NetworkItem item : tempUploadItemList) {
                    if (item.getmAction() == action) {
                        if (name.equals(item.getmFileName())) {
                            // 暂停或者取消后任务中结果不再处理，不更新通知
                            if (isPaused || isCancelled) {
                                continue;
                            }
                            mUploadedBytes += item.getmFile().length();
                            mUploadedItemNum++;
                            item.setmStatus(NetworkItem.STATUS_COMPLETED);
                            item.setmProgress(100);
                            item.setmResultCode(resultCode);

                            MagSQLiteUtils magSQLiteUtils = MagApp.getmMagSQLiteUtils();
                            // Success and failure are written to the database with different
                            // status values, keyed only by file name.
                            if (resultCode == MagHttpResponse.FILE_UPLOAD_SUCCESS) {
                                mUploadSuccessItemNum++;
                                magSQLiteUtils.insertFile("", item.getmFileName(), "", 1);
                            } else {
                                magSQLiteUtils.insertFile("", item.getmFileName(), "", -2);
                            }

                            mUploadedItemList.add(item);
                            mUploadItemList.remove(item);
                            // The count is taken from the queue size after removal, so it includes
                            // items of any action.
                            mUploadItemNum = mUploadItemList.size();
                            int remainedNum = mUploadItemNum;
                            for (NetworkServiceListener listener : mNetworkServiceListeners) {
                                listener.onFinished(NetworkItem.ACTION_UPLOAD,
                                        item.getmFileName(),
                                        resultCode,
                                        remainedNum);
                            }

                            // If more items are queued, the next head starts; otherwise a summary
                            // is posted and the batch is closed.
                            if (mUploadItemNum > 0) {
                                mUploadItemListChange();
                            } else {
                                String result = getApplicationContext().getString(R.string.uploadResult);
                                // Failures are the finished count minus successes, so five
                                // finished with four successes gives 4 and 1.
                                result = String.format(result, mUploadSuccessItemNum, mUploadedItemNum - mUploadSuccessItemNum);
                                mBuilder.setContentTitle(getApplicationContext().getString(R.string.uploadCompleted));
                                mBuilder.setProgress(100, 100, false);
                                mBuilder.setContentText(result);
                                mNotification = mBuilder.build();
                                mNotificationManager.notify(mNotificationId, mNotification);
                                // Resetting the batch counters here lets the next addUploadItems
                                // start a fresh summary, while mUploadedItemList keeps its
                                // history.
                                mUploadItemList = new ArrayList<>();
                                mUploadedItemNum = 0;
                                mUploadSuccessItemNum = 0;
                            }
                        }
                    }
                }

            }
        };
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command from a logged-in user launches a new sync; users who are not logged
        // in get no sync.
        LocalConfig localConfig = MagApp.getLocalConfig();
        UserInfo userInfo = localConfig.getUserInfo();
        if (userInfo.isLogin()) {
            CloudSyncTask.CloudSyncTaskListener listener = new CloudSyncTask.CloudSyncTaskListener() {
                @Override
                public void onProgress(int progress, int total) {

                }

                @Override
                public void onFinished() {

                }

                @Override
                public void onError(int errorType) {
                    // 1: network error
                    if (errorType == CloudSyncTask.NETWORK_ERROR) {
                        if (!isNetworkErrorToasted) {
                            // Posting to the main looper lets the toast be shown from the
                            // callback's thread; the flag is set there only after the toast is
                            // shown.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                Toast.makeText(getApplicationContext(), getString(R.string.syncTaskNetworkError), Toast.LENGTH_LONG).show();
                                isNetworkErrorToasted = true;
                                }
                            });
                        }
                    };
                }
            };
            cloudSyncBackground(listener);
        }
        // Returns the default start mode of Service, so no custom restart behaviour is requested.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The name list filled by MediaUtils.updateFileList is passed as the task's single String[]
     * argument, and mCloudSyncTask then refers only to this newest task.
     */
    public void cloudSyncBackground(CloudSyncTask.CloudSyncTaskListener listener) {
        mCloudSyncTask = new CloudSyncTask(getApplicationContext(), listener);
        ArrayList<String> file_names = new ArrayList<>();
        MediaUtils.updateFileList(getApplicationContext(), file_names);
        mCloudSyncTask.execute(new String[][]{file_names.toArray(new String[0])});
    }

    @Override
    public void onDestroy() {
        // Removes the progress or summary notification along with the service, and cancels only
        // the most recently started sync task.
        mNotificationManager.cancel(mNotificationId);
        if (mCloudSyncTask != null) {
            mCloudSyncTask.cancel(true);
        }
        MagApp.close();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The extra is read with an unchecked cast and queued with zero success and failure
        // counts. Listeners added later through the binder do not receive the resulting
        // onItemsAdded call. Android normally calls onBind once for equal intents and does not
        // compare extras, so items carried by later bindings do not reach this code.
        ArrayList<NetworkItem> itemList = (ArrayList<NetworkItem>) intent.getSerializableExtra("itemList");
        if (itemList != null) {
            NetworkItem[] tempItemList = itemList.toArray(new NetworkItem[0]);
            addUploadItems(tempItemList, 0, 0);
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public void addListener(NetworkServiceListener listener) {
        mNetworkServiceListeners.add(listener);
    }

    public void removeListener(NetworkServiceListener listener) {
        mNetworkServiceListeners.remove(listener);
    }

    public void addUploadItems(NetworkItem[] items, int sucNum, int failNum) {
        // Adding items lifts a pause or cancel, so the head can start again at the end of this
        // method.
        isCancelled = false;
        isPaused = false;
        int uploadNewNum = 0;
        int uploadOldNum = 0;
        ArrayList<NetworkItem> newItemList = new ArrayList<>();
        for (NetworkItem item : items) {
            // Duplicates, judged by NetworkItem equality, are counted as old and not queued twice,
            // and a repeat within the same array is caught once its first copy is added. For
            // example, adding A and B while A is queued gives 1 new and 1 old.
            if (mUploadItemList.contains(item)) {
                uploadOldNum += 1;
            } else {
                // action 0: upload
                if (item.getmAction() == NetworkItem.ACTION_UPLOAD) {
                    uploadNewNum += 1;
                    mUploadBytes += item.getmFile().length();
                    mUploadItemNum += 1;
                }
                mUploadItemList.add(item);
                newItemList.add(item);
            }
        }

        // Listeners hear nothing for an empty array with zero counts.
        if (uploadNewNum > 0 || uploadOldNum > 0 || sucNum > 0 || failNum > 0) {
            for (NetworkServiceListener listener : mNetworkServiceListeners) {
                listener.onItemsAdded(NetworkItem.ACTION_UPLOAD,
                        uploadNewNum,
                        uploadOldNum,
                        sucNum,
                        failNum);
            }
        }

        // Starts an upload only when the head is waiting or paused, so a head that is already
        // running is left alone.
        mUploadItemListChange();
    }

    /**
     * Only the queue and the upload counters change here; no task is touched.
     */
    public void deleteUploadItem(NetworkItem item) {
        if (mUploadItemList.contains(item)) {
            mUploadItemList.remove(item);
            if (item.getmAction() == NetworkItem.ACTION_UPLOAD) {
                mUploadBytes -= item.getmFile().length();
                mUploadItemNum -= 1;
            }
        }
    }

    public void deleteUploadedItem(NetworkItem item) {
        if (mUploadedItemList.contains(item)) {
            mUploadedItemList.remove(item);
        }
    }

    /**
     * Returns a new array holding the same item objects, filtered to upload actions, so the list
     * itself is not exposed.
     */
    public NetworkItem[] getUploadItems() {
        ArrayList<NetworkItem> uploadItems = new ArrayList<>();
        for (NetworkItem item : mUploadItemList) {
            if (item.getmAction() == NetworkItem.ACTION_UPLOAD) {
                uploadItems.add(item);
            }
        }
        return uploadItems.toArray(new NetworkItem[0]);
    }

    /**
     * Uses the same filtering as getUploadItems, applied to finished items.
     */
    public NetworkItem[] getUploadedItems() {
        ArrayList<NetworkItem> uploadItems = new ArrayList<>();
        for (NetworkItem item : mUploadedItemList) {
            if (item.getmAction() == NetworkItem.ACTION_UPLOAD) {
                uploadItems.add(item);
            }
        }
        return uploadItems.toArray(new NetworkItem[0]);
    }

    /**
     * Starts at most one task, for the head item only, and does nothing while paused, cancelled or
     * empty.
     */
    public void mUploadItemListChange() {
        if (!isCancelled && !isPaused && mUploadItemList.size() > 0) {
            NetworkItem item = mUploadItemList.get(0);
            // status 4: paused, -1: waiting to start
            if (item.getmStatus() == NetworkItem.STATUS_PAUSE || item.getmStatus() == NetworkItem.STATUS_WAITING) {
                NetworkItem[] tempList = {item};
                // 创建异步任务
                mUploadTask = new UploadTask(mUploadTaskListener);
                mUploadTask.execute(tempList);
            }
        }

    }

    /**
     * Marking items paused does not stop a running task; its callbacks are ignored while isPaused
     * is set, and continueAll restarts from the head unless that upload is still running.
     */
    public void pauseAll() {
        isPaused = true;
        for (NetworkItem item : mUploadItemList) {
            // mUploadItemListChange also accepts STATUS_PAUSE, so this status alone does not block
            // a restart; isPaused is what blocks it.
            item.setmStatus(NetworkItem.STATUS_PAUSE);
        }
    }

    /**
     * Resets every item to waiting so mUploadItemListChange will accept the head item. An upload
     * still running from before the pause is not started again; its result starts the next item.
     */
    public void continueAll() {
        isPaused = false;
        for (NetworkItem item : mUploadItemList) {
            item.setmStatus(NetworkItem.STATUS_WAITING);
        }
        if (mUploadTask == null || !mUploadTask.isRunning()) {
            mUploadItemListChange();
        }
    }

    /**
     * The flag is set first so callbacks from the task still running are ignored once the queue is
     * dropped, and a task not yet started is cancelled so it does not upload.
     */
    public void cancelAll() {
        isCancelled = true;
        if (mUploadTask != null) {
            mUploadTask.cancel(true);
        }
        // With isCancelled already set, this call starts nothing.
        mUploadItemListChange();
        // The queue is replaced rather than cleared, so items already in mUploadedItemList stay
        // there, and the flag stays set until addUploadItems clears it.
        mUploadItemList = new ArrayList<>();
        mUploadItemNum = 0;
    }

    /**
     * Returned from onBind so a client in the same process can call getService and use the
     * service's methods directly.
     */
    public class MilaniaNetworkServiceBinder extends Binder {
        public MilaniaNetworkService getService() {
            return MilaniaNetworkService.this;
        }
    }
}
