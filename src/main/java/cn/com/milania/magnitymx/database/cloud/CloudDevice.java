/*
 * Room entity for the cloud_device table: each field maps to one column, with is_online stored as
 * an integer and the three text columns nullable.
 */
package cn.com.milania.magnitymx.database.cloud;

import androidx.room.ColumnInfo;
import androidx.room.Entity;

/**
 * One device of one cloud user. The key is (device_id, user_id), so a device shared by several
 * users is stored once per user.
 */
@Entity(tableName = "cloud_device", primaryKeys = {"device_id", "user_id"})
public class CloudDevice {

    @ColumnInfo(name = "device_id")
    public int deviceId;
    @ColumnInfo(name = "user_id")
    public int userId;
    @ColumnInfo(name = "name")
    public String name;
    @ColumnInfo(name = "serial_number")
    public String serialNumber;
    @ColumnInfo(name = "label")
    public String label;
    @ColumnInfo(name = "is_online")
    public boolean isOnline;

    // loadUserDevices builds each row through this constructor with arguments in this order, so
    // changing its parameters means changing that call too.
    public CloudDevice(int deviceId, int userId, String name, String serialNumber, String label,
                       boolean isOnline) {
        this.deviceId = deviceId;
        this.userId = userId;
        this.name = name;
        this.serialNumber = serialNumber;
        this.label = label;
        this.isOnline = isOnline;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public String getName() {
        return name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
