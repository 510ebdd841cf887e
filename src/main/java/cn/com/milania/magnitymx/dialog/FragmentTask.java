/*
 * Shows a task tree in an ExpandableListView and keeps the chosen task in the presenter's
 * LocalConfig. The tree data comes from the presenter when it is already cached; otherwise a
 * ParseDataLoader parses the configured task file, and onLoadFinished stores the result, hands it
 * to the presenter, builds the adapter, attaches click handlers and selects the stored task ids.
 * Clicks write the chosen name and ids to LocalConfig and post UPDATE_TASK_REFIMAGE_OVERLAY on
 * MsgBus. A receiver on MsgBus handles ACTION_UPDATE_TASK_TREE to move the captured and selected
 * marks. setPresenter must be called before the view is built, because initView and onCreateLoader
 * use mPresenter without a null check.
 */
package cn.com.milania.magnitymx.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.adapter.TaskExpandableListViewAdapter;
import cn.com.milania.magnitymx.base.BaseFragment;
import cn.com.milania.magnitymx.data.LocalConfig;
import cn.com.milania.magnitymx.live.ILiveContract;
import cn.com.milania.magnitymx.task.ITaskParser;
import cn.com.milania.magnitymx.task.ParseDataLoader;
import cn.com.milania.magnitymx.task.SqliteTaskParser;
import cn.com.milania.magnitymx.task.TaskData;
import cn.com.milania.magnitymx.task.TreeItem;
import cn.com.milania.magnitymx.util.FileUtils;
import cn.com.milania.magnitymx.util.MsgBus;

import java.io.File;
import java.util.List;

public class FragmentTask extends BaseFragment implements LoaderManager.LoaderCallbacks<TaskData> {

    /**
     * Used both to start the loader and to destroy it, so the two calls must agree.
     */
    private static final int LOADER_ID = 2323;

    private ILiveContract.IPresenter mPresenter;
    private View mRootView;
    /**
     * Set only when initView had to start a parse; when it is null, onDestroyView skips tearing
     * down a loader.
     */
    private Loader mLoader;
    /**
     * Stays null while parsing runs and after a failed parse; the retained instance keeps it
     * across view rebuilds.
     */
    private TaskData mTaskData;

    private ProgressBar mWaitingCursor;
    private TextView mTxtInfo;
    private ExpandableListView mTaskTreeView;
    private TaskExpandableListViewAdapter mAdapter;


    /**
     * Updates the captured and selected positions in the task tree.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "ACTION_UPDATE_TASK_TREE":
                        // No tree while the file is being parsed or after parsing failed.
                        if (mTaskData == null) {
                            break;
                        }
                        boolean isDataChanged = false;
                        // Each extra holds a pair of parent id and child id; a negative child id,
                        // as in {7, -1}, marks the group row itself.
                        long[] capturedIds = intent.getLongArrayExtra("PARAMETER1");
                        if (capturedIds != null) {
                            int[] pos = getItemPosition(capturedIds);
                            if (pos != null && pos.length > 1) {
                                mAdapter.setPosCaptured(pos[0], pos[1]);
                                isDataChanged = true;
                            }
                        }

                        long[] selectedIds = intent.getLongArrayExtra("PARAMETER2");
                        if (selectedIds != null) {
                            int[] pos = getItemPosition(selectedIds);
                            if (pos != null && pos.length > 1) {
                                mAdapter.setSelectedPos(pos[0], pos[1]);
                                // Scrolls so the row one before the adapter's reported position is
                                // at the top, leaving the selected row just below it.
                                mTaskTreeView.setSelection(mAdapter.getChildrenPosition(pos[0], pos[1]) - 1);
                                isDataChanged = true;
                            }
                        }

                        // A single refresh covers both the captured and the selected update.
                        if (isDataChanged) {
                            mAdapter.notifyDataSetChanged();
                        }
                        break;
                }

            }
        }
    };

    @Override
    public Loader<TaskData> onCreateLoader(int id, Bundle args) {
        // The loader parses the file named in the presenter's local config.
        return new ParseDataLoader(getContext(), mPresenter.getLocalConfig().getTaskFileName());
    }

    @Override
    public void onLoadFinished(Loader<TaskData> loader, TaskData data) {
        // Stored even when null, so the receiver ignores tree updates after a failed parse.
        mTaskData = data;
        if (data != null) {
            if (mPresenter != null) {
                mPresenter.setTaskData(data);
            }

            // updateTreeItems must run first because it creates mTaskTreeView and mAdapter, which
            // registerListener and the selection below use.
            updateTreeItems();
            registerListener();
            // Restores the saved selection; ids that match no tree item give null and leave
            // nothing selected.
            int[] pos = getItemPosition(mPresenter.getLocalConfig().getTaskIds());
            if (pos != null && pos.length > 1) {
                mAdapter.setSelectedPos(pos[0], pos[1]);
                mAdapter.notifyDataSetChanged();
                mTaskTreeView.setSelection(mAdapter.getChildrenPosition(pos[0], pos[1]) - 1);
            }
            mTxtInfo.setVisibility(View.GONE);
        } else {
            // On failure the tree stays empty and the message replaces it.
            mTxtInfo.setText(R.string.taskParseFail);
            mTxtInfo.setVisibility(View.VISIBLE);
        }
        mWaitingCursor.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<TaskData> loader) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps mTaskData through configuration changes, so initView can
        // rebuild the tree without parsing again.
        setRetainInstance(true);
        // Registered for the fragment's lifetime rather than its view's, and removed in onDestroy.
        MsgBus.getInstance().register(mReceiver, new String[]{"ACTION_UPDATE_TASK_TREE"});
    }

    @Override
    public void onDestroy() {
        MsgBus.getInstance().unregister(mReceiver);
        super.onDestroy();
    }

    public void setPresenter(ILiveContract.IPresenter presenter) {
        this.mPresenter = presenter;
    }

    @Override
    protected void setBeforeLayout() {

    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_task;
    }

    @Override
    public void onDestroyView() {
        // The loader is stopped and destroyed with the view so its result is not delivered without
        // views; a later initView starts a new load if data is still missing.
        if (mLoader != null) {
            mLoader.stopLoading();
            getLoaderManager().destroyLoader(LOADER_ID);
        }
        super.onDestroyView();
    }

    @Override
    protected void initView(View container, Bundle savedInstanceState) {
        mRootView = container;
        mWaitingCursor = (ProgressBar) container.findViewById(R.id.waiting_cursor);
        mTxtInfo = (TextView) container.findViewById(R.id.txt_info);

        // Three cases: data kept from before, data cached by the presenter, or neither, in which
        // case only the spinner shows and onLoadFinished completes the setup.
        if (mTaskData == null) {
            mTaskData = mPresenter.getTaskData();
            if (mTaskData == null) {
                mWaitingCursor.setVisibility(View.VISIBLE);
                mLoader = getLoaderManager().initLoader(LOADER_ID, null, this);
                return;
            }
        }

        mWaitingCursor.setVisibility(View.GONE);
        mTxtInfo.setVisibility(View.GONE);
        updateTreeItems();
        registerListener();
        int[] pos = getItemPosition(mPresenter.getLocalConfig().getTaskIds());
        if (pos != null && pos.length > 1) {
            mAdapter.setSelectedPos(pos[0], pos[1]);
            mAdapter.notifyDataSetChanged();
            mTaskTreeView.setSelection(mAdapter.getChildrenPosition(pos[0], pos[1]) - 1);
        }
    }

    /**
     * Builds a new adapter on each call, records the data's base name as the task's first name in
     * LocalConfig, and expands every group.
     */
    private void updateTreeItems() {
        mTaskTreeView = (ExpandableListView) mRootView.findViewById(R.id.tree);
        mTaskTreeView.setGroupIndicator(null);
        mAdapter = new TaskExpandableListViewAdapter(getContext(), mTaskData.getParentItems());
        mTaskTreeView.setAdapter(mAdapter);

        LocalConfig localConfig = mPresenter.getLocalConfig();
        localConfig.setTaskFirstName(mTaskData.getBaseName());

        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mTaskTreeView.expandGroup(i);
        }
    }

    private void registerListener() {
        boolean isSqliteTask = mTaskData.isSqliteTask();
        // For a non-Sqlite task a group row is itself the selectable task, stored with ids
        // {groupId, -1}.
        if (!isSqliteTask) {
            mTaskTreeView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    LocalConfig localConfig = mPresenter.getLocalConfig();
                    TreeItem groupItem = (TreeItem) mAdapter.getGroup(groupPosition);

                    localConfig.setTaskLastName(groupItem.getName());
                    localConfig.setTaskIds(new long[]{groupItem.getId(), -1});

                    mAdapter.setSelectedPos(groupPosition, -1);
                    mAdapter.notifyDataSetChanged();

                    MsgBus.getInstance().postMsg("UPDATE_TASK_REFIMAGE_OVERLAY",
                            "PARAMETER1",
                            FileUtils.getCurrentTaskFile(getActivity()).getAbsolutePath());
                    // Returning false lets the ExpandableListView go on to expand or collapse the
                    // group as usual.
                    return false;
                }
            });
        } else {
            // For a Sqlite task group clicks are consumed, so groups neither toggle nor become
            // selected; only child rows choose a task.
            mTaskTreeView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return true;
                }
            });

            mTaskTreeView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    TreeItem childItem = (TreeItem) mAdapter.getChild(groupPosition, childPosition);
                    TreeItem ti = (TreeItem) mAdapter.getChild(groupPosition, childPosition);
                    if (ti != null) {
                        LocalConfig localConfig = mPresenter.getLocalConfig();
                        File file = new File(FileUtils.getTasksStoragePath(getContext()), localConfig.getTaskFileName());
                        String[] names;
                        long[] ids = new long[2];
                        try {
                            ITaskParser parser = new SqliteTaskParser();
                            // parseTask fills ids in place with the pair for the clicked child and
                            // returns names, whose index 1 becomes the task's last name.
                            names = parser.parseTask(file, ti.getId(), ids);
                            if (childItem == null) {
                                return false;
                            }
                        } catch (Exception e) {
                            // Any parse failure returns early, leaving LocalConfig, the selection
                            // and the overlay unchanged.
                            return false;
                        }
                        localConfig.setTaskLastName(names[1]);
                        localConfig.setTaskIds(ids);

                        mAdapter.setSelectedPos(groupPosition, childPosition);
                        mAdapter.notifyDataSetChanged();

                        MsgBus.getInstance().postMsg("UPDATE_TASK_REFIMAGE_OVERLAY",
                                "PARAMETER1",
                                FileUtils.getCurrentTaskFile(getActivity()).getAbsolutePath());
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Finds the group and child indexes for a parent id and child id pair, or null. With parents
     * of ids 10 and 20 and children of 20 having ids 5 and 6, {20, 6} gives {1, 1} and {20, -1}
     * gives {1, -1}; a parent match whose child is not found goes on to scan later parents.
     */
    private int[] getItemPosition(long[] ids) {
        List<TreeItem> parents = mTaskData.getParentItems();
        int parentNum = parents.size();

        for (int i = 0; i < parentNum; i++) {
            TreeItem parent = parents.get(i);
            if (parent.getId() == ids[0]) {
                if (ids[1] < 0) {
                    return new int[]{i, -1};
                }

                List<TreeItem> childs = parent.getChilds();
                int childNum = childs.size();
                for (int j = 0; j < childNum; j++) {
                    TreeItem child = childs.get(j);
                    if (child.getId() == ids[1]) {
                        return new int[]{i, j};
                    }
                }
            }
        }
        return null;
    }
}
