package com.newland.acquire.core.db;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.newland.acquire.core.db.dao.ReversalDao;
import com.newland.acquire.core.db.dao.WaterDao;
import com.newland.acquire.core.db.entity.ReversalWater;
import com.newland.acquire.core.db.entity.Water;

/**
 * The transaction database; TransDatabase_Impl implements it at schema version 2.
 */
@Database(entities = {Water.class, ReversalWater.class}, version = 2, exportSchema = false)
public abstract class TransDatabase extends RoomDatabase {

    /**
     * Version 2 keeps the QR order number of scan and code payments with their records.
     */
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `water` ADD COLUMN `qrOrder` TEXT");
        }
    };

    public abstract WaterDao waterDao();

    public abstract ReversalDao reversalDao();
}
