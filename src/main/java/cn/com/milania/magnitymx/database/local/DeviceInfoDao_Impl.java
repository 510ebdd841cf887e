/*
 * Implements DeviceInfoDao against a RoomDatabase by mapping each DeviceInfo to the 21 columns of
 * local_device and back. The constructor builds one insertion adapter, one update adapter and one
 * shared delete statement, all tied to the same database and reused by every call. Each write runs
 * inside a transaction that commits only when the statement finishes without throwing. The read
 * resolves column indices by name, fills a preallocated array from a cursor, and closes the cursor
 * afterward.
 */
package cn.com.milania.magnitymx.database.local;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import cn.com.milania.magnitymx.data.DeviceInfo;

public final class DeviceInfoDao_Impl implements DeviceInfoDao {
  /**
   * Database that every adapter and statement below is attached to; it also opens and ends the
   * transaction around each write.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DeviceInfo> __insertionAdapterOfDeviceInfo;

  private final EntityDeletionOrUpdateAdapter<DeviceInfo> __updateAdapterOfDeviceInfo;

  private final SharedSQLiteStatement __preparedStmtOfFlush;

  public DeviceInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceInfo = new EntityInsertionAdapter<DeviceInfo>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes SQLite delete any existing row that conflicts on a unique or
        // primary key before inserting, so saving a device whose key is already stored overwrites
        // that row instead of failing.
        return "INSERT OR REPLACE INTO `local_device` (`name`,`serial_number`,`is_online`,`is_cloud`,`terminal_ip`,`controller_ip`,`mac`,`communication_type`,`usb_type`,`mWidthPixels`,`mHeightPixels`,`cam_name`,`cam_user`,`cam_pwd`,`cam_cmd_port`,`cam_img_port`,`cloud_ip`,`cloud_cmd_port`,`cloud_img_port`,`cloud_user`,`cloud_pwd`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder positions start at 1 and follow the column order in createQuery, so moving a
      // column there needs the same shift in every bind call here.
      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceInfo value) {
        // Nullable String fields go through bindNull when null, because bindString does not take
        // null; int fields are widened and bound with bindLong.
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        stmt.bindLong(2, value.getSerialNo());
        stmt.bindLong(3, value.mIsOnlineDevice);
        final int _tmp;
        // SQLite has no boolean type, so mIsCloud is stored as 1 for true and 0 for false;
        // loadAllDeviceInfo turns any nonzero value back into true.
        _tmp = value.mIsCloud ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindLong(5, value.mTerminalIp);
        stmt.bindLong(6, value.getControllerIp());
        if (value.getMac() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMac());
        }
        stmt.bindLong(8, value.getCommunicationType());
        stmt.bindLong(9, value.getUsbType());
        stmt.bindLong(10, value.getWidthPixels());
        stmt.bindLong(11, value.getHeightPixels());
        if (value.mCamName == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.mCamName);
        }
        if (value.mCamUser == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.mCamUser);
        }
        if (value.mCamPwd == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.mCamPwd);
        }
        stmt.bindLong(15, value.mCamCmdPort);
        stmt.bindLong(16, value.mCamImgPort);
        stmt.bindLong(17, value.mCloudIp);
        stmt.bindLong(18, value.mCloudCmdPort);
        stmt.bindLong(19, value.mCloudImgPort);
        if (value.mCloudUser == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.mCloudUser);
        }
        if (value.mCloudPwd == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.mCloudPwd);
        }
      }
    };
    this.__updateAdapterOfDeviceInfo = new EntityDeletionOrUpdateAdapter<DeviceInfo>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on serial_number, and no row is added when none matches. OR REPLACE
        // lets SQLite remove another row that a changed unique column would collide with.
        return "UPDATE OR REPLACE `local_device` SET `name` = ?,`serial_number` = ?,`is_online` = ?,`is_cloud` = ?,`terminal_ip` = ?,`controller_ip` = ?,`mac` = ?,`communication_type` = ?,`usb_type` = ?,`mWidthPixels` = ?,`mHeightPixels` = ?,`cam_name` = ?,`cam_user` = ?,`cam_pwd` = ?,`cam_cmd_port` = ?,`cam_img_port` = ?,`cloud_ip` = ?,`cloud_cmd_port` = ?,`cloud_img_port` = ?,`cloud_user` = ?,`cloud_pwd` = ? WHERE `serial_number` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceInfo value) {
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        stmt.bindLong(2, value.getSerialNo());
        stmt.bindLong(3, value.mIsOnlineDevice);
        final int _tmp;
        _tmp = value.mIsCloud ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindLong(5, value.mTerminalIp);
        stmt.bindLong(6, value.getControllerIp());
        if (value.getMac() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMac());
        }
        stmt.bindLong(8, value.getCommunicationType());
        stmt.bindLong(9, value.getUsbType());
        stmt.bindLong(10, value.getWidthPixels());
        stmt.bindLong(11, value.getHeightPixels());
        if (value.mCamName == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.mCamName);
        }
        if (value.mCamUser == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.mCamUser);
        }
        if (value.mCamPwd == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.mCamPwd);
        }
        stmt.bindLong(15, value.mCamCmdPort);
        stmt.bindLong(16, value.mCamImgPort);
        stmt.bindLong(17, value.mCloudIp);
        stmt.bindLong(18, value.mCloudCmdPort);
        stmt.bindLong(19, value.mCloudImgPort);
        if (value.mCloudUser == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.mCloudUser);
        }
        if (value.mCloudPwd == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.mCloudPwd);
        }
        // Binds the WHERE value from the same object that supplies position 2, so an update cannot
        // move a row to a new serial number. For example, getSerialNo() of 7 binds 7 at both
        // positions and rewrites only the row already keyed 7.
        stmt.bindLong(22, value.getSerialNo());
      }
    };
    // A shared statement lets repeated flush calls reuse one compiled DELETE instead of preparing
    // it again on each call.
    this.__preparedStmtOfFlush = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM local_device";
      }
    };
  }

  @Override
  public void insertDeviceInfo(DeviceInfo d) {
    // Room check that throws if this blocking call is made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDeviceInfo.insert(d);
      // Marking success before endTransaction commits the insert. If insert throws, this step is
      // skipped and endTransaction rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateDeviceInfo(DeviceInfo d) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns how many rows changed, and that count is dropped here, so callers cannot
      // tell an unmatched serial number from a real update.
      __updateAdapterOfDeviceInfo.handle(d);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void flush() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after it ends, so
    // it returns for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfFlush.acquire();
    __db.beginTransaction();
    try {
      // Removes every row; on an empty table it deletes nothing and still commits.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfFlush.release(_stmt);
    }
  }

  @Override
  public DeviceInfo[] loadAllDeviceInfo() {
    final String _sql = "SELECT * FROM local_device";
    // Pooled query holder with zero bound arguments, since the SQL has no placeholders. It is
    // released in finally so it can go back to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each index is looked up once by column name, so the mapping does not depend on the table's
      // column order. A missing column throws here, before any row is read.
      final int _cursorIndexOfMName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfMSerialNo = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_number");
      final int _cursorIndexOfMIsOnlineDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "is_online");
      final int _cursorIndexOfMIsCloud = CursorUtil.getColumnIndexOrThrow(_cursor, "is_cloud");
      final int _cursorIndexOfMTerminalIp = CursorUtil.getColumnIndexOrThrow(_cursor, "terminal_ip");
      final int _cursorIndexOfMControllerIp = CursorUtil.getColumnIndexOrThrow(_cursor, "controller_ip");
      final int _cursorIndexOfMMac = CursorUtil.getColumnIndexOrThrow(_cursor, "mac");
      final int _cursorIndexOfMCommunicationType = CursorUtil.getColumnIndexOrThrow(_cursor, "communication_type");
      final int _cursorIndexOfMUsbType = CursorUtil.getColumnIndexOrThrow(_cursor, "usb_type");
      final int _cursorIndexOfMWidthPixels = CursorUtil.getColumnIndexOrThrow(_cursor, "mWidthPixels");
      final int _cursorIndexOfMHeightPixels = CursorUtil.getColumnIndexOrThrow(_cursor, "mHeightPixels");
      final int _cursorIndexOfMCamName = CursorUtil.getColumnIndexOrThrow(_cursor, "cam_name");
      final int _cursorIndexOfMCamUser = CursorUtil.getColumnIndexOrThrow(_cursor, "cam_user");
      final int _cursorIndexOfMCamPwd = CursorUtil.getColumnIndexOrThrow(_cursor, "cam_pwd");
      final int _cursorIndexOfMCamCmdPort = CursorUtil.getColumnIndexOrThrow(_cursor, "cam_cmd_port");
      final int _cursorIndexOfMCamImgPort = CursorUtil.getColumnIndexOrThrow(_cursor, "cam_img_port");
      final int _cursorIndexOfMCloudIp = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_ip");
      final int _cursorIndexOfMCloudCmdPort = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_cmd_port");
      final int _cursorIndexOfMCloudImgPort = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_img_port");
      final int _cursorIndexOfMCloudUser = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_user");
      final int _cursorIndexOfMCloudPwd = CursorUtil.getColumnIndexOrThrow(_cursor, "cloud_pwd");
      // The array is sized from the row count before iteration, so an empty table yields a
      // zero-length array rather than null.
      final DeviceInfo[] _result = new DeviceInfo[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final DeviceInfo _item;
        _item = new DeviceInfo();
        final String _tmpMName;
        _tmpMName = _cursor.getString(_cursorIndexOfMName);
        _item.setName(_tmpMName);
        final int _tmpMSerialNo;
        _tmpMSerialNo = _cursor.getInt(_cursorIndexOfMSerialNo);
        _item.setSerialNo(_tmpMSerialNo);
        _item.mIsOnlineDevice = _cursor.getInt(_cursorIndexOfMIsOnlineDevice);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMIsCloud);
        // Any nonzero stored value counts as true; for example, 1 or 2 both give mIsCloud true.
        _item.mIsCloud = _tmp != 0;
        _item.mTerminalIp = _cursor.getInt(_cursorIndexOfMTerminalIp);
        final int _tmpMControllerIp;
        _tmpMControllerIp = _cursor.getInt(_cursorIndexOfMControllerIp);
        _item.setControllerIp(_tmpMControllerIp);
        final String _tmpMMac;
        _tmpMMac = _cursor.getString(_cursorIndexOfMMac);
        _item.setMac(_tmpMMac);
        final int _tmpMCommunicationType;
        _tmpMCommunicationType = _cursor.getInt(_cursorIndexOfMCommunicationType);
        _item.setCommunicationType(_tmpMCommunicationType);
        final int _tmpMUsbType;
        _tmpMUsbType = _cursor.getInt(_cursorIndexOfMUsbType);
        _item.setUsbType(_tmpMUsbType);
        final int _tmpMWidthPixels;
        _tmpMWidthPixels = _cursor.getInt(_cursorIndexOfMWidthPixels);
        _item.setWidthPixels(_tmpMWidthPixels);
        final int _tmpMHeightPixels;
        _tmpMHeightPixels = _cursor.getInt(_cursorIndexOfMHeightPixels);
        _item.setHeightPixels(_tmpMHeightPixels);
        _item.mCamName = _cursor.getString(_cursorIndexOfMCamName);
        _item.mCamUser = _cursor.getString(_cursorIndexOfMCamUser);
        _item.mCamPwd = _cursor.getString(_cursorIndexOfMCamPwd);
        _item.mCamCmdPort = _cursor.getInt(_cursorIndexOfMCamCmdPort);
        _item.mCamImgPort = _cursor.getInt(_cursorIndexOfMCamImgPort);
        _item.mCloudIp = _cursor.getInt(_cursorIndexOfMCloudIp);
        _item.mCloudCmdPort = _cursor.getInt(_cursorIndexOfMCloudCmdPort);
        _item.mCloudImgPort = _cursor.getInt(_cursorIndexOfMCloudImgPort);
        _item.mCloudUser = _cursor.getString(_cursorIndexOfMCloudUser);
        _item.mCloudPwd = _cursor.getString(_cursorIndexOfMCloudPwd);
        // _index advances once per row, so after the loop it equals the row count and every slot
        // is filled.
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      // Runs on success and on any exception, closing the cursor and then releasing the query
      // holder.
      _cursor.close();
      _statement.release();
    }
  }
}
