/*
 * Declares Room's operations on the water table: reads of all rows, of a set of ids or by one
 * field value; inserts that replace rows with the same id; and deletes and updates that match rows
 * by primary key.
 */
package com.newland.acquire.core.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.newland.acquire.core.db.entity.Water;

import java.util.List;

@Dao
public interface WaterDao {
    @Query("SELECT * FROM water")
    List<Water> getAll();

    @Query("SELECT * FROM water WHERE id IN (:ids)")
    List<Water> loadAllByIds(int[] ids);

    /**
     * Each single-row lookup returns the first matching row, or null when none matches; when
     * values are duplicated, only one row comes back.
     */
    @Query("SELECT * FROM water WHERE trace = :traceNo")
    Water findByTrace(String traceNo);

    @Query("SELECT * FROM water WHERE referenceNum = :referenceNum")
    Water findByRRN(String referenceNum);

    @Query("SELECT * FROM water WHERE authCode = :authCode")
    Water findWaterByAuth(String authCode);

    @Query("SELECT * FROM water WHERE qrOrder = :qrOrder")
    Water findByQrOrder(String qrOrder);

    /**
     * Returns each inserted row's id in input order; with REPLACE, a row whose id already exists
     * is deleted and reinserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    List<Long> insertAll(Water... water);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    List<Long> insertAll(List<Water> waterList);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Long insert(Water water);

    @Delete
    int deleteAll(Water... water);

    @Delete
    int deleteAll(List<Water> waterList);

    @Delete
    int delete(Water water);

    /**
     * 删除全部流水
     * @return 受影响行数
     */
    @Query("DELETE FROM water ")
    int deleteAll();

    /**
     * 修改Water数组
     * @param water 流水记录数组
     * @return 受影响行数
     */
    @Update
    int updateAll(Water... water);

    /**
     * 修改Water List
     * @param water 流水记录List
     * @return 受影响行数
     */
    @Update
    int updateAll(List<Water> water);

    /**
     * 修改Water
     * @param water 流水记录
     * @return 受影响行数
     */
    @Update
    int update(Water water);

}
