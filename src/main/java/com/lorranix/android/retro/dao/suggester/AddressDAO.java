/*
 * Room maps these methods onto tbl_recent_searches: inserting and updating a row, reading all rows
 * newest first, looking one up by cache_key, counting rows, and trimming the table.
 */
package com.lorranix.android.retro.dao.suggester;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface AddressDAO {

    @Insert
    long insertRecentSearch(Address address);

    @Update
    int updateRecentSearch(Address address);

    @Query("SELECT * FROM tbl_recent_searches order by last_updated DESC")
    List<Address> getAllRecent();

    @Query("SELECT * FROM tbl_recent_searches where cache_key= :cacheKey Limit 1")
    Address getAddressByCacheKey(String cacheKey);

    @Query(" SELECT count(*) from tbl_recent_searches")
    int getCount();

    /**
     * Keeps the five rows with the largest last_updated and deletes every other row, returning how
     * many went.
     */
    @Query("DELETE FROM tbl_recent_searches WHERE cache_key NOT IN (SELECT cache_key FROM tbl_recent_searches ORDER BY last_updated DESC LIMIT 5)")
    int deleteOldestRecentSearch();
}
