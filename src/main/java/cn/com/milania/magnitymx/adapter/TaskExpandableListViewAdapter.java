/*
 * Backs an expandable list with a two-level tree of TreeItem groups and children. Row colours show
 * one selected position and which children are marked as captured. setSelectedPos stores the
 * (group, child) pair but does not refresh the view, so the caller must trigger a redraw.
 * setPosCaptured writes 1 into a child's user data, which getChildView reads back to choose the
 * captured colour. getGroup and getChild return null rather than throwing for positions out of
 * range, and getChildrenCount, getChildView and setPosCaptured go through them.
 */
package cn.com.milania.magnitymx.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.milania.magnitymx.MagApp;
import cn.com.milania.magnitymx.R;
import cn.com.milania.magnitymx.task.TreeItem;

import java.util.List;

public class TaskExpandableListViewAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private List<TreeItem> mGroups;
    private int mGroupSelectedColor;
    private int mChildSelectedColor;
    private int mUnselectedColor;
    private int mCapturedColor;

    private int mSelectedGroupPos;
    private int mSelectedChildPos;

    public TaskExpandableListViewAdapter(Context context, List<TreeItem> treeItems) {
        this.mContext = context;
        this.mGroups = treeItems;

        // The four colours are resolved once from the application instance and reused for every
        // row bind.
        mGroupSelectedColor = ContextCompat.getColor(MagApp.getInstance(), R.color.colorTreeGroupItemSelectedColor);
        mChildSelectedColor = ContextCompat.getColor(MagApp.getInstance(), R.color.colorTreeItemSelectedColor);
        mUnselectedColor = ContextCompat.getColor(MagApp.getInstance(), R.color.colorTreeItemUnselectedColor);
        mCapturedColor = ContextCompat.getColor(MagApp.getInstance(), R.color.colorTreeItemCapturedColor);

        // -1 matches no row, so nothing shows as selected at first.
        mSelectedGroupPos = -1;
        mSelectedChildPos = -1;
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        TreeItem item = (TreeItem) getGroup(groupPosition);
        // A position with no group counts as having no children instead of throwing.
        return item == null ? 0 : item.getChilds().size();
    }

    /**
     * Gives the flat row index of a child, counting every child whether or not its group is
     * expanded. Each earlier group adds one row for itself plus its children, and the final +1
     * skips this group's own row. With groups of 2 and 3 children, (1, 0) gives pos = 3, then 3 +
     * 0 + 1 = 4.
     */
    public int getChildrenPosition(int groupPosition, int childPosition) {
        int pos = 0;
        int i = 0;
        while (i < groupPosition) {
            pos += getChildrenCount(i) + 1;
            ++i;
        }
        return pos + childPosition + 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        //prevent access out of bounds
        if (groupPosition < 0 || groupPosition > (mGroups.size() - 1))
            return null;
        return mGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Stays null when either position is out of range, and callers check for null.
        Object result = null;
        TreeItem item = (TreeItem) getGroup(groupPosition);
        if (item != null) {
            List<TreeItem> children = item.getChilds();
            //prevent access out of bounds
            if (childPosition >= 0 && childPosition <= (children.size() - 1))
                result = children.get(childPosition);
        }
        return result;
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        GroupHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.tree_parent, null);
            holder = new GroupHolder();
            holder.layout = convertView.findViewById(R.id.node_layout);
            holder.txt = (TextView) convertView.findViewById(R.id.node_text);
            holder.img = (ImageView) convertView.findViewById(R.id.node_img);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        holder.txt.setText(mGroups.get(groupPosition).getName());

        // The expand icon is shown only for groups with children; resource 0 clears it, so a
        // recycled row drops an icon left from its last group.
        if (getChildrenCount(groupPosition) > 0)
            holder.img.setImageResource(R.drawable.media_expand);
        else
            holder.img.setImageResource(0);

        // A group is highlighted whenever it is the selected group, whatever the selected child
        // position is.
        boolean isSelected = mSelectedGroupPos == groupPosition;
        if (isSelected)
            holder.layout.setBackgroundColor(mGroupSelectedColor);
        else
            holder.layout.setBackgroundColor(mUnselectedColor);

        return convertView;
    }

    /**
     * No notifyDataSetChanged here, so rows keep their old colours until the list is redrawn.
     */
    public void setSelectedPos(int groupPos, int childPos) {
        mSelectedGroupPos = groupPos;
        mSelectedChildPos = childPos;
    }

    /**
     * The captured mark is stored on the TreeItem itself, so it survives view recycling;
     * out-of-range positions are ignored because getChild returns null.
     */
    public void setPosCaptured(int groupPos, int childPos) {
        TreeItem item = (TreeItem) getChild(groupPos, childPos);
        if (item != null) {
            item.setUserData(1);
        }
    }

    public int getSelectedGroupPos() {
        return mSelectedGroupPos;
    }

    public int getSelectedChildPos() {
        return mSelectedChildPos;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ItemHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.tree_child, null);
            holder = new ItemHolder();
            holder.layout = convertView.findViewById(R.id.node_layout);
            holder.txt = (TextView) convertView.findViewById(R.id.node_text);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        TreeItem item = (TreeItem) getChild(groupPosition, childPosition);
        // For an out-of-range position, the recycled row keeps its previous text and colour.
        if (item != null) {
            holder.txt.setText(item.getName());

            boolean isSelected = (mSelectedGroupPos == groupPosition && mSelectedChildPos == childPosition);
            // Missing user data counts as 0 (not captured); any other value is unboxed as an
            // Integer.
            int captured = (item.getUserData() == null) ? 0 : (int) item.getUserData();
            boolean isCaptured = (captured == 1);

            // Selection wins over captured: a child that is both selected and captured shows the
            // selected colour.
            if (isSelected) {
                holder.layout.setBackgroundColor(mChildSelectedColor);
            } else {
                if (isCaptured) {
                    holder.layout.setBackgroundColor(mCapturedColor);
                } else {
                    holder.layout.setBackgroundColor(mUnselectedColor);
                }
            }
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class GroupHolder {
        private View layout;
        private TextView txt;
        private ImageView img;
    }

    private class ItemHolder {
        private View layout;
        private TextView txt;
    }
}
