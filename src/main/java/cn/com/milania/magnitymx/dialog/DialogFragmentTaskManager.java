/*
 * Shows the task files kept in the app's task storage folder as a checkable list inside a dialog,
 * and lets the user pick one, toggle the task-enabled and go-to-next switches, reset or delete a
 * task from a context menu, or download the user's tasks from the server. The constructor copies
 * the bundled task assets once per install and lists the folder into mFiles. onCreateView turns
 * mFiles into row maps in mItems behind a SimpleAdapter. Clicks, switches and menu actions report
 * to the hosting activity when it implements ISettingsFeedback, passing mId along. downloadTask
 * runs an RxJava chain that saves each task file, rescans mFiles and appends a row to mItems.
 */
package cn.com.milania.magnitymx.dialog;

import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.data.UserInfo;
import cn.com.milania.magnitymx.http.api.ApiRequest;
import cn.com.milania.magnitymx.http.api.GetUserTaskListResponse;
import cn.com.milania.magnitymx.login.LoginDialog;
import cn.com.milania.magnitymx.login.LoginPresenter;
import cn.com.milania.magnitymx.util.FileUtils;
import cn.com.milania.magnitymx.util.SharedPreferencesUtils;
import cn.com.milania.magnitymx.util.SlideSwitch;
import cn.com.milania.magnitymx.util.ToastUtils;
import cn.com.milania.magnitymx.util.log.LogUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

/**
 * onCreateView reads its arguments without a null check, so instances need the Bundle that
 * newInstance sets.
 */
public class DialogFragmentTaskManager extends DialogFragment {

    private static final String TAG = "TaskManager";

    /**
     * Keys under which newInstance stores the arguments and onCreateView reads them back.
     */
    private static final String ARGS_ID = "id";
    private static final String ARGS_NAME = "ARGS_NAME";
    private static final String ARGS_TASK_ENABLED = "ARGS_TASK_ENABLED";
    private static final String ARGS_GOTONEXT_ENABLED = "ARGS_GOTONEXT_ENABLED";

    /**
     * Action strings sent to ISettingsFeedback; the two int constants double as the context menu
     * item ids.
     */
    public final static String TASK_CHANGED = "task_changed";
    public static final String TASK_RESET = "task_reset";
    public static final int TASK_RESET_INT = 1;
    public static final String TASK_DELETE = "task_delete";
    public static final int TASK_DELETE_INT = 2;
    public static final String TASK_ENABLE_SWITCH = "task_enable";
    public static final String TASK_GOTONEXT_SWITCH = "task_gotonext";

    /**
     * Each row map holds the file name under KEYS[0] and a drawable id under KEYS[1]; this order
     * matches the two view ids given to every SimpleAdapter built here.
     */
    private static final String[] KEYS = {"text", "image"};

    /**
     * Passed back with every callback, so the activity can tell which setting this dialog serves.
     */
    private int mId;
    /**
     * The task name from the arguments; a row whose name equals it is built with the check
     * drawable.
     */
    private String mCheckedTaskName;

    /**
     * Task files from the storage folder; stays null when the folder path is null, in which case
     * onCreateView wires nothing.
     */
    private File[] mFiles;
    private ListView mTasksListView;
    private SlideSwitch mTaskSwitch;
    private SlideSwitch mTaskGotoNextSwitch;
    private ImageView mTaskDownload;
    /**
     * Row maps backing the adapter; rowName reads names from here by position.
     */
    private List<Map<String, Object>> mItems;
    private SimpleAdapter mAdapter;

    private ToastUtils mToastUtils;
    private ApiRequest mApiRequest;
    /**
     * Subscription of the latest download chain, disposed in onDestroy.
     */
    private Disposable mDisposable;

    /**
     * Packs the caller's values into the arguments Bundle so they survive fragment recreation and
     * reach onCreateView.
     */
    public static DialogFragmentTaskManager newInstance(int id, String taskName, boolean taskEnabled, boolean gotoNext) {
        DialogFragmentTaskManager dialog = new DialogFragmentTaskManager();
        Bundle args = new Bundle();
        args.putInt(ARGS_ID, id);
        args.putString(ARGS_NAME, taskName);
        args.putBoolean(ARGS_TASK_ENABLED, taskEnabled);
        args.putBoolean(ARGS_GOTONEXT_ENABLED, gotoNext);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Runs on every instantiation, including recreation by the system. The preference flag limits
     * the asset copy to once, and the flag is committed before copying starts, so later instances
     * skip the copy even if this one throws partway.
     */
    public DialogFragmentTaskManager() {
        File tasksPath = FileUtils.getTasksStoragePath(MagApp.getInstance());

        // check if we need to copy the bundled tasks to the tasks storage path
        if (SharedPreferencesUtils.getInt("tasksCopied", 0) == 0){
            SharedPreferencesUtils.putIntWithCommit("tasksCopied", 1);

            AssetManager am = MagApp.getInstance().getAssets();
            InputStream in = null;
            FileOutputStream out = null;
            // Files are copied in 1024-byte chunks.
            byte[] buffer = new byte[1024];
            int readLen;

            try{
                // Each asset under "tasks" is written to a file of the same name in the storage
                // folder.
                String[] tasks = am.list("tasks");
                for (String task : tasks) {
                    in = am.open("tasks/" + task);
                    out = new FileOutputStream(new File(tasksPath, task));

                    // read returns -1 at end of stream, and only readLen bytes are written, so a
                    // 2500-byte asset goes out as 1024, 1024 and 452 bytes.
                    while((readLen = in.read(buffer)) != -1){
                        out.write(buffer, 0, readLen);
                    }
                    in.close();
                    out.close();
                }
            }catch (IOException e){
                // The loop stops at the first IOException, so assets after it are not copied;
                // whichever streams are still open are closed here.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        // With no storage path, mFiles stays null and the dialog shows its layout without list
        // data.
        if (tasksPath == null) {
            LogUtils.e("Fail to get task");
        } else {
            // The name is lowercased before the checks, so directories and names such as
            // "Demo.PNG" or "x.db-journal" are left out. File.listFiles promises no particular
            // order.
            mFiles = tasksPath.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isDirectory()) return false;

                    String name = file.getName().toLowerCase();
                    return !(name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(
                            ".bmp") || name.endsWith("-journal"));
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_task_selection, container);

        // Called while the view is built, before the dialog gets its content, which a feature
        // request requires.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        // Every view lookup and listener is inside this check, so with mFiles null the fields
        // below stay null.
        if (mFiles != null) {
            mTasksListView = (ListView) view.findViewById(R.id.task_list);
            mTaskSwitch = (SlideSwitch) view.findViewById(R.id.task_switch);
            mTaskGotoNextSwitch = (SlideSwitch) view.findViewById(R.id.task_goto_next_switch);
            mTaskDownload = (ImageView) view.findViewById(R.id.task_download);

            // Lets a long press on a row open onCreateContextMenu.
            registerForContextMenu(mTasksListView);

            LocalConfig localConfig = MagApp.getLocalConfig();

            mToastUtils = new ToastUtils();

            // The login state is checked at click time. When not logged in, a LoginDialog is shown
            // with a LoginPresenter attached, and the download does not start by itself; the user
            // taps again after logging in.
            mTaskDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserInfo userInfo = localConfig.getUserInfo();
                    if (userInfo.isLogin()) {
                        downloadTask();
                    } else {
                        LoginDialog loginDialog = new LoginDialog();
                        FragmentManager fragmentManager = getFragmentManager();
                        // getFragmentManager returns null when the fragment is detached, in which
                        // case no login dialog is shown.
                        if (fragmentManager != null) {
                            loginDialog.show(fragmentManager, LoginDialog.class.getName());
                            new LoginPresenter(loginDialog);
                        }
                    }
                }
            });

            Bundle args = getArguments();
            mId = args.getInt(ARGS_ID);
            mCheckedTaskName = args.getString(ARGS_NAME);
            boolean taskEnabled = args.getBoolean(ARGS_TASK_ENABLED);
            mTaskSwitch.setState(taskEnabled);
            // The list is shown only while tasks are enabled; the task switch listener keeps this
            // in step.
            if (taskEnabled) {
                mTasksListView.setVisibility(View.VISIBLE);
            } else {
                mTasksListView.setVisibility(View.GONE);
            }
            mTaskGotoNextSwitch.setState(args.getBoolean(ARGS_GOTONEXT_ENABLED));

            // generate data
            mItems = new ArrayList<>();

            Map<String, Object> entry;
            // Rows are built in mFiles order; rows for downloads are appended, while mFiles is
            // listed again in the folder's order. Click and context menu handlers take the file
            // name from the row.
            for (File file : mFiles) {
                entry = new HashMap<>();
                // A row gets the check drawable only when its file name equals mCheckedTaskName
                // exactly.
                entry.put(KEYS[0], file.getName());
                if (file.getName().equals(mCheckedTaskName)) {
                    entry.put(KEYS[1], R.drawable.check);
                } else {
                    entry.put(KEYS[1], R.drawable.uncheck);
                }

                mItems.add(entry);
            }

            // generate adapter
            mAdapter = new SimpleAdapter(getContext(), mItems, R.layout.fragment_device_list_item,
                                         KEYS,
                                         new int[]{R.id.listItemText, R.id.listItemImage});
            // SimpleAdapter binds KEYS[0] to listItemText and KEYS[1] to listItemImage for each
            // row.
            mTasksListView.setAdapter(mAdapter);
            mTasksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reports the clicked row's name, moves the check mark to that row, then
                    // closes the dialog.
                    FragmentActivity activity = getActivity();
                    if (activity instanceof ISettingsFeedback) {
                        ((ISettingsFeedback) activity).onDataChanged(mId, TASK_CHANGED, new String[]{rowName(position)});
                    }
                    updateListAdapter(position, mAdapter);

                    dismiss();
                }
            });

            // Opening shows the list and closing hides it; either way the new state goes to the
            // activity under TASK_ENABLE_SWITCH.
            mTaskSwitch.setSlideListener(new SlideSwitch.SlideListener() {
                @Override
                public void open() {
                    mTasksListView.setVisibility(View.VISIBLE);

                    FragmentActivity activity = getActivity();
                    if (activity instanceof ISettingsFeedback) {
                        ((ISettingsFeedback) activity).onFunctionOpened(mId, TASK_ENABLE_SWITCH, true);
                    }
                }

                @Override
                public void close() {
                    mTasksListView.setVisibility(View.GONE);

                    FragmentActivity activity = getActivity();
                    if (activity instanceof ISettingsFeedback) {
                        ((ISettingsFeedback) activity).onFunctionOpened(mId, TASK_ENABLE_SWITCH, false);
                    }
                }
            });

            // This switch only reports its state under TASK_GOTONEXT_SWITCH and changes nothing in
            // the dialog.
            mTaskGotoNextSwitch.setSlideListener(new SlideSwitch.SlideListener() {
                @Override
                public void open() {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof ISettingsFeedback) {
                        ((ISettingsFeedback) activity).onFunctionOpened(mId, TASK_GOTONEXT_SWITCH, true);
                    }
                }

                @Override
                public void close() {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof ISettingsFeedback) {
                        ((ISettingsFeedback) activity).onFunctionOpened(mId, TASK_GOTONEXT_SWITCH, false);
                    }

                }
            });
        }

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // getParentFragment is null when the dialog is shown from an activity, so the instanceof
        // check fails and nothing is forwarded.
        Fragment targetFragment = getParentFragment();
        if (targetFragment instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) targetFragment).onDismiss(dialog);
        }
    }

    @Override
    public void onDestroy() {
        // Disposing before super stops the download chain from touching views and toasts after
        // destruction.
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * SimpleAdapter.getItem returns the row map from mItems, so writing into it changes the data.
     * The loop runs from the last row down; with count 3 and selectIndex 1 it sets rows 2, 1 and 0
     * to uncheck, check and uncheck, and with count 0 it starts at -1 and does nothing.
     */
    private void updateListAdapter(int selectIndex, Adapter adapter) {

        // put different image data for each item
        for (int i = adapter.getCount() - 1; i != -1; i--) {
            HashMap item = (HashMap) adapter.getItem(i);
            if (i == selectIndex) {
                item.put(KEYS[1], R.drawable.check);
            } else {
                item.put(KEYS[1], R.drawable.uncheck);
            }
        }
        // Redraws the rows so the changed drawables show.
        if (adapter instanceof SimpleAdapter) {
            ((SimpleAdapter) adapter).notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The window exists only once the dialog is created, which is why this runs in onStart.
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();

            TypedValue dimValue = new TypedValue();
            // Both dimen resources are read as raw floats, with references resolved, and applied
            // as dim amount and window alpha.
            getResources().getValue(R.dimen.dialog_dim_amount, dimValue, true);
            TypedValue alphaValue = new TypedValue();
            getResources().getValue(R.dimen.dialog_alpha_value, alphaValue, true);
            params.dimAmount = dimValue.getFloat();
            params.alpha = alphaValue.getFloat();
            window.setAttributes(params);

        }
    }

    /**
     * Fetches the task list on the io scheduler, shows a start toast on the main thread, then on
     * io downloads each listed task, saves it under its listed name and rescans the folder, and
     * finally adds a row per saved name on the main thread.
     */
    private void downloadTask(){
        // The server of the login in force now, which may have been made from this dialog.
        String basicUrl = MagApp.getLocalConfig().getServerBasicURL();
        // Kept in a field because the flatMap step below issues each download request through it.
        mApiRequest = new ApiRequest(basicUrl);
        // Each download has its own queue, so names left by a failed one do not shift the next.
        final List<String> downloadTaskNames = new ArrayList<>();
        mApiRequest.userTaskListGetRx()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<GetUserTaskListResponse>() {
                    @Override
                    public void accept(GetUserTaskListResponse data) throws Exception {
                        mToastUtils.showText(getContext(), R.string.task_download_start);
                    }
                })
                .observeOn(Schedulers.io())
                .concatMap(new Function<GetUserTaskListResponse, ObservableSource<GetUserTaskListResponse.Task>>() {
                    @Override
                    public ObservableSource<GetUserTaskListResponse.Task> apply(GetUserTaskListResponse response) throws Exception {
                        // Starting from an empty Observable lets a successful response with no
                        // tasks complete without any download.
                        Observable<GetUserTaskListResponse.Task> observable = Observable.empty();
                        // Only a response with code 200002 yields tasks to download; any other
                        // code fails the download.
                        if (response.getCode() == ApiRequest.GENERAL_GET_SUCCESS) {
                            GetUserTaskListResponse.Data data = response.getData();
                            GetUserTaskListResponse.Task[] taskFileList = data.getTask_file_list();
                            for (GetUserTaskListResponse.Task task : taskFileList){
                                downloadTaskNames.add(task.getName());
                            }

                            if (taskFileList.length != 0) {
                                observable = Observable.fromArray(taskFileList);
                            }
                        } else {
                            throw new IOException(response.getMsg());
                        }

                        return observable;
                    }
                })
                .flatMap(new Function<GetUserTaskListResponse.Task, ObservableSource<ResponseBody>>() {
                    @Override
                    public ObservableSource<ResponseBody> apply(GetUserTaskListResponse.Task task) throws Exception {
                        // Each task becomes one download request by its id.
                        return mApiRequest.userTaskDownloadRx(task.getId());
                    }
                })
                .map(new Function<ResponseBody, String>() {
                    @Override
                    public String apply(ResponseBody responseBody) throws Exception {
                        // The bodies come in list order, one after another, and each takes the
                        // name at the head of the queue; the name goes on to the main thread.
                        String name = downloadTaskNames.remove(0);
                        // The folder is looked up again for each body; when it is null nothing is
                        // saved, yet the name is still returned.
                        File saveDir = FileUtils.getTasksStoragePath(MagApp.getInstance());
                        if (saveDir != null) {
                            try {
                                // The whole body is read into memory before writing.
                                byte[] bytes = responseBody.bytes();
                                File file = new File(saveDir, name);
                                // Names that resolve outside the folder, such as "../x", are
                                // rejected; that IOException and any write error are caught by the
                                // empty catch below, and the name is still returned.
                                if (!isInsideDir(saveDir, file)) {
                                    throw new IOException("Invalid task name: " + name);
                                }
                                FileOutputStream fos = new FileOutputStream(file);
                                fos.write(bytes);
                                fos.close();
                            } catch (Exception e) {

                            }

                            // Refreshes mFiles so a later delete, which rebuilds rows from mFiles,
                            // keeps the files saved here.
                            scanFiles();
                        }
                        return name;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<String>() {
                    @Override
                    public void accept(String name) throws Exception {
                        // Adds a row for the saved task.
                        addAdapterItem(name);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so that onDestroy can end the running download chain.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(String name) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed list request, a non-success code or a failed download request
                        // ends the chain with this single toast.
                        mToastUtils.showText(getContext(), R.string.task_download_failed);
                    }

                    @Override
                    public void onComplete() {
                        // Shown once every listed task has passed through the chain, or right away
                        // when the list was empty.
                        mToastUtils.showText(getContext(), R.string.task_download_finished);
                    }
                });
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. A separator is appended to
     * the folder path so that a sibling such as ".../tasks2/a" does not match a folder
     * ".../tasks".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }

    /**
     * Uses the same filter as the constructor; leaves mFiles as it was when the path is null and
     * does not touch mItems.
     */
    private void scanFiles() {
        File tasksPath = FileUtils.getTasksStoragePath(MagApp.getInstance());
        if (tasksPath != null) {
            mFiles = tasksPath.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isDirectory()) return false;

                    String name = file.getName().toLowerCase();
                    return !(name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(
                            ".bmp") || name.endsWith("-journal"));
                }
            });
        }
    }

    /**
     * Builds the row the same way as onCreateView. contains compares maps by both keys, so
     * downloading a name that already has an equal row adds nothing. A new adapter over mItems is
     * then set on the list.
     */
    private void addAdapterItem(String downloadTaskName){
        Map<String, Object> entry = new HashMap<>();

        entry.put(KEYS[0], downloadTaskName);
        if (downloadTaskName.equals(mCheckedTaskName)) {
            entry.put(KEYS[1], R.drawable.check);
        } else {
            entry.put(KEYS[1], R.drawable.uncheck);
        }
        if (!mItems.contains(entry)){
            mItems.add(entry);
        }

        // generate adapter
        mAdapter = new SimpleAdapter(getContext(), mItems, R.layout.fragment_device_list_item,
                KEYS,
                new int[]{R.id.listItemText, R.id.listItemImage});
        mTasksListView.setAdapter(mAdapter);
    }

    /**
     * Reads mItems, so the name is that of the row shown at this position, whatever order mFiles
     * has.
     */
    private String rowName(int position) {
        return (String) mItems.get(position).get(KEYS[0]);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Both items sit in group 0, ordered 1 and 2, with the ids the listener checks.
        menu.add(0, TASK_RESET_INT, 1, getResources().getString(R.string.taskResetCaptureStatus));
        menu.add(0, TASK_DELETE_INT, 2, getResources().getString(R.string.taskDelete));

        MenuItem.OnMenuItemClickListener itemListener = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The menu info position is the long-pressed row, whose file is acted on.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                        .getMenuInfo();

                boolean consumed = false;
                // The long-pressed row's position, used as an index into mItems.
                int index = info.position;
                FragmentActivity activity = getActivity();

                if (activity instanceof ISettingsFeedback) {
                    if (item.getItemId() == TASK_RESET_INT) {
                        ((ISettingsFeedback) activity).onDataChanged(mId, TASK_RESET, new String[]{rowName(index)});
                        consumed = true;
                    } else if (item.getItemId() == TASK_DELETE_INT) {
                        ((ISettingsFeedback) activity).onDataChanged(mId, TASK_DELETE, new String[]{rowName(index)});

                        // remove data from list and array
                        ArrayList<File> array = new ArrayList<>(Arrays.asList(mFiles));
                        // File equality compares paths, so this removes the entry listFiles gave
                        // for that name inside the same storage folder; if none matches, the array
                        // is unchanged.
                        array.remove(new File(FileUtils.getTasksStoragePath(MagApp.getInstance()), rowName(index)));
                        mFiles = new File[array.size()];
                        array.toArray(mFiles);

                        // generate data
                        mItems = new ArrayList<>();

                        Map<String, Object> entry;
                        for (File file : mFiles) {
                            entry = new HashMap<>();
                            entry.put(KEYS[0], file.getName());
                            if (file.getName().equals(mCheckedTaskName)) {
                                entry.put(KEYS[1], R.drawable.check);
                            } else {
                                entry.put(KEYS[1], R.drawable.uncheck);
                            }

                            mItems.add(entry);
                        }

                        // generate adapter
                        mAdapter = new SimpleAdapter(getContext(), mItems, R.layout.fragment_device_list_item,
                                KEYS,
                                new int[]{R.id.listItemText, R.id.listItemImage});
                        mTasksListView.setAdapter(mAdapter);

                        consumed = true;
                    }
                }

                // Stays false when the activity does not implement ISettingsFeedback or the item
                // id is neither action.
                return consumed;
            }
        };

        // The same listener goes on every item, including any the superclass added.
        for (int i = 0, n = menu.size(); i < n; i++)
            menu.getItem(i).setOnMenuItemClickListener(itemListener);
    }
}
