/*
 * Implements CloudDeviceDao over the RoomDatabase. Inserts go through an insertion adapter holding
 * the INSERT OR REPLACE statement, deletes through a shared reusable statement, and loads through
 * a pooled query read into a CloudDevice array. Each write runs in its own transaction, committed
 * only if setTransactionSuccessful is reached. Statements and cursors are released in finally
 * blocks, so they return to Room's pools even on failure.
 */
package cn.com.milania.magnitymx.database.cloud;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CloudDeviceDao_Impl implements CloudDeviceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CloudDevice> __insertionAdapterOfCloudDevice;

  private final SharedSQLiteStatement __preparedStmtOfDeleteUserDevices;

  public CloudDeviceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCloudDevice = new EntityInsertionAdapter<CloudDevice>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `cloud_device` (`device_id`,`user_id`,`name`,`serial_number`,`label`,`is_online`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CloudDevice value) {
        // Placeholders are bound in the column order of createQuery; the three text fields bind
        // SQL NULL when null, and isOnline is stored as 1 or 0.
        stmt.bindLong(1, value.deviceId);
        stmt.bindLong(2, value.userId);
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        if (value.serialNumber == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.serialNumber);
        }
        if (value.label == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.label);
        }
        final int _tmp;
        _tmp = value.isOnline ? 1 : 0;
        stmt.bindLong(6, _tmp);
      }
    };
    this.__preparedStmtOfDeleteUserDevices = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM cloud_device WHERE user_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertDevice(final CloudDevice d) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
    // back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCloudDevice.insert(d);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteUserDevices(final int userId) {
    __db.assertNotSuspendingTransaction();
    // The compiled delete is shared; release in finally hands it back even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUserDevices.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, userId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteUserDevices.release(_stmt);
    }
  }

  @Override
  public CloudDevice[] loadUserDevices(final int userId) {
    final String _sql = "SELECT * FROM cloud_device WHERE user_id = ?";
    // Pooled query with one argument slot, released only after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    __db.assertNotSuspendingTransaction();
    // Runs without copying the cursor and with no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // A missing column makes getColumnIndexOrThrow throw before any row is read.
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSerialNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "serial_number");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfIsOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "is_online");
      // Sized by the row count up front, so a user with no devices yields an empty array, never
      // null.
      final CloudDevice[] _result = new CloudDevice[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final CloudDevice _item;
        final int _tmpDeviceId;
        _tmpDeviceId = _cursor.getInt(_cursorIndexOfDeviceId);
        final int _tmpUserId;
        _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpSerialNumber;
        _tmpSerialNumber = _cursor.getString(_cursorIndexOfSerialNumber);
        final String _tmpLabel;
        _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        final boolean _tmpIsOnline;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsOnline);
        // Any non-zero value reads back as online, the inverse of the 1/0 binding.
        _tmpIsOnline = _tmp != 0;
        _item = new CloudDevice(_tmpDeviceId,_tmpUserId,_tmpName,_tmpSerialNumber,_tmpLabel,_tmpIsOnline);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
