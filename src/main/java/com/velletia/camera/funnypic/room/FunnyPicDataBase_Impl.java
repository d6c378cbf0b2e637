/*
 * Implements the Room database holding the single AddPicEntity table. createOpenHelper wires a
 * RoomOpenHelper delegate for schema version 1 into the configured SQLite helper factory. The
 * delegate creates the tables on first use, stores the identity hash, and checks the on-disk table
 * against the expected columns on open. It also forwards create, open and destructive-migration
 * events to the registered callbacks, while the AddPicDao is created lazily and shared.
 */
package com.velletia.camera.funnypic.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FunnyPicDataBase_Impl extends FunnyPicDataBase {
  private volatile AddPicDao _addPicDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Autoincrement id as primary key, plus non-null integer itemType, timestamp and status
        // and non-null text image; onValidateSchema expects this same shape, so the two must
        // change together.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AddPicEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `itemType` INTEGER NOT NULL, `image` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `status` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 stores the identity hash, the same first string passed to RoomOpenHelper below;
        // Room compares them on open to notice a changed schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'acfcd7a66c236e2f59179bf417b21805')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the entity table, then tells each callback so it can react to the lost data.
        _db.execSQL("DROP TABLE IF EXISTS `AddPicEntity`");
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
        // mDatabase and the invalidation tracker are set before the callbacks run, so a callback's
        // onOpen can already query and observe through this database.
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
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsAddPicEntity = new HashMap<String, TableInfo.Column>(5);
        // Arguments are name, type, not-null flag, primary-key position, default and origin: id is
        // key position 1, and every other column is 0 because it is not part of the key.
        _columnsAddPicEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAddPicEntity.put("itemType", new TableInfo.Column("itemType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAddPicEntity.put("image", new TableInfo.Column("image", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAddPicEntity.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAddPicEntity.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAddPicEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAddPicEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAddPicEntity = new TableInfo("AddPicEntity", _columnsAddPicEntity, _foreignKeysAddPicEntity, _indicesAddPicEntity);
        final TableInfo _existingAddPicEntity = TableInfo.read(_db, "AddPicEntity");
        // Any difference in columns, foreign keys or indices fails validation, and the message
        // prints the expected and found shapes side by side.
        if (! _infoAddPicEntity.equals(_existingAddPicEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "AddPicEntity(com.velletia.camera.funnypic.room.AddPicEntity).\n"
                  + " Expected:\n" + _infoAddPicEntity + "\n"
                  + " Found:\n" + _existingAddPicEntity);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "acfcd7a66c236e2f59179bf417b21805", "d65f99136a3ff4ace675a059c98a8a26");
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
    // Only AddPicEntity is watched, and the empty maps mean no shadow tables or views depend on
    // it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "AddPicEntity");
  }

  @Override
  public void clearAllTables() {
    // Rejects a call from the main thread, since the delete, checkpoint and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `AddPicEntity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, so even a failed delete is followed by a full WAL checkpoint. VACUUM is
      // skipped while an outer transaction is still open, because SQLite does not allow VACUUM
      // inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AddPicDao getAddPicDao() {
    // Double-checked locking: the volatile field lets later calls return without locking, and the
    // second null check inside the lock stops two threads from each creating a DAO.
    if (_addPicDao != null) {
      return _addPicDao;
    } else {
      synchronized(this) {
        if(_addPicDao == null) {
          _addPicDao = new AddPicDaoImpl(this);
        }
        return _addPicDao;
      }
    }
  }
}
