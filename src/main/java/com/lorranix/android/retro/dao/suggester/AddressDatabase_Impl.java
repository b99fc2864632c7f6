/*
 * Supplies the Room database that holds tbl_recent_searches: it creates and checks the schema when
 * SQLite opens the file, watches that table for change notifications, wipes it on request and
 * hands out one AddressDAO_Impl. Room calls createOpenHelper, whose delegate creates the tables on
 * a fresh file and checks the table's shape after a migration. On every open it records the
 * database and starts the invalidation tracker before any registered callbacks run.
 */
package com.lorranix.android.retro.dao.suggester;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AddressDatabase_Impl extends AddressDatabase {
  // Volatile so that the unlocked null check in addressDAO sees a fully built instance published
  // by another thread.
  private volatile AddressDAO _addressDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 2; the two strings after the delegate are the hashes RoomOpenHelper checks
    // against room_master_table on open to detect a schema that no longer matches.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // cache_key is the primary key and the display, query and search_type columns are NOT
        // NULL, so a duplicate key or a null in those fields fails on write.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_recent_searches` (`cache_key` TEXT NOT NULL, `suggestion_id` TEXT, `coverage_city` TEXT, `coverage_lat` TEXT, `coverage_lon` TEXT, `coverage_state` TEXT, `zoverage_zip_code` TEXT, `display_line_1` TEXT NOT NULL, `display_line_2` TEXT NOT NULL, `display_text` TEXT NOT NULL, `query_string` TEXT NOT NULL, `search_parameter` TEXT, `search_type` TEXT NOT NULL, `last_updated` INTEGER NOT NULL, PRIMARY KEY(`cache_key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the same hash that is passed to RoomOpenHelper below, so later opens of this file
        // match it.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"c89705245a925a5a3a74edc48638ea66\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the data table; room_master_table stays in place.
        _db.execSQL("DROP TABLE IF EXISTS `tbl_recent_searches`");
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
        // mDatabase is set and the tracker initialised before the callbacks loop, so callbacks
        // already find both in place.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column lists name, type, whether it is NOT NULL, and its position in the primary
        // key (1 for cache_key, 0 for the others); the expected table has no foreign keys or
        // indices.
        final HashMap<String, TableInfo.Column> _columnsTblRecentSearches = new HashMap<String, TableInfo.Column>(14);
        _columnsTblRecentSearches.put("cache_key", new TableInfo.Column("cache_key", "TEXT", true, 1));
        _columnsTblRecentSearches.put("suggestion_id", new TableInfo.Column("suggestion_id", "TEXT", false, 0));
        _columnsTblRecentSearches.put("coverage_city", new TableInfo.Column("coverage_city", "TEXT", false, 0));
        _columnsTblRecentSearches.put("coverage_lat", new TableInfo.Column("coverage_lat", "TEXT", false, 0));
        _columnsTblRecentSearches.put("coverage_lon", new TableInfo.Column("coverage_lon", "TEXT", false, 0));
        _columnsTblRecentSearches.put("coverage_state", new TableInfo.Column("coverage_state", "TEXT", false, 0));
        _columnsTblRecentSearches.put("zoverage_zip_code", new TableInfo.Column("zoverage_zip_code", "TEXT", false, 0));
        _columnsTblRecentSearches.put("display_line_1", new TableInfo.Column("display_line_1", "TEXT", true, 0));
        _columnsTblRecentSearches.put("display_line_2", new TableInfo.Column("display_line_2", "TEXT", true, 0));
        _columnsTblRecentSearches.put("display_text", new TableInfo.Column("display_text", "TEXT", true, 0));
        _columnsTblRecentSearches.put("query_string", new TableInfo.Column("query_string", "TEXT", true, 0));
        _columnsTblRecentSearches.put("search_parameter", new TableInfo.Column("search_parameter", "TEXT", false, 0));
        _columnsTblRecentSearches.put("search_type", new TableInfo.Column("search_type", "TEXT", true, 0));
        _columnsTblRecentSearches.put("last_updated", new TableInfo.Column("last_updated", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTblRecentSearches = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTblRecentSearches = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTblRecentSearches = new TableInfo("tbl_recent_searches", _columnsTblRecentSearches, _foreignKeysTblRecentSearches, _indicesTblRecentSearches);
        final TableInfo _existingTblRecentSearches = TableInfo.read(_db, "tbl_recent_searches");
        // Any difference from the table actually on disk, such as a changed type or nullability,
        // stops the open with an exception that prints both shapes.
        if (! _infoTblRecentSearches.equals(_existingTblRecentSearches)) {
          throw new IllegalStateException("Migration didn't properly handle tbl_recent_searches(com.lorranix.android.retro.dao.suggester.Address).\n"
                  + " Expected:\n" + _infoTblRecentSearches + "\n"
                  + " Found:\n" + _existingTblRecentSearches);
        }
      }
    }, "c89705245a925a5a3a74edc48638ea66", "2c4e5af012a53431ffa95586f8c9d4aa");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory in the configuration decides which SQLite helper backs the database, and
    // configuration.name picks the file.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only tbl_recent_searches is observed, so only writes to it notify observers.
    return new InvalidationTracker(this, "tbl_recent_searches");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `tbl_recent_searches`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after the transaction ends, because SQLite refuses VACUUM
      // inside an open transaction; the inTransaction check skips it while any transaction is
      // still open on this connection.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AddressDAO addressDAO() {
    // Double-checked locking: the fast path skips synchronisation once the DAO exists, and the
    // second check inside the lock stops two threads from each building one.
    if (_addressDAO != null) {
      return _addressDAO;
    } else {
      synchronized(this) {
        if(_addressDAO == null) {
          _addressDAO = new AddressDAO_Impl(this);
        }
        return _addressDAO;
      }
    }
  }
}
