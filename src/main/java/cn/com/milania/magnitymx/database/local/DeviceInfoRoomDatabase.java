/*
 * Holds the single Room database for the local_device table and hands out its DeviceInfoDao.
 * getInstance builds the database on its first call and returns that same instance on every later
 * call.
 */
package cn.com.milania.magnitymx.database.local;

import android.content.Context;
import android.support.annotation.NonNull;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import cn.com.milania.magnitymx.data.DeviceInfo;

@Database(entities = {DeviceInfo.class}, version = 1, exportSchema = false)
public abstract class DeviceInfoRoomDatabase extends RoomDatabase {
    public abstract DeviceInfoDao deviceInfoDao();

    private static DeviceInfoRoomDatabase INSTANCE;
    private static RoomDatabase.Callback onOpenCallback = new RoomDatabase.Callback() {
        @Override
        public void onOpen(@NonNull SupportSQLiteDatabase db) {
            super.onOpen(db);
        }
    };

    // synchronized keeps two threads that both see INSTANCE as null from each building a database.
    // Later calls ignore the context passed in.
    public static synchronized DeviceInfoRoomDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            // Uses the application context so the static instance does not keep the caller's
            // context alive. fallbackToDestructiveMigration drops and recreates the tables when
            // the version changes without a migration, which loses stored devices.
            // allowMainThreadQueries lets the blocking DAO methods run on the UI thread.
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                    DeviceInfoRoomDatabase.class, "local_device")
                    .allowMainThreadQueries()
                    .addCallback(onOpenCallback)
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return INSTANCE;
    }

}
