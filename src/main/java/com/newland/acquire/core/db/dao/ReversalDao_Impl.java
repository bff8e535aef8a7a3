/*
 * Implements ReversalDao against reversal_water with hand-bound SQL. The constructor builds one
 * insertion adapter and one deletion adapter; each holds its SQL and knows how to bind a
 * ReversalWater to it. insert and delete each wrap their adapter call in a database transaction,
 * while getAll runs a plain query and copies each cursor row into a new ReversalWater. All three
 * work through the RoomDatabase passed in, which TransDatabase_Impl supplies as itself.
 */
package com.newland.acquire.core.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.newland.acquire.core.db.entity.ReversalWater;

import java.util.ArrayList;
import java.util.List;

public final class ReversalDao_Impl implements ReversalDao {
    private final RoomDatabase __db;

    /**
     * Both adapters are created once, in the constructor, and reused for every insert and delete.
     */
    private final EntityInsertionAdapter __insertionAdapterOfReversalWater;

    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfReversalWater;

    public ReversalDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfReversalWater = new EntityInsertionAdapter<ReversalWater>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite's AUTOINCREMENT assigns a
                // fresh id. For example, a new ReversalWater with id 0 is stored under the next
                // free id. One with id 7 replaces any existing row 7, because OR REPLACE deletes
                // the old row and inserts the new one.
                return "INSERT OR REPLACE INTO `reversal_water`(`id`,`pan`,`processCode`,`amount`,`trace`,`expDate`,`inputMode`,`cardSn`,`serviceCode`,`authCode`,`terminalId`,`merchantId`,`currencyCode`,`funcCode`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ReversalWater value) {
                // Bind positions 1 to 14 follow the column order in createQuery; adding or
                // reordering a column means changing both, or values land in the wrong columns.
                stmt.bindLong(1, value.getId());
                // Each nullable String is bound as SQL NULL when it is absent, because bindString
                // does not accept null; getAll later reads it back as null.
                if (value.getPan() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getPan());
                }
                if (value.getProcessCode() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getProcessCode());
                }
                if (value.getAmount() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getAmount());
                }
                if (value.getTrace() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getTrace());
                }
                if (value.getExpDate() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getExpDate());
                }
                if (value.getInputMode() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getInputMode());
                }
                if (value.getCardSn() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getCardSn());
                }
                if (value.getServiceCode() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getServiceCode());
                }
                if (value.getAuthCode() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getAuthCode());
                }
                if (value.getTerminalId() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getTerminalId());
                }
                if (value.getMerchantId() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getMerchantId());
                }
                if (value.getCurrencyCode() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.getCurrencyCode());
                }
                if (value.getFuncCode() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getFuncCode());
                }
            }
        };
        this.__deletionAdapterOfReversalWater = new EntityDeletionOrUpdateAdapter<ReversalWater>(__db) {
            @Override
            public String createQuery() {
                // Rows are matched by id alone, so deleting an object removes whatever row has its
                // id, whatever its other fields hold; an id with no row removes nothing.
                return "DELETE FROM `reversal_water` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ReversalWater value) {
                stmt.bindLong(1, value.getId());
            }
        };
    }

    @Override
    public Long insert(ReversalWater water) {
        // setTransactionSuccessful must come before endTransaction, or the insert is rolled back
        // when the transaction ends.
        __db.beginTransaction();
        try {
            // Returns the new row's id; for an input id of 0 this is the id SQLite just assigned.
            long _result = __insertionAdapterOfReversalWater.insertAndReturnId(water);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int delete(ReversalWater water) {
        // handle returns the number of rows removed for this entity, which is 0 or 1 since id is
        // the primary key; the total is returned only after the transaction is marked successful.
        int _total = 0;
        __db.beginTransaction();
        try {
            _total +=__deletionAdapterOfReversalWater.handle(water);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<ReversalWater> getAll() {
        final String _sql = "SELECT * FROM reversal_water";
        // The query takes no arguments, hence 0 bind slots; the statement comes from Room's pool
        // and must be released, which the finally block does.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column indexes are looked up by name once, before the loop, so the result does not
            // depend on the column order of SELECT *; a missing column throws
            // IllegalArgumentException.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfPan = _cursor.getColumnIndexOrThrow("pan");
            final int _cursorIndexOfProcessCode = _cursor.getColumnIndexOrThrow("processCode");
            final int _cursorIndexOfAmount = _cursor.getColumnIndexOrThrow("amount");
            final int _cursorIndexOfTrace = _cursor.getColumnIndexOrThrow("trace");
            final int _cursorIndexOfExpDate = _cursor.getColumnIndexOrThrow("expDate");
            final int _cursorIndexOfInputMode = _cursor.getColumnIndexOrThrow("inputMode");
            final int _cursorIndexOfCardSn = _cursor.getColumnIndexOrThrow("cardSn");
            final int _cursorIndexOfServiceCode = _cursor.getColumnIndexOrThrow("serviceCode");
            final int _cursorIndexOfAuthCode = _cursor.getColumnIndexOrThrow("authCode");
            final int _cursorIndexOfTerminalId = _cursor.getColumnIndexOrThrow("terminalId");
            final int _cursorIndexOfMerchantId = _cursor.getColumnIndexOrThrow("merchantId");
            final int _cursorIndexOfCurrencyCode = _cursor.getColumnIndexOrThrow("currencyCode");
            final int _cursorIndexOfFuncCode = _cursor.getColumnIndexOrThrow("funcCode");
            // Sized to the row count up front; an empty table gives an empty list, never null.
            final List<ReversalWater> _result = new ArrayList<ReversalWater>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ReversalWater _item;
                _item = new ReversalWater();
                final int _tmpId;
                // id is NOT NULL, so getInt reads it without a null check; the nullable TEXT
                // columns below use getString, which yields null for SQL NULL.
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                final String _tmpPan;
                _tmpPan = _cursor.getString(_cursorIndexOfPan);
                _item.setPan(_tmpPan);
                final String _tmpProcessCode;
                _tmpProcessCode = _cursor.getString(_cursorIndexOfProcessCode);
                _item.setProcessCode(_tmpProcessCode);
                final String _tmpAmount;
                _tmpAmount = _cursor.getString(_cursorIndexOfAmount);
                _item.setAmount(_tmpAmount);
                final String _tmpTrace;
                _tmpTrace = _cursor.getString(_cursorIndexOfTrace);
                _item.setTrace(_tmpTrace);
                final String _tmpExpDate;
                _tmpExpDate = _cursor.getString(_cursorIndexOfExpDate);
                _item.setExpDate(_tmpExpDate);
                final String _tmpInputMode;
                _tmpInputMode = _cursor.getString(_cursorIndexOfInputMode);
                _item.setInputMode(_tmpInputMode);
                final String _tmpCardSn;
                _tmpCardSn = _cursor.getString(_cursorIndexOfCardSn);
                _item.setCardSn(_tmpCardSn);
                final String _tmpServiceCode;
                _tmpServiceCode = _cursor.getString(_cursorIndexOfServiceCode);
                _item.setServiceCode(_tmpServiceCode);
                final String _tmpAuthCode;
                _tmpAuthCode = _cursor.getString(_cursorIndexOfAuthCode);
                _item.setAuthCode(_tmpAuthCode);
                final String _tmpTerminalId;
                _tmpTerminalId = _cursor.getString(_cursorIndexOfTerminalId);
                _item.setTerminalId(_tmpTerminalId);
                final String _tmpMerchantId;
                _tmpMerchantId = _cursor.getString(_cursorIndexOfMerchantId);
                _item.setMerchantId(_tmpMerchantId);
                final String _tmpCurrencyCode;
                _tmpCurrencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
                _item.setCurrencyCode(_tmpCurrencyCode);
                final String _tmpFuncCode;
                _tmpFuncCode = _cursor.getString(_cursorIndexOfFuncCode);
                _item.setFuncCode(_tmpFuncCode);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the pooled statement in finally keeps both from
            // leaking when the mapping throws.
            _cursor.close();
            _statement.release();
        }
    }
}
