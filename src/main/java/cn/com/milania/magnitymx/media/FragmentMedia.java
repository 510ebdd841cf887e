/*
 * Shows the media files from MediaUtils as a grid and lets the user select, delete, share or
 * upload them. fileNames_ holds the file names the grid shows, and mapSelStatus_ maps each name to
 * its selected flag; the adapter, the menu buttons and the activity callbacks all read that map.
 * Upload runs through MilaniaNetworkService, which is bound in onCreate; its listener turns
 * service callbacks into Messages for FragmentMediaHandler, which drives mProgressDialog and
 * toasts. The instance is retained across activity recreation, so onAttach and onCreateView
 * rebuild the handler, dialog and views around fields that survive. onAttach casts the host to
 * MediaActivity, so the fragment must be hosted by that activity.
 */
package cn.com.milania.magnitymx.media;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.asynctask.NetworkTask;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.data.UserInfo;
import cn.com.milania.magnitymx.login.LoginDialog;
import cn.com.milania.magnitymx.login.LoginPresenter;
import cn.com.milania.magnitymx.server.MagHttpResponse;
import cn.com.milania.magnitymx.service.MilaniaNetworkService;
import cn.com.milania.magnitymx.util.FileUtils;
import cn.com.milania.magnitymx.util.MagSQLiteUtils;
import cn.com.milania.magnitymx.util.ServiceUtils;
import cn.com.milania.magnitymx.util.log.LogUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Media grid screen with two modes: in normal mode a tap opens the single viewer, and a long press
 * enters selection mode, where the menu can upload, share, delete or select files. Upload progress
 * comes from MilaniaNetworkService through mHandler.
 */
public class FragmentMedia extends Fragment  implements
        MediaActivity.DelegateBackPressed, QueryDialogFragment.DelegateQueryResult,
        AbsListView.OnScrollListener {
    private final static String TAG = "FragmentMedia";
    private Context mContext;
    private GridView gridView_;
    private NetworkTask networkTask;

    /**
     * File names only, not paths: deletion and sharing prefix each name with the media storage
     * directory. The field is only assigned in onCreate, so the list passed to the adapter is
     * refilled by updateFileList rather than replaced.
     */
    private ArrayList<String> fileNames_;
    /**
     * Grid position that updateGridView only records while it is 0; onPause and onActivityResult
     * overwrite it.
     */
    private int index_;
    private MediaMenuClickListener mediaMenuClickListener_;
    private MediaItemClickListener mediaItemClickListener_;
    private MediaItemLongClickListener mediaItemLongClickListener_;

    private ProgressDialog progressDialog_;
    private MediaGridViewAdapter mediaGridViewAdapter_;

    private ViewGroup menu_;
    private Button btnMap_;
    private Button btnUpload_;
    private Button btnSocialShare_;
    private Button btnDelete_;
    private Button btnSelectAll_;

    private final static int MODE_NORMAL = 0;
    private final static int MODE_SELECTION = 1;
    /**
     * Because the instance is retained, this survives recreation, and initViews and setAdapter
     * reapply it to the new menu and adapter.
     */
    private int mode_ = MODE_NORMAL;

    /**
     * Keyed by file name with Boolean values. Unselecting stores false rather than removing the
     * key, so the selected count comes from the true values. Names never touched have no entry.
     * The map is cleared when selection mode ends.
     */
    private Map mapSelStatus_;

    /**
     * Grid state saved on every scroll callback and restored at the end of updateGridView; null
     * until the first scroll.
     */
    private Parcelable state;
    private int firstVisiblePos_;
    private int visibleItemCount_;

    private MilaniaNetworkService mMilaniaNetworkService = null;
    /**
     * Shared by the dialog buttons, uploadFiles and the handler: while true, the handler neither
     * shows nor dismisses mProgressDialog.
     */
    private boolean isBackground = false;
    private ProgressDialog mProgressDialog;
    private MilaniaNetworkService.MilaniaNetworkServiceBinder mMilaniaNetworkServiceBinder;
    private MagSQLiteUtils magSQLiteUtils;
    /**
     * Set only by the connection callbacks and cleared again in onDestroy after unbinding.
     */
    private boolean isServiceBinded = false;
    private Handler mHandler;
    private ServiceConnection mServiceConnection;
    private NetworkServiceListener mNetworkServiceListener;
    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance means onCreate, and so the service bind, runs once, while
        // onAttach and onCreateView run again for each new activity.
        setRetainInstance(true);

        // instantiate needed components here
        fileNames_ = new ArrayList<String>();
        mediaMenuClickListener_ = new MediaMenuClickListener();
        mediaItemClickListener_ = new MediaItemClickListener();
        mediaItemLongClickListener_ = new MediaItemLongClickListener();

        mapSelStatus_ = new HashMap<String, Boolean>();
        magSQLiteUtils = MagApp.getmMagSQLiteUtils();

        mNetworkServiceListener = new NetworkServiceListener() {
            @Override
            public void onProgressUpdate(int action, String filename, double progress, double totalProgress, int remainedNum) {
                // Callbacks are passed through mHandler, which was created in onAttach on the main
                // thread, so the dialog and toast updates run there. The what codes 0, 1 and 2
                // must match the cases in FragmentMediaHandler.handleMessage.
                Message message = new Message();
                message.what = NetworkServiceListener.EVENT_UPDATE;
                // The double travels as an int scaled by 10, for example 45.67 becomes 456, and
                // the handler divides by 10 to get 45 on a bar with maximum 100.
                message.arg1 = (int) (totalProgress * 10);
                message.arg2 = remainedNum;
                message.obj = filename;
                mHandler.sendMessage(message);
            }

            @Override
            public void onFinished(int action, String filename, int status, int remainedNum) {
                Message message = new Message();
                message.what = NetworkServiceListener.EVENT_FINISH;
                message.arg1 = status;
                message.arg2 = remainedNum;
                message.obj = filename;
                mHandler.sendMessage(message);
            }

            @Override
            public void onItemsAdded(int action, int newNum, int oldNum, int sucNum, int failNum) {
                Message message = new Message();
                message.what = NetworkServiceListener.EVENT_ADD;
                message.arg1 = newNum;
                message.arg2 = oldNum;
                // Only this event uses the Bundle; the handler reads all four counts from it, so
                // arg1 and arg2 are not needed on that side.
                Bundle bundle = new Bundle();
                bundle.putInt("newNum",newNum);
                bundle.putInt("oldNum",oldNum);
                bundle.putInt("sucNum",sucNum);
                bundle.putInt("failNum",failNum);
                message.setData(bundle);
                mHandler.sendMessage(message);
            }
        };
        //创建ServiceConnection
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                isServiceBinded = true;
                // The binder cast only holds for MilaniaNetworkService's own binder type, which is
                // what the Intents below bind to.
                mMilaniaNetworkServiceBinder = (MilaniaNetworkService.MilaniaNetworkServiceBinder) service;
                mMilaniaNetworkService = mMilaniaNetworkServiceBinder.getService();
                // The listener stays registered until onDestroy removes it, so callbacks arrive
                // while the fragment lives, including while its activity is being recreated.
                mMilaniaNetworkService.addListener(mNetworkServiceListener);
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag changes here, so onDestroy then skips removeListener and
                // unbindService.
                isServiceBinded = false;
            }
        };
        // The service is bound when it is already running. Otherwise it is started and then bound,
        // and until the bind completes mMilaniaNetworkService stays null, which uploadFiles checks.
        boolean isServiceRunning = ServiceUtils.isServiceRunning(getActivity().getApplicationContext(),"MilaniaNetworkService");
        if(isServiceRunning){
            if (!isServiceBinded){
                Intent serviceIntent = new Intent(getActivity(),
                        MilaniaNetworkService.class);
                // Binding through the application context keeps the connection independent of any
                // one activity, and onDestroy unbinds through the same context, as Android
                // requires.
                getActivity().getApplicationContext().bindService(serviceIntent,mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        else{
            Intent serviceIntent = new Intent(getActivity(),
                    MilaniaNetworkService.class);
            // Starting the service before binding keeps it running after onDestroy unbinds, since
            // a started service lives until it is stopped.
            getActivity().getApplicationContext().startService(serviceIntent);
            getActivity().getApplicationContext().bindService(serviceIntent,mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Nullable
    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters come from the container the
        // fragment is placed in.
        View view = inflater.inflate(R.layout.fragment_media, null);
        initViews(view);
        return view;
    }

    /**
     * Rebuilds every view reference for the new layout and shows the menu only if the retained
     * mode_ is selection mode.
     */
    private void initViews(View view) {
        menu_ = (ViewGroup)view.findViewById(R.id.id_media_menu);
        if (mode_ == MODE_NORMAL)
            menu_.setVisibility(View.GONE);
        else if (mode_ == MODE_SELECTION)
            menu_.setVisibility(View.VISIBLE);

        btnMap_ = (Button)view.findViewById(R.id.id_btn_media_map);
        btnMap_.setOnClickListener(mediaMenuClickListener_);
        btnUpload_ = (Button)view.findViewById(R.id.id_btn_upload);
        btnUpload_.setOnClickListener(mediaMenuClickListener_);
        btnSocialShare_ = (Button)view.findViewById(R.id.id_btn_social_share);
        btnSocialShare_.setOnClickListener(mediaMenuClickListener_);
        btnDelete_ = (Button)view.findViewById(R.id.id_btn_delete);
        btnDelete_.setOnClickListener(mediaMenuClickListener_);
        btnSelectAll_ = (Button)view.findViewById(R.id.id_btn_select_all);
        btnSelectAll_.setOnClickListener(mediaMenuClickListener_);

        // networkTask is only cleared here.
        networkTask = null;

        gridView_ = (GridView)view.findViewById(R.id.id_photowall);
        gridView_.setOnScrollListener(this);
        gridView_.setOnItemClickListener(mediaItemClickListener_);
        gridView_.setOnItemLongClickListener(mediaItemLongClickListener_);
        setAdapter();
    }

    /**
     * A new adapter is made for each new GridView, sharing fileNames_ and mapSelStatus_ and
     * starting in the current mode_.
     */
    private void setAdapter() {
        updateFileList();
        mediaGridViewAdapter_ = new MediaGridViewAdapter(getActivity(),
                gridView_, fileNames_, mapSelStatus_);
        mediaGridViewAdapter_.setMode(mode_);

        gridView_.setAdapter(mediaGridViewAdapter_);
    }

    private void updateFileList() {
        MediaUtils.updateFileList(getContext(), fileNames_);
    }

    /**
     * Notifies the adapter and redraws the cells, then restores the last saved scroll state, so
     * the grid returns to where the last scroll callback left it.
     */
    public void updateGridView() {
        mediaGridViewAdapter_.notifyDataSetChanged();
        if (index_ == 0)
            index_ = gridView_.getFirstVisiblePosition();
        gridView_.invalidateViews();
        gridView_.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is reloaded each time the fragment resumes, so the title below counts the
        // current files.
        updateFileList();
        updateGridView();

        // In normal mode the title shows the file total; in selection mode it shows the count from
        // getSelectedItemCount.
        if (mode_ == MODE_NORMAL)
            getActivity().setTitle(String.format(
                    getResources().getString(R.string.mediaTitle),
                    fileNames_.size()));

        else {
            getActivity().setTitle(String.format(
                    getResources().getString(R.string.mediaSelectedNum),
                    getSelectedItemCount()));
        }
    }

    /**
     * Counts only true values; an entry kept as false after unselecting adds nothing.
     */
    private int getSelectedItemCount() {
        int num = 0;
        Iterator iter = mapSelStatus_.values().iterator();
        while (iter.hasNext()) {
            boolean val = (boolean)iter.next();
            if (val) num ++;
        }

        return num;
    }

    @Override
    public void onPause() {
        // Records the top visible position before the fragment leaves the screen.
        index_ = gridView_.getFirstVisiblePosition();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the adapter's pending work first, then unregisters and unbinds only if the
        // connection reports a bind.
        mediaGridViewAdapter_.cancelAllTasks();
        if (mServiceConnection != null && isServiceBinded) {
            mMilaniaNetworkService.removeListener(mNetworkServiceListener);
            getActivity().getApplicationContext().unbindService(mServiceConnection);
            isServiceBinded=false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Cleared again in onDetach.
        mContext = context;
        // The handler and the progress dialog belong to the activity, so a retained instance
        // builds them again for each activity it is attached to.
        mHandler = new FragmentMediaHandler((MediaActivity)getActivity());

        // Built against the newly attached context and replaced on every attach, so the handler
        // always works on the current activity's dialog.
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        String title = getResources().getString(R.string.uploading);
        mProgressDialog.setTitle(title);
        final String runInBackground = getResources().getString(R.string.runInBackground);
        mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                runInBackground, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Once isBackground is true, the handler stops showing or dismissing the
                        // progress dialog, until uploadFiles queues the next upload.
                        isBackground = true;
                    }
                });
        // Only Back or the positive button leave the dialog; the cancel listener below handles
        // Back.
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Back has the same effect as the positive button and also tells the user with a toast.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                isBackground = true;
                mProgressDialog.dismiss();
                Toast.makeText(getContext(), runInBackground, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mContext = null;
    }

    // GridView Scrolling
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Saving on each state change and each scroll gives updateGridView the latest position to
        // restore.
        state = gridView_.onSaveInstanceState();
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        firstVisiblePos_ = firstVisibleItem;
        visibleItemCount_ = visibleItemCount;

        // Bitmaps are requested only for the visible range; zero visible items means nothing is
        // laid out yet.
        if (visibleItemCount_ > 0)
            mediaGridViewAdapter_.loadBitmap(firstVisiblePos_, visibleItemCount_);

        state = gridView_.onSaveInstanceState();
    }

    /**
     * In selection mode this switches back to normal mode and returns false; in normal mode it
     * changes nothing and returns true.
     */
    @Override
    public boolean onActivityBackPressed() {
        boolean onActivityBackPressed;

        if (mode_ == MODE_NORMAL) {
            onActivityBackPressed = true;

        }
        else {
            mode_ = MODE_NORMAL;
            // unselectAllFiles reports 0 selected to the activity and refreshes the grid before
            // the map is emptied below.
            unselectAllFiles();

            mediaGridViewAdapter_.cancelAllTasks();
            menu_.setVisibility(View.GONE);

            if (!mapSelStatus_.isEmpty())
                mapSelStatus_.clear();
            // The activity is told about the mode change only if it implements
            // DelegateMediaStatusChanged; the same check guards every callback in this class.
            if (getActivity() instanceof DelegateMediaStatusChanged) {
                ((DelegateMediaStatusChanged) getActivity()).onModeChanged(MODE_SELECTION, MODE_NORMAL, fileNames_.size());
            }

            mediaGridViewAdapter_.setMode(MODE_NORMAL);

            onActivityBackPressed = false;


        }

        return onActivityBackPressed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 297 is the request code used when MediaItemClickListener opens MediaSingleActivity.
            case 297:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The index is preferred; if it is missing, the name is looked up in
                    // fileNames_. For example, a name no longer in the list gives -1, and the grid
                    // is left unchanged.
                    int index = data.getIntExtra("mediaIndex", -1);

                    if (index == -1) {
                        String pathName = data.getStringExtra("mediaName");
                        index = fileNames_.indexOf(pathName);
                    }

                    if (index != -1) {
                        index_ = index;
                        updateGridView();
                    }

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onQueryResult(int result, int id) {
        switch (id) {
            // Id 1 is the delete query built in MediaMenuClickListener; only result 1 deletes, and
            // any other result leaves the files alone.
            case 1:
                if (result == 1){
                    deleteSelectedFiles();
                    updateButtons();
                }
                break;
            default:
                break;
        }
    }

    //region Private Method

    private void deleteSelectedFiles() {
        // Only entries whose file is deleted are removed from the map, so a file that fails to
        // delete stays selected.
        Iterator iter = mapSelStatus_.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            boolean val = (boolean)entry.getValue();
            if (val) {
                String pathName = FileUtils.getMediaStorageDirectory(getContext()) +
                        File.separator + (String)entry.getKey();
                File file = new File(pathName);
                // Paths that are missing or are not regular files are skipped and keep their
                // entry.
                if (null != file && file.isFile()) {
                    boolean res = file.delete();
                    if (res)
                        iter.remove();
                }
            }
        }

        updateFileList();
        updateGridView();

        // When nothing is left, onActivityBackPressed returns the screen to normal mode; otherwise
        // the activity is told 0 of the remaining files are selected.
        if (fileNames_.isEmpty())
            onActivityBackPressed();
        else if (getActivity() instanceof DelegateMediaStatusChanged){
            ((DelegateMediaStatusChanged) getActivity()).onSelChanged(0, fileNames_.size());
        }
    }

    private void uploadFiles(){
        LocalConfig localConfig = MagApp.getLocalConfig();
        UserInfo userInfo = localConfig.getUserInfo();
        // A logged-out user gets the login dialog (when a FragmentManager is available) and a
        // toast, and nothing is queued; upload has to be pressed again after login.
        if (!userInfo.isLogin()) {
            LoginDialog loginDialog = new LoginDialog();
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                loginDialog.show(fragmentManager, LoginDialog.class.getName());
                new LoginPresenter(loginDialog);
            }
            Toast.makeText(getContext(),getString(R.string.uploadNotLogin),Toast.LENGTH_SHORT).show();
        }
        else{
            ArrayList<NetworkItem> itemList = new ArrayList<>();
            int uploadedSuccessNum = 0;
            int uploadedFailedNum = 0;
            // The empty array only gives toArray its element type; toArray allocates a new array
            // of the right size.
            NetworkItem[] networkItems = new NetworkItem[]{};
            for (Object key : mapSelStatus_.keySet()) {
                if ((boolean) mapSelStatus_.get(key)) {
                    String filename = (String) key;
                    int updatestatus = magSQLiteUtils.getFileUploadStatus(filename);
                    // Per selected name, statuses -1 and 0 are queued, 1 adds to the success count
                    // and -2 to the failed count; any other status is skipped. For example, three
                    // names with statuses 0, 1 and -2 queue one item with counts 1 and 1.
                    if (updatestatus==-1||updatestatus==0){
                        itemList.add(new NetworkItem(filename,NetworkItem.ACTION_UPLOAD,getContext()));
                    }else if(updatestatus==1){
                        uploadedSuccessNum++;
                    }else if(updatestatus==-2){
                        uploadedFailedNum++;
                    }
                }
            }
            // Until the bind in onCreate completes, the service is null and the press does
            // nothing.
            if (mMilaniaNetworkService!=null) {
                // Resetting the flag lets the handler show the progress dialog for this batch even
                // if an earlier batch was sent to the background.
                isBackground = false;
                mMilaniaNetworkService.addUploadItems(itemList.toArray(networkItems),uploadedSuccessNum,uploadedFailedNum);
            }
        }
    }

    private void showImagesOnMap(){

    }

    /**
     * Shows a full-width chooser with two images; the pictures one shares the stored files and the
     * other shares renamed copies. Listeners are attached only when the dialog has a window.
     */
    private void socialShare() {
        View bodyView = LayoutInflater.from(getContext()).inflate(
                R.layout.share_selector, null);
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(bodyView);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);

            ImageView sharePicImageView = (ImageView) bodyView.findViewById(R.id.share_pic);
            ImageView shareFileImageView = (ImageView) bodyView.findViewById(R.id.share_file);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()){
                        case R.id.share_pic:
                            shareFile(false);
                            break;
                        case R.id.share_file:
                            shareFile(true);
                            break;
                    }
                }
            };
            sharePicImageView.setOnClickListener(onClickListener);
            shareFileImageView.setOnClickListener(onClickListener);
        }
    }

    /**
     * Collects a content URI for every selected file that exists, then sends one chooser Intent.
     */
    private void shareFile(boolean isMXFile){
        final ArrayList<Uri> lst=new ArrayList();
        Iterator iter = mapSelStatus_.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            boolean val = (boolean)entry.getValue();
            if (val) {
                String pathName = FileUtils.getMediaStorageDirectory(getContext()) +
                        File.separator + (String)entry.getKey();
                // Renamed copies use the path returned by copyAndRename; if it throws, the
                // original stored file is shared instead.
                if (isMXFile) {
                    try {
                        pathName = FileUtils.copyAndRename((String) entry.getKey());
                    } catch (Exception e) {
                        LogUtils.e("share multi files copy and rename error");
                    }
                }
                File f = new File(pathName);
                if (f.exists()&&f.isFile()) {
                    // The authority is the package name plus ".fileprovider", which must match the
                    // FileProvider authority declared in the manifest.
                    Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", f);
                    // A null URI stops the whole share, not just that file.
                    if (uri == null) {
                        return;
                    } else {
                        lst.add(uri);
                    }
                }
            }
        }
        final Intent intent = new Intent();
        // Two or more URIs go as a list with SEND_MULTIPLE, one goes as a single stream with SEND,
        // and none ends the method without opening a chooser.
        if (lst.size()>1) {
            intent.setAction("android.intent.action.SEND_MULTIPLE");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, lst);
        }else if (lst.size()==1){
            intent.setAction("android.intent.action.SEND");
            intent.putExtra(Intent.EXTRA_STREAM,lst.get(0));
        }else{
            return;
        }
        // The receiving app can read the content URIs only with this grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (isMXFile) {
            intent.setType("application/octet-stream");
        }else {
            intent.setType("image/jpeg");
        }
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.mediaSocialShare)));
    }

    /**
     * Adds or overwrites an entry for every file, so afterwards isAllItemSelected is true, and
     * reports n of n selected.
     */
    private void selectAllFiles() {
        for (String name : fileNames_) {
            mapSelStatus_.put(name, true);
        }

        if (getActivity() instanceof DelegateMediaStatusChanged)
            ((DelegateMediaStatusChanged)getActivity())
                    .onSelChanged(fileNames_.size(), fileNames_.size());

        updateGridView();
    }

    /**
     * Keeps the keys with false values, which isAllItemSelected and getSelectedItemCount both
     * handle.
     */
    private void unselectAllFiles() {
        for (String name : fileNames_) {
            mapSelStatus_.put(name, false);
        }

        if (getActivity() instanceof DelegateMediaStatusChanged)
            ((DelegateMediaStatusChanged)getActivity())
                    .onSelChanged(0, fileNames_.size());

        updateGridView();
    }

    private boolean isAllItemSelected() {
        // The size check matters because untouched files have no entry. For example, 5 files with
        // map {a:true, b:true} contains no false, but 2 is not 5, so the result is false.
        return fileNames_.size() == mapSelStatus_.size() &&
                !mapSelStatus_.containsValue(false);
    }

    private boolean isNoItemSelected() {
        // An empty map counts as nothing selected.
        return !mapSelStatus_.containsValue(true);
    }

    /**
     * Share and delete are disabled when nothing is selected; the select-all button shows the
     * unselect label and icon only when every file is selected. Upload and map buttons are not
     * touched.
     */
    private void updateButtons() {
        if (isNoItemSelected()) {
            btnSocialShare_.setEnabled(false);
            btnDelete_.setEnabled(false);
            btnSelectAll_.setText(R.string.mediaSelectAll);
            Drawable drawable= this.getResources().getDrawable(R.drawable.unselect_all);
            // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set to
            // its natural size first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            btnSelectAll_.setCompoundDrawables(null, drawable,null,null);
        } else {
            btnSocialShare_.setEnabled(true);
            btnDelete_.setEnabled(true);
            if (isAllItemSelected()){
                btnSelectAll_.setText(R.string.mediaUnselectAll);
                Drawable drawable= this.getResources().getDrawable(R.drawable.select_all);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                btnSelectAll_.setCompoundDrawables(null, drawable,null,null);
            } else {
                btnSelectAll_.setText(R.string.mediaSelectAll);
                Drawable drawable= this.getResources().getDrawable(R.drawable.unselect_all);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                btnSelectAll_.setCompoundDrawables(null, drawable,null,null);
            }
        }
    }

    //endregion

    //region Events

    private class MediaMenuClickListener implements View.OnClickListener {

        /**
         * One listener serves all five menu buttons and dispatches on the view id.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.id_btn_media_map:
                    showImagesOnMap();
                    break;

                case R.id.id_btn_upload:
                    uploadFiles();
                    break;

                case R.id.id_btn_social_share:
                    socialShare();
                    break;

                case R.id.id_btn_delete:
                    // Deletion waits for the confirmation dialog; the answer comes back through
                    // onQueryResult with id 1.
                    QueryDialogFragment dlg = QueryDialogFragment.newInstance(
                            1,
                            R.string.deleteMediaYesOrNo,
                            new int[]{R.string.cancel, R.string.mediaDelete},
                            new int[]{R.color.colorButtonNormal, R.color.highlightText});
                    if (null != dlg)
                        dlg.show(getActivity().getSupportFragmentManager(), "deleteMedia");
                    break;

                case R.id.id_btn_select_all:
                    // The button toggles: all selected clears every flag, anything else selects
                    // every file.
                    if (isAllItemSelected()) {
                        unselectAllFiles();
                    }

                    else {
                        selectAllFiles();
                    }

                    updateButtons();
                    break;

                default:
                    break;
            }
        }
    }

    private class MediaItemClickListener
            implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // In normal mode a tap opens MediaSingleActivity at this position with the full name
            // list, and only when the storage directory resolves.
            if (mode_ == MODE_NORMAL) {
                File directory =
                        FileUtils.getMediaStorageDirectory(getActivity());
                if (directory != null) {
                    Intent intent = new Intent(getActivity(), MediaSingleActivity.class);
                    intent.putExtra("mediaWindowFlag", 1);
                    intent.putExtra("mediaIndex", position);
                    intent.putStringArrayListExtra("mediaNameList", fileNames_);
                    startActivityForResult(intent, 297);
                }
            }
            else {
                String name = fileNames_.get(position);
                ImageView v = (ImageView)view.findViewById(R.id.id_photo_selected);
                ImageView vimg = (ImageView)view.findViewById(R.id.id_wallphoto);
                // A missing entry counts as unselected, so the first tap on an untouched file
                // selects it.
                Object val = mapSelStatus_.get(name);
                if (val != null && (boolean)val) {
                    // Only the tapped cell's check mark and alpha change here, with 0.6 alpha
                    // marking selection, instead of redrawing the whole grid.
                    v.setImageResource(R.drawable.uncheck);
                    vimg.setAlpha((float) 1);
                    mapSelStatus_.put(name, false);
                }
                else {
                    v.setImageResource(R.drawable.check);
                    vimg.setAlpha((float) 0.6);
                    mapSelStatus_.put(name, true);
                }

                if (getActivity() instanceof DelegateMediaStatusChanged) {
                    ((DelegateMediaStatusChanged)
                            getActivity()).onSelChanged(getSelectedItemCount(),
                            fileNames_.size());
                }

                updateButtons();
            }
        }
    }

    private class MediaItemLongClickListener
            implements AdapterView.OnItemLongClickListener{
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Long press only acts in normal mode: it selects the pressed file, shows the menu and
            // switches the adapter to selection mode.
            if (mode_ != MODE_SELECTION) {
                String name = fileNames_.get(position);
                mapSelStatus_.put(name, true);

                updateButtons();
                menu_.setVisibility(View.VISIBLE);
                mode_ = MODE_SELECTION;

                if (getActivity() instanceof DelegateMediaStatusChanged) {
                    ((DelegateMediaStatusChanged) getActivity()).onModeChanged(
                            MODE_NORMAL, MODE_SELECTION, fileNames_.size());
                }

                mediaGridViewAdapter_.setMode(MODE_SELECTION);
                updateGridView();
            }

            // Returning true consumes the long press, so the grid does not also deliver an item
            // click for it.
            return true;
        }
    }

    //endregion
    class FragmentMediaHandler extends Handler {

        /**
         * This holds the activity captured in onAttach. Every case below reads it through get().
         */
        private WeakReference<MediaActivity> mActivity;

        public FragmentMediaHandler(MediaActivity activity){
            mActivity = new WeakReference<MediaActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NetworkServiceListener.EVENT_UPDATE:
                    int totalProgress = msg.arg1;
                    int remainedNum = msg.arg2;
                    String name = (String)msg.obj;
                    // Reverses the scaling by 10 done in onProgressUpdate.
                    int progress = totalProgress / 10;
                    String uploadRemained = MagApp.getInstance().getString(R.string.uploadRemained);
                    String messageText = String.format(uploadRemained, remainedNum);
                    // The dialog's title shows the file currently uploading, and the message shows
                    // how many remain.
                    mProgressDialog.setTitle(name);
                    mProgressDialog.setMessage(messageText);
                    mProgressDialog.setMax(100);
                    mProgressDialog.setProgress(progress);
                    // The dialog is updated even in the background, but only shown when it was not
                    // sent there and the activity is not finishing.
                    if (!isBackground&&!mActivity.get().isFinishing()) {
                        mProgressDialog.show();
                    }
                    break;
                case NetworkServiceListener.EVENT_FINISH:
                    int status = msg.arg1;
                    remainedNum = msg.arg2;
                    name = (String) msg.obj;
                    // Each finished file gets its own toast. When remainedNum reaches 0 the dialog
                    // is dismissed, and the completed toast follows only if that last file
                    // succeeded.
                    if (status == MagHttpResponse.FILE_UPLOAD_SUCCESS) {
                        Toast.makeText(mActivity.get(), name + " " +
                                MagApp.getInstance().getString(R.string.uploadSuccess),
                                Toast.LENGTH_SHORT).show();
                        if (remainedNum == 0) {
                            if(!isBackground&&!mActivity.get().isFinishing()) {
                                mProgressDialog.dismiss();
                            }
                            Toast.makeText(mActivity.get(), MagApp.getInstance().getString(R.string.uploadCompleted),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mActivity.get(), name + " " +
                                MagApp.getInstance().getString(R.string.uploadFailed),
                                Toast.LENGTH_SHORT).show();
                        if (remainedNum == 0) {
                            if(!isBackground&&!mActivity.get().isFinishing()) {
                                mProgressDialog.dismiss();
                            }
                        }
                    }
                    break;
                case NetworkServiceListener.EVENT_ADD:
                    Bundle bundle = msg.getData();
                    int newNum = bundle.getInt("newNum");
                    int oldNum = bundle.getInt("oldNum");
                    int sucNum = bundle.getInt("sucNum");
                    int failNum = bundle.getInt("failNum");
                    // All four texts are formatted, but only non-zero counts join the tip,
                    // separated by ", ". For example, counts 3, 0, 2, 0 give newTip, then sucTip.
                    // If all four are zero the toast text is empty.
                    String newTip = String.format(mActivity.get().getResources().getString(R.string.newFilesAdded),newNum);
                    String oldTip = String.format(mActivity.get().getResources().getString(R.string.oldFilesAdded),oldNum);
                    String sucTip = String.format(mActivity.get().getResources().getString(R.string.sucFileAdded),sucNum);
                    String failTip = String.format(mActivity.get().getResources().getString(R.string.failFileAdded),failNum);
                    String tip = "";
                    if (newNum>0){
                        tip = tip+newTip;
                    }
                    if (oldNum>0){
                        if (tip.length()>0){
                            tip = tip+", "+oldTip;
                        }else{
                            tip = oldTip;
                        }
                    }
                    if (sucNum>0){
                        if (tip.length()>0){
                            tip = tip+", "+sucTip;
                        }else{
                            tip = sucTip;
                        }
                    }
                    if (failNum>0){
                        if (tip.length()>0){
                            tip = tip+", "+failTip;
                        }else{
                            tip = failTip;
                        }
                    }
                    // The dialog is reset to 0 and shown again only when both new and old counts
                    // are above zero.
                    if (newNum>0&&oldNum>0){
                        mProgressDialog.setTitle(mActivity.get().getResources().getString(R.string.uploading));
                        mProgressDialog.setMax(100);
                        mProgressDialog.setProgress(0);
                        if(!isBackground&&!mActivity.get().isFinishing()) {
                            mProgressDialog.show();
                        }
                    }
                    Toast.makeText(mActivity.get(), tip, Toast.LENGTH_SHORT).show();
                default:
                    break;
            }
        }
    }
}
