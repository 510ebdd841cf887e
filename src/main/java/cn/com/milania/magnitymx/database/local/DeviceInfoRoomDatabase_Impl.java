/*
 * Opens the SQLite store through Room with one table, local_device, keyed and uniquely indexed by
 * serial_number. createOpenHelper wraps a RoomOpenHelper delegate that creates or drops that
 * table, passes create, open and destructive-migration events to the registered callbacks, and
 * checks on-disk columns and indices against the expected layout. createInvalidationTracker
 * watches local_device so observers are told of writes, and clearAllTables empties it inside a
 * transaction. deviceInfoDao lazily builds one DeviceInfoDao_Impl that every caller then shares.
 * onOpen stores the opened database and starts invalidation tracking before any user callback sees
 * it.
 */
package cn.com.milania.magnitymx.database.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceInfoRoomDatabase_Impl extends DeviceInfoRoomDatabase {
  // Cached DAO; volatile so the unlocked read in deviceInfoDao sees an instance fully built by
  // another thread.
  private volatile DeviceInfoDao _deviceInfoDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1; the first string passed after the delegate must equal the value inserted
    // into room_master_table by createAllTables, because RoomOpenHelper compares the stored hash
    // with it when opening.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every INTEGER column is NOT NULL while TEXT columns may be null, and serial_number is
        // the primary key, so a second row with the same serial number conflicts; these columns
        // must match the map in onValidateSchema exactly or opening fails validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `local_device` (`name` TEXT, `serial_number` INTEGER NOT NULL, `is_online` INTEGER NOT NULL, `is_cloud` INTEGER NOT NULL, `terminal_ip` INTEGER NOT NULL, `controller_ip` INTEGER NOT NULL, `mac` TEXT, `communication_type` INTEGER NOT NULL, `usb_type` INTEGER NOT NULL, `mWidthPixels` INTEGER NOT NULL, `mHeightPixels` INTEGER NOT NULL, `cam_name` TEXT, `cam_user` TEXT, `cam_pwd` TEXT, `cam_cmd_port` INTEGER NOT NULL, `cam_img_port` INTEGER NOT NULL, `cloud_ip` INTEGER NOT NULL, `cloud_cmd_port` INTEGER NOT NULL, `cloud_img_port` INTEGER NOT NULL, `cloud_user` TEXT, `cloud_pwd` TEXT, PRIMARY KEY(`serial_number`))");
        // This index is also listed in onValidateSchema, so changing it here alone makes
        // validation report a mismatch.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_local_device_serial_number` ON `local_device` (`serial_number`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row for that id, so running creation again overwrites
        // the stored hash instead of adding a row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2160d2cdd0c18e89625f36c263442529')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only local_device is dropped and room_master_table stays; registered callbacks are then
        // told through onDestructiveMigration that data was lost.
        _db.execSQL("DROP TABLE IF EXISTS `local_device`");
        // mCallbacks can be null when none were registered, so each loop over it is guarded.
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
        // mDatabase is set before the tracker starts and callbacks run, so work they trigger uses
        // this connection.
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
        // Removes full-text-search sync triggers before a migration changes tables, so stale
        // triggers cannot fire against altered tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected layout of 21 columns, each with SQL type, NOT NULL flag and primary-key
        // position; only serial_number has position 1, while for example name is TEXT, nullable,
        // position 0.
        final HashMap<String, TableInfo.Column> _columnsLocalDevice = new HashMap<String, TableInfo.Column>(21);
        _columnsLocalDevice.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("serial_number", new TableInfo.Column("serial_number", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("is_online", new TableInfo.Column("is_online", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("is_cloud", new TableInfo.Column("is_cloud", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("terminal_ip", new TableInfo.Column("terminal_ip", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("controller_ip", new TableInfo.Column("controller_ip", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("mac", new TableInfo.Column("mac", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("communication_type", new TableInfo.Column("communication_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("usb_type", new TableInfo.Column("usb_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("mWidthPixels", new TableInfo.Column("mWidthPixels", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("mHeightPixels", new TableInfo.Column("mHeightPixels", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("cam_name", new TableInfo.Column("cam_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("cam_user", new TableInfo.Column("cam_user", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("cam_pwd", new TableInfo.Column("cam_pwd", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("cam_cmd_port", new TableInfo.Column("cam_cmd_port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("cam_img_port", new TableInfo.Column("cam_img_port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("cloud_ip", new TableInfo.Column("cloud_ip", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("cloud_cmd_port", new TableInfo.Column("cloud_cmd_port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("cloud_img_port", new TableInfo.Column("cloud_img_port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("cloud_user", new TableInfo.Column("cloud_user", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalDevice.put("cloud_pwd", new TableInfo.Column("cloud_pwd", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys are expected, and exactly one unique index, on serial_number.
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalDevice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalDevice = new HashSet<TableInfo.Index>(1);
        _indicesLocalDevice.add(new TableInfo.Index("index_local_device_serial_number", true, Arrays.asList("serial_number")));
        final TableInfo _infoLocalDevice = new TableInfo("local_device", _columnsLocalDevice, _foreignKeysLocalDevice, _indicesLocalDevice);
        // Reads the real table's columns, foreign keys and indices from the open database so they
        // can be compared with the expected description.
        final TableInfo _existingLocalDevice = TableInfo.read(_db, "local_device");
        // A false result carries both descriptions as Expected and Found text, and RoomOpenHelper
        // then makes the open fail.
        if (! _infoLocalDevice.equals(_existingLocalDevice)) {
          return new RoomOpenHelper.ValidationResult(false, "local_device(cn.com.milania.magnitymx.data.DeviceInfo).\n"
                  + " Expected:\n" + _infoLocalDevice + "\n"
                  + " Found:\n" + _existingLocalDevice);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "2160d2cdd0c18e89625f36c263442529", "6f4cb8d0227c9251c61dfe12d402e5a0");
    // The file name comes from the configuration and the callback is the RoomOpenHelper above, so
    // creation, migration and validation run when the helper first opens the database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The configuration's factory builds the concrete helper, so the SQLite implementation used is
    // chosen by whoever built the configuration.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so both maps stay empty and only local_device is
    // tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "local_device");
  }

  @Override
  public void clearAllTables() {
    // Rejects calls on the main thread unless the database allows main-thread queries, since the
    // delete, checkpoint and VACUUM block on disk.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Removes every row but keeps the table and its index.
      _db.execSQL("DELETE FROM `local_device`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint copies logged pages back into the main
      // file so the VACUUM that follows can reclaim the freed space.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while a caller still holds an
      // outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DeviceInfoDao deviceInfoDao() {
    // Double-checked locking: the first check skips the lock once the DAO exists, and the second
    // check inside the lock stops two threads that both saw null from building two instances.
    if (_deviceInfoDao != null) {
      return _deviceInfoDao;
    } else {
      synchronized(this) {
        if(_deviceInfoDao == null) {
          _deviceInfoDao = new DeviceInfoDao_Impl(this);
        }
        return _deviceInfoDao;
      }
    }
  }
}
