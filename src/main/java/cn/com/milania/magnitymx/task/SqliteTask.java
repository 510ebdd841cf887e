/*
 * Static data access over one SQLite task database kept in a shared handle. open takes a lock and
 * opens the file read-write, the query and update methods use that handle, and close releases it
 * and the lock. Callers must therefore pair open with close on the same thread and run every
 * lookup in between. Region, Task and Device are plain row holders filled from cursor columns.
 * Most lookups close their cursor on success and on failure, and rethrow errors wrapped in a plain
 * Exception. A missing row yields -1, 0, an empty string, an empty list or null, depending on the
 * method.
 */
package cn.com.milania.magnitymx.task;

import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SqliteTask {
    /**
     * Set by open and cleared by close or by the corruption handler. The query and update methods
     * use it without a null check, so they need a successful open before they run.
     */
    private static SQLiteDatabase mDb;
    /**
     * Held from open until close, so open/close sessions on different threads run one after
     * another. ReentrantLock throws IllegalMonitorStateException if a thread other than the opener
     * calls unlock.
     */
    private static ReentrantLock mLock = new ReentrantLock();


    /**
     * Row of the region table; a region points to its parent through the parent id, which
     * findRegionByParentId and regionParentIs query.
     */
    public static class Region {
        private long mId;
        private long mVoltageId;
        private long mParentId;
        private String mName;

        public Region(long id, long voltageId, long parentId, String name) {
            mId = id;
            mVoltageId = voltageId;
            mParentId = parentId;
            mName = name;
        }

        public long getId() {
            return mId;
        }

        public long getVoltageId() {
            return mVoltageId;
        }

        public long getParentId() {
            return mParentId;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * Row of the task table; capture status is the column that updateCaptureStatus and
     * resetCaptureStatus write.
     */
    public static class Task {
        private long mId;
        private long mRegionId;
        private long mDeviceId;
        private long mPhaseId;
        private long mPartId;
        private int mCaptureStatus;

        public Task(long id, long regionId, long deviceId, long phaseId, long partId, int captureStatus) {
            mId = id;
            mRegionId = regionId;
            mDeviceId = deviceId;
            mPhaseId = phaseId;
            mPartId = partId;
            mCaptureStatus = captureStatus;
        }

        public long getId() {
            return mId;
        }

        public long getRegionId() {
            return mRegionId;
        }

        public long getDeviceId() {
            return mDeviceId;
        }

        public long getPhaseId() {
            return mPhaseId;
        }

        public long getPartId() {
            return mPartId;
        }

        public int getCaptureStatus() {
            return mCaptureStatus;
        }
    }

    /**
     * Row of the device table as read by findDevice.
     */
    public static class Device {
        private long mId;
        private long mDeviceTypeId;
        private long mVoltageId;
        private String mName;

        public Device(long id, long deviceTypeId, long voltageId, String name) {
            mId = id;
            mDeviceTypeId = deviceTypeId;
            mVoltageId = voltageId;
            mName = name;
        }

        public long getId() {
            return mId;
        }

        public long getDeviceTypeId() {
            return mDeviceTypeId;
        }

        public long getVoltageId() {
            return mVoltageId;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * Ids below 1 return false without touching the database. Otherwise true is returned whether
     * or not a row matched, and execSQL errors propagate to the caller.
     */
    public static boolean updateCaptureStatus(long taskId, int status) {
        if (taskId < 1) {
            return false;
        }

        mDb.execSQL("UPDATE task SET capture_status=" + status + " WHERE id=" + taskId);

        return true;
    }

    public static void resetCaptureStatus() {
        // Clears capture status on every task row.
        mDb.execSQL("UPDATE task SET capture_status=0");
    }

    /**
     * Finds the task that follows taskId by its order column rather than by id: it reads the
     * task's order value, then the id with the smallest larger order. For orders 1, 2, 3 on ids
     * 10, 11, 12, taskId 11 gives 12 and taskId 12 gives -1. A missing task, an order below 1, no
     * later task or a next id below 1 also give -1.
     */
    public static long getNextTaskId(long taskId) throws Exception {
        Cursor c = null;
        try {
            long next = -1;
            // The column name order is a reserved SQL word, so it is quoted with backticks here
            // and in the second query.
            c = mDb.rawQuery("SELECT `order` FROM task WHERE id=" + taskId, null);
            if (c.getCount() > 0) {
                if (c.moveToNext()) {
                    int order = c.getInt(c.getColumnIndex("order"));
                    // Closed before c is reused for the second query.
                    c.close();
                    if (order < 1) {
                        return next;
                    }
                    c = mDb.rawQuery("SELECT id FROM task WHERE `order` > " + order + " ORDER BY `order` LIMIT 1", null);
                    if (c.getCount() > 0) {
                        if (c.moveToNext()) {
                            next = c.getLong(0);
                            c.close();
                            if (next < 1) {
                                return -1;
                            }
                        }
                    }
                }
            }
            c.close();
            return next;
        } catch (Exception ex) {
            if (c != null) {
                c.close();
            }

            throw new Exception(ex);
        }

    }


    public static boolean open(File dataFile) {
        // Taken before opening and released only by close, so close must follow every open,
        // including one that returns false or throws.
        mLock.lock();

        mDb = SQLiteDatabase.openDatabase(dataFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE, new DatabaseErrorHandler() {
            @Override
            public void onCorruption(SQLiteDatabase dbObj) {
                // On corruption, the database is closed and the shared handle cleared, so later
                // queries fail until the next open.
                if (dbObj != null) {
                    dbObj.close();
                    mDb = null;
                }

            }
        });

        if (mDb != null) {
            mDb.disableWriteAheadLogging();
        }

        return mDb != null;
    }

    /**
     * Skips the close when no database is open but always unlocks, so call it exactly once per
     * open, from the thread that opened.
     */
    public static void close() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }

        mLock.unlock();
    }

    /**
     * Appends the children of region id to the caller's list without clearing it first. Columns
     * are read by position, which assumes the table order id, name, voltage id, parent id.
     */
    public static void findRegionByParentId(long id, List<Region> regions) throws Exception {
        Cursor c = null;
        try {
            c = mDb.rawQuery("SELECT * FROM region WHERE parent_id=" + id, null);

            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    Region r = new Region(c.getLong(0), c.getLong(2), c.getLong(3), c.getString(1));
                    regions.add(r);
                }
            }
            c.close();
        } catch (Exception ex) {
            if (c != null) {
                c.close();
            }

            throw new Exception(ex);
        }
    }

    /**
     * Same query and column mapping as the overload above, but returns a new list, which is empty
     * when id has no children.
     */
    public static List<Region> findRegionByParentId(long id) throws Exception {
        List<Region> regions = new ArrayList<>();
        Cursor c = null;
        try {
            c = mDb.rawQuery("SELECT * FROM region WHERE parent_id=" + id, null);

            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    Region r = new Region(c.getLong(0), c.getLong(2), c.getLong(3), c.getString(1));
                    regions.add(r);
                }
            }
            c.close();
            return regions;
        } catch (Exception ex) {
            if (c != null) {
                c.close();
            }

            throw new Exception(ex);
        }
    }

    /**根据输入regionid返回对应的region结构
     */
    public static Region findRegionByRegionId(long id) throws Exception {
        List<Region> regions = new ArrayList<>();
        Cursor c = null;
        try {
            c = mDb.rawQuery("SELECT * FROM region WHERE id=" + id, null);

            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    Region r = new Region(c.getLong(0), c.getLong(2), c.getLong(3), c.getString(1));
                    regions.add(r);
                }
            }
            c.close();
            // Null when no region has this id.
            return (regions!=null && !regions.isEmpty())? regions.get(0):null; //唯一对应
        } catch (Exception ex) {
            if (c != null) {
                c.close();
            }

            throw new Exception(ex);
        }
    }


    /**
     * Looks up a voltage id by exact name, passed as a bound argument; returns -1 when no row
     * matches.
     */
    public static long findVoltage(String voltage) throws Exception {
        long id = -1;
        Cursor c = null;
        try {
            c = mDb.rawQuery("SELECT id FROM voltage WHERE name=?", new String[]{voltage});

            if (c.getCount() > 0) {
                if (c.moveToNext()) {
                    id = c.getLong(0);
                }
            }
            c.close();
            return id;
        } catch (Exception ex) {
            if (c != null) {
                c.close();
            }

            throw new Exception(ex);
        }
    }

    /**
     * Reverse of the overload above: returns the name for an id, or an empty string when none
     * matches.
     */
    public static String findVoltage(long id) throws Exception {
        String name = "";
        Cursor c = null;
        try {
            c = mDb.rawQuery("SELECT name FROM voltage WHERE id=" + id, null);

            if (c.getCount() > 0) {
                if (c.moveToNext()) {
                    name = c.getString(0);
                }
            }
            c.close();
            return name;
        } catch (Exception ex) {
            if (c != null) {
                c.close();
            }

            throw new Exception(ex);
        }
    }

    /**
     * Shared by every task query. Expects each row's first six columns to be id, region id, device
     * id, phase id, part id and capture status, in that order.
     */
    private static List<Task> findTaskInternal(String sql) throws Exception {
        List<Task> tasks = new ArrayList<>();
        Cursor c = null;
        try {
            c = mDb.rawQuery(sql, null);
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    Task t = new Task(c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getInt(5));
                    tasks.add(t);
                }
            }
            c.close();
            return tasks;
        } catch (Exception ex) {
            if (c != null) {
                c.close();
            }

            throw new Exception(ex);
        }
    }

    public static List<Task> findTaskByRegionId(long id) throws Exception {
        // Tasks of one region, sorted by their order column.
        return findTaskInternal("SELECT * FROM task WHERE region_id=" + id + " ORDER BY `order`");
    }

    /**
     * True only when region id exists with parentId as its direct parent. Query errors are
     * swallowed and also give false.
     */
    public static boolean regionParentIs(long id, long parentId) {
        boolean isChild = false;
        Cursor c = null;
        try {
            c = mDb.rawQuery("SELECT id FROM region WHERE id=" + id + " AND parent_id=" + parentId, null);
            if (c.getCount() > 0) {
                c.close();
                isChild = true;
            } else {
                c.close();
            }
        } catch (Exception ex) {
            if (c != null) {
                c.close();
            }
        }

        return isChild;
    }

    public static List<Task> findTasksByOrder() throws Exception {
        return findTaskInternal("SELECT * FROM task ORDER BY `order`");
    }

    /**
     * Returns the single matching row, or null when the id is absent.
     */
    public static Task findTaskByTaskId(long id) throws Exception {
        List<Task> tasks = findTaskInternal("SELECT * FROM task WHERE id=" + id + " LIMIT 1");

        return (tasks==null || tasks.isEmpty())? null:tasks.get(0);
    }

    /**
     * Returns 0, not -1, when the task table is empty.
     */
    public static long findFirstTaskIdByOrder() throws Exception {
        long firstTaskId = 0;
        Cursor c = null;
        try {
            c = mDb.rawQuery("SELECT id FROM task ORDER BY `order` LIMIT 1", null);

            if (c.getCount() > 0) {
                if (c.moveToNext()) {
                    firstTaskId = c.getLong(0);
                }
            }
            c.close();
            return firstTaskId;
        } catch (Exception ex) {
            if (c != null) {
                c.close();
            }

            throw new Exception(ex);
        }
    }

    /**
     * Columns are selected by name, so positions 0–2 are name, device type id and voltage id.
     * Returns null when the id is absent.
     */
    public static Device findDevice(long id) throws Exception {
        Device device = null;
        Cursor c = null;
        try {
            c = mDb.rawQuery("SELECT name, devicetype_id, voltage_id FROM device WHERE id=" + id, null);

            if (c.getCount() > 0) {
                if (c.moveToNext()) {
                    device = new Device(id, c.getLong(1), c.getLong(2), c.getString(0));
                }
            }
            c.close();
            return device;
        } catch (Exception ex) {
            if (c != null) {
                c.close();
            }

            throw new Exception(ex);
        }
    }

    /**
     * findPhase, findPart and findDeviceType share one shape: they return the name column for an
     * id, or an empty string when no row matches.
     */
    public static String findPhase(long id) throws Exception {
        String name = "";
        Cursor c = null;
        try {
            c = mDb.rawQuery("SELECT name FROM phase WHERE id=" + id, null);

            if (c.getCount() > 0) {
                if (c.moveToNext()) {
                    name = c.getString(0);
                }
            }
            c.close();
            return name;
        } catch (Exception ex) {
            if (c != null) {
                c.close();
            }

            throw new Exception(ex);
        }
    }

    public static String findPart(long id) throws Exception {
        String name = "";
        Cursor c = null;
        try {
            c = mDb.rawQuery("SELECT name FROM part WHERE id=" + id, null);

            if (c.getCount() > 0) {
                if (c.moveToNext()) {
                    name = c.getString(0);
                }
            }
            c.close();
            return name;
        } catch (Exception ex) {
            if (c != null) {
                c.close();
            }

            throw new Exception(ex);
        }
    }

    public static String findDeviceType(long id) throws Exception {
        String name = "";
        Cursor c = null;
        try {
            c = mDb.rawQuery("SELECT name FROM device_type WHERE id=" + id, null);

            if (c.getCount() > 0) {
                if (c.moveToNext()) {
                    name = c.getString(0);
                }
            }
            c.close();
            return name;
        } catch (Exception ex) {
            if (c != null) {
                c.close();
            }

            throw new Exception(ex);
        }
    }
}
