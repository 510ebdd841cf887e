/*
 * Pairs the views and presenters for the two device lists. The online list is a flat list
 * addressed by position. The peer list is grouped, so selection takes a group and an item id. Both
 * presenters share the same lifecycle hooks: selection save and restore through a Bundle, a
 * message to the other list, and live-window notification.
 */
package cn.com.milania.magnitymx.online;

import android.os.Bundle;
import android.widget.Adapter;
import android.widget.ExpandableListAdapter;

import cn.com.milania.magnitymx.base.IBasePresenter;
import cn.com.milania.magnitymx.base.IBaseView;
import cn.com.milania.magnitymx.data.DeviceInfo;
import cn.com.milania.magnitymx.device.DeviceGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IDeviceContract {

    /**
     * Presenter for the flat online list, where position is the row index into the current device
     * list.
     */
    interface IPresenter extends IBasePresenter {

        void refresh();
        DeviceInfo getSelected(final int position);
        void sendSelChangedMsgToAnotherListFragment();
        void updateSelectedDeviceInfo(final DeviceInfo info);
        void notifyLiveWindow();
        /**
         * Redraws the check marks in the given adapter so only the row at position appears
         * selected.
         */
        void updateListAdapter(final int position, final Adapter adapter);
        void  saveSelected(Bundle bundle);
        void  loadSelected(Bundle bundle);
    }

    /**
     * View side of the flat list. The item keys it returns must put the text key first and the
     * image key second.
     */
    interface IView extends IBaseView<IPresenter> {

        String[] getAdapterItemKeys();
        void updateDeviceListView(List<Map<String, Object>> items);
    }

    /**
     * Presenter for the grouped peer list, which addresses a device by group and item id.
     */
    interface IPeerPresenter extends IBasePresenter {
        void refresh();
        DeviceInfo getSelected(final int selectedGroup, final int selectedId);
        void sendSelChangedMsgToAnotherListFragment();
        void updateSelectedDeviceInfo(final DeviceInfo info);
        void notifyLiveWindow();
        void updateAdapter(final int selGroupId, final int selItemId, ExpandableListAdapter adapter);
        void  saveSelected(Bundle bundle);
        void  loadSelected(Bundle bundle);
    }

    /**
     * View side of the grouped list. The presenter pushes the full data, or changes to single
     * groups or devices.
     */
    interface IPeerView extends IBaseView<IPeerPresenter> {
        void initData(ArrayList<DeviceGroup> data);
        void addData(DeviceGroup data);
        void removeData(int groupId);
        void updateData(int groupId, DeviceGroup data);
        void refreshData(int groupId, int deviceId);
    }
}
