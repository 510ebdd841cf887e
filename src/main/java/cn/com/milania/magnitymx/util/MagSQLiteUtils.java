/*
 * Upload state is stored per file in a "file" table keyed by file_name, with device_sn, md5 and
 * upload_status columns, through a MagDatabaseManager. Most write methods upsert: they look up the
 * row by name, update it if found, and otherwise insert it with "" for unknown text and
 * STATUS_UPLOAD_NOT_DETECT, or the given status. The four-argument insertFile and updateAll call
 * each other, and each call lands in the branch that fits whether the row exists, so they never
 * recurse more than once. query hands out a raw cursor that the caller must close.
 */
package cn.com.milania.magnitymx.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.milania.magnitymx.util.database.MagDatabaseManager;
import cn.com.milania.magnitymx.util.database.MagSQLiteOpenHelper;

public class MagSQLiteUtils {

    /**
     * upload_status values: 0 is the default written by the two-argument insertFile, and -1 is
     * also the value getFileUploadStatus returns when there is no row.
     */
    public static final int STATUS_NOT_UPLOAD = 0; // 未上传
    public static final int STATUS_UPLOADED = 1; // 已上传
    public static final int STATUS_UPLOAD_NOT_DETECT = -1; // 未检测是否已上传成功
    public static final int STATUS_UPLOAD_FAILED = -2; // 上传失败

    private MagDatabaseManager mManager;

    /**
     * The helper for the named database goes to MagDatabaseManager.getInstance, and every method
     * takes its database from that manager.
     */
    public MagSQLiteUtils(Context context, String name) {
        MagSQLiteOpenHelper helper = new MagSQLiteOpenHelper(context, name);
        mManager = MagDatabaseManager.getInstance(helper);
    }

    // 添加记录
    public void insertFile(String device_sn, String file_name) {
        SQLiteDatabase db = mManager.getWritableDatabase();
        // Unlike the four-argument overload, this one does not look up an existing row first; md5
        // is left unset and status is 0.
        String sql = "insert into file (device_sn, file_name, upload_status) values (?, ?, 0)";
        db.execSQL(sql, new Object[] {device_sn, file_name});
    }

    public void insertFile(String device_sn, String file_name, String md5, int upload_status) {
        SQLiteDatabase db = mManager.getWritableDatabase();

        Cursor cursor = db.query("file", null, "file_name = ?", new String[] {file_name}, null, null, null);
        // An existing row goes to updateAll, which queries again, finds it and overwrites md5,
        // device_sn and status.
        if (cursor.moveToNext()) {
            // 记录已存在，更新记录
            updateAll(file_name, md5, device_sn, upload_status);
        } else {
            // 插入新纪录
            String sql = "insert into file (device_sn, file_name, md5, upload_status) values (?, ?, ?, ?)";
            db.execSQL(sql, new Object[] {device_sn, file_name, md5, upload_status});
        }

        if (cursor != null)
            cursor.close();
    }
    // 更新文件上传状态
    public void updateUploadStatus(String file_name, int status) {
        SQLiteDatabase db = mManager.getWritableDatabase();
        Cursor cursor = db.query("file", null, "file_name = ?", new String[] {file_name}, null, null, null);
        if (!cursor.moveToNext()) {
            // A missing row is created with empty device_sn and md5 and the given status.
            insertFile("", file_name, "", status);
        } else {
            String sql = "update file set upload_status = ? where file_name = ?";
            db.execSQL(sql, new Object[] {status, file_name});
        }
        if (cursor != null)
            cursor.close();
    }

    // 更新文件的设备号
    public void updateDeviceSN(String file_name, String device_sn) {
        SQLiteDatabase db = mManager.getWritableDatabase();
        Cursor cursor = db.query("file", null, "file_name = ?", new String[] {file_name}, null, null, null);
        if (!cursor.moveToNext()) {
            // A missing row is created with the given device number, empty md5 and status -1.
            insertFile(device_sn, file_name, "", STATUS_UPLOAD_NOT_DETECT);
        } else {
            String sql = "update file set device_sn = ? where file_name = ?";
            db.execSQL(sql, new Object[] {device_sn, file_name});
        }
        if (cursor != null)
            cursor.close();
    }

    //更新MD5
    public void updateMD5(String file_name, String md5) {
        SQLiteDatabase db = mManager.getWritableDatabase();
        Cursor cursor = db.query("file", null, "file_name = ?", new String[] {file_name}, null, null, null);
        if (!cursor.moveToNext()) {
            // A missing row is created with the given MD5, empty device_sn and status -1.
            insertFile("", file_name, md5, STATUS_UPLOAD_NOT_DETECT);
        } else {
            String sql = "update file set md5 = ? where file_name = ?";
            db.execSQL(sql, new Object[] {md5, file_name});
        }
        if (cursor != null)
            cursor.close();
    }

    // 更新记录
    public void updateAll(String file_name, String md5, String sn, int upload_status) {
        SQLiteDatabase db = mManager.getWritableDatabase();
        Cursor cursor = db.query("file", null, "file_name = ?", new String[] {file_name}, null, null, null);
        // A missing row goes to insertFile, which finds none and inserts it directly, so the two
        // methods do not loop.
        if (!cursor.moveToNext()) {
            insertFile(sn, file_name, md5, upload_status);
        } else {
            String sql = "update file set md5 = ?,device_sn = ?,upload_status = ? where file_name = ?";
            db.execSQL(sql, new Object[] {md5, sn, upload_status, file_name});
        }
        if (cursor != null)
            cursor.close();
    }

    // 删除记录
    public void deleteFile(String file_name) {
        SQLiteDatabase db = mManager.getWritableDatabase();
        Cursor cursor = db.query("file", null, "file_name = ?", new String[] {file_name}, null, null, null);
        // Nothing is executed when no row has this name.
        if (cursor.moveToNext()) {
            String sql = "delete from file where file_name = ?";
            db.execSQL(sql, new Object[] {file_name});
        }
        if (cursor != null)
            cursor.close();
    }

    // 查询记录
    public int getFileUploadStatus(String file_name) {
        SQLiteDatabase db = mManager.getWritableDatabase();
        // Stays -1 when the database is unavailable or no row matches the name.
        int status = STATUS_UPLOAD_NOT_DETECT;
        if (db != null) {
            Cursor cursor = db.query("file", new String[] {"upload_status"},
                    "file_name = ?", new String[] {file_name}, null, null, null);
            if (cursor.moveToNext()) {
                status = cursor.getInt(cursor.getColumnIndex("upload_status"));
                if (cursor != null) {
                    cursor.close();
                }
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                mManager.closeDatabase();
            }
        }

        return status;
    }
    // The caller reads and then closes the returned cursor.
    public Cursor query(String tableName,String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having,
                        String orderBy) {
        // The query runs on the writable database from the manager.
        SQLiteDatabase db = mManager.getWritableDatabase();
        Cursor cursor= db.query(tableName,columns, selection,
                selectionArgs,	groupBy, having, orderBy);

        return cursor;
    }

    public void close() {
        mManager.closeDatabase();
    }
}
