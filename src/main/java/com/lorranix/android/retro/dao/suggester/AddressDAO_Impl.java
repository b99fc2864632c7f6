/*
 * Implements AddressDAO against a RoomDatabase by binding Address fields to fixed SQL on
 * tbl_recent_searches and building Address objects back from cursor rows. The constructor prepares
 * one insert adapter, one update adapter and one shared delete statement, all on the same
 * database. The write methods run them inside a transaction that commits only if the statement
 * returns without throwing. The read methods acquire a pooled query, walk its cursor, and close
 * the cursor and release the query in finally, even when mapping a row throws.
 */
package com.lorranix.android.retro.dao.suggester;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AddressDAO_Impl implements AddressDAO {
  private final RoomDatabase __db;

  // Writes one Address with INSERT OR ABORT, so inserting a cache_key already in the table fails
  // instead of replacing the existing row.
  private final EntityInsertionAdapter __insertionAdapterOfAddress;

  // Rewrites every column of the row whose cache_key equals the key the Address carries.
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfAddress;

  // Compiled once and reused; each acquire must be matched by a release so the statement can be
  // handed out again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOldestRecentSearch;

  // Only builds the adapters and the shared statement; no SQL runs until a DAO method is called.
  public AddressDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAddress = new EntityInsertionAdapter<Address>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `tbl_recent_searches`(`cache_key`,`suggestion_id`,`coverage_city`,`coverage_lat`,`coverage_lon`,`coverage_state`,`zoverage_zip_code`,`display_line_1`,`display_line_2`,`display_text`,`query_string`,`search_parameter`,`search_type`,`last_updated`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds the fourteen placeholders in the INSERT's column order; each String field binds as
      // SQL NULL when it is null, so a null in a NOT NULL column such as display_text or
      // query_string makes the insert fail rather than store an empty value.
      @Override
      public void bind(SupportSQLiteStatement stmt, Address value) {
        if (value.getCacheKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCacheKey());
        }
        if (value.getSuggestionID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSuggestionID());
        }
        if (value.getCoverageCity() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCoverageCity());
        }
        if (value.getCoverageLat() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCoverageLat());
        }
        if (value.getCoverageLon() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCoverageLon());
        }
        if (value.getCoverageState() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCoverageState());
        }
        if (value.getCoverageZipcode() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCoverageZipcode());
        }
        if (value.getDisplayLine1() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDisplayLine1());
        }
        if (value.getDisplayLine2() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDisplayLine2());
        }
        if (value.getDisplayText() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getDisplayText());
        }
        if (value.getQueryString() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getQueryString());
        }
        if (value.getSearchParameter() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getSearchParameter());
        }
        if (value.getSearchType() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSearchType());
        }
        // last_updated is filled from getLastModified, a primitive long, so it needs no null
        // check; it is the value the read and trim queries sort by.
        stmt.bindLong(14, value.getLastModified());
      }
    };
    this.__updateAdapterOfAddress = new EntityDeletionOrUpdateAdapter<Address>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `tbl_recent_searches` SET `cache_key` = ?,`suggestion_id` = ?,`coverage_city` = ?,`coverage_lat` = ?,`coverage_lon` = ?,`coverage_state` = ?,`zoverage_zip_code` = ?,`display_line_1` = ?,`display_line_2` = ?,`display_text` = ?,`query_string` = ?,`search_parameter` = ?,`search_type` = ?,`last_updated` = ? WHERE `cache_key` = ?";
      }

      // Binds the same fourteen SET values as the insert, then the key once more for the WHERE
      // clause.
      @Override
      public void bind(SupportSQLiteStatement stmt, Address value) {
        if (value.getCacheKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCacheKey());
        }
        if (value.getSuggestionID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSuggestionID());
        }
        if (value.getCoverageCity() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCoverageCity());
        }
        if (value.getCoverageLat() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCoverageLat());
        }
        if (value.getCoverageLon() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCoverageLon());
        }
        if (value.getCoverageState() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCoverageState());
        }
        if (value.getCoverageZipcode() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCoverageZipcode());
        }
        if (value.getDisplayLine1() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDisplayLine1());
        }
        if (value.getDisplayLine2() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDisplayLine2());
        }
        if (value.getDisplayText() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getDisplayText());
        }
        if (value.getQueryString() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getQueryString());
        }
        if (value.getSearchParameter() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getSearchParameter());
        }
        if (value.getSearchType() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSearchType());
        }
        stmt.bindLong(14, value.getLastModified());
        // Placeholder 15 reuses getCacheKey, so the WHERE targets the row whose key the Address
        // already carries; an update can refresh the other columns and last_updated but cannot
        // move a row to a different key.
        if (value.getCacheKey() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getCacheKey());
        }
      }
    };
    this.__preparedStmtOfDeleteOldestRecentSearch = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM tbl_recent_searches WHERE cache_key NOT IN (SELECT cache_key FROM tbl_recent_searches ORDER BY last_updated DESC LIMIT 5)";
        return _query;
      }
    };
  }

  // Returns the SQLite rowid of the new row, not its cache_key; a duplicate cache_key makes
  // insertAndReturnId throw, setTransactionSuccessful is skipped and endTransaction rolls back.
  @Override
  public long insertRecentSearch(Address address) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfAddress.insertAndReturnId(address);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateRecentSearch(Address address) {
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, so 0 means no row had this cache_key and
      // nothing was written.
      int _total = __updateAdapterOfAddress.handle(address);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // With seven rows stamped 1 to 7, the subquery keeps the keys stamped 7, 6, 5, 4 and 3, so the
  // rows stamped 1 and 2 are deleted and 2 is returned; with five or fewer rows nothing is deleted
  // and 0 is returned.
  @Override
  public int deleteOldestRecentSearch() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldestRecentSearch.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Release sits in finally after endTransaction, so the shared statement goes back for reuse
      // whether the delete succeeded or threw.
      __preparedStmtOfDeleteOldestRecentSearch.release(_stmt);
    }
  }

  // Returns rows newest first; an empty table yields an empty list rather than null.
  @Override
  public List<Address> getAllRecent() {
    final String _sql = "SELECT * FROM tbl_recent_searches order by last_updated DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop, so the mapping does not
      // depend on the column order of SELECT *; a missing column throws before any row is read.
      final int _cursorIndexOfCacheKey = _cursor.getColumnIndexOrThrow("cache_key");
      final int _cursorIndexOfSuggestionID = _cursor.getColumnIndexOrThrow("suggestion_id");
      final int _cursorIndexOfCoverageCity = _cursor.getColumnIndexOrThrow("coverage_city");
      final int _cursorIndexOfCoverageLat = _cursor.getColumnIndexOrThrow("coverage_lat");
      final int _cursorIndexOfCoverageLon = _cursor.getColumnIndexOrThrow("coverage_lon");
      final int _cursorIndexOfCoverageState = _cursor.getColumnIndexOrThrow("coverage_state");
      final int _cursorIndexOfCoverageZipcode = _cursor.getColumnIndexOrThrow("zoverage_zip_code");
      final int _cursorIndexOfDisplayLine1 = _cursor.getColumnIndexOrThrow("display_line_1");
      final int _cursorIndexOfDisplayLine2 = _cursor.getColumnIndexOrThrow("display_line_2");
      final int _cursorIndexOfDisplayText = _cursor.getColumnIndexOrThrow("display_text");
      final int _cursorIndexOfQueryString = _cursor.getColumnIndexOrThrow("query_string");
      final int _cursorIndexOfSearchParameter = _cursor.getColumnIndexOrThrow("search_parameter");
      final int _cursorIndexOfSearchType = _cursor.getColumnIndexOrThrow("search_type");
      final int _cursorIndexOfLastModified = _cursor.getColumnIndexOrThrow("last_updated");
      // Presized to the cursor's row count so adding rows never grows the list.
      final List<Address> _result = new ArrayList<Address>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Address _item;
        final String _tmpCacheKey;
        // getString gives null for a SQL NULL, so optional columns such as suggestion_id or
        // search_parameter come back as null fields.
        _tmpCacheKey = _cursor.getString(_cursorIndexOfCacheKey);
        final String _tmpSuggestionID;
        _tmpSuggestionID = _cursor.getString(_cursorIndexOfSuggestionID);
        final String _tmpCoverageCity;
        _tmpCoverageCity = _cursor.getString(_cursorIndexOfCoverageCity);
        final String _tmpCoverageLat;
        _tmpCoverageLat = _cursor.getString(_cursorIndexOfCoverageLat);
        final String _tmpCoverageLon;
        _tmpCoverageLon = _cursor.getString(_cursorIndexOfCoverageLon);
        final String _tmpCoverageState;
        _tmpCoverageState = _cursor.getString(_cursorIndexOfCoverageState);
        final String _tmpCoverageZipcode;
        _tmpCoverageZipcode = _cursor.getString(_cursorIndexOfCoverageZipcode);
        final String _tmpDisplayLine1;
        _tmpDisplayLine1 = _cursor.getString(_cursorIndexOfDisplayLine1);
        final String _tmpDisplayLine2;
        _tmpDisplayLine2 = _cursor.getString(_cursorIndexOfDisplayLine2);
        final String _tmpDisplayText;
        _tmpDisplayText = _cursor.getString(_cursorIndexOfDisplayText);
        final String _tmpQueryString;
        _tmpQueryString = _cursor.getString(_cursorIndexOfQueryString);
        final String _tmpSearchParameter;
        _tmpSearchParameter = _cursor.getString(_cursorIndexOfSearchParameter);
        final String _tmpSearchType;
        _tmpSearchType = _cursor.getString(_cursorIndexOfSearchType);
        final long _tmpLastModified;
        _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
        // Arguments follow the same field order that bind uses for the fourteen columns.
        _item = new Address(_tmpCacheKey,_tmpSuggestionID,_tmpCoverageCity,_tmpCoverageLat,_tmpCoverageLon,_tmpCoverageState,_tmpCoverageZipcode,_tmpDisplayLine1,_tmpDisplayLine2,_tmpDisplayText,_tmpQueryString,_tmpSearchParameter,_tmpSearchType,_tmpLastModified);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the row with this key, or null when none matches. A null cacheKey is bound as SQL
  // NULL, and because cache_key = NULL is never true in SQL, that case also returns null.
  @Override
  public Address getAddressByCacheKey(String cacheKey) {
    final String _sql = "SELECT * FROM tbl_recent_searches where cache_key= ? Limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (cacheKey == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, cacheKey);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfCacheKey = _cursor.getColumnIndexOrThrow("cache_key");
      final int _cursorIndexOfSuggestionID = _cursor.getColumnIndexOrThrow("suggestion_id");
      final int _cursorIndexOfCoverageCity = _cursor.getColumnIndexOrThrow("coverage_city");
      final int _cursorIndexOfCoverageLat = _cursor.getColumnIndexOrThrow("coverage_lat");
      final int _cursorIndexOfCoverageLon = _cursor.getColumnIndexOrThrow("coverage_lon");
      final int _cursorIndexOfCoverageState = _cursor.getColumnIndexOrThrow("coverage_state");
      final int _cursorIndexOfCoverageZipcode = _cursor.getColumnIndexOrThrow("zoverage_zip_code");
      final int _cursorIndexOfDisplayLine1 = _cursor.getColumnIndexOrThrow("display_line_1");
      final int _cursorIndexOfDisplayLine2 = _cursor.getColumnIndexOrThrow("display_line_2");
      final int _cursorIndexOfDisplayText = _cursor.getColumnIndexOrThrow("display_text");
      final int _cursorIndexOfQueryString = _cursor.getColumnIndexOrThrow("query_string");
      final int _cursorIndexOfSearchParameter = _cursor.getColumnIndexOrThrow("search_parameter");
      final int _cursorIndexOfSearchType = _cursor.getColumnIndexOrThrow("search_type");
      final int _cursorIndexOfLastModified = _cursor.getColumnIndexOrThrow("last_updated");
      final Address _result;
      // cache_key is the primary key and the query says Limit 1, so at most one row comes back and
      // only the first is read.
      if(_cursor.moveToFirst()) {
        final String _tmpCacheKey;
        _tmpCacheKey = _cursor.getString(_cursorIndexOfCacheKey);
        final String _tmpSuggestionID;
        _tmpSuggestionID = _cursor.getString(_cursorIndexOfSuggestionID);
        final String _tmpCoverageCity;
        _tmpCoverageCity = _cursor.getString(_cursorIndexOfCoverageCity);
        final String _tmpCoverageLat;
        _tmpCoverageLat = _cursor.getString(_cursorIndexOfCoverageLat);
        final String _tmpCoverageLon;
        _tmpCoverageLon = _cursor.getString(_cursorIndexOfCoverageLon);
        final String _tmpCoverageState;
        _tmpCoverageState = _cursor.getString(_cursorIndexOfCoverageState);
        final String _tmpCoverageZipcode;
        _tmpCoverageZipcode = _cursor.getString(_cursorIndexOfCoverageZipcode);
        final String _tmpDisplayLine1;
        _tmpDisplayLine1 = _cursor.getString(_cursorIndexOfDisplayLine1);
        final String _tmpDisplayLine2;
        _tmpDisplayLine2 = _cursor.getString(_cursorIndexOfDisplayLine2);
        final String _tmpDisplayText;
        _tmpDisplayText = _cursor.getString(_cursorIndexOfDisplayText);
        final String _tmpQueryString;
        _tmpQueryString = _cursor.getString(_cursorIndexOfQueryString);
        final String _tmpSearchParameter;
        _tmpSearchParameter = _cursor.getString(_cursorIndexOfSearchParameter);
        final String _tmpSearchType;
        _tmpSearchType = _cursor.getString(_cursorIndexOfSearchType);
        final long _tmpLastModified;
        _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
        _result = new Address(_tmpCacheKey,_tmpSuggestionID,_tmpCoverageCity,_tmpCoverageLat,_tmpCoverageLon,_tmpCoverageState,_tmpCoverageZipcode,_tmpDisplayLine1,_tmpDisplayLine2,_tmpDisplayText,_tmpQueryString,_tmpSearchParameter,_tmpSearchType,_tmpLastModified);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // count(*) always yields one row, so an empty table returns 0 from that row; the else branch
  // only covers a cursor with no rows at all.
  @Override
  public int getCount() {
    final String _sql = " SELECT count(*) from tbl_recent_searches";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
