/*
 * Declares Room's operations on reversal_water: insert with replace on an id conflict, returning
 * the row id; delete by id, returning the count removed; and a full-table read.
 */
package com.newland.acquire.core.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.newland.acquire.core.db.entity.ReversalWater;

import java.util.List;

@Dao
public interface ReversalDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Long insert(ReversalWater water);

    @Delete
    int delete(ReversalWater water);

    @Query("SELECT * FROM reversal_water")
    List<ReversalWater> getAll();
}
