/*
 * Creates the one-table schema the first time the named database file is opened; version 1 is
 * passed to SQLiteOpenHelper.
 */
package cn.com.milania.magnitymx.util.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds table "file": one row per picture, keyed by file_name, with the camera's serial number,
 * the file's MD5 and its upload status (MagSQLiteUtils.STATUS_ values).
 */
public class MagSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final int VERSION = 1;

    public MagSQLiteOpenHelper(Context context, String name) {
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on file_name makes a second row with the same name fail, unless the insert names
        // a conflict policy.
        db.execSQL("create table if not exists file (device_sn TEXT, file_name TEXT UNIQUE, "
                + "md5 TEXT, upload_status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
