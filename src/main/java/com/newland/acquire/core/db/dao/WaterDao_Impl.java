/*
 * Maps rows of the `water` table to Water objects and back, with insert, update, single and bulk
 * delete, and lookups by id list, trace, referenceNum, qrOrder or authCode. The constructor builds
 * one statement holder per kind of write, all tied to the same RoomDatabase. Each write method
 * wraps its holder's work in a transaction that commits only if setTransactionSuccessful runs
 * before endTransaction. Read methods skip the transaction: they acquire a pooled query, copy all
 * 21 columns into a new Water per row, then close the cursor and release the query in a finally
 * block. The parameter positions in each SQL string must stay in the same order as the bind calls
 * that fill them.
 */
package com.newland.acquire.core.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.newland.acquire.core.db.entity.Water;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls such as insertAndReturnId(water) on the raw-typed adapter fields below would otherwise
 * raise unchecked warnings.
 */
@SuppressWarnings("unchecked")
public final class WaterDao_Impl implements WaterDao {
  /**
   * Every adapter, shared statement and query in this class runs against this database.
   * Transactions begun here nest inside any transaction the caller already holds, so they commit
   * only when that outer transaction does.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT OR REPLACE statement and its binder. insert and both insertAll overloads
   * share it, so its column list and bind order serve all three.
   */
  private final EntityInsertionAdapter __insertionAdapterOfWater;

  /**
   * Holds the delete-by-id statement. Only the id of each Water passed in is read; its other
   * fields have no effect on what is deleted.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfWater;

  /**
   * Holds the full-row update statement keyed by id, shared by update and both updateAll
   * overloads.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfWater;

  /**
   * A reusable, parameterless statement for emptying the table. Each acquire must be paired with a
   * release so the one compiled statement can be handed out again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Creates the four statement holders against the given database. The constructor itself runs no
   * SQL.
   */
  public WaterDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWater = new EntityInsertionAdapter<Water>(__db) {
      @Override
      public String createQuery() {
        // The 21 columns listed here map one-to-one to placeholders 1 to 21, which bind fills
        // below. nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the key when id is a
        // rowid-alias integer primary key. OR REPLACE makes a nonzero id that already exists
        // delete the old row and insert the new one. Example: a Water with id 0 becomes NULL,
        // SQLite picks a key such as 7, and insert returns 7; inserting again with id 7 overwrites
        // row 7.
        return "INSERT OR REPLACE INTO `water`(`id`,`transType`,`pan`,`amount`,`time`,`date`,`expDate`,`inputMode`,`cardSn`,`serviceCode`,`track2`,`track3`,`referenceNum`,`authCode`,`terminalId`,`merchantId`,`currencyCode`,`trace`,`batchNum`,`cardOrg`,`qrOrder`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Water value) {
        // Position 1 feeds the nullif above, so binding 0 here is what asks for a fresh key.
        // transType at position 2 is a primitive and is never bound as NULL.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTransType());
        // Each String field follows the same pattern. A null getter result goes through bindNull
        // because the statement's bindString does not accept null; any other value is bound as
        // text.
        if (value.getPan() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPan());
        }
        if (value.getAmount() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAmount());
        }
        if (value.getTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTime());
        }
        if (value.getDate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDate());
        }
        if (value.getExpDate() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getExpDate());
        }
        if (value.getInputMode() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getInputMode());
        }
        if (value.getCardSn() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCardSn());
        }
        if (value.getServiceCode() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getServiceCode());
        }
        if (value.getTrack2() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getTrack2());
        }
        if (value.getTrack3() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getTrack3());
        }
        if (value.getReferenceNum() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getReferenceNum());
        }
        if (value.getAuthCode() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getAuthCode());
        }
        if (value.getTerminalId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getTerminalId());
        }
        if (value.getMerchantId() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getMerchantId());
        }
        if (value.getCurrencyCode() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getCurrencyCode());
        }
        if (value.getTrace() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getTrace());
        }
        if (value.getBatchNum() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getBatchNum());
        }
        if (value.getCardOrg() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getCardOrg());
        }
        if (value.getQrOrder() == null) {
          stmt.bindNull(21);
        } else {
          // qrOrder fills the last placeholder, 21. Adding a column means extending the INSERT
          // column list, the VALUES list and this chain together, or positions will shift onto the
          // wrong columns.
          stmt.bindString(21, value.getQrOrder());
        }
      }
    };
    // Deletion holder. handle runs the statement once for the given entity and reports how many
    // rows it removed.
    this.__deletionAdapterOfWater = new EntityDeletionOrUpdateAdapter<Water>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched only on id. A Water with stale other fields still deletes the stored
        // row, and one whose id matches no row deletes nothing.
        return "DELETE FROM `water` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Water value) {
        // This is the only binding, matching the single placeholder in the query above.
        stmt.bindLong(1, value.getId());
      }
    };
    // Update holder. It binds the same 21 values as the insert, then adds one more binding for the
    // WHERE key.
    this.__updateAdapterOfWater = new EntityDeletionOrUpdateAdapter<Water>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict abort this statement and throw. The calling method
        // then never reaches setTransactionSuccessful, so its transaction rolls back. Positions 1
        // to 21 set the columns and position 22 selects the row.
        return "UPDATE OR ABORT `water` SET `id` = ?,`transType` = ?,`pan` = ?,`amount` = ?,`time` = ?,`date` = ?,`expDate` = ?,`inputMode` = ?,`cardSn` = ?,`serviceCode` = ?,`track2` = ?,`track3` = ?,`referenceNum` = ?,`authCode` = ?,`terminalId` = ?,`merchantId` = ?,`currencyCode` = ?,`trace` = ?,`batchNum` = ?,`cardOrg` = ?,`qrOrder` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Water value) {
        // The id goes to position 1 as the new value and again to position 22 as the match key, so
        // update never moves a row to a different id. Example: a Water with id 5 produces SET id =
        // 5 ... WHERE id = 5.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTransType());
        if (value.getPan() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPan());
        }
        if (value.getAmount() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAmount());
        }
        if (value.getTime() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTime());
        }
        if (value.getDate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDate());
        }
        if (value.getExpDate() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getExpDate());
        }
        if (value.getInputMode() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getInputMode());
        }
        if (value.getCardSn() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCardSn());
        }
        if (value.getServiceCode() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getServiceCode());
        }
        if (value.getTrack2() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getTrack2());
        }
        if (value.getTrack3() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getTrack3());
        }
        if (value.getReferenceNum() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getReferenceNum());
        }
        if (value.getAuthCode() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getAuthCode());
        }
        if (value.getTerminalId() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getTerminalId());
        }
        if (value.getMerchantId() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getMerchantId());
        }
        if (value.getCurrencyCode() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getCurrencyCode());
        }
        if (value.getTrace() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getTrace());
        }
        if (value.getBatchNum() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getBatchNum());
        }
        if (value.getCardOrg() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getCardOrg());
        }
        if (value.getQrOrder() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getQrOrder());
        }
        // Without this 22nd binding the WHERE clause would compare id against an unbound
        // parameter. SQLite treats that as NULL, which matches no row.
        stmt.bindLong(22, value.getId());
      }
    };
    // Shared statement used by deleteAll(). It has no parameters, so the statement returned by
    // acquire can be executed directly.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every row in water is removed.
        final String _query = "DELETE FROM water ";
        return _query;
      }
    };
  }

  /**
   * Returns the rowid from insertAndReturnId, boxed as Long. When an existing id is replaced, the
   * value returned equals that id.
   */
  @Override
  public Long insert(Water water) {
    // The try/finally makes endTransaction run even if the insert throws. If
    // setTransactionSuccessful has not run by then, endTransaction rolls the insert back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfWater.insertAndReturnId(water);
      // The transaction is marked successful only after the insert has returned normally. Any
      // database work placed between here and endTransaction would be committed too, with no
      // chance of rollback.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * All rows go in through one transaction, so either every insert commits or, if one throws, none
   * do. The returned ids follow the array order, one per element.
   */
  @Override
  public List<Long> insertAll(Water... waters) {
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfWater.insertAndReturnIdsList(waters);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same as the array overload, but for a List. An empty list opens and commits an empty
   * transaction and returns an empty id list.
   */
  @Override
  public List<Long> insertAll(List<Water> waters) {
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfWater.insertAndReturnIdsList(waters);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the row count from handle: 1 if a row with that id existed, 0 if none did. _total
   * starts at 0 and is added to only once.
   */
  @Override
  public int delete(Water water) {
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfWater.handle(water);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * handleMultiple adds up the count for each entity. Example: Waters with ids 3, 3 and 8, where
   * rows 3 and 8 exist, give 1 + 0 + 1 = 2, because the second delete of 3 finds nothing left.
   */
  @Override
  public int deleteAll(List<Water> waters) {
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfWater.handleMultiple(waters);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Array form of the bulk delete. If any delete fails partway through, the transaction undoes the
   * earlier deletes made in the same call.
   */
  @Override
  public int deleteAll(Water... waters) {
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfWater.handleMultiple(waters);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns 1 if the row with this Water's id was found and rewritten, and 0 if no row has that
   * id. A missing row is never inserted.
   */
  @Override
  public int update(Water water) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle returns the rows changed by this one statement. Because the WHERE clause matches on
      // id, that count is at most one.
      _total +=__updateAdapterOfWater.handle(water);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Bulk update in one transaction. Only Waters whose id matched a row are counted, so a result
   * smaller than the number passed in means some ids were absent.
   */
  @Override
  public int updateAll(Water... waters) {
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfWater.handleMultiple(waters);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * List form of updateAll. An OR ABORT conflict on any element throws and rolls back the updates
   * already applied in this call.
   */
  @Override
  public int updateAll(List<Water> waters) {
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfWater.handleMultiple(waters);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The statement is acquired before beginTransaction and released after endTransaction. That way
   * it is held for the whole transaction and returned to its holder even if execution throws.
   */
  @Override
  public int deleteAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows removed, which is 0 for an empty table.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Every acquire must be followed by a release. Without it the shared statement stays marked
      // as in use, and later calls would have to compile a new one each time.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Reads without a transaction. It returns an empty list, never null, when the table has no rows.
   * The query has no ORDER BY, so the list follows whatever order SQLite returns.
   */
  @Override
  public List<Water> getAll() {
    final String _sql = "SELECT * FROM water";
    // Zero arguments are bound. acquire hands out a query object from a shared pool, which is why
    // it must be released in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The cursor returned here holds the result set until it is closed in finally.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up by name once, before the loop, so the physical column order
      // of the table does not matter. If a column is missing, getColumnIndexOrThrow throws
      // IllegalArgumentException before any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTransType = _cursor.getColumnIndexOrThrow("transType");
      final int _cursorIndexOfPan = _cursor.getColumnIndexOrThrow("pan");
      final int _cursorIndexOfAmount = _cursor.getColumnIndexOrThrow("amount");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfExpDate = _cursor.getColumnIndexOrThrow("expDate");
      final int _cursorIndexOfInputMode = _cursor.getColumnIndexOrThrow("inputMode");
      final int _cursorIndexOfCardSn = _cursor.getColumnIndexOrThrow("cardSn");
      final int _cursorIndexOfServiceCode = _cursor.getColumnIndexOrThrow("serviceCode");
      final int _cursorIndexOfTrack2 = _cursor.getColumnIndexOrThrow("track2");
      final int _cursorIndexOfTrack3 = _cursor.getColumnIndexOrThrow("track3");
      final int _cursorIndexOfReferenceNum = _cursor.getColumnIndexOrThrow("referenceNum");
      final int _cursorIndexOfAuthCode = _cursor.getColumnIndexOrThrow("authCode");
      final int _cursorIndexOfTerminalId = _cursor.getColumnIndexOrThrow("terminalId");
      final int _cursorIndexOfMerchantId = _cursor.getColumnIndexOrThrow("merchantId");
      final int _cursorIndexOfCurrencyCode = _cursor.getColumnIndexOrThrow("currencyCode");
      final int _cursorIndexOfTrace = _cursor.getColumnIndexOrThrow("trace");
      final int _cursorIndexOfBatchNum = _cursor.getColumnIndexOrThrow("batchNum");
      final int _cursorIndexOfCardOrg = _cursor.getColumnIndexOrThrow("cardOrg");
      final int _cursorIndexOfQrOrder = _cursor.getColumnIndexOrThrow("qrOrder");
      // getCount sizes the list up front to the number of result rows, so it does not grow during
      // the loop.
      final List<Water> _result = new ArrayList<Water>(_cursor.getCount());
      // The cursor starts before the first row. The first moveToNext lands on row 0, and the loop
      // ends when moveToNext returns false after the last row.
      while(_cursor.moveToNext()) {
        final Water _item;
        // A new Water is built for each row, so no object is shared between rows or between calls.
        _item = new Water();
        final int _tmpId;
        // The id column is read with getInt and handed to setId. The same read-then-set step
        // repeats for each of the remaining 20 columns.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpTransType;
        _tmpTransType = _cursor.getInt(_cursorIndexOfTransType);
        _item.setTransType(_tmpTransType);
        final String _tmpPan;
        _tmpPan = _cursor.getString(_cursorIndexOfPan);
        _item.setPan(_tmpPan);
        final String _tmpAmount;
        _tmpAmount = _cursor.getString(_cursorIndexOfAmount);
        _item.setAmount(_tmpAmount);
        final String _tmpTime;
        _tmpTime = _cursor.getString(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        _item.setDate(_tmpDate);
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
        final String _tmpTrack2;
        _tmpTrack2 = _cursor.getString(_cursorIndexOfTrack2);
        _item.setTrack2(_tmpTrack2);
        final String _tmpTrack3;
        _tmpTrack3 = _cursor.getString(_cursorIndexOfTrack3);
        _item.setTrack3(_tmpTrack3);
        final String _tmpReferenceNum;
        _tmpReferenceNum = _cursor.getString(_cursorIndexOfReferenceNum);
        _item.setReferenceNum(_tmpReferenceNum);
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
        final String _tmpTrace;
        _tmpTrace = _cursor.getString(_cursorIndexOfTrace);
        _item.setTrace(_tmpTrace);
        final String _tmpBatchNum;
        _tmpBatchNum = _cursor.getString(_cursorIndexOfBatchNum);
        _item.setBatchNum(_tmpBatchNum);
        final String _tmpCardOrg;
        _tmpCardOrg = _cursor.getString(_cursorIndexOfCardOrg);
        _item.setCardOrg(_tmpCardOrg);
        final String _tmpQrOrder;
        _tmpQrOrder = _cursor.getString(_cursorIndexOfQrOrder);
        _item.setQrOrder(_tmpQrOrder);
        // The row is added only after all 21 setters have run, so a setter that throws leaves no
        // partly filled Water in the list.
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both cleanup steps are in finally, so an exception while reading still closes the cursor
      // and returns the query to the pool.
      _cursor.close();
      // Once released, the query object may be handed to another caller, so it must not be used
      // again here.
      _statement.release();
    }
  }

  /**
   * The SQL is built at call time because the number of placeholders depends on ids.length.
   * Example: ids {4, 9, 9} gives "SELECT * FROM water WHERE id IN (?,?,?)" with 4, 9 and 9 bound
   * to positions 1, 2 and 3. Row 9 still comes back only once, since IN only tests membership. A
   * null array throws NullPointerException at ids.length.
   */
  @Override
  public List<Water> loadAllByIds(int[] ids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM water WHERE id IN (");
    final int _inputSize = ids.length;
    // appendPlaceholders writes _inputSize question marks, separated by commas, between the
    // parentheses appended around it.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The query is acquired with exactly as many arguments as there are placeholders, so every
    // position from 1 to ids.length has a slot to bind into.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Positions start at 1, as SQLite parameter indexes do. _argIndex advances once per id, so the
    // n-th id fills the n-th placeholder.
    for (int _item : ids) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // The query runs outside a transaction. Results come in SQLite's order rather than the order
    // of ids, and ids with no row are simply left out.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTransType = _cursor.getColumnIndexOrThrow("transType");
      final int _cursorIndexOfPan = _cursor.getColumnIndexOrThrow("pan");
      final int _cursorIndexOfAmount = _cursor.getColumnIndexOrThrow("amount");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfExpDate = _cursor.getColumnIndexOrThrow("expDate");
      final int _cursorIndexOfInputMode = _cursor.getColumnIndexOrThrow("inputMode");
      final int _cursorIndexOfCardSn = _cursor.getColumnIndexOrThrow("cardSn");
      final int _cursorIndexOfServiceCode = _cursor.getColumnIndexOrThrow("serviceCode");
      final int _cursorIndexOfTrack2 = _cursor.getColumnIndexOrThrow("track2");
      final int _cursorIndexOfTrack3 = _cursor.getColumnIndexOrThrow("track3");
      final int _cursorIndexOfReferenceNum = _cursor.getColumnIndexOrThrow("referenceNum");
      final int _cursorIndexOfAuthCode = _cursor.getColumnIndexOrThrow("authCode");
      final int _cursorIndexOfTerminalId = _cursor.getColumnIndexOrThrow("terminalId");
      final int _cursorIndexOfMerchantId = _cursor.getColumnIndexOrThrow("merchantId");
      final int _cursorIndexOfCurrencyCode = _cursor.getColumnIndexOrThrow("currencyCode");
      final int _cursorIndexOfTrace = _cursor.getColumnIndexOrThrow("trace");
      final int _cursorIndexOfBatchNum = _cursor.getColumnIndexOrThrow("batchNum");
      final int _cursorIndexOfCardOrg = _cursor.getColumnIndexOrThrow("cardOrg");
      final int _cursorIndexOfQrOrder = _cursor.getColumnIndexOrThrow("qrOrder");
      // The result can be shorter than ids, both when an id has no row and when an id is repeated.
      final List<Water> _result = new ArrayList<Water>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Water _item_1;
        _item_1 = new Water();
        final int _tmpId;
        // Each field is read by the column index found once above, so the copying is the same as
        // in getAll.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item_1.setId(_tmpId);
        final int _tmpTransType;
        _tmpTransType = _cursor.getInt(_cursorIndexOfTransType);
        _item_1.setTransType(_tmpTransType);
        final String _tmpPan;
        _tmpPan = _cursor.getString(_cursorIndexOfPan);
        _item_1.setPan(_tmpPan);
        final String _tmpAmount;
        _tmpAmount = _cursor.getString(_cursorIndexOfAmount);
        _item_1.setAmount(_tmpAmount);
        final String _tmpTime;
        _tmpTime = _cursor.getString(_cursorIndexOfTime);
        _item_1.setTime(_tmpTime);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        _item_1.setDate(_tmpDate);
        final String _tmpExpDate;
        _tmpExpDate = _cursor.getString(_cursorIndexOfExpDate);
        _item_1.setExpDate(_tmpExpDate);
        final String _tmpInputMode;
        _tmpInputMode = _cursor.getString(_cursorIndexOfInputMode);
        _item_1.setInputMode(_tmpInputMode);
        final String _tmpCardSn;
        _tmpCardSn = _cursor.getString(_cursorIndexOfCardSn);
        _item_1.setCardSn(_tmpCardSn);
        final String _tmpServiceCode;
        _tmpServiceCode = _cursor.getString(_cursorIndexOfServiceCode);
        _item_1.setServiceCode(_tmpServiceCode);
        final String _tmpTrack2;
        _tmpTrack2 = _cursor.getString(_cursorIndexOfTrack2);
        _item_1.setTrack2(_tmpTrack2);
        final String _tmpTrack3;
        _tmpTrack3 = _cursor.getString(_cursorIndexOfTrack3);
        _item_1.setTrack3(_tmpTrack3);
        final String _tmpReferenceNum;
        _tmpReferenceNum = _cursor.getString(_cursorIndexOfReferenceNum);
        _item_1.setReferenceNum(_tmpReferenceNum);
        final String _tmpAuthCode;
        _tmpAuthCode = _cursor.getString(_cursorIndexOfAuthCode);
        _item_1.setAuthCode(_tmpAuthCode);
        final String _tmpTerminalId;
        _tmpTerminalId = _cursor.getString(_cursorIndexOfTerminalId);
        _item_1.setTerminalId(_tmpTerminalId);
        final String _tmpMerchantId;
        _tmpMerchantId = _cursor.getString(_cursorIndexOfMerchantId);
        _item_1.setMerchantId(_tmpMerchantId);
        final String _tmpCurrencyCode;
        _tmpCurrencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
        _item_1.setCurrencyCode(_tmpCurrencyCode);
        final String _tmpTrace;
        _tmpTrace = _cursor.getString(_cursorIndexOfTrace);
        _item_1.setTrace(_tmpTrace);
        final String _tmpBatchNum;
        _tmpBatchNum = _cursor.getString(_cursorIndexOfBatchNum);
        _item_1.setBatchNum(_tmpBatchNum);
        final String _tmpCardOrg;
        _tmpCardOrg = _cursor.getString(_cursorIndexOfCardOrg);
        _item_1.setCardOrg(_tmpCardOrg);
        final String _tmpQrOrder;
        _tmpQrOrder = _cursor.getString(_cursorIndexOfQrOrder);
        _item_1.setQrOrder(_tmpQrOrder);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the first row whose trace equals traceNo, or null if none matches. There is no ORDER
   * BY, so if several rows share a trace, SQLite decides which one comes first. A null traceNo
   * binds NULL, and trace = NULL is never true in SQL, so the result is then null.
   */
  @Override
  public Water findByTrace(String traceNo) {
    final String _sql = "SELECT * FROM water WHERE trace = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The null check is needed because bindString does not accept a null value.
    if (traceNo == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, traceNo);
    }
    // This is a single-parameter query, so the only binding happens above, before the query runs.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTransType = _cursor.getColumnIndexOrThrow("transType");
      final int _cursorIndexOfPan = _cursor.getColumnIndexOrThrow("pan");
      final int _cursorIndexOfAmount = _cursor.getColumnIndexOrThrow("amount");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfExpDate = _cursor.getColumnIndexOrThrow("expDate");
      final int _cursorIndexOfInputMode = _cursor.getColumnIndexOrThrow("inputMode");
      final int _cursorIndexOfCardSn = _cursor.getColumnIndexOrThrow("cardSn");
      final int _cursorIndexOfServiceCode = _cursor.getColumnIndexOrThrow("serviceCode");
      final int _cursorIndexOfTrack2 = _cursor.getColumnIndexOrThrow("track2");
      final int _cursorIndexOfTrack3 = _cursor.getColumnIndexOrThrow("track3");
      final int _cursorIndexOfReferenceNum = _cursor.getColumnIndexOrThrow("referenceNum");
      final int _cursorIndexOfAuthCode = _cursor.getColumnIndexOrThrow("authCode");
      final int _cursorIndexOfTerminalId = _cursor.getColumnIndexOrThrow("terminalId");
      final int _cursorIndexOfMerchantId = _cursor.getColumnIndexOrThrow("merchantId");
      final int _cursorIndexOfCurrencyCode = _cursor.getColumnIndexOrThrow("currencyCode");
      final int _cursorIndexOfTrace = _cursor.getColumnIndexOrThrow("trace");
      final int _cursorIndexOfBatchNum = _cursor.getColumnIndexOrThrow("batchNum");
      final int _cursorIndexOfCardOrg = _cursor.getColumnIndexOrThrow("cardOrg");
      final int _cursorIndexOfQrOrder = _cursor.getColumnIndexOrThrow("qrOrder");
      final Water _result;
      // moveToFirst returns false on an empty cursor, which sends control to the null branch.
      // Otherwise only the first row is read.
      if(_cursor.moveToFirst()) {
        _result = new Water();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final int _tmpTransType;
        _tmpTransType = _cursor.getInt(_cursorIndexOfTransType);
        _result.setTransType(_tmpTransType);
        final String _tmpPan;
        _tmpPan = _cursor.getString(_cursorIndexOfPan);
        _result.setPan(_tmpPan);
        final String _tmpAmount;
        _tmpAmount = _cursor.getString(_cursorIndexOfAmount);
        _result.setAmount(_tmpAmount);
        final String _tmpTime;
        _tmpTime = _cursor.getString(_cursorIndexOfTime);
        _result.setTime(_tmpTime);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        _result.setDate(_tmpDate);
        final String _tmpExpDate;
        _tmpExpDate = _cursor.getString(_cursorIndexOfExpDate);
        _result.setExpDate(_tmpExpDate);
        final String _tmpInputMode;
        _tmpInputMode = _cursor.getString(_cursorIndexOfInputMode);
        _result.setInputMode(_tmpInputMode);
        final String _tmpCardSn;
        _tmpCardSn = _cursor.getString(_cursorIndexOfCardSn);
        _result.setCardSn(_tmpCardSn);
        final String _tmpServiceCode;
        _tmpServiceCode = _cursor.getString(_cursorIndexOfServiceCode);
        _result.setServiceCode(_tmpServiceCode);
        final String _tmpTrack2;
        _tmpTrack2 = _cursor.getString(_cursorIndexOfTrack2);
        _result.setTrack2(_tmpTrack2);
        final String _tmpTrack3;
        _tmpTrack3 = _cursor.getString(_cursorIndexOfTrack3);
        _result.setTrack3(_tmpTrack3);
        final String _tmpReferenceNum;
        _tmpReferenceNum = _cursor.getString(_cursorIndexOfReferenceNum);
        _result.setReferenceNum(_tmpReferenceNum);
        final String _tmpAuthCode;
        _tmpAuthCode = _cursor.getString(_cursorIndexOfAuthCode);
        _result.setAuthCode(_tmpAuthCode);
        final String _tmpTerminalId;
        _tmpTerminalId = _cursor.getString(_cursorIndexOfTerminalId);
        _result.setTerminalId(_tmpTerminalId);
        final String _tmpMerchantId;
        _tmpMerchantId = _cursor.getString(_cursorIndexOfMerchantId);
        _result.setMerchantId(_tmpMerchantId);
        final String _tmpCurrencyCode;
        _tmpCurrencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
        _result.setCurrencyCode(_tmpCurrencyCode);
        final String _tmpTrace;
        _tmpTrace = _cursor.getString(_cursorIndexOfTrace);
        _result.setTrace(_tmpTrace);
        final String _tmpBatchNum;
        _tmpBatchNum = _cursor.getString(_cursorIndexOfBatchNum);
        _result.setBatchNum(_tmpBatchNum);
        final String _tmpCardOrg;
        _tmpCardOrg = _cursor.getString(_cursorIndexOfCardOrg);
        _result.setCardOrg(_tmpCardOrg);
        final String _tmpQrOrder;
        _tmpQrOrder = _cursor.getString(_cursorIndexOfQrOrder);
        _result.setQrOrder(_tmpQrOrder);
      } else {
        // A null return, not an exception, signals that nothing matched, so callers must check for
        // it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the first row whose referenceNum equals the argument, or null if none does. The lookup
   * works the same way as findByTrace but uses a different column.
   */
  @Override
  public Water findByRRN(String referenceNum) {
    final String _sql = "SELECT * FROM water WHERE referenceNum = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null referenceNum binds SQL NULL. The = comparison then matches no row, not even rows
    // whose referenceNum is stored as NULL.
    if (referenceNum == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, referenceNum);
    }
    // The cursor is opened outside the try, so the finally block runs only once the query has
    // returned a cursor.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTransType = _cursor.getColumnIndexOrThrow("transType");
      final int _cursorIndexOfPan = _cursor.getColumnIndexOrThrow("pan");
      final int _cursorIndexOfAmount = _cursor.getColumnIndexOrThrow("amount");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfExpDate = _cursor.getColumnIndexOrThrow("expDate");
      final int _cursorIndexOfInputMode = _cursor.getColumnIndexOrThrow("inputMode");
      final int _cursorIndexOfCardSn = _cursor.getColumnIndexOrThrow("cardSn");
      final int _cursorIndexOfServiceCode = _cursor.getColumnIndexOrThrow("serviceCode");
      final int _cursorIndexOfTrack2 = _cursor.getColumnIndexOrThrow("track2");
      final int _cursorIndexOfTrack3 = _cursor.getColumnIndexOrThrow("track3");
      final int _cursorIndexOfReferenceNum = _cursor.getColumnIndexOrThrow("referenceNum");
      final int _cursorIndexOfAuthCode = _cursor.getColumnIndexOrThrow("authCode");
      final int _cursorIndexOfTerminalId = _cursor.getColumnIndexOrThrow("terminalId");
      final int _cursorIndexOfMerchantId = _cursor.getColumnIndexOrThrow("merchantId");
      final int _cursorIndexOfCurrencyCode = _cursor.getColumnIndexOrThrow("currencyCode");
      final int _cursorIndexOfTrace = _cursor.getColumnIndexOrThrow("trace");
      final int _cursorIndexOfBatchNum = _cursor.getColumnIndexOrThrow("batchNum");
      final int _cursorIndexOfCardOrg = _cursor.getColumnIndexOrThrow("cardOrg");
      final int _cursorIndexOfQrOrder = _cursor.getColumnIndexOrThrow("qrOrder");
      final Water _result;
      // Only the first matching row is copied. Any further matches stay unread in the cursor,
      // which the finally block closes.
      if(_cursor.moveToFirst()) {
        _result = new Water();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final int _tmpTransType;
        _tmpTransType = _cursor.getInt(_cursorIndexOfTransType);
        _result.setTransType(_tmpTransType);
        final String _tmpPan;
        _tmpPan = _cursor.getString(_cursorIndexOfPan);
        _result.setPan(_tmpPan);
        final String _tmpAmount;
        _tmpAmount = _cursor.getString(_cursorIndexOfAmount);
        _result.setAmount(_tmpAmount);
        final String _tmpTime;
        _tmpTime = _cursor.getString(_cursorIndexOfTime);
        _result.setTime(_tmpTime);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        _result.setDate(_tmpDate);
        final String _tmpExpDate;
        _tmpExpDate = _cursor.getString(_cursorIndexOfExpDate);
        _result.setExpDate(_tmpExpDate);
        final String _tmpInputMode;
        _tmpInputMode = _cursor.getString(_cursorIndexOfInputMode);
        _result.setInputMode(_tmpInputMode);
        final String _tmpCardSn;
        _tmpCardSn = _cursor.getString(_cursorIndexOfCardSn);
        _result.setCardSn(_tmpCardSn);
        final String _tmpServiceCode;
        _tmpServiceCode = _cursor.getString(_cursorIndexOfServiceCode);
        _result.setServiceCode(_tmpServiceCode);
        final String _tmpTrack2;
        _tmpTrack2 = _cursor.getString(_cursorIndexOfTrack2);
        _result.setTrack2(_tmpTrack2);
        final String _tmpTrack3;
        _tmpTrack3 = _cursor.getString(_cursorIndexOfTrack3);
        _result.setTrack3(_tmpTrack3);
        final String _tmpReferenceNum;
        _tmpReferenceNum = _cursor.getString(_cursorIndexOfReferenceNum);
        _result.setReferenceNum(_tmpReferenceNum);
        final String _tmpAuthCode;
        _tmpAuthCode = _cursor.getString(_cursorIndexOfAuthCode);
        _result.setAuthCode(_tmpAuthCode);
        final String _tmpTerminalId;
        _tmpTerminalId = _cursor.getString(_cursorIndexOfTerminalId);
        _result.setTerminalId(_tmpTerminalId);
        final String _tmpMerchantId;
        _tmpMerchantId = _cursor.getString(_cursorIndexOfMerchantId);
        _result.setMerchantId(_tmpMerchantId);
        final String _tmpCurrencyCode;
        _tmpCurrencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
        _result.setCurrencyCode(_tmpCurrencyCode);
        final String _tmpTrace;
        _tmpTrace = _cursor.getString(_cursorIndexOfTrace);
        _result.setTrace(_tmpTrace);
        final String _tmpBatchNum;
        _tmpBatchNum = _cursor.getString(_cursorIndexOfBatchNum);
        _result.setBatchNum(_tmpBatchNum);
        final String _tmpCardOrg;
        _tmpCardOrg = _cursor.getString(_cursorIndexOfCardOrg);
        _result.setCardOrg(_tmpCardOrg);
        final String _tmpQrOrder;
        _tmpQrOrder = _cursor.getString(_cursorIndexOfQrOrder);
        _result.setQrOrder(_tmpQrOrder);
      } else {
        // Reached when no row matches the given referenceNum.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up a Water by qrOrder. The returned object carries all 21 columns of the matching row,
   * not just qrOrder.
   */
  @Override
  public Water findByQrOrder(String qrOrder) {
    final String _sql = "SELECT * FROM water WHERE qrOrder = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Position 1 is the only parameter in this query, so _argIndex never advances past 1.
    if (qrOrder == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, qrOrder);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTransType = _cursor.getColumnIndexOrThrow("transType");
      final int _cursorIndexOfPan = _cursor.getColumnIndexOrThrow("pan");
      final int _cursorIndexOfAmount = _cursor.getColumnIndexOrThrow("amount");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfExpDate = _cursor.getColumnIndexOrThrow("expDate");
      final int _cursorIndexOfInputMode = _cursor.getColumnIndexOrThrow("inputMode");
      final int _cursorIndexOfCardSn = _cursor.getColumnIndexOrThrow("cardSn");
      final int _cursorIndexOfServiceCode = _cursor.getColumnIndexOrThrow("serviceCode");
      final int _cursorIndexOfTrack2 = _cursor.getColumnIndexOrThrow("track2");
      final int _cursorIndexOfTrack3 = _cursor.getColumnIndexOrThrow("track3");
      final int _cursorIndexOfReferenceNum = _cursor.getColumnIndexOrThrow("referenceNum");
      final int _cursorIndexOfAuthCode = _cursor.getColumnIndexOrThrow("authCode");
      final int _cursorIndexOfTerminalId = _cursor.getColumnIndexOrThrow("terminalId");
      final int _cursorIndexOfMerchantId = _cursor.getColumnIndexOrThrow("merchantId");
      final int _cursorIndexOfCurrencyCode = _cursor.getColumnIndexOrThrow("currencyCode");
      final int _cursorIndexOfTrace = _cursor.getColumnIndexOrThrow("trace");
      final int _cursorIndexOfBatchNum = _cursor.getColumnIndexOrThrow("batchNum");
      final int _cursorIndexOfCardOrg = _cursor.getColumnIndexOrThrow("cardOrg");
      final int _cursorIndexOfQrOrder = _cursor.getColumnIndexOrThrow("qrOrder");
      final Water _result;
      // The fields are filled from the first row only. A second row with the same qrOrder would
      // never be seen by the caller.
      if(_cursor.moveToFirst()) {
        _result = new Water();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final int _tmpTransType;
        _tmpTransType = _cursor.getInt(_cursorIndexOfTransType);
        _result.setTransType(_tmpTransType);
        final String _tmpPan;
        _tmpPan = _cursor.getString(_cursorIndexOfPan);
        _result.setPan(_tmpPan);
        final String _tmpAmount;
        _tmpAmount = _cursor.getString(_cursorIndexOfAmount);
        _result.setAmount(_tmpAmount);
        final String _tmpTime;
        _tmpTime = _cursor.getString(_cursorIndexOfTime);
        _result.setTime(_tmpTime);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        _result.setDate(_tmpDate);
        final String _tmpExpDate;
        _tmpExpDate = _cursor.getString(_cursorIndexOfExpDate);
        _result.setExpDate(_tmpExpDate);
        final String _tmpInputMode;
        _tmpInputMode = _cursor.getString(_cursorIndexOfInputMode);
        _result.setInputMode(_tmpInputMode);
        final String _tmpCardSn;
        _tmpCardSn = _cursor.getString(_cursorIndexOfCardSn);
        _result.setCardSn(_tmpCardSn);
        final String _tmpServiceCode;
        _tmpServiceCode = _cursor.getString(_cursorIndexOfServiceCode);
        _result.setServiceCode(_tmpServiceCode);
        final String _tmpTrack2;
        _tmpTrack2 = _cursor.getString(_cursorIndexOfTrack2);
        _result.setTrack2(_tmpTrack2);
        final String _tmpTrack3;
        _tmpTrack3 = _cursor.getString(_cursorIndexOfTrack3);
        _result.setTrack3(_tmpTrack3);
        final String _tmpReferenceNum;
        _tmpReferenceNum = _cursor.getString(_cursorIndexOfReferenceNum);
        _result.setReferenceNum(_tmpReferenceNum);
        final String _tmpAuthCode;
        _tmpAuthCode = _cursor.getString(_cursorIndexOfAuthCode);
        _result.setAuthCode(_tmpAuthCode);
        final String _tmpTerminalId;
        _tmpTerminalId = _cursor.getString(_cursorIndexOfTerminalId);
        _result.setTerminalId(_tmpTerminalId);
        final String _tmpMerchantId;
        _tmpMerchantId = _cursor.getString(_cursorIndexOfMerchantId);
        _result.setMerchantId(_tmpMerchantId);
        final String _tmpCurrencyCode;
        _tmpCurrencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
        _result.setCurrencyCode(_tmpCurrencyCode);
        final String _tmpTrace;
        _tmpTrace = _cursor.getString(_cursorIndexOfTrace);
        _result.setTrace(_tmpTrace);
        final String _tmpBatchNum;
        _tmpBatchNum = _cursor.getString(_cursorIndexOfBatchNum);
        _result.setBatchNum(_tmpBatchNum);
        final String _tmpCardOrg;
        _tmpCardOrg = _cursor.getString(_cursorIndexOfCardOrg);
        _result.setCardOrg(_tmpCardOrg);
        final String _tmpQrOrder;
        _tmpQrOrder = _cursor.getString(_cursorIndexOfQrOrder);
        _result.setQrOrder(_tmpQrOrder);
      } else {
        // Reached when no row matches, including every call made with a null qrOrder.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up a Water by authCode. If several rows share an authCode, only one is returned, chosen
   * by SQLite's row order.
   */
  @Override
  public Water findWaterByAuth(String authCode) {
    final String _sql = "SELECT * FROM water WHERE authCode = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The null check mirrors the other lookups. A null authCode is bound as SQL NULL, which no row
    // matches through =.
    if (authCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, authCode);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTransType = _cursor.getColumnIndexOrThrow("transType");
      final int _cursorIndexOfPan = _cursor.getColumnIndexOrThrow("pan");
      final int _cursorIndexOfAmount = _cursor.getColumnIndexOrThrow("amount");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfExpDate = _cursor.getColumnIndexOrThrow("expDate");
      final int _cursorIndexOfInputMode = _cursor.getColumnIndexOrThrow("inputMode");
      final int _cursorIndexOfCardSn = _cursor.getColumnIndexOrThrow("cardSn");
      final int _cursorIndexOfServiceCode = _cursor.getColumnIndexOrThrow("serviceCode");
      final int _cursorIndexOfTrack2 = _cursor.getColumnIndexOrThrow("track2");
      final int _cursorIndexOfTrack3 = _cursor.getColumnIndexOrThrow("track3");
      final int _cursorIndexOfReferenceNum = _cursor.getColumnIndexOrThrow("referenceNum");
      final int _cursorIndexOfAuthCode = _cursor.getColumnIndexOrThrow("authCode");
      final int _cursorIndexOfTerminalId = _cursor.getColumnIndexOrThrow("terminalId");
      final int _cursorIndexOfMerchantId = _cursor.getColumnIndexOrThrow("merchantId");
      final int _cursorIndexOfCurrencyCode = _cursor.getColumnIndexOrThrow("currencyCode");
      final int _cursorIndexOfTrace = _cursor.getColumnIndexOrThrow("trace");
      final int _cursorIndexOfBatchNum = _cursor.getColumnIndexOrThrow("batchNum");
      final int _cursorIndexOfCardOrg = _cursor.getColumnIndexOrThrow("cardOrg");
      final int _cursorIndexOfQrOrder = _cursor.getColumnIndexOrThrow("qrOrder");
      final Water _result;
      // moveToFirst decides between building a Water from the first row and returning null.
      if(_cursor.moveToFirst()) {
        _result = new Water();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final int _tmpTransType;
        _tmpTransType = _cursor.getInt(_cursorIndexOfTransType);
        _result.setTransType(_tmpTransType);
        final String _tmpPan;
        _tmpPan = _cursor.getString(_cursorIndexOfPan);
        _result.setPan(_tmpPan);
        final String _tmpAmount;
        _tmpAmount = _cursor.getString(_cursorIndexOfAmount);
        _result.setAmount(_tmpAmount);
        final String _tmpTime;
        _tmpTime = _cursor.getString(_cursorIndexOfTime);
        _result.setTime(_tmpTime);
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        _result.setDate(_tmpDate);
        final String _tmpExpDate;
        _tmpExpDate = _cursor.getString(_cursorIndexOfExpDate);
        _result.setExpDate(_tmpExpDate);
        final String _tmpInputMode;
        _tmpInputMode = _cursor.getString(_cursorIndexOfInputMode);
        _result.setInputMode(_tmpInputMode);
        final String _tmpCardSn;
        _tmpCardSn = _cursor.getString(_cursorIndexOfCardSn);
        _result.setCardSn(_tmpCardSn);
        final String _tmpServiceCode;
        _tmpServiceCode = _cursor.getString(_cursorIndexOfServiceCode);
        _result.setServiceCode(_tmpServiceCode);
        final String _tmpTrack2;
        _tmpTrack2 = _cursor.getString(_cursorIndexOfTrack2);
        _result.setTrack2(_tmpTrack2);
        final String _tmpTrack3;
        _tmpTrack3 = _cursor.getString(_cursorIndexOfTrack3);
        _result.setTrack3(_tmpTrack3);
        final String _tmpReferenceNum;
        _tmpReferenceNum = _cursor.getString(_cursorIndexOfReferenceNum);
        _result.setReferenceNum(_tmpReferenceNum);
        final String _tmpAuthCode;
        _tmpAuthCode = _cursor.getString(_cursorIndexOfAuthCode);
        _result.setAuthCode(_tmpAuthCode);
        final String _tmpTerminalId;
        _tmpTerminalId = _cursor.getString(_cursorIndexOfTerminalId);
        _result.setTerminalId(_tmpTerminalId);
        final String _tmpMerchantId;
        _tmpMerchantId = _cursor.getString(_cursorIndexOfMerchantId);
        _result.setMerchantId(_tmpMerchantId);
        final String _tmpCurrencyCode;
        _tmpCurrencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
        _result.setCurrencyCode(_tmpCurrencyCode);
        final String _tmpTrace;
        _tmpTrace = _cursor.getString(_cursorIndexOfTrace);
        _result.setTrace(_tmpTrace);
        final String _tmpBatchNum;
        _tmpBatchNum = _cursor.getString(_cursorIndexOfBatchNum);
        _result.setBatchNum(_tmpBatchNum);
        final String _tmpCardOrg;
        _tmpCardOrg = _cursor.getString(_cursorIndexOfCardOrg);
        _result.setCardOrg(_tmpCardOrg);
        final String _tmpQrOrder;
        _tmpQrOrder = _cursor.getString(_cursorIndexOfQrOrder);
        _result.setQrOrder(_tmpQrOrder);
      } else {
        // Reached when no row has the requested authCode.
        _result = null;
      }
      return _result;
    } finally {
      // The finally block runs after return _result has been evaluated, so the Water is already
      // fully built when the cursor closes and the query returns to the pool.
      _cursor.close();
      _statement.release();
    }
  }
}
