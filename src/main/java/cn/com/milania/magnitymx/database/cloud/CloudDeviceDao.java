/*
 * Declares the per-user operations on cloud_device: insert or replace one device, delete all of a
 * user's devices, and load them.
 */
package cn.com.milania.magnitymx.database.cloud;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface CloudDeviceDao {
    /**
     * A row whose (device_id, user_id) is already stored is replaced whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertDevice(CloudDevice d);

    /**
     * Rows of other users stay untouched; deleting for a user with no rows changes nothing.
     */
    @Query("DELETE FROM cloud_device WHERE user_id = :userId")
    void deleteUserDevices(int userId);

    /**
     * Returns an empty array when the user has no devices.
     */
    @Query("SELECT * FROM cloud_device WHERE user_id = :userId")
    CloudDevice[] loadUserDevices(int userId);

}
