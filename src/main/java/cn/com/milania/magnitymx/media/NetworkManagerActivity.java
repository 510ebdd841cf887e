/*
 * Lists the upload items held by MilaniaNetworkService and lets the user retry, remove, cancel,
 * pause or resume them. onCreate binds to the service, and onServiceConnected copies the service's
 * items into mUploadItemList. The NetworkManagerAdapter keeps that same list object, so changes
 * made here reach the rows once the adapter is notified. The activity also registers itself as the
 * service's NetworkServiceListener. Its progress and finish callbacks update entries in the list
 * and post adapter notifications through runOnUiThread. onDestroy removes the listener and then
 * unbinds.
 */
package cn.com.milania.magnitymx.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.server.MagHttpResponse;
import cn.com.milania.magnitymx.service.MilaniaNetworkService;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows the upload queue kept by MilaniaNetworkService. The item list and the adapter are created
 * only in onServiceConnected, so both stay null until the service has bound.
 */
public class NetworkManagerActivity extends AppCompatActivity implements NetworkServiceListener, View.OnClickListener {
    private static final String TAG = NetworkManagerActivity.class.getSimpleName();

    /**
     * Shown in place of the RecyclerView when there are no items; the two visibilities are
     * switched together.
     */
    private TextView mUploadHint;
    private RecyclerView mUploadRecyclerView;

    private NetworkManagerAdapter mNetworkManagerAdapter;
    private RecyclerView.LayoutManager mUploadLayoutManager;

    /**
     * The very list the adapter reads, not a copy, so a removal here drops the row once the
     * adapter is notified. Null until the service binds.
     */
    private ArrayList<NetworkItem> mUploadItemList;

    /**
     * Null until onServiceConnected; the click handlers and callbacks test it before calling the
     * service.
     */
    private MilaniaNetworkService mMilaniaNetworkService;
    private NetworkManagerAdapter.NetworkManagerAdapterCallback mManagerAdapterCallback;

    /**
     * Decides what the pause button does next. It starts false, so the first press pauses. It is
     * kept only in this activity and is never read back from the service.
     */
    private boolean isPaused = false;
    /**
     * Written by the matching loops in onProgressUpdate and onFinished, and read by the Runnable
     * that onProgressUpdate posts to the UI thread.
     */
    private int updatePosition = 0;

    private ServiceConnection mServiceConnection;

    private Button cancelButton;
    private Button pauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold upload_hint, upload_recycler_view, cancel_all and pause_all,
        // because each is looked up and used without a null check.
        setContentView(R.layout.activity_download_upload_manager);
        mUploadHint = (TextView)findViewById(R.id.upload_hint);
        mUploadRecyclerView = (RecyclerView)findViewById(R.id.upload_recycler_view);

        // use a linear layout manager
        mUploadLayoutManager = new LinearLayoutManager(this);
        mUploadRecyclerView.setLayoutManager(mUploadLayoutManager);
        mUploadRecyclerView.setItemAnimator(new DefaultItemAnimator());

        cancelButton = (Button) findViewById(R.id.cancel_all);
        cancelButton.setOnClickListener(this);
        pauseButton = (Button)findViewById(R.id.pause_all);
        pauseButton.setOnClickListener(this);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.taskManage);
        }

        // Rows call back into these methods, which change the shared list and the service
        // together. Matching is by file name only.
        mManagerAdapterCallback = new NetworkManagerAdapter.NetworkManagerAdapterCallback() {

            @Override
            public void retryItem(NetworkItem item) {
                // For each entry with the same file name, the passed item, not the list entry, is
                // marked STATUS_RETRY and handed to the service as a one-element array.
                for(NetworkItem networkItem: mUploadItemList){
                    if(networkItem.getmFileName().equals(item.getmFileName())){
                        if(mMilaniaNetworkService != null) {
                            item.setmStatus(NetworkItem.STATUS_RETRY);
                            NetworkItem[] itemArray = new NetworkItem[1];
                            itemArray[0] = item;
                            mMilaniaNetworkService.addUploadItems(itemArray, 0, 0);
                        }
                    }
                }
            }

            @Override
            public void removeItem(NetworkItem item) {
                // Loops over a copy so that removing from mUploadItemList inside the loop does not
                // throw ConcurrentModificationException. The row removed is the item's index in
                // mUploadItemList, as earlier removals shift it from i, its index in the copy.
                ArrayList<NetworkItem> tempUploadItemList = new ArrayList<NetworkItem>(mUploadItemList);
                for(int i=0;i<tempUploadItemList.size();i++){
                    NetworkItem networkItem = tempUploadItemList.get(i);
                    if(networkItem.getmFileName().equals(item.getmFileName())){
                        if(mMilaniaNetworkService != null){
                            // networkItem was taken from a copy of mUploadItemList, so it is an
                            // object of the live list and indexOf finds it there.
                            int position = mUploadItemList.indexOf(networkItem);
                            mUploadItemList.remove(position);
                            mMilaniaNetworkService.deleteUploadItem(item);
                            // The index is taken from the live list after earlier removals, so the
                            // adapter's row count stays in step with the list.
                            mNetworkManagerAdapter.notifyItemRemoved(position);
                        }
                    }
                }
            }
        };

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast needs the binder to be a MilaniaNetworkServiceBinder, which is what a
                // local binding to this service gives.
                MilaniaNetworkService.MilaniaNetworkServiceBinder mMilaniaNetworkServiceBinder = (MilaniaNetworkService.MilaniaNetworkServiceBinder) service;
                mMilaniaNetworkService = mMilaniaNetworkServiceBinder.getService();
                mMilaniaNetworkService.addListener(NetworkManagerActivity.this);
                // Arrays.asList returns a fixed-size view, so it is copied into an ArrayList that
                // the later remove and clear calls can change.
                mUploadItemList = new ArrayList<>(Arrays.asList(mMilaniaNetworkService.getUploadItems()));
                mNetworkManagerAdapter = new NetworkManagerAdapter(mUploadItemList, mManagerAdapterCallback);
                mUploadRecyclerView.setAdapter(mNetworkManagerAdapter);
                mUploadRecyclerView.addItemDecoration(new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL));
                // With an empty queue, the hint is shown in place of the list.
                if(mUploadItemList.size() == 0){
                    mUploadRecyclerView.setVisibility(View.GONE);
                    mUploadHint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };

        // With BIND_AUTO_CREATE the service is created if needed, and onServiceConnected runs
        // later on the main thread, so the list and adapter stay unset until then.
        Intent bindIntent = new Intent(this, MilaniaNetworkService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_all: {
                // mMilaniaNetworkService and mNetworkManagerAdapter are set together in
                // onServiceConnected, so this check also guards the adapter.
                if (mMilaniaNetworkService != null) {
                    mMilaniaNetworkService.cancelAll();
                    // The range is announced while the list still holds its old size. With 5
                    // items, rows 0 to 4 are reported removed, and clear then empties the shared
                    // list.
                    mNetworkManagerAdapter.notifyItemRangeRemoved(0, mUploadItemList.size());
                    mUploadItemList.clear();
                    // A click already runs on the UI thread, so runOnUiThread runs this Runnable
                    // at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mUploadRecyclerView.setVisibility(View.GONE);
                            mUploadHint.setVisibility(View.VISIBLE);
                        }
                    });
                }
                break;
            }
            case R.id.pause_all: {
                // the list is only available once the service is connected
                if (mUploadItemList != null && mUploadItemList.size() > 0) {
                    // false means pause every item and true means resume. The flag and the button
                    // label flip even when the service is not yet bound.
                    if (!isPaused) {
                        // 暂停全部动作
                        if (mMilaniaNetworkService != null) {
                            mMilaniaNetworkService.pauseAll();
                            // Every row is marked changed with payload 1. The adapter overrides
                            // only the two-argument onBindViewHolder, so each row is fully
                            // rebound.
                            mNetworkManagerAdapter.notifyItemRangeChanged(0, mUploadItemList.size(), 1);
                        }
                        isPaused = true;
                        // The label now offers the opposite action for the next press.
                        pauseButton.setText("继续全部");
                    } else {
                        // 恢复全部动作
                        if (mMilaniaNetworkService != null) {
                            mMilaniaNetworkService.continueAll();
                            mNetworkManagerAdapter.notifyItemRangeChanged(0, mUploadItemList.size(), 1);
                        }
                        isPaused = false;
                        pauseButton.setText("暂停全部");
                    }
                }
            }
            // pause_all has no break and reaches this case, which only breaks.
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // mServiceConnection is set in onCreate, so unbinding happens whenever onCreate finished.
        // The listener is removed first, so the service stops calling into this finishing
        // activity.
        if(mServiceConnection != null) {
            if(mMilaniaNetworkService != null) {
                mMilaniaNetworkService.removeListener(this);
            }
            unbindService(mServiceConnection);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate acts as Back.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Entries are matched on both name and action. Each match gets the new progress, a percentage
     * as the adapter reads it, but only the last match is refreshed. If entries 1 and 3 match,
     * both change and row 3 is redrawn. The Runnable reads updatePosition when it runs, so a later
     * call can change which row it refreshes.
     */
    @Override
    public void onProgressUpdate(int action, final String name, final double progress, double totalProgress, int remainedNum){
        // The loop runs on a copy, and the index i is used as the row position in the live list.
        ArrayList<NetworkItem> tempUploadItemList = new ArrayList<>(mUploadItemList);
        for(int i=0;i<tempUploadItemList.size();i++){
            NetworkItem item = tempUploadItemList.get(i);
            if(item.getmFileName().equals(name) && item.getmAction() == action) {
                item.setmProgress(progress);
                updatePosition = i;
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNetworkManagerAdapter.notifyItemChanged(updatePosition);
            }
        });
    }

    /**
     * The break stops the loop at the first entry matching both action and name, so only that
     * entry gets the result code.
     */
    @Override
    public void onFinished(int action, String name, int resultCode, int remainedNum){
        ArrayList<NetworkItem> tempUploadItemList = new ArrayList<NetworkItem>(mUploadItemList);
        for(int i=0;i<tempUploadItemList.size();i++){
            NetworkItem item = tempUploadItemList.get(i);
            if(item.getmAction() == action && item.getmFileName().equals(name)){
                updatePosition = i;
                item.setmResultCode(resultCode);
                // A successful upload leaves the queue. Any other code keeps the entry as
                // STATUS_FAILED, which makes the adapter show its retry icon and a red result
                // message.
                if(resultCode == MagHttpResponse.FILE_UPLOAD_SUCCESS){
                    item.setmStatus(NetworkItem.STATUS_COMPLETED);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Removed here, where the adapter is told, so no layout sees the list
                            // changed before the adapter knows.
                            // A full refresh is used because the removed index is not passed to
                            // the UI thread.
                            mUploadItemList.remove(item);
                            mNetworkManagerAdapter.notifyDataSetChanged();
                            if(mUploadItemList.size() == 0){
                                mUploadRecyclerView.setVisibility(View.GONE);
                                mUploadHint.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }else{
                    item.setmStatus(NetworkItem.STATUS_FAILED);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // indexOf runs on the UI thread, so it reflects any removals posted
                            // before this Runnable.
                            mNetworkManagerAdapter.notifyItemChanged(mUploadItemList.indexOf(item));
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Only reports the service's counts in a short toast, using the service as the Context;
     * mUploadItemList is not changed here.
     */
    @Override
    public void onItemsAdded(int action, int newNum, int oldNum, int sucNum, int failNum){
        Toast.makeText(mMilaniaNetworkService, "newNum:"+newNum+", oldNum:"+oldNum+", sucNum:"+sucNum+", failNum:"+failNum, Toast.LENGTH_SHORT).show();
    }
}
