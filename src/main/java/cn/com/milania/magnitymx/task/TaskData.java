/*
 * Holds one parsed task tree: a base name, a flag telling which parser produced it, and a nameless
 * root TreeItem whose children are the parent items, in the order the parsers add them.
 * getParentItems hands out the root's live child list.
 */
package cn.com.milania.magnitymx.task;

import java.util.List;

public class TaskData {
    private String mBaseName;
    private boolean mIsSqliteTask;
    private TreeItem mRootItem;

    public TaskData() {
        mRootItem = new TreeItem();
    }

    public void setSqliteFlag(final boolean isSqliteTask) {
        mIsSqliteTask = isSqliteTask;
    }

    public boolean isSqliteTask() {
        return mIsSqliteTask;
    }

    public String getBaseName() {
        return mBaseName;
    }

    public void setBaseName(final String baseName) {
        mBaseName = baseName;
    }

    public List<TreeItem> getParentItems() {
        return mRootItem.getChilds();
    }

    public void addParent(final TreeItem parent) {
        mRootItem.addChild(parent);
    }
}
