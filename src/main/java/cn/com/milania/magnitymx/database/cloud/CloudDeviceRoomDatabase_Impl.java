/*
 * Concrete database class for CloudDeviceRoomDatabase. createOpenHelper supplies the SQLite open
 * helper whose delegate creates, drops and validates the cloud_device table,
 * createInvalidationTracker names the table to watch, and cloudDeviceDao lazily creates the one
 * DAO. The identity string written to room_master_table is the same one handed to RoomOpenHelper.
 * The table layout in createAllTables must match what onValidateSchema expects.
 */
package cn.com.milania.magnitymx.database.cloud;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.RoomOpenHelper.Delegate;
import androidx.room.RoomOpenHelper.ValidationResult;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.TableInfo.Column;
import androidx.room.util.TableInfo.ForeignKey;
import androidx.room.util.TableInfo.Index;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Callback;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CloudDeviceRoomDatabase_Impl extends CloudDeviceRoomDatabase {
  private volatile CloudDeviceDao _cloudDeviceDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 here matches the @Database version; with no migrations given, a version change
    // goes through the destructive fallback.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Composite primary key (device_id, user_id); the text columns allow NULL while the
        // integer and boolean columns are NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `cloud_device` (`device_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `name` TEXT, `serial_number` TEXT, `label` TEXT, `is_online` INTEGER NOT NULL, PRIMARY KEY(`device_id`, `user_id`))");
        // The master table keeps a single row with the schema identity, replaced on each creation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cfd0a9b54a415be86019a4713b1a3db7')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used when the destructive fallback replaces the schema; registered callbacks are told
        // through onDestructiveMigration.
        _db.execSQL("DROP TABLE IF EXISTS `cloud_device`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the open database and starts invalidation tracking before the user callbacks run.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Clears Room's FTS sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected layout: the fourth Column argument is the position in the primary key (1 and 2
        // for the key columns, 0 otherwise) and the third marks NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsCloudDevice = new HashMap<String, TableInfo.Column>(6);
        _columnsCloudDevice.put("device_id", new TableInfo.Column("device_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudDevice.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudDevice.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudDevice.put("serial_number", new TableInfo.Column("serial_number", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudDevice.put("label", new TableInfo.Column("label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloudDevice.put("is_online", new TableInfo.Column("is_online", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCloudDevice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCloudDevice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCloudDevice = new TableInfo("cloud_device", _columnsCloudDevice, _foreignKeysCloudDevice, _indicesCloudDevice);
        // Any difference from the table read from the file, such as a changed column type or key,
        // yields a failed result whose message lists both layouts.
        final TableInfo _existingCloudDevice = TableInfo.read(_db, "cloud_device");
        if (! _infoCloudDevice.equals(_existingCloudDevice)) {
          return new RoomOpenHelper.ValidationResult(false, "cloud_device(cn.com.milania.magnitymx.database.cloud.CloudDevice).\n"
                  + " Expected:\n" + _infoCloudDevice + "\n"
                  + " Found:\n" + _existingCloudDevice);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "cfd0a9b54a415be86019a4713b1a3db7", "e1a5fb750aa2489eabf17685384b2e41");
    // The helper is built by the configured factory under the configured file name, with
    // RoomOpenHelper as its callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only cloud_device is tracked; there are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "cloud_device");
  }

  @Override
  public void clearAllTables() {
    // Deletes every row in one transaction, then checkpoints the write-ahead log and vacuums to
    // shrink the file.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `cloud_device`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer one is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public CloudDeviceDao cloudDeviceDao() {
    // Double-checked creation: the volatile field lets later calls skip the lock, and the second
    // check inside it keeps concurrent first calls from building two DAOs.
    if (_cloudDeviceDao != null) {
      return _cloudDeviceDao;
    } else {
      synchronized(this) {
        if(_cloudDeviceDao == null) {
          _cloudDeviceDao = new CloudDeviceDao_Impl(this);
        }
        return _cloudDeviceDao;
      }
    }
  }
}
