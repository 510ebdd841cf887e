/*
 * Node of a simple ordered tree that keeps both a child list and a next-sibling link. addChild
 * keeps the links in step by pointing the previous last child at the new item, so children can be
 * walked by index or through nextSibling starting from the first child. Equality and hashing use
 * only the name and the id, so children, sibling link and user data play no part.
 */
package cn.com.milania.magnitymx.task;

import java.util.ArrayList;
import java.util.List;

public class TreeItem {
    private List<TreeItem> mChilds;
    private TreeItem mNextSibling;
    private String mName;
    private long mId;
    private Object mUserData;

    public TreeItem() {
        mChilds = new ArrayList<>();
    }

    /**
     * Adds the new node to the end of parent's children; its name stays null and its id stays 0.
     */
    public TreeItem(TreeItem parent) {
        mChilds = new ArrayList<>();
        if (null != parent) {
            parent.addChild(this);
        }
    }

    public TreeItem(final String name, final long id, final Object userData) {
        mChilds = new ArrayList<>();
        mName = name;
        mId = id;
        mUserData = userData;
    }

    public String getName() {
        return mName;
    }

    public void setName(final String name) {
        this.mName = name;
    }

    public long getId() {
        return mId;
    }

    public void setId(final int id) {
        this.mId = id;
    }

    public Object getUserData() {
        return mUserData;
    }

    public void setUserData(final Object userData) {
        this.mUserData = userData;
    }

    public List<TreeItem> getChilds() {
        return mChilds;
    }

    public TreeItem getChild(final int index) {
        return mChilds.get(index);
    }

    public TreeItem nextSibling() {
        return this.mNextSibling;
    }

    /**
     * A null item is ignored. Otherwise the current last child's sibling link is set to the item
     * before the item is appended.
     */
    public void addChild(final TreeItem item) {
        if (null != item) {
            if (mChilds.size() > 0) {
                final TreeItem last = mChilds.get(mChilds.size() - 1);
                last.mNextSibling = item;
            }
            mChilds.add(item);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        boolean bEqual = false;
        if (obj instanceof TreeItem) {
            final TreeItem item = (TreeItem) obj;
            if (item.getName().equals(mName) && item.getId() == mId) {
                bEqual = true;
            }
        }

        return bEqual;
    }

    @Override
    public int hashCode() {
        // Adds the name's hash to the id cast to int, so only the low 32 bits of the id count.
        return mName.hashCode() + (int) mId;
    }
}
