/*
 * Hosts the media fragment and passes its events on to the action bar title, the up indicator and
 * back handling. The options menu opens the transfer manager or starts a cloud sync. A sync starts
 * only for a logged-in user when none is running; otherwise the user sees a busy toast or a login
 * dialog. sync_running and sync_error are shared between the menu handler and the task listener:
 * the listener resets them when the task finishes, then refreshes the fragment's grid. Default
 * close animations are overridden on create and on pause, and the started task is cancelled in
 * onDestroy.
 */
package cn.com.milania.magnitymx.media;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.asynctask.CloudSyncTask;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.data.UserInfo;
import cn.com.milania.magnitymx.login.LoginDialog;
import cn.com.milania.magnitymx.login.LoginPresenter;
import cn.com.milania.magnitymx.media.QueryDialogFragment.DelegateQueryResult;

import java.util.ArrayList;

public class MediaActivity extends AppCompatActivity implements QueryDialogFragment.DelegateQueryResult,
        DelegateMediaStatusChanged {
    /**
     * The fragment shown in id_space_fragment_media. After recreation it is found again by id
     * instead of being added twice.
     */
    private Fragment fragment_;
    private CloudSyncTask cloudSyncTask;

    /**
     * Set when a sync starts or reports progress, and cleared in onFinished. While it is set, a
     * menu press shows the already-running toast instead of starting a second task.
     */
    private boolean sync_running = false;
    /**
     * Set by onError and cleared by onProgress and onFinished. It suppresses the completion toast
     * and any network-error toast after the first.
     */
    private boolean sync_error = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media);
        cancelDefaultAnimation();

        ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        fragment_ = fm.findFragmentById(R.id.id_space_fragment_media);
        if (fragment_ == null) {
            fragment_ = new FragmentMedia();
            getSupportFragmentManager().beginTransaction().add(R.id.id_space_fragment_media, fragment_).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.media_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        cancelDefaultAnimation();
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (cloudSyncTask != null) {
            cloudSyncTask.cancel(true);
        }
    }

    /**
     * Reads the theme's window animation style, then that style's close enter and exit animations,
     * and applies them. Each TypedArray is recycled before the variable is reused.
     */
    private void cancelDefaultAnimation() {
        int windowAnimationStyleResId;
        TypedArray typedArray = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowAnimationStyle});
        windowAnimationStyleResId = typedArray.getResourceId(0, 0);
        typedArray.recycle();

        typedArray = getTheme().obtainStyledAttributes(windowAnimationStyleResId, new int[] {
                android.R.attr.activityCloseEnterAnimation,
                android.R.attr.activityCloseExitAnimation
        });

        int activityCloseEnterAnimation = typedArray.getResourceId(0, 0);
        int activityCloseExitAnimation = typedArray.getResourceId(1, 0);
        typedArray.recycle();

        // A missing attribute resolves to 0, which overridePendingTransition treats as no
        // animation.
        overridePendingTransition(activityCloseEnterAnimation, activityCloseExitAnimation);
    }

    @Override
    public void onQueryResult(int result, int id) {
        // Only query id 1 is forwarded, and only when the fragment implements DelegateQueryResult.
        // Other ids are ignored.
        switch (id) {
            case 1:
                if (fragment_ instanceof DelegateQueryResult) {
                    ((DelegateQueryResult) fragment_).onQueryResult(result, id);
                }
                break;
        }
    }

    /**
     * A fragment implementing this sees the back press first. Returning true lets the activity
     * perform its normal back action as well.
     */
    public interface DelegateBackPressed {
        boolean onActivityBackPressed();
    }

    @Override
    public void onSelChanged(int newSelCount, int count) {
        // mediaSelectedNum is a format string that takes the selected count.
        setTitle(String.format(getResources().getString(R.string.mediaSelectedNum), newSelCount));
    }

    @Override
    public void onModeChanged(int oldMode, int newMode, int count) {
        // A count of 0 closes the activity. Mode 0 restores the default up indicator and the
        // total-count title. Mode 1 shows the cancel icon and a selected count of 1. Any other
        // mode leaves the bar unchanged.
        if(0 == count) {
            finish();
        } else if (newMode == 0) {
            getSupportActionBar().setHomeAsUpIndicator(null);
            setTitle(String.format(getResources().getString(R.string.mediaTitle), count));
        } else if (newMode == 1) {
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.media_cancel_sel_mode);
            setTitle(String.format(getResources().getString(R.string.mediaSelectedNum), 1));
        }
    }

    @Override
    public void onBackPressed() {
        boolean needsSuperBack = true;
        if (this.fragment_ instanceof DelegateBackPressed) {
            needsSuperBack = ((DelegateBackPressed) this.fragment_).onActivityBackPressed();
        }

        if (needsSuperBack) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through onBackPressed, so the fragment gets the same chance to handle
                // it.
                onBackPressed();
                break;

            case R.id.id_download_upload_manager:
                Intent intent = new Intent(this,  NetworkManagerActivity.class);
                startActivity(intent);
                break;

            case R.id.id_state_sync:
                CloudSyncTask.CloudSyncTaskListener listener = new CloudSyncTask.CloudSyncTaskListener() {
                    @Override
                    public void onProgress(int prev_progress, int progress) {
                        sync_running = true;
                        sync_error = false;
                    }

                    @Override
                    public void onFinished() {
                        // runOnUiThread puts the toast and the grid refresh on the UI thread,
                        // whichever thread calls onFinished.
                        if (!sync_error) {
                            MediaActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MediaActivity.this, getString(R.string.syncTaskCompleted), Toast.LENGTH_SHORT).show();
                                    // The fragment is recreated if missing, so the cast and
                                    // updateGridView below have a target.
                                    if (fragment_ == null) {
                                        fragment_ = new FragmentMedia();
                                        getSupportFragmentManager().beginTransaction().add(R.id.id_space_fragment_media, fragment_).commit();
                                    }
                                    ((FragmentMedia) fragment_).updateGridView();
                                }
                            });
                        }
                        // Both flags are reset after every finish, so the next menu press can
                        // start a new sync.
                        sync_error = false;
                        sync_running = false;
                    }

                    @Override
                    public void onError(int error_code) {
                        // Only the first network error since the last progress or finish shows a
                        // toast. Other error codes still set the flag, which suppresses the
                        // completion toast.
                        if (error_code == CloudSyncTask.NETWORK_ERROR && !sync_error) {
                            MediaActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MediaActivity.this, getString(R.string.syncTaskNetworkError), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        sync_error = true;
                    }
                };

                // An AsyncTask can execute only once, so each press builds a new task. It is
                // executed only when the user is logged in and no sync is running; only then
                // does it become the task that onDestroy cancels.
                CloudSyncTask task = new CloudSyncTask(getApplicationContext(), listener);

                ArrayList<String> file_names = new ArrayList<>();
                // updateFileList fills the list in place. Its entries become the task's execute
                // arguments.
                MediaUtils.updateFileList(getApplicationContext(), file_names);

                LocalConfig localConfig = MagApp.getLocalConfig();
                UserInfo userInfo = localConfig.getUserInfo();
                if (userInfo.isLogin()) {
                    if (!sync_running) {
                        Toast.makeText(this, getString(R.string.syncTaskRunning), Toast.LENGTH_SHORT).show();
                        cloudSyncTask = task;
                        cloudSyncTask.execute(file_names.toArray(new String[] {}));
                        sync_running = true;
                    } else {
                        Toast.makeText(this, getString(R.string.syncTaskAlreadyRunning), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    LoginDialog loginDialog = new LoginDialog();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    if (fragmentManager != null) {
                        loginDialog.show(fragmentManager, LoginDialog.class.getName());
                        // The LoginPresenter is built with the shown dialog, and no reference to
                        // it is kept here.
                        new LoginPresenter(loginDialog);
                    }
                    Toast.makeText(this, getString(R.string.syncNotLogin), Toast.LENGTH_SHORT).show();
                }

                break;
        }

        // Every item, handled here or not, is also passed to the superclass handler.
        return super.onOptionsItemSelected(item);
    }
}
