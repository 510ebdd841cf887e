/*
 * Holds the one Room database for cloud devices, built lazily on the first getInstance with the
 * application context and the name from C.Database; cloudDeviceDao gives its DAO.
 */
package cn.com.milania.magnitymx.database.cloud;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import cn.com.milania.magnitymx.C;

/**
 * Raising the version without adding a migration makes fallbackToDestructiveMigration drop and
 * recreate the table; the devices are fetched again at the next login.
 */
@Database(entities = {CloudDevice.class}, version = 1, exportSchema = false)
public abstract class CloudDeviceRoomDatabase extends RoomDatabase {
    public abstract CloudDeviceDao cloudDeviceDao();

    private static CloudDeviceRoomDatabase INSTANCE;

    // Synchronized so concurrent first calls build only one instance. allowMainThreadQueries:
    // PeerDevicePresenter loads the devices on the UI thread.
    public static synchronized CloudDeviceRoomDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            // The application context keeps the shared instance from holding on to any activity
            // passed in.
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                    CloudDeviceRoomDatabase.class, C.Database.CLOUD_DEVICE_DATABASE_NAME)
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return INSTANCE;
    }

}
