/*
 * Shows the online device list as a ListFragment and passes every user action to its presenter.
 * The presenter must be set through setPresenter before onCreateView runs. That method seeds the
 * selection from the activity's intent and any saved state, then starts the presenter. The
 * presenter pushes rows back through updateDeviceListView. onDestroyView stops the presenter,
 * matching the start in onCreateView.
 */
package cn.com.milania.magnitymx.online;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.data.DeviceInfo;
import cn.com.milania.magnitymx.util.FragmentUtils;

import java.util.List;
import java.util.Map;

public class OnlineDeviceFragment extends ListFragment implements IDeviceContract.IView {

    private IDeviceContract.IPresenter mPresenter;
    /**
     * Parallel arrays: each key's value is bound to the view id at the same index. The presenter
     * reads index 0 as the name text and index 1 as the check image.
     */
    private static final String[] ITEM_KEYS = {"text", "img"};
    private static final int[] ITEM_VALS = {R.id.listItemText, R.id.listItemImage};
    private ListView mListView;
    private TextView mSubTitleTextView;

    public OnlineDeviceFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_device_list, container, false);
        mSubTitleTextView = root.findViewById(R.id.textview);

        // A device returned to the activity through its intent becomes the selection only if it is
        // an online device.
        DeviceInfo deviceInfo = (DeviceInfo) FragmentUtils.getResult(getActivity().getIntent());
        if (deviceInfo != null && deviceInfo.isOnlineDevice()) {
            mPresenter.updateSelectedDeviceInfo(deviceInfo);
        }

        // Runs after the intent seeding, so a selection from saved state overrides it.
        mPresenter.loadSelected(savedInstanceState);
        mPresenter.start();
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getListView is available only once the view exists, so the click handler is attached
        // here rather than in onCreateView.
        mListView = getListView();
        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Order matters here. The check marks are redrawn first, the other list is told to
                // drop its selection, and the clicked device is stored. Only then is the live
                // window notified, so it receives the new device and not the old one.
                mPresenter.updateListAdapter(position, parent.getAdapter());
                mPresenter.sendSelChangedMsgToAnotherListFragment();
                mPresenter.updateSelectedDeviceInfo(mPresenter.getSelected(position));
                mPresenter.notifyLiveWindow();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the presenter add the current selection to the state the system keeps.
        mPresenter.saveSelected(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPresenter.stop();
    }

    @Override
    public void setPresenter(IDeviceContract.IPresenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public String[] getAdapterItemKeys() {
        return ITEM_KEYS;
    }

    @Override
    public void updateDeviceListView(List<Map<String, Object>> items) {
        // The subtitle shows the row count, for example 3 for three devices.
        mSubTitleTextView.setText(String.format(getResources().getString(R.string.online_device_subtitle), items.size()));
        // A fresh adapter would scroll the list back to the top, so the first visible row is saved
        // and restored around the swap.
        int pos = mListView.getFirstVisiblePosition();
        SimpleAdapter sa = new SimpleAdapter(getActivity(), items, R.layout.fragment_device_list_item, ITEM_KEYS, ITEM_VALS);
        this.setListAdapter(sa);
        this.mListView.setSelection(pos);
    }

    public void refresh() {
        mPresenter.refresh();
    }
}
