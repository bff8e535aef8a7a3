/*
 * Hands out the app's two DAOs from one Room database that is built lazily and kept in a static
 * field, so every caller shares the same instance.
 */
package com.newland.acquire.core.db;

import androidx.room.Room;

import com.newland.acquire.core.BaseApplication;
import com.newland.acquire.core.db.dao.ReversalDao;
import com.newland.acquire.core.db.dao.WaterDao;

public class DbUtils {

    private static final String DB_NAME = "transPlateform.db";


    private static TransDatabase db;

    public static WaterDao getWaterDao(){
        return getDb().waterDao();
    }


    public static ReversalDao getReversalDao(){
        return getDb().reversalDao();
    }


    /**
     * Synchronized so two first callers cannot each build a database; every later call returns the
     * cached instance.
     */
    private static synchronized TransDatabase getDb(){
        if(db == null){
            db = Room.databaseBuilder(BaseApplication.getInstance(),
                    TransDatabase.class, DB_NAME)
                    .addMigrations(TransDatabase.MIGRATION_1_2)
                    .allowMainThreadQueries()
                    .build();
        }
        return db;
    }

}
