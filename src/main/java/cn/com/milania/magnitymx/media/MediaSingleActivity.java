/*
 * Shows the app's stored photos and videos one at a time in a swipeable pager and offers actions
 * on the file shown: share, map, info, delete, set as a task reference, external analysis and
 * upload. The name list and starting index come from saved state or the launching intent, and
 * currentIndex_ is the shared cursor that the page listener, click handler, dialogs and handler
 * all read to pick a file. An upload goes through MagHttpClient, whose callbacks post Messages to
 * MediaSingleHandler; the handler drives a progress dialog and then handleHttpResponse, which
 * records the status in SQLite and rebuilds the pager so the uploaded badges refresh. Setting a
 * reference loads the file through the DDT presenter, re-encodes its bitmap as JPEG and saves a
 * reduced MDT into the tasks directory.
 */
package cn.com.milania.magnitymx.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.milania.coresdk.types.MDT;
import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.login.LoginDialog;
import cn.com.milania.magnitymx.login.LoginPresenter;
import cn.com.milania.magnitymx.server.MagHttpCallback;
import cn.com.milania.magnitymx.server.MagHttpClient;
import cn.com.milania.magnitymx.server.MagHttpClientInterface;
import cn.com.milania.magnitymx.server.MagHttpResponse;
import cn.com.milania.magnitymx.server.ServerResponse;
import cn.com.milania.magnitymx.update.AnalysisDialog;
import cn.com.milania.magnitymx.update.AnalysisPresenter;
import cn.com.milania.magnitymx.util.FileUtils;
import cn.com.milania.magnitymx.util.MagSQLiteUtils;
import cn.com.milania.magnitymx.util.MsgBus;
import cn.com.milania.magnitymx.util.ScreenUtils;
import cn.com.milania.magnitymx.util.Utils;
import cn.com.milania.magnitymx.util.log.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as the view for the DDT presenter and as the result delegate for QueryDialogFragment;
 * onQueryResult receives the answers from the delete and set-reference confirmation dialogs.
 */
public class MediaSingleActivity extends AppCompatActivity implements QueryDialogFragment.DelegateQueryResult, IDDTContract.IView {
    private MediaViewPager viewPager_;
    public static final int MEDIADELETEQUERYID = 1;   // QueryDialog Identify of delete Media
    public static final int MEDIASETREFQUERYID = 2;   // QueryDialog Identify of Set Ref
    /**
     * Same value as MEDIASETREFQUERYID, so a dialog opened with this id is handled by the
     * set-reference case in onQueryResult.
     */
    public static final int MEDIAREPLACEREFQUERYID = MEDIASETREFQUERYID;
    /**
     * These keys are shared by the launching intent's extras and the saved instance state;
     * MEDIAINDEX and MEDIANAME also label the result handed back in onBackPressed and read in
     * onActivityResult.
     */
    public static final String MEDIAINDEX = "mediaIndex";
    public static final String MEDIANAME = "mediaName";
    public static final String MEDIAWINDOWFLAG = "mediaWindowFlag";
    public static final String MEDIANAMELIST = "mediaNameList";
    /**
     * A value of 1 makes the expand menu action simply go back; any other value finishes and opens
     * MediaActivity instead.
     */
    private int mediaWindowFlag_;
    /**
     * Index into fileNames_ of the page on screen; updateMedia, onPageSelected and the delete path
     * keep it current, and every per-file action reads it.
     */
    private int currentIndex_;
    private MagClickListener magClickListener_;
    private Button btnShare_;
    private Button btnMap_;
    private FloatingActionButton btnInfo_;
    private Button btnDel_;
    private Button btnSetReference_;
    private Button btnAnalysis_;
    private Button btnUpload_;
    /**
     * Image view of the page most recently marked primary by the adapter; onActivityResult swaps
     * its bitmap.
     */
    private MediaSingleView mCurrentPageView;
    /**
     * Bare file names resolved against FileUtils.getMediaStorageDirectory; every path in this
     * class is built by joining the directory, File.separator and one of these names.
     */
    private ArrayList<String> fileNames_;
    private ProgressDialog mProgressDialog;
    /**
     * Assigned only inside queryUpload, which instantiateItem calls for each page it builds; the
     * upload click and handleHttpResponse read it directly afterwards.
     */
    private MagSQLiteUtils mMagSQLiteUtils;
    private String mTaskId;
    private static final String TAG = "MediaSingleActivity";
    private IDDTContract.IPresenter mPresenter;
    private boolean isVideo_;
    private MediaSingleHandler mHandler;
    /**
     * Values for Message.what: UPLOAD_START builds the progress dialog, UPLOADING carries a
     * percentage in arg1, UPLOAD_SUCCESS carries any server response in obj and the uploaded page
     * in arg1, and UPLOADED_SUCCESS and UPLOADED_FAILED report a status already stored without
     * uploading again.
     */
    private static final int UPLOAD_START = 1;
    private static final int UPLOAD_SUCCESS = 2;
    private static final int UPLOADING = 3;
    private static final int UPLOADED_SUCCESS=5;
    private static final int UPLOADED_FAILED=6;
    private static final int UPLOAD_FAILED=4;
    /**
     * Shown when an upload request is issued and hidden by handleHttpResponse once a response is
     * handled.
     */
    private View mWaitingCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_single);
        // Saved state takes priority over the intent, so the index and list survive a recreation
        // rather than resetting to the launch values.
        if (savedInstanceState != null) { // 如果存在意外退出事件的保存,恢复
            mediaWindowFlag_ = savedInstanceState.getInt(MEDIAWINDOWFLAG);
            currentIndex_ = savedInstanceState.getInt(MEDIAINDEX);
            fileNames_ = savedInstanceState.getStringArrayList(MEDIANAMELIST);
        } else {
            Intent intent = getIntent();
            // The caller is expected to supply the name list; a missing index or flag defaults to
            // 0.
            if (intent != null) {
                mediaWindowFlag_ = intent.getIntExtra(MEDIAWINDOWFLAG, 0);
                currentIndex_ = intent.getIntExtra(MEDIAINDEX, 0);
                fileNames_ = intent.getStringArrayListExtra(MEDIANAMELIST);
            } else {
                mediaWindowFlag_ = 0;
                currentIndex_ = 0;
                fileNames_ = new ArrayList<>();
                // Without an intent the list is filled by MediaUtils.updateFileList and viewing
                // starts at the first file.
                MediaUtils.updateFileList(this, fileNames_);
            }
        }

        // The title counts from one, so index 2 in a list of five reads "3/5".
        setTitle(getResources().getString(R.string.mediaHouse) + " "
                + Integer.toString(currentIndex_ + 1) + "/" + fileNames_.size());

        btnShare_ = (Button) findViewById(R.id.id_btn_social_share);
        btnMap_ = (Button) findViewById(R.id.id_btn_media_map);
        btnInfo_ = (FloatingActionButton) findViewById(R.id.media_info);
        btnDel_ = (Button) findViewById(R.id.id_btn_media_delete);
        btnSetReference_ = (Button) findViewById(R.id.id_btn_media_reference);
        btnAnalysis_ = (Button) findViewById(R.id.id_btn_media_analysis);
        btnUpload_ = (Button) findViewById(R.id.id_btn_upload);
        mWaitingCursor = findViewById(R.id.waiting_cursor);
        viewPager_ = (MediaViewPager) findViewById(R.id.id_media_viewpager);

        // The adapter builds one page per name, the listener keeps the index and title in step
        // with swipes, and the transformer draws the depth effect; the margin is 30 pixels between
        // pages.
        viewPager_.setAdapter(new MediaPageAdapter());
        viewPager_.addOnPageChangeListener(new MediaPageListener());
        viewPager_.setPageMargin(30);
        viewPager_.setPageTransformer(true, new DepthPageTransformer());

        magClickListener_ = new MagClickListener();
        btnShare_.setOnClickListener(magClickListener_);
        btnMap_.setOnClickListener(magClickListener_);
        btnInfo_.setOnClickListener(magClickListener_);
        btnDel_.setOnClickListener(magClickListener_);
        btnSetReference_.setOnClickListener(magClickListener_);
        btnAnalysis_.setOnClickListener(magClickListener_);
        btnUpload_.setOnClickListener(magClickListener_);

        // Runs after the adapter is set so that setCurrentItem has pages to move to.
        updateMedia(currentIndex_);
        // The presenter is used only by the set-reference path and is stopped and released in
        // onDestroy.
        mPresenter = new DDTPresenter();
        mPresenter.start();
        mPresenter.setView(this);

        // Created on the main thread in onCreate, so the handler's messages are processed on that
        // thread where the dialogs and views can be touched.
        mHandler = new MediaSingleHandler(this);
    }


    // 更新Media信息
    private void updateMedia(int index) {
        // Moves the pager to the index and recomputes isVideo_, which decides whether tapping the
        // image opens a video player.
        currentIndex_ = index;
        viewPager_.setCurrentItem(index);
        // The bounds check leaves isVideo_ unchanged when the index lies beyond the list, for
        // example with an empty list.
        if (currentIndex_ < fileNames_.size()) {
            isVideo_ = MediaUtils.guessMediaTypeBySuffix(fileNames_.get(currentIndex_)) == 1;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The presenter is stopped and dropped before the base class tears the activity down.
        mPresenter.stop();
        mPresenter = null;
        mCurrentPageView = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // 返回指示当前显示图像的index
        Intent intent = new Intent();
        // Hands the caller the index and name of the page on screen so it can scroll to the same
        // file; this needs a non-empty list.
        intent.putExtra(MEDIAINDEX, currentIndex_);
        intent.putExtra(MEDIANAME, fileNames_.get(currentIndex_));
        setResult(RESULT_OK, intent);

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on each return to the foreground, so a file removed by another app while this one
        // was hidden triggers the toast.
        showInfoWhenFileNotExist();
    }

    private void showInfoWhenFileNotExist() {
        // Only warns; the page and the list entry stay in place even when the file is gone.
        File file = new File(FileUtils.getMediaStorageDirectory(this)
                + File.separator + fileNames_.get(currentIndex_));
        if (!file.exists()) {
            Toast.makeText(getApplicationContext(), R.string.fileDeleted, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The three values written here are exactly those read back at the start of onCreate.
        outState.putInt(MEDIAWINDOWFLAG, mediaWindowFlag_); // 保存mediaWindow标识
        outState.putInt(MEDIAINDEX, currentIndex_); // 保存当前media index
        outState.putStringArrayList(MEDIANAMELIST, fileNames_); // 保存Media文件名列表
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.meida_single_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.id_action_media_expand:
                // Calling the base class directly skips this class's onBackPressed, so no result
                // extras are set in this case.
                if (mediaWindowFlag_ == 1) // 当前Single窗口为Expand状态则关闭
                    super.onBackPressed();
                else {
                    // Otherwise this window is closed and the gallery activity is started fresh.
                    finish();
                    Intent intent = new Intent(MediaSingleActivity.this, MediaActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 297 is the request code passed to startActivityForResult by the analysis button, so
            // this handles the analysis app's return.
            case 297:
                if (resultCode == RESULT_OK && data != null) {
                    String pathName = "";
                    int mediaIndex = data.getIntExtra(MEDIAINDEX, -1);
                    // Without an index the result carries a full path, which is split at the last
                    // slash: "/d/media/a.jpg" gives directory "/d/media" and name "a.jpg"; the
                    // name is used only when the directory equals the media storage path.
                    if (mediaIndex < 0) {
                        pathName = data.getStringExtra(MEDIANAME);
                        int idx = pathName.lastIndexOf("/");
                        if (idx < 0) {
                            break;
                        }
                        String mediaPath = pathName.substring(0, idx);
                        String mediaName = pathName.substring(idx + 1);
                        String tmpPath = FileUtils.getMediaStorageDirectory(this).getAbsolutePath();
                        if (!tmpPath.equals(mediaPath)) {
                            break;
                        }
                        // Gives -1 when the name is not in the list, which leaves the view
                        // unchanged.
                        mediaIndex = fileNames_.indexOf(mediaName);

                    }
                    if (mediaIndex != -1) {
                        pathName = FileUtils.getMediaStorageDirectory(this) + File.separator + fileNames_.get(mediaIndex);
                        updateMedia(mediaIndex);
                        // The file is decoded again so the page shows its current content after
                        // the external app has returned.
                        mCurrentPageView.setImageBitmap(decodeBitmap(pathName));
                    }
                }
                break;

            default:
                break;
        }

    }
    @Override
    public void setPresenter(IDDTContract.IPresenter presenter) {

    }

    /**
     * Keeps currentIndex_, isVideo_ and the title in step with swipes and warns when the newly
     * shown file no longer exists.
     */
    private class MediaPageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            currentIndex_ = position;
            isVideo_ = MediaUtils.guessMediaTypeBySuffix(fileNames_.get(position)) == 1;
            setTitle(getResources().getString(R.string.mediaHouse) + " "
                    + Integer.toString(position + 1) + "/" + fileNames_.size());

            showInfoWhenFileNotExist();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    // Adapter of Pagers populated in viewpager

    private class MediaPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return fileNames_.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated page itself as its key, so identity comparison
            // is enough.
            return view == object;
        }

        /**
         * Clearing the bitmap drops the page's reference to it when the pager discards the page.
         */
        private void releaseImageViewResouce(MediaSingleView v) {
            if (v != null)
                v.setImageBitmap(null);
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            View view = (View) object;
            if (view != null) {
                releaseImageViewResouce((MediaSingleView) view
                        .findViewById(R.id.id_img_single));
                container.removeView(view);
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position,
                                   Object object) {
            // Records the primary page's image view so onActivityResult can update whatever is on
            // screen.
            super.setPrimaryItem(container, position, object);
            View view = (View) object;
            if (view != null)
                mCurrentPageView = (MediaSingleView) view
                        .findViewById(R.id.id_img_single);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent; the page is attached to the container just before it is
            // returned.
            View view = getLayoutInflater().inflate(
                    R.layout.include_media_single, null);
            String name = fileNames_.get(position);
            MediaSingleView img = (MediaSingleView) view.findViewById(R.id.id_img_single);

            String path = FileUtils.getMediaStorageDirectory(MediaSingleActivity.this) + File.separator + fileNames_.get(position);
            // Decoded at reduced size by decodeBitmap; a video yields its thumbnail instead.
            img.setImageBitmap(decodeBitmap(path));

            ImageView videoLogo = (ImageView) view.findViewById(R.id.id_video_play_logo);
            // Type 1 marks a video, which gets the play overlay.
            if (MediaUtils.guessMediaTypeBySuffix(name) == 1) {
                videoLogo.setVisibility(View.VISIBLE);
            } else {
                videoLogo.setVisibility(View.INVISIBLE);
            }

            // Image taps go to the shared click listener, where only video pages react; the pager
            // is registered as the view's child-action listener.
            img.setOnClickListener(magClickListener_);
            img.setOnChildActionListener(viewPager_);
            /*-----------------------上传是否成功Logo 开始--------------------------*/
            ImageView uploadedLogo = (ImageView) view.findViewById(R.id.id_photo_uploaded_single);
            // Shows the badge only when the stored status is 1; a failed or unrecorded upload
            // leaves it hidden.
            boolean isUploaded = queryUpload(name);
            if (isUploaded) {
                uploadedLogo.setVisibility(View.VISIBLE);
            } else {
                uploadedLogo.setVisibility(View.INVISIBLE);
            }
            /*-------------------上传是否成功Logo 结束--------------------------*/
            container.addView(view);
            return view;
        }
    }

    /**
     * One listener for all buttons and page images, dispatching on the view id; each action works
     * on the file at currentIndex_.
     */
    private class MagClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.id_btn_social_share:
                    socialShare();
                    break;
                case R.id.id_btn_media_delete: {
                    // Deletion only asks for confirmation here; the file is removed in
                    // onQueryResult once the answer arrives with MEDIADELETEQUERYID.
                    QueryDialogFragment dlgMediaDel = QueryDialogFragment.newInstance(
                            MEDIADELETEQUERYID, R.string.deleteMediaYesOrNo,
                            new int[]{R.string.cancel, R.string.mediaDelete},
                            new int[]{R.color.colorButtonNormal, R.color.highlightText});
                    dlgMediaDel.show(getSupportFragmentManager(), "deleteMedia");
                }
                break;
                case R.id.id_btn_media_map:
                    showMapPosition();
                    break;
                case R.id.id_btn_upload:{
                    // Uploading needs a logged-in user; otherwise a login dialog and a toast are
                    // shown and nothing is sent.
                    if(MagApp.getLocalConfig().getUserInfo().isLogin()){
                        // 获取SD卡中待上传的文件
                        File dir = FileUtils.getMediaStorageDirectory(MediaSingleActivity.this);
                        String name = fileNames_.get(currentIndex_);
                        // 根据文件名查询上传状态, 1:上传成功  -2:上传失败
                        int result = mMagSQLiteUtils.getFileUploadStatus(name);
                        if(result == -2){
                            Message ms = new Message();
                            ms.what = UPLOADED_FAILED;
                            mHandler.sendMessage(ms);
                        }
                        else if (result == 1){
                            Message ms = new Message();
                            ms.what = UPLOADED_SUCCESS;
                            mHandler.sendMessage(ms);
                        } else {
                            File selectFile = new File(dir,name);
                            // Captured now so the response is applied to the uploaded file even if
                            // the user has swiped away before it arrives.
                            final int uploadIndex = currentIndex_;
                            updateUiWhenNetworkPosting();
                            MagHttpClient magHttpClient = new MagHttpClient();
                            MagHttpCallback magHttpCallback = new MagHttpCallback() {
                                @Override
                                public void onResponse(ServerResponse serverResponse, int action) {
                                    MagHttpResponse httpResponse = (MagHttpResponse) serverResponse;
                                    Message msg = new Message();
                                    msg.what = UPLOAD_SUCCESS;
                                    msg.obj = httpResponse;
                                    // arg1 is the page of the uploaded file, even if the user has
                                    // turned to another page since.
                                    msg.arg1 = uploadIndex;
                                    mHandler.sendMessage(msg);
                                }

                                @Override
                                public void onProgressUpdate(double progress) {
                                    Message msg = new Message();
                                    msg.what = UPLOADING;
                                    // The progress value is truncated to a whole percent, so 42.7
                                    // becomes 42 on a dialog whose maximum is 100.
                                    msg.arg1 = (int) progress;
                                    mHandler.sendMessage(msg);
                                }
                            };
                            // Sends the file to the server's root folder; results come back only
                            // through the callbacks above.
                            magHttpClient.uploadSmallFile(selectFile,"/",magHttpCallback);// 上传文件到根目录

                            // The progress dialog is created when this message is handled;
                            // UPLOADING updates handled while no dialog exists are ignored.
                            Message ms = new Message();
                            ms.what = UPLOAD_START;
                            mHandler.sendMessage(ms);
                        }

                    }else {
                        LoginDialog magDialogLogin = new LoginDialog();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        if(fragmentManager != null){
                            magDialogLogin.show(fragmentManager,LoginDialog.class.getName());
                            // The presenter is built around the dialog; this class keeps no
                            // reference to it.
                            new LoginPresenter(magDialogLogin);
                        }
                        Toast.makeText(MediaSingleActivity.this,getString(R.string.uploadNotLogin),Toast.LENGTH_SHORT).show();
                    }

                }break;
                case R.id.media_info:
                    // The dialog receives the seven-entry list from getMediaInfos, whose order is
                    // fixed.
                    DialogFragmentMediaInfo dlgMediaInfo
                            = DialogFragmentMediaInfo.newInstance(getMediaInfos());
                    dlgMediaInfo.show(getSupportFragmentManager(), "dialogFragmentMediaInfo");
                    break;
                case R.id.id_btn_media_reference: {
                    String name = fileNames_.get(currentIndex_);
                    // A valid name has at least three "-" separated fields, a hex first field of 0
                    // or 1, and the task ID as its last field; for "1-D-T9.jpg" the version is 1
                    // and the task is "T9".
                    String[] strExtent = name.split("-");
                    if (strExtent.length < 3) {
                        Toast.makeText(MediaSingleActivity.this, R.string.setReferenceFailForWrongFilename, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    String strTaskID;
                    try {
                        int version = Integer.parseInt(strExtent[0], 16);
                        if ((version > 1) || (version < 0)) {
                            Toast.makeText(MediaSingleActivity.this, R.string.setReferenceFailForWrongFilename, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        strTaskID = strExtent[strExtent.length - 1];
                        if (strTaskID.endsWith(".jpg")) {
                            strTaskID = strTaskID.substring(0, strTaskID.length() - 4);
                        }
                    } catch (Exception e) {
                        Toast.makeText(MediaSingleActivity.this, R.string.setReferenceFailForWrongFilename, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    String strTitle = getResources().getString(R.string.setReferenceYesOrNo);
                    // The task ID fills the format slot of the prompt; the actual save happens in
                    // onQueryResult with MEDIASETREFQUERYID.
                    strTitle = String.format(strTitle, strTaskID);
                    QueryDialogFragment dlgSetRef = QueryDialogFragment.newInstance(
                            MEDIASETREFQUERYID, strTitle,
                            new int[]{R.string.no, R.string.yes},
                            new int[]{R.color.colorButtonNormal, R.color.colorButtonNormal});
                    dlgSetRef.show(getSupportFragmentManager(), "dlgSetRef");
                }
                break;
                case R.id.id_img_single:
                    if (isVideo_) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String pathName = FileUtils.getMediaStorageDirectory(MediaSingleActivity.this) + File.separator + fileNames_.get(currentIndex_);
                        Uri uri = Uri.parse("file:///" + pathName);
                        intent.setDataAndType(uri, "video/*");

                        // Starting only when an activity resolves avoids an exception when no
                        // video player is installed.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case R.id.id_btn_media_analysis:
                    File directory = FileUtils.getMediaStorageDirectory(MediaSingleActivity.this);
                    if (directory != null) {
                        File pathName = new File(directory, fileNames_.get(currentIndex_));
                        String str = "thermoscope://" + pathName.getAbsolutePath();
                        Uri uri = Uri.parse(str);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            // When no app handles the URI, startActivityForResult throws and the
                            // analysis dialog is offered instead.
                            startActivityForResult(intent, 297);
                        } catch (Exception e) {
                            LogUtils.i(e.getMessage());
                            AnalysisDialog dialogFragment_Analysis = new AnalysisDialog();
                            dialogFragment_Analysis.show(getSupportFragmentManager(), AnalysisDialog.class.getName());
                            new AnalysisPresenter(dialogFragment_Analysis);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Gives a depth effect: the page moving left stays normal, while the page coming from the
     * right stays in place underneath, fading and shrinking.
     */
    private class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        public DepthPageTransformer() {
        }

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            MediaSingleView item = (MediaSingleView) view.findViewById(R.id.id_img_single);
            // Position is relative to the page on screen: 0 is centred, -1 is one full page left,
            // 1 is one full page right.
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
                // 从第三屏向第二屏滑动时,第三屏恢复缩放、位移状态
                item.restore();
            } else if (position <= 0) { // [-1,0]
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);
            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);
                // Cancels the pager's own sliding offset so the incoming page stays put; at
                // position 0.5 the alpha is 0.5, the shift is minus half a width and the scale is
                // 0.75 + 0.25 × 0.5 = 0.875.
                view.setTranslationX(pageWidth * -position);
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
                // 从第二屏向第三屏滑动时,第三屏恢复缩放、位移状态
                item.restore();
            }
        }
    }

    /**
     * Decodes in two passes: bounds only first, then pixels at a sample size chosen so the image
     * is no larger than the screen in either direction.
     */
    private Bitmap decodeBitmap(String pathName) {
        BitmapFactory.Options bo = new BitmapFactory.Options();  // 内存中加载图片
        bo.outWidth = 0;
        bo.outHeight = 0;
        bo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, bo);

        // 计算最佳的压缩倍率，需要计算当前的屏幕最大尺寸
        DisplayMetrics dm = ScreenUtils.getScreenSize(this);
        Point p = new Point(dm.widthPixels, dm.heightPixels);
        // Ceiling division: a 4000 × 3000 image on a 1080 × 1920 screen gives wRatio 3999/1080 + 1
        // = 4 and hRatio 2999/1920 + 1 = 2, so inSampleSize is 4.
        int wRatio = (bo.outWidth - 1) / p.x + 1;
        int hRatio = (bo.outHeight - 1) / p.y + 1;
        // An unreadable file with a width of 0 gives (0 - 1)/x + 1 = 1, and the max with 1 keeps
        // the sample size at least 1.
        bo.inSampleSize = Math.max(Math.max(wRatio, hRatio), 1);
        bo.inJustDecodeBounds = false;  // 创建对象
        // 得到这个图片,准备显示
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, bo);
        // 如果非图片则取视频首帧
        if (bitmap == null) {
            // A null result means the file is not a decodable image, so a video thumbnail is
            // tried; this too may be null.
            bitmap = ThumbnailUtils.createVideoThumbnail(pathName, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        return bitmap;
    }

    /**
     * 安卓Share Intent分享图片文件
     */
    private void socialShare() {
        // Shows a two-choice dialog: the picture option shares the image as is, the file option
        // shares a renamed copy as a generic binary.
        View layout = LayoutInflater.from(this).inflate(R.layout.share_selector, null);
        Dialog dialog = new Dialog(this);
        dialog.setContentView(layout);
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // The dialog window is widened to the full screen width and centred after show, once
            // the window exists.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);

            ImageView imagePic = (ImageView) layout.findViewById(R.id.share_pic);
            ImageView imageFile = (ImageView) layout.findViewById(R.id.share_file);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.share_pic:
                            shareFile(false);
                            break;
                        case R.id.share_file:
                            shareFile(true);
                            break;
                        default:
                            break;
                    }
                }
            };
            imagePic.setOnClickListener(listener);
            imageFile.setOnClickListener(listener);
        }
    }

    /**
     * @param isJpgFile true: 以文件形式分享  false: 以图片形式分享
     */
    private void shareFile(boolean isJpgFile) {
        String strType = null;
        String pathName = FileUtils.getMediaStorageDirectory(MediaSingleActivity.this) + File.separator + fileNames_.get(currentIndex_);
        // In file mode the path of the copy from FileUtils.copyAndRename replaces the original; if
        // copying throws, the original path is shared instead and the error is logged.
        if (isJpgFile) {
            strType = "application/octet-stream";
            String newName;
            try {
                newName = FileUtils.copyAndRename(fileNames_.get(currentIndex_));
                pathName = newName;
            } catch (Exception e) {
                LogUtils.e("copy and rename error: " + fileNames_.get(currentIndex_));
            }
        } else {
            strType = "image/*";
        }

        File f = new File(pathName);
        // Only an existing regular file is shared.
        if (f != null && f.isFile()) {
            // The authority must match the FileProvider declared for this package, otherwise no
            // content URI can be built for the file.
            String authority = getPackageName() + ".fileprovider";
            Uri imageUri = FileProvider.getUriForFile(this, authority, f);
            if (imageUri != null) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(strType);
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                // Lets the receiving app read the content URI without any storage permission of
                // its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.mediaSocialShare)));
            }
        }
    }


    // 由文件得到uri后,得到文件的类型
    private String getMimeType(Uri uri) {
        String mimeType = "";
        // Content URIs ask the resolver; anything else falls back to the extension, so a path
        // ending "a.JPG" is looked up as "jpg" and maps to "image/jpeg".
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = getApplicationContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {//如果uri模式为：file//
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    // Expand Map 功能
    private void showMapPosition() {
        String pathName = FileUtils.getMediaStorageDirectory(MediaSingleActivity.this) + File.separator + fileNames_.get(currentIndex_);
        // GPS data is read from the file's JPEG metadata; a null result means there is none.
        Location location = Utils.readGpsFromJpg(pathName);
        if (location != null) {
            //构造地图uri
            String strUri = "geo:" + location.getLatitude() + "," + location.getLongitude() + ","
                    + location.getAltitude() + "?q=mark";
            //利用隐式意图打开地图
            try {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
                // A failure to launch, for example with no map app, is ignored without a message.
                startActivity(it);
            } catch (Exception e) {
            }
        } else {
            Toast.makeText(this, R.string.jpgNoLocationInfo, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns seven entries in a fixed order: type, name, time, size, duration, resolution and
     * directory path; entries that cannot be found stay null, and the dialog reads them by
     * position.
     */
    ArrayList<String> getMediaInfos() {
        ArrayList<String> listMediaInfos = new ArrayList<>();

        String info_type;
        String info_name;
        String info_time = null;
        String info_size = null;
        String info_duration = null;
        String info_reso = null;
        String info_path;
        //info_type 获取
        {
            String name = fileNames_.get(currentIndex_);
            File fileDir = FileUtils.getMediaStorageDirectory(MediaSingleActivity.this);
            String path = fileDir.getAbsolutePath() + File.separator;
            String pathName = path + name;
            info_name = name;
            info_path = path;
            int nRet = MediaUtils.guessMediaTypeBySuffix(name);
            // Type 1 is reported as "1" (video); every other type, including unknown suffixes, is
            // reported as "0".
            info_type = (nRet == 1) ?"1":"0";
            if (nRet == 0) {
                try {
                    ExifInterface exif = new ExifInterface(pathName);
                    // Photos take the EXIF digitized time; a missing tag or unreadable file leaves
                    // the time null for the fallback below.
                    info_time = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                } catch (Exception e) {
                    ;
                }
            } else if (nRet == 1) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(pathName);
                    String w = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String h = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    // A width or height reported as "0" or missing gives no resolution here.
                    if ((w != null) && (h != null) && !"0".equals(w) && !"0".equals(h)) {
                        info_reso = w + " x " + h;
                    }
                    info_duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (info_duration != null) {
                        // Duration arrives in milliseconds: 3725000 ms is 3725 s, so 1 hour, (3725
                        // - 3600)/60 = 2 minutes and 125 - 120 = 5 seconds, giving "01:02:05"; if
                        // parsing throws, the raw millisecond string remains.
                        long iTime = Integer.parseInt(info_duration)/1000;
                        long nHour = iTime/3600;
                        long nMinute = (iTime-3600*nHour)/60;
                        long nSecond = (iTime-3600*nHour)-60*nMinute;
                        info_duration = String.format("%02d:%02d:%02d", nHour, nMinute, nSecond);
                    }
                } catch(Exception e) {
                    ;
                }
            }
            // No branch above sets both time and resolution and none sets size, so this fallback
            // always runs, and inside it each missing value is filled from the file itself.
            if (info_time == null || (info_size == null && info_reso == null)) {
                File f = new File(pathName);
                if (f != null && f.isFile()) {
                    if (info_time == null) {
                        // Falls back to the file's last-modified time, shown in local time.
                        Date dt = new Date(f.lastModified());
                        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        info_time  = ft.format(dt);
                    }

                    if (info_size == null) {
                        DecimalFormat decimal = new DecimalFormat("0.0"); //格式化设置
                        long size = f.length();
                        // Units use powers of 1024 with one decimal: 1536 bytes gives "1.5KB" and
                        // 5,000,000 bytes gives "4.8MB".
                        if (size < 1024L) {
                            info_size = decimal.format(size) + "B";
                        } else if (size < 1048576L) {
                            info_size = decimal.format(((float) size) / 1024) + "KB";
                        } else {
                            info_size = decimal.format(((float) size) / 1048576) + "MB";
                        }
                    }

                    if (info_reso == null) {
                        // The resolution comes from the image bounds and is set only when a size
                        // is returned.
                        Point pt = BitmapUtilities.getBitmapSize(pathName);
                        if (pt != null) {
                            info_reso = pt.x + " x " + pt.y;
                        }
                    }
                }
            }
        }
        //设置类型
        listMediaInfos.add(info_type);
        //设置文件名称
        listMediaInfos.add(info_name);
        //设置文件时间
        listMediaInfos.add(info_time);
        //设空间大小
        listMediaInfos.add(info_size);
        //设置时长
        listMediaInfos.add(info_duration);
        //设置分辨率
        listMediaInfos.add(info_reso);
        //设置详细目录
        listMediaInfos.add(info_path);

        return listMediaInfos;
    }

    @Override
    public void onQueryResult(int result, int id) {
        switch (id) {
            case MEDIASETREFQUERYID: {
                if (result != 1)
                    break;
                // The reference is written into the tasks directory; without that directory
                // nothing happens.
                File dir = FileUtils.getTasksStoragePath(this);
                if (dir == null)
                    break;
                String strName = fileNames_.get(currentIndex_);
                String strTask = "";
                String []strExtent = strName.split("-");
                int nVer = 0;
                try {
                    // A first field that is not hex leaves the version at 0, so the version 0 name
                    // layout is used.
                    nVer = Integer.parseInt(strExtent[0], 16);
                } catch (Exception e) {
                    ;
                }
                StringBuilder  strBuilder = new StringBuilder(256);
                switch(nVer & 0xF) {
                    case 0:
                    {
                        // Version 0 takes the third field from the end as the task and keeps all
                        // but the last two fields plus ".jpg": "0-P-T7-S-E.jpg" gives task "T7"
                        // and name "0-P-T7.jpg".
                        strTask = strExtent[strExtent.length-3];
                        int nLength = strExtent.length-2;
                        for (int nI=0; nI<nLength; nI++) {//剔除中间的日期和taskCode
                            strBuilder.append(strExtent[nI]);
                            strBuilder.append("-");
                        }
                        strBuilder.deleteCharAt(strBuilder.length()-1);
                        strBuilder.append(".jpg");
                    }
                    break;

                    case 1:
                    {
                        // Version 1 takes the last field minus ".jpg" as the task and drops the
                        // first two fields: "1-D-X-T9.jpg" gives task "T9" and name "X-T9.jpg".
                        strTask = strExtent[strExtent.length-1];
                        if (strTask.endsWith(".jpg")) {
                            strTask = strTask.substring(0, strTask.length()-4);
                        }
                        int nLength = strExtent.length;
                        for (int nI=2; nI<nLength; nI++) {//剔除开始的版本号和device code
                            strBuilder.append(strExtent[nI]);
                            strBuilder.append("-");
                        }
                        strBuilder.deleteCharAt(strBuilder.length()-1);
                    }
                    break;

                    // Any other version leaves the task and the name builder empty.
                    default:
                        break;
                }

                File curFile = new File(FileUtils.getMediaStorageDirectory(this), fileNames_.get(currentIndex_));
                MDT mdt = new MDT();
                // The file is parsed into an MDT, its DDT buffer is loaded into the presenter, and
                // the presenter's rendered bitmap becomes the new JPEG part; a failure at either
                // load ends with the wrong-format toast.
                if (!mPresenter.loadMDT(curFile.getAbsolutePath(), mdt)) {
                    Toast.makeText(MediaSingleActivity.this, R.string.setReferenceFailForWrongFileformat, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!mPresenter.loadBufferDDT(mdt.ddtBuf)) {
                    Toast.makeText(MediaSingleActivity.this, R.string.setReferenceFailForWrongFileformat, Toast.LENGTH_SHORT).show();
                    break;
                }
                Bitmap bmp = mPresenter.getBitmap();
                try{
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    // JPEG quality 90; the bytes replace mdt.jpgBuf before saving.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                    mdt.jpgBuf = outStream.toByteArray();
                    outStream.close();
                } catch (Exception e) {
                    LogUtils.e(e.getMessage());
                    Toast.makeText(MediaSingleActivity.this, R.string.setReferenceFail, Toast.LENGTH_SHORT).show();
                    break;
                } finally {
                    // Runs whether compression succeeds or throws, releasing the DDT the presenter
                    // loaded.
                    mPresenter.unloadDDT();
                }

                File file = new File(dir, strBuilder.toString());

                // A reference with the same name is removed before saving; only a
                // SecurityException aborts with a failure toast.
                if (file.exists()) {
                    try {
                        file.delete();
                    } catch (SecurityException e) {
                        Toast.makeText(MediaSingleActivity.this, R.string.setReferenceFail, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }

                // 仅保留jpg/MDT
                mdt.visBuf = null;
                // Sizes are zeroed together with their buffers so the saved MDT describes only the
                // parts it still holds.
                mdt.visSize = 0;
                mdt.txtBuf = null;
                mdt.txtSize = 0;
                mdt.audBuf = null;
                mdt.audSize = 0;
                if (!mPresenter.saveMDT(mdt, file.getAbsolutePath())) {
                    Toast.makeText(MediaSingleActivity.this, R.string.setReferenceFail, Toast.LENGTH_SHORT).show();
                    break;
                }

                // 当前ref为重设的ref
                if (file.equals(FileUtils.getCurrentTaskFile(this))) {
                    // Subscribers of this MsgBus topic receive the new file's absolute path, only
                    // when it is the current task's file.
                    MsgBus.getInstance().postMsg("UPDATE_TASK_REFIMAGE_OVERLAY",
                            "PARAMETER1", file.getAbsolutePath());
                }

                // The success toast names the task taken from the file name above.
                Toast.makeText(MediaSingleActivity.this, String.format(
                        getResources().getString(R.string.setReferenceSucc), strTask), Toast.LENGTH_SHORT).show();
                break;
            }

            case MEDIADELETEQUERYID: {
                if (result != 1)
                    break;

                File file = new File(FileUtils.getMediaStorageDirectory(this), fileNames_.get(currentIndex_));
                // Only a regular file is deleted, and its name leaves the list only when the
                // delete succeeds.
                if (file.isFile()) {
                    if (file.delete()) { // File delete sucess
                        fileNames_.remove(currentIndex_);
                    }
                    if (fileNames_.isEmpty()) { // 空列表,退出页面
                        // With nothing left to show the window closes.
                        finish();
                    } else {
                        // A new adapter rebuilds every page, which is needed because this adapter
                        // keeps the default item positions and would not drop a removed page
                        // otherwise.
                        viewPager_.setAdapter(new MediaPageAdapter()); // 重新压入page
                        // 只允许删除当前位置的图片,跳转到下一张
                        if (currentIndex_ > fileNames_.size() - 1) {
                            currentIndex_ = fileNames_.size() - 1;
                        }
                        viewPager_.setCurrentItem(currentIndex_);
                        showInfoWhenFileNotExist();
                        setTitle(getResources().getString(R.string.mediaHouse) + " "
                                + Integer.toString(currentIndex_ + 1) + "/" + fileNames_.size());
                    }
                }
            }
                break;
        }
    }

    /**
     *  显示请等待光标
     */
    private void updateUiWhenNetworkPosting(){
        // Shown while an upload request is in flight.
        mWaitingCursor.setVisibility(View.VISIBLE);
    }

    /**
     *  隐藏请等待光标
     */
    private void updateUiWhenNetworkPostingFinished(){
        // Hidden as soon as handleHttpResponse handles a response, before any result toast.
        mWaitingCursor.setVisibility(View.GONE);
    }
    /**
     * 数据交互后服务器返回结果解析,提示结果并将上传状态写入数据库;
     *1:成功 ;
     *-2: 失败
     *
     *更新MediaSingleActivity视图
     * @param httpResponse 交互返回的response,主要包括responseCode和payload,前者是http响应码,如408表示请求超时等,后者是交互返回的内容.
     * @param action 上传还是下载动作
     * @param pos 操作的文件名索引
     */
    private void handleHttpResponse(MagHttpResponse httpResponse,int action,int pos){
        // pos is the index captured at upload time, so the status is stored for the uploaded file
        // even after swiping.
        String fileName = fileNames_.get(pos);
        int httpResponseCode = httpResponse.getHttpResponseCode();
        // A non-OK HTTP code marks the file as failed (-2); a status of -1 means no record exists
        // yet, so a row is inserted rather than updated.
        if(httpResponseCode != MagHttpClientInterface.REQUEST_OK) {
            updateUiWhenNetworkPostingFinished();
            int resString = R.string.requestOtherError;
            if(httpResponseCode == MagHttpClientInterface.REQUEST_TIMEOUT){
                resString =R.string.requestTimeout;
            }
            Toast.makeText(MediaSingleActivity.this,resString,Toast.LENGTH_SHORT).show();
            // 更新数据库
            int result = mMagSQLiteUtils.getFileUploadStatus(fileName);
            if(result == -1){
                mMagSQLiteUtils.insertFile("",fileName,"",-2);
            }else {
                mMagSQLiteUtils.updateUploadStatus(fileName,-2);
            }
        } else {
            updateUiWhenNetworkPostingFinished();
            String payload = httpResponse.getPayload();
            try {
                JSONTokener jsonTokener = new JSONTokener(payload);
                // The payload must be a JSON object with code, desc and msg; a missing key makes
                // getString throw, which skips both the toast and the database update.
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                int code = jsonObject.getInt("code");
                jsonObject.getString("desc");
                jsonObject.getString("msg");
                // Codes outside this list show no toast but are still stored as failures below.
                switch(code){
                    case MagHttpResponse.FILE_UPLOAD_SUCCESS:
                        Toast.makeText(MediaSingleActivity.this,R.string.fileUploadSuccess,Toast.LENGTH_SHORT).show();
                        break;
                    case MagHttpResponse.GENERAL_INVALID_DATA:
                        Toast.makeText(MediaSingleActivity.this,R.string.generalInvalidData,Toast.LENGTH_SHORT).show();
                        break;
                    case MagHttpResponse.USER_UNAUTHENTICATED:
                        Toast.makeText(MediaSingleActivity.this,R.string.userUnauthenticated,Toast.LENGTH_SHORT).show();
                        break;
                    case MagHttpResponse.USER_PERMISSION_DENIED:
                        Toast.makeText(MediaSingleActivity.this,R.string.userPermissionDenied,Toast.LENGTH_SHORT).show();
                        break;
                    case MagHttpResponse.FILE_UPLOAD_FAILED:
                        Toast.makeText(MediaSingleActivity.this,R.string.fileUploadFailed,Toast.LENGTH_SHORT).show();
                        break;
                    case MagHttpResponse.FILE_CREATE_DEVICE_NOT_ALLOWED:
                        Toast.makeText(MediaSingleActivity.this,R.string.fileCreateDeviceNotAllowed,Toast.LENGTH_SHORT).show();
                        break;
                    case MagHttpResponse.FILE_USER_STORAGE_SPACE_USED_UP:
                        Toast.makeText(MediaSingleActivity.this,R.string.fileUserStorageSpaceUsedUp,Toast.LENGTH_SHORT).show();
                        break;
                    case MagHttpResponse.SYSTEM_STORAGE_SPACE_USED_UP:
                        Toast.makeText(MediaSingleActivity.this,R.string.systemStorageSpaceUsedUp,Toast.LENGTH_SHORT).show();
                        break;
                }

                // 更新数据库
                int result = mMagSQLiteUtils.getFileUploadStatus(fileName);
                // Only FILE_UPLOAD_SUCCESS stores 1; every other server code stores -2, again
                // inserting when no record exists.
                if(code == MagHttpResponse.FILE_UPLOAD_SUCCESS){
                    if(result == -1){
                        mMagSQLiteUtils.insertFile("",fileName,"",1);
                    }else {
                        mMagSQLiteUtils.updateUploadStatus(fileName,1);
                    }
                }else{
                    if(result == -1){
                        mMagSQLiteUtils.insertFile("",fileName,"",-2);
                    }else {
                        mMagSQLiteUtils.updateUploadStatus(fileName,-2);
                    }
                }

                // 重新压入page以刷新上传状态图标
                viewPager_.setAdapter(new MediaPageAdapter());
                // The adapter is replaced so that every page is re-instantiated and queryUpload
                // redraws the uploaded badge. The page shown stays; scrolling is not animated.
                viewPager_.setCurrentItem(currentIndex_,false);
            } catch (Exception e) {
                LogUtils.e(e.getMessage());
            }
        }
    }

    /**
     * 数据库中辨别当前文件是否之前上传成功过
     * @param fileName 待查询的文件名
     * @return true 上传过  false 没有上传过
     */
    private boolean queryUpload(String fileName){
        // Fetches the shared database helper on first use, which also serves the upload code that
        // reads mMagSQLiteUtils directly.
        boolean result = false;
        if(mMagSQLiteUtils == null){
            mMagSQLiteUtils = MagApp.getmMagSQLiteUtils();
        }
        int code = mMagSQLiteUtils.getFileUploadStatus(fileName);
        // Only status 1 counts as uploaded; -2 (failed) and an absent record both return false.
        if(code == 1){
            result = true;
        }
        return result;
    }

    /**
     * Processes the upload messages on the main thread, where the progress dialog, toasts and
     * pager can be touched.
     */
    @SuppressLint("HandlerLeak")
    class MediaSingleHandler extends Handler {
        private WeakReference<MediaSingleActivity> mActivity;

        public MediaSingleHandler(MediaSingleActivity activity) {
            mActivity = new WeakReference<MediaSingleActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_START:{
                    // A new horizontal dialog from 0 to 100 is built for each upload, titled with
                    // the uploading text and showing the current file's name.
                    mProgressDialog = new ProgressDialog(MediaSingleActivity.this);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置水平进度条
                    String title = getResources().getString(R.string.uploading);
                    mProgressDialog.setTitle(title);//设置对话框标题
                    String content = fileNames_.get(currentIndex_);
                    mProgressDialog.setMessage(content);//设置对话框显示内容
                    mProgressDialog.setMax(100); //设置对话框最大进度值
                    mProgressDialog.setProgress(0);
                    mProgressDialog.show();
                }break;
                case UPLOAD_SUCCESS:{
                    MagHttpResponse httpResponse = (MagHttpResponse) msg.obj;
                    // Applies the response to the page index captured at upload time, then closes
                    // the dialog UPLOAD_START created.
                    handleHttpResponse(httpResponse, 1376768, msg.arg1);
                    mProgressDialog.dismiss();
                }break;
                case UPLOADING:{
                    if(mProgressDialog != null){
                        // Updates only an existing dialog; progress that arrives before one is
                        // shown is dropped.
                        mProgressDialog.setProgress(msg.arg1);
                    }
                }break;
                case UPLOADED_FAILED:{
                    if(mProgressDialog != null){
                        // These messages are sent with arg1 left at 0, so an open dialog from an
                        // earlier upload is reset to zero before the toast.
                        mProgressDialog.setProgress(msg.arg1);
                    }
                    Toast.makeText(MediaSingleActivity.this,getString(R.string.singleFileUploadedFailOrUnqualified),Toast.LENGTH_SHORT).show();
                }break;
                case UPLOADED_SUCCESS:{
                    if(mProgressDialog != null){
                        // As with the failure case, arg1 is 0 here and the toast reports that this
                        // file was already uploaded.
                        mProgressDialog.setProgress(msg.arg1);
                    }
                    Toast.makeText(MediaSingleActivity.this,getString(R.string.singleFileUploadedSuc),Toast.LENGTH_SHORT).show();
                }break;
                default:
                    break;
            }
        }
    }

}
