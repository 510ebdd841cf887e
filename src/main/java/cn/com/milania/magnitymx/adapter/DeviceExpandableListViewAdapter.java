/*
 * Backs an expandable list with the caller's list of DeviceGroup entries, kept and changed in
 * place. A group flagged as a single device has no children and shows a checkbox; any other group
 * expands into its DeviceItem rows. One selected (group, child) pair is held in two fields:
 * setSelected stores it, and each row compares its own position with it to pick the check or
 * uncheck drawable. addData, updateData and removeData edit the list and then call
 * notifyDataSetChanged so visible rows rebind. Rows are inflated only when no recycled view is
 * given, with their child views cached in holder objects stored as view tags.
 */
package cn.com.milania.magnitymx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.device.DeviceGroup;
import cn.com.milania.magnitymx.device.DeviceItem;

import java.util.ArrayList;

    public class DeviceExpandableListViewAdapter extends BaseExpandableListAdapter {

        private static final String TAG = "DeviceAdapter";

        private Context mContext;
        private ArrayList<DeviceGroup> mDeviceGroups;
        /**
         * Both start at -1, which matches no row position, so every checkbox draws unchecked until
         * setSelected is called.
         */
        private int mSelectedGroupPos = -1;
        private int mSelectedChildPos = -1;

        public DeviceExpandableListViewAdapter(Context context, ArrayList<DeviceGroup> deviceGroups) {
            this.mContext = context;
            this.mDeviceGroups = deviceGroups;
        }

        @Override
        public int getGroupCount() {
            return mDeviceGroups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            DeviceGroup group = mDeviceGroups.get(groupPosition);
            // A single-device group reports zero children, so it never expands, and getChild
            // returns null for it.
            return group.isDevice() ? 0 : group.getmDevices().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mDeviceGroups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            DeviceGroup group = mDeviceGroups.get(groupPosition);
            return group.isDevice() ? null : group.getmDevices().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            DeviceGroup group = mDeviceGroups.get(groupPosition);
            GroupHolder holder = null;

            // Only a new row is inflated and has its views looked up; a recycled row gets them
            // back from the holder in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.device_group, null);
                holder = new GroupHolder();
                holder.layout = convertView.findViewById(R.id.groupLayout);
                holder.groupName = (TextView) convertView.findViewById(R.id.groupName);
                holder.groupIndicatorImage =  (ImageView) convertView.findViewById(R.id.groupIndicatorImage);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.deviceCheckBox);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }

            // A single device hides the expand indicator and shows a checkbox, while a real group
            // does the reverse.
            if (group.isDevice()) {
                // Is single device
                holder.groupIndicatorImage.setVisibility(View.GONE);

                holder.checkBox.setVisibility(View.VISIBLE);
                // Only the group position is compared here, so the stored child position has no
                // effect on a single-device row.
                if (mSelectedGroupPos == groupPosition) {
                    holder.checkBox.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check));
                } else {
                    holder.checkBox.setImageDrawable(mContext.getResources().getDrawable(R.drawable.uncheck));
                }
            } else {
                // Is device group
                holder.groupIndicatorImage.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE, so the checkbox still takes up its space in the row
                // layout.
                holder.checkBox.setVisibility(View.INVISIBLE);
            }

            holder.groupName.setText(group.getmName());

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ItemHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.device_item, null);
                holder = new ItemHolder();
                holder.layout = convertView.findViewById(R.id.deviceItemLayout);
                holder.deviceName = (TextView) convertView.findViewById(R.id.deviceName);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.deviceCheckBox);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            // Both positions must match: after setSelected(2, 0), only child 0 of group 2 draws
            // checked.
            if (mSelectedGroupPos == groupPosition && mSelectedChildPos == childPosition) {
                holder.checkBox.setImageDrawable(mContext.getResources().getDrawable(R.drawable.check));
            } else {
                holder.checkBox.setImageDrawable(mContext.getResources().getDrawable(R.drawable.uncheck));
            }

            DeviceItem item = (DeviceItem) getChild(groupPosition, childPosition);

            // When getChild returns null, the name is left unchanged, so a recycled row keeps the
            // text it showed last.
            if (item != null) {
                holder.deviceName.setText(item.getDevice_name());
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        private class ItemHolder {
            private View layout;
            private TextView deviceName;
            private ImageView checkBox;
        }

        private class GroupHolder {
            private View layout;
            private TextView groupName;
            private ImageView groupIndicatorImage;
            private ImageView checkBox;
        }

        /**
         * Passing -1 for either position clears that part of the selection, because no row
         * position is negative.
         */
        public void setSelected(int groupPos, int childPos) {
            mSelectedGroupPos = groupPos;
            mSelectedChildPos = childPos;
            notifyDataSetChanged();
        }

        /**
         * The group is appended at the end, so existing group positions and the stored selection
         * still line up.
         */
        public void addData(DeviceGroup group) {
            mDeviceGroups.add(group);
            notifyDataSetChanged();
        }

        public void updateData(int groupPos, DeviceGroup group) {
            // ArrayList.set throws IndexOutOfBoundsException when groupPos is outside the list.
            mDeviceGroups.set(groupPos, group);
            notifyDataSetChanged();
        }

        public void removeData(int groupPos) {
            // The stored selection is not shifted: after removing group 1, a selection at group 3
            // now marks the row that used to be group 4.
            mDeviceGroups.remove(groupPos);
            notifyDataSetChanged();
        }
}
