/*
 * Implements the Room database that holds the water and reversal_water tables at schema version 2.
 * createOpenHelper wires a RoomOpenHelper delegate that creates the tables on a fresh install,
 * checks the schema after a migration, and records the opened connection; Room drives these
 * callbacks when the database is first opened. The DAO getters each build their DAO once, on
 * demand, over this same database. The invalidation tracker watches both tables, so observers see
 * writes made through either DAO. clearAllTables empties both tables in one transaction.
 */
package com.newland.acquire.core.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.newland.acquire.core.db.dao.ReversalDao;
import com.newland.acquire.core.db.dao.ReversalDao_Impl;
import com.newland.acquire.core.db.dao.WaterDao;
import com.newland.acquire.core.db.dao.WaterDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public final class TransDatabase_Impl extends TransDatabase {
    /**
     * Volatile so that the unlocked null check in waterDao sees a fully built DAO published by
     * another thread; _reversalDao relies on the same rule.
     */
    private volatile WaterDao _waterDao;

    private volatile ReversalDao _reversalDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 2 here must match the version Room is asked to open; an older file first goes
        // through the registered migrations, such as MIGRATION_1_2 added in DbUtils, and
        // validateMigration then checks the result.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // This column list must stay in step with the Column entries in validateMigration
                // below; a migration has to produce exactly this shape or opening fails.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `water` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `transType` INTEGER NOT NULL, `pan` TEXT, `amount` TEXT, `time` TEXT, `date` TEXT, `expDate` TEXT, `inputMode` TEXT, `cardSn` TEXT, `serviceCode` TEXT, `track2` TEXT, `track3` TEXT, `referenceNum` TEXT, `authCode` TEXT, `terminalId` TEXT, `merchantId` TEXT, `currencyCode` TEXT, `trace` TEXT, `batchNum` TEXT, `cardOrg` TEXT, `qrOrder` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `reversal_water` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pan` TEXT, `processCode` TEXT, `amount` TEXT, `trace` TEXT, `expDate` TEXT, `inputMode` TEXT, `cardSn` TEXT, `serviceCode` TEXT, `authCode` TEXT, `terminalId` TEXT, `merchantId` TEXT, `currencyCode` TEXT, `funcCode` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the schema identity hash, the same string passed to RoomOpenHelper below.
                // On each open Room compares the stored value under this fixed row key with that
                // string and rejects a database whose schema does not match.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"ae2c6990f01d47ec61ece949f74ffa28\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // room_master_table is not dropped here; because createAllTables uses INSERT OR
                // REPLACE, running it again after a drop overwrites the stored hash instead of
                // failing.
                _db.execSQL("DROP TABLE IF EXISTS `water`");
                _db.execSQL("DROP TABLE IF EXISTS `reversal_water`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // Forwards creation to the callbacks registered on the builder, with a guard
                // against a null callback list.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The connection must be stored and the invalidation tracker set up before the
                // user onOpen callbacks run, so that a callback which queries or observes tables
                // already works.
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
                // Expected shape of water after a migration. TableInfo.Column takes the name, the
                // type, a NOT NULL flag and the primary key position, so id is the only key column
                // (position 1). id and transType are the only NOT NULL columns, and every other
                // column is nullable TEXT at position 0.
                final HashMap<String, TableInfo.Column> _columnsWater = new HashMap<String, TableInfo.Column>(21);
                _columnsWater.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsWater.put("transType", new TableInfo.Column("transType", "INTEGER", true, 0));
                _columnsWater.put("pan", new TableInfo.Column("pan", "TEXT", false, 0));
                _columnsWater.put("amount", new TableInfo.Column("amount", "TEXT", false, 0));
                _columnsWater.put("time", new TableInfo.Column("time", "TEXT", false, 0));
                _columnsWater.put("date", new TableInfo.Column("date", "TEXT", false, 0));
                _columnsWater.put("expDate", new TableInfo.Column("expDate", "TEXT", false, 0));
                _columnsWater.put("inputMode", new TableInfo.Column("inputMode", "TEXT", false, 0));
                _columnsWater.put("cardSn", new TableInfo.Column("cardSn", "TEXT", false, 0));
                _columnsWater.put("serviceCode", new TableInfo.Column("serviceCode", "TEXT", false, 0));
                _columnsWater.put("track2", new TableInfo.Column("track2", "TEXT", false, 0));
                _columnsWater.put("track3", new TableInfo.Column("track3", "TEXT", false, 0));
                _columnsWater.put("referenceNum", new TableInfo.Column("referenceNum", "TEXT", false, 0));
                _columnsWater.put("authCode", new TableInfo.Column("authCode", "TEXT", false, 0));
                _columnsWater.put("terminalId", new TableInfo.Column("terminalId", "TEXT", false, 0));
                _columnsWater.put("merchantId", new TableInfo.Column("merchantId", "TEXT", false, 0));
                _columnsWater.put("currencyCode", new TableInfo.Column("currencyCode", "TEXT", false, 0));
                _columnsWater.put("trace", new TableInfo.Column("trace", "TEXT", false, 0));
                _columnsWater.put("batchNum", new TableInfo.Column("batchNum", "TEXT", false, 0));
                _columnsWater.put("cardOrg", new TableInfo.Column("cardOrg", "TEXT", false, 0));
                _columnsWater.put("qrOrder", new TableInfo.Column("qrOrder", "TEXT", false, 0));
                // No foreign keys or indices are expected, so a migration that adds an index to
                // water also fails the equality check.
                final HashSet<TableInfo.ForeignKey> _foreignKeysWater = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesWater = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoWater = new TableInfo("water", _columnsWater, _foreignKeysWater, _indicesWater);
                // Reads the real table definition from the migrated file. Any difference from the
                // expected TableInfo in columns, types, nullability, keys or indices throws and
                // stops the open, rather than letting the DAOs run against a mismatched table.
                final TableInfo _existingWater = TableInfo.read(_db, "water");
                if (! _infoWater.equals(_existingWater)) {
                    throw new IllegalStateException("Migration didn't properly handle water(com.newland.acquire.core.db.entity.Water).\n"
                            + " Expected:\n" + _infoWater + "\n"
                            + " Found:\n" + _existingWater);
                }
                // The same check for reversal_water, which has 14 columns; here id is the only NOT
                // NULL column.
                final HashMap<String, TableInfo.Column> _columnsReversalWater = new HashMap<String, TableInfo.Column>(14);
                _columnsReversalWater.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsReversalWater.put("pan", new TableInfo.Column("pan", "TEXT", false, 0));
                _columnsReversalWater.put("processCode", new TableInfo.Column("processCode", "TEXT", false, 0));
                _columnsReversalWater.put("amount", new TableInfo.Column("amount", "TEXT", false, 0));
                _columnsReversalWater.put("trace", new TableInfo.Column("trace", "TEXT", false, 0));
                _columnsReversalWater.put("expDate", new TableInfo.Column("expDate", "TEXT", false, 0));
                _columnsReversalWater.put("inputMode", new TableInfo.Column("inputMode", "TEXT", false, 0));
                _columnsReversalWater.put("cardSn", new TableInfo.Column("cardSn", "TEXT", false, 0));
                _columnsReversalWater.put("serviceCode", new TableInfo.Column("serviceCode", "TEXT", false, 0));
                _columnsReversalWater.put("authCode", new TableInfo.Column("authCode", "TEXT", false, 0));
                _columnsReversalWater.put("terminalId", new TableInfo.Column("terminalId", "TEXT", false, 0));
                _columnsReversalWater.put("merchantId", new TableInfo.Column("merchantId", "TEXT", false, 0));
                _columnsReversalWater.put("currencyCode", new TableInfo.Column("currencyCode", "TEXT", false, 0));
                _columnsReversalWater.put("funcCode", new TableInfo.Column("funcCode", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysReversalWater = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesReversalWater = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoReversalWater = new TableInfo("reversal_water", _columnsReversalWater, _foreignKeysReversalWater, _indicesReversalWater);
                final TableInfo _existingReversalWater = TableInfo.read(_db, "reversal_water");
                if (! _infoReversalWater.equals(_existingReversalWater)) {
                    throw new IllegalStateException("Migration didn't properly handle reversal_water(com.newland.acquire.core.db.entity.ReversalWater).\n"
                            + " Expected:\n" + _infoReversalWater + "\n"
                            + " Found:\n" + _existingReversalWater);
                }
            }
        }, "ae2c6990f01d47ec61ece949f74ffa28", "4a8547882d502ed4bcb11ab9e97c151d");
        // The helper comes from the configured factory and uses the database name from the
        // builder; the open callback above handles create, migrate and open.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Listing both table names lets the tracker notify observers when either table is written.
        return new InvalidationTracker(this, "water", "reversal_water");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, so callers must run clearAllTables on a
        // background thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both DELETEs share one transaction, so either both tables are emptied or, on an
            // exception, neither is.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `water`");
            _db.execSQL("DELETE FROM `reversal_water`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs in finally, after endTransaction: a full WAL checkpoint, then VACUUM to shrink
            // the file. VACUUM cannot run inside a transaction, so it is skipped while an outer
            // transaction is still open on this connection.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public WaterDao waterDao() {
        // Double-checked lazy creation: once the DAO exists, the fast path skips locking, and the
        // second null check inside the lock stops two threads from each building one. reversalDao
        // uses the same pattern.
        if (_waterDao != null) {
            return _waterDao;
        } else {
            synchronized(this) {
                if(_waterDao == null) {
                    _waterDao = new WaterDao_Impl(this);
                }
                return _waterDao;
            }
        }
    }

    @Override
    public ReversalDao reversalDao() {
        if (_reversalDao != null) {
            return _reversalDao;
        } else {
            synchronized(this) {
                if(_reversalDao == null) {
                    _reversalDao = new ReversalDao_Impl(this);
                }
                return _reversalDao;
            }
        }
    }
}
