/*
 * A process-wide singleton that hands out one SQLiteDatabase and counts its holders under the
 * instance lock, so every getWritableDatabase needs a matching closeDatabase.
 */
package cn.com.milania.magnitymx.util.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One database shared by the UI thread and the workers. Each getWritableDatabase counts as an
 * open and each closeDatabase as a close; the database is closed only when no open is left, so a
 * close never pulls it from under another holder. A later getWritableDatabase reopens it.
 */
public class MagDatabaseManager {
    private static MagDatabaseManager sInstance;

    private final SQLiteOpenHelper mHelper;
    private SQLiteDatabase mDatabase;
    private int mOpenCounter = 0;

    private MagDatabaseManager(SQLiteOpenHelper helper) {
        mHelper = helper;
    }

    /**
     * The helper of the first call is kept.
     */
    public static synchronized MagDatabaseManager getInstance(SQLiteOpenHelper helper) {
        if (sInstance == null) {
            sInstance = new MagDatabaseManager(helper);
        }
        return sInstance;
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        // The handle is reopened when it was never opened or was closed outside this class.
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = mHelper.getWritableDatabase();
        }
        mOpenCounter++;
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        if (mOpenCounter > 0) {
            // Example: two opens bring the count to 2. The first close leaves 1 and the database
            // open; the second brings it to 0 and closes it. An unmatched close keeps the count at
            // 0.
            mOpenCounter--;
        }
        if (mOpenCounter == 0 && mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }
}
