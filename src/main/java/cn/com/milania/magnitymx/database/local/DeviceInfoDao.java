/*
 * Declares the Room operations on the local_device table: insert or update one DeviceInfo,
 * replacing on conflict, delete every row, and read all rows back as an array.
 */
package cn.com.milania.magnitymx.database.local;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import cn.com.milania.magnitymx.data.DeviceInfo;

@Dao
public interface DeviceInfoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertDeviceInfo(DeviceInfo d);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void updateDeviceInfo(DeviceInfo d);

    @Query("DELETE FROM local_device")
    void flush();

    @Query("SELECT * FROM local_device")
    DeviceInfo[] loadAllDeviceInfo();

}
