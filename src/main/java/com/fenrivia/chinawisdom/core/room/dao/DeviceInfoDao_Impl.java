/*
 * Maps the device_info table to DeviceInfoEntity objects for the DAO interface. Every read
 * acquires a pooled RoomSQLiteQuery, runs it, copies each row's twelve columns by name into a new
 * entity and releases cursor and statement in finally. Every write runs in its own transaction and
 * returns a row count or the new row id. Single-column updates and deletes reuse one
 * SharedSQLiteStatement each, acquired, bound and released per call. The current-device and
 * recording flags are plain columns, so no statement here keeps only one row flagged; callers do
 * that by clearing before setting.
 */
package com.fenrivia.chinawisdom.core.room.dao;

import android.database.Cursor;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenrivia.chinawisdom.core.room.entity.DeviceInfoEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO for the device_info table, written by hand in the shape room-compiler 2.6 gives (the
 * build runs no annotation processor). Every read maps all twelve columns by name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceInfoDao_Impl implements DeviceInfoDao {
  // The database every method runs through: its transaction calls wrap each write, and its
  // invalidation tracker drives the two LiveData reads. The same object is handed to every adapter
  // and statement holder built in the constructor.
  private final RoomDatabase __db;

  // Backs insert and insertAll; as a SharedSQLiteStatement it compiles its INSERT once and reuses
  // it while no other thread is holding it.
  private final EntityInsertionAdapter<DeviceInfoEntity> __insertionAdapterOfDeviceInfoEntity;

  // Backs delete(entity); only the entity's id is bound, so its other fields play no part in which
  // row goes.
  private final EntityDeletionOrUpdateAdapter<DeviceInfoEntity> __deletionAdapterOfDeviceInfoEntity;

  // Backs update(entity), which rewrites all twelve columns of the row whose id matches; it never
  // inserts a missing row.
  private final EntityDeletionOrUpdateAdapter<DeviceInfoEntity> __updateAdapterOfDeviceInfoEntity;

  // Backs clearAllCurrentDevice: one UPDATE with no WHERE that sets is_current_device to 0 on
  // every row.
  private final SharedSQLiteStatement __preparedStmtOfClearAllCurrentDevice;

  // Backs setCurrentDevice: flags rows by serial and leaves every other row's flag as it was.
  private final SharedSQLiteStatement __preparedStmtOfSetCurrentDevice;

  // Backs updateCurrentDeviceStatus, which writes 0 or 1 into one row chosen by id.
  private final SharedSQLiteStatement __preparedStmtOfUpdateCurrentDeviceStatus;

  // Backs updateDeviceStatus, which targets a single row by its primary key.
  private final SharedSQLiteStatement __preparedStmtOfUpdateDeviceStatus;

  // Backs updateDeviceStatusBySn, which may change several rows when a serial is stored more than
  // once.
  private final SharedSQLiteStatement __preparedStmtOfUpdateDeviceStatusBySn;

  // Backs updateDeviceName; a null name is written as NULL.
  private final SharedSQLiteStatement __preparedStmtOfUpdateDeviceName;

  // Backs updateDeviceToken, the id-keyed twin of the serial-keyed token update below.
  private final SharedSQLiteStatement __preparedStmtOfUpdateDeviceToken;

  // Backs updateDeviceTokenBySn; its placeholders come token first, serial second.
  private final SharedSQLiteStatement __preparedStmtOfUpdateDeviceTokenBySn;

  // Backs updateDeviceSsid; the value written here is what getBySsid later compares exactly.
  private final SharedSQLiteStatement __preparedStmtOfUpdateDeviceSsid;

  // Backs setCurrentDeviceById: like setCurrentDevice but keyed by id, so it reaches at most one
  // row.
  private final SharedSQLiteStatement __preparedStmtOfSetCurrentDeviceById;

  // Backs deleteById, which needs only the key, unlike delete(entity) that reads the key from an
  // object.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // Backs deleteByDeviceSn, which removes every row carrying the serial.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByDeviceSn;

  // Backs deleteAll: empties the table but leaves its AUTOINCREMENT counter, so later ids keep
  // rising.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Backs updateRecordingStatusBySn; it writes whatever int it is given, not just 0 or 1.
  private final SharedSQLiteStatement __preparedStmtOfUpdateRecordingStatusBySn;

  // Backs clearAllRecordingStatus, which sets is_recording to 0 on every row.
  private final SharedSQLiteStatement __preparedStmtOfClearAllRecordingStatus;

  // Only builds the adapter and statement holders; none of them compiles SQL until a method first
  // acquires it, so constructing this DAO does not touch the database file.
  public DeviceInfoDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceInfoEntity = new EntityInsertionAdapter<DeviceInfoEntity>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity whose id is still 0 gets a fresh
        // AUTOINCREMENT id: if the largest id used so far is 5, the row gets 6. A non-zero id that
        // already exists hits OR REPLACE, which deletes the old row and inserts this one under the
        // same id; an unknown non-zero id is inserted as given.
        return "INSERT OR REPLACE INTO `device_info` (`id`,`user_staff`,`device_info`,`device_no`,`device_sn`,`device_status`,`ssid`,`color`,`name`,`token`,`is_current_device`,`is_recording`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final DeviceInfoEntity value) {
        // Placeholders are bound by position, so this order must follow the column list in
        // createQuery exactly: 1 id, 2 user_staff, and so on up to 12 is_recording.
        stmt.bindLong(1, value.id);
        // Each nullable String is checked first and bound with bindNull when absent, so a null
        // field lands as SQL NULL in its TEXT column.
        if (value.userStaff == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.userStaff);
        }
        if (value.deviceInfo == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.deviceInfo);
        }
        if (value.deviceNo == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.deviceNo);
        }
        if (value.deviceSn == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.deviceSn);
        }
        // deviceStatus is a primitive int bound as a number; getOfflineDevices,
        // getConnectingDevices and getConnectedDevices later select the values 0, 1 and 2 of this
        // column.
        stmt.bindLong(6, value.deviceStatus);
        if (value.ssid == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.ssid);
        }
        if (value.color == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.color);
        }
        if (value.name == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.name);
        }
        if (value.token == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.token);
        }
        // The boolean is stored as 1 or 0 in the NOT NULL INTEGER column; every read maps any
        // non-zero value back to true.
        final int _tmp = value.isCurrentDevice ? 1 : 0;
        stmt.bindLong(11, _tmp);
        // isRecording is an int bound unchanged, so a value such as 2 is stored as 2.
        stmt.bindLong(12, value.isRecording);
      }
    };
    this.__deletionAdapterOfDeviceInfoEntity = new EntityDeletionOrUpdateAdapter<DeviceInfoEntity>(__db) {
      @Override
      protected String createQuery() {
        // Matches on id alone: an entity whose id has no row deletes nothing, and delete then
        // reports 0.
        return "DELETE FROM `device_info` WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final DeviceInfoEntity value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfDeviceInfoEntity = new EntityDeletionOrUpdateAdapter<DeviceInfoEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT undoes just this statement on a constraint failure and passes the error to the
        // caller. The id is bound both in SET and in WHERE from the same field, so the row keeps
        // its key.
        return "UPDATE OR ABORT `device_info` SET `id` = ?,`user_staff` = ?,`device_info` = ?,`device_no` = ?,`device_sn` = ?,`device_status` = ?,`ssid` = ?,`color` = ?,`name` = ?,`token` = ?,`is_current_device` = ?,`is_recording` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final DeviceInfoEntity value) {
        // Indices 1 to 12 follow the same order as the insert binding; only the extra WHERE
        // argument at the end differs.
        stmt.bindLong(1, value.id);
        if (value.userStaff == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.userStaff);
        }
        if (value.deviceInfo == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.deviceInfo);
        }
        if (value.deviceNo == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.deviceNo);
        }
        if (value.deviceSn == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.deviceSn);
        }
        stmt.bindLong(6, value.deviceStatus);
        if (value.ssid == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.ssid);
        }
        if (value.color == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.color);
        }
        if (value.name == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.name);
        }
        if (value.token == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.token);
        }
        final int _tmp = value.isCurrentDevice ? 1 : 0;
        stmt.bindLong(11, _tmp);
        stmt.bindLong(12, value.isRecording);
        // Index 13 picks the row: with id 7 this rewrites row 7 and handle counts 1, or 0 when row
        // 7 no longer exists.
        stmt.bindLong(13, value.id);
      }
    };
    this.__preparedStmtOfClearAllCurrentDevice = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row is rewritten; the count returned is the table's row count,
        // including rows that already held 0.
        final String _query = "UPDATE device_info SET is_current_device = 0";
        return _query;
      }
    };
    this.__preparedStmtOfSetCurrentDevice = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rows whose serial matches become current and the others are untouched, so calling this
        // without clearAllCurrentDevice first can leave two rows flagged.
        final String _query = "UPDATE device_info SET is_current_device = 1 WHERE device_sn = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateCurrentDeviceStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Flag first, id second, in the order the placeholders appear.
        final String _query = "UPDATE device_info SET is_current_device = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDeviceStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Status at index 1, id at index 2; an id with no row changes nothing and the count is 0.
        final String _query = "UPDATE device_info SET device_status = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDeviceStatusBySn = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keyed by serial rather than id, so every row carrying that serial receives the new
        // status.
        final String _query = "UPDATE device_info SET device_status = ? WHERE device_sn = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDeviceName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes only the name column; the other eleven columns stay as stored.
        final String _query = "UPDATE device_info SET name = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDeviceToken = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Reaches at most one row, because id is the primary key.
        final String _query = "UPDATE device_info SET token = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDeviceTokenBySn = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Token at index 1, serial at index 2; every row with the serial gets the same token.
        final String _query = "UPDATE device_info SET token = ? WHERE device_sn = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDeviceSsid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Stores the ssid exactly as given; getBySsid compares with =, so later lookups need the
        // same spelling and case.
        final String _query = "UPDATE device_info SET ssid = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetCurrentDeviceById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets the flag on one row by key; other rows keep theirs, so clearing them is left to the
        // caller.
        final String _query = "UPDATE device_info SET is_current_device = 1 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes at most one row, as id is the primary key.
        final String _query = "DELETE FROM device_info WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByDeviceSn = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes every row whose serial matches; a NULL argument matches none.
        final String _query = "DELETE FROM device_info WHERE device_sn = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE: removes all rows, but the table's sqlite_sequence entry survives, so the next
        // insert continues after the old highest id.
        final String _query = "DELETE FROM device_info";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateRecordingStatusBySn = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Flag at index 1, serial at index 2; rows with other serials keep their value.
        final String _query = "UPDATE device_info SET is_recording = ? WHERE device_sn = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAllRecordingStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Resets the recording flag on every row, whatever value it held before.
        final String _query = "UPDATE device_info SET is_recording = 0";
        return _query;
      }
    };
  }

  // Returns every device row as a new list, empty when the table is; each call maps fresh entity
  // objects, so changing one does not write anything back.
  @Override
  public List<DeviceInfoEntity> getAll() {
    // ORDER BY id DESC puts the most recent insert first: ids 1, 2 and 5 come back as 5, 2, 1.
    final String _sql = "SELECT * FROM device_info ORDER BY id DESC";
    // Takes a pooled query sized for 0 arguments; it goes back to the pool in the finally below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Throws when called inside a suspending coroutine transaction on this database, where a
    // blocking query is not allowed.
    __db.assertNotSuspendingTransaction();
    // false: the cursor is used as returned rather than copied; null: no cancellation signal, so
    // the query runs to its end.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are looked up by name once, before the loop, so the mapping does not depend on
      // column order; a column missing from the result throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "user_staff");
      final int _cursorIndexOfDeviceInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_info");
      final int _cursorIndexOfDeviceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_no");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfDeviceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "device_status");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfIsCurrentDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "is_current_device");
      final int _cursorIndexOfIsRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "is_recording");
      // Sized from the cursor's row count, so the list does not grow while it is filled.
      final List<DeviceInfoEntity> _result = new ArrayList<DeviceInfoEntity>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits each row once and an empty
      // result skips the loop, leaving an empty list.
      while (_cursor.moveToNext()) {
        final DeviceInfoEntity _item;
        _item = new DeviceInfoEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        // Every TEXT column is tested with isNull first, so SQL NULL becomes a Java null.
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceInfo)) {
          _item.deviceInfo = null;
        } else {
          _item.deviceInfo = _cursor.getString(_cursorIndexOfDeviceInfo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceNo)) {
          _item.deviceNo = null;
        } else {
          _item.deviceNo = _cursor.getString(_cursorIndexOfDeviceNo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        // device_status is NOT NULL in the schema, so it is read without a null check.
        _item.deviceStatus = _cursor.getInt(_cursorIndexOfDeviceStatus);
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _item.ssid = null;
        } else {
          _item.ssid = _cursor.getString(_cursorIndexOfSsid);
        }
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _item.color = null;
        } else {
          _item.color = _cursor.getString(_cursorIndexOfColor);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _item.token = null;
        } else {
          _item.token = _cursor.getString(_cursorIndexOfToken);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsCurrentDevice);
        // Any non-zero stored value reads as true, e.g. 1 or 2; only 0 gives false.
        _item.isCurrentDevice = _tmp != 0;
        _item.isRecording = _cursor.getInt(_cursorIndexOfIsRecording);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor and pooled statement are released even when mapping throws, so the pool always gets
      // the statement back.
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up the row with this primary key, or returns null; unlike getAll the result is a single
  // entity.
  @Override
  public DeviceInfoEntity getById(final long id) {
    final String _sql = "SELECT * FROM device_info WHERE id = ?";
    // One argument slot: index 1 receives the id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "user_staff");
      final int _cursorIndexOfDeviceInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_info");
      final int _cursorIndexOfDeviceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_no");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfDeviceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "device_status");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfIsCurrentDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "is_current_device");
      final int _cursorIndexOfIsRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "is_recording");
      final DeviceInfoEntity _result;
      // moveToFirst is false on an empty result; since id is the primary key there is at most one
      // row to read.
      if (_cursor.moveToFirst()) {
        // A new entity is filled field by field; fields for NULL TEXT columns are set to null
        // explicitly.
        _result = new DeviceInfoEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _result.userStaff = null;
        } else {
          _result.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceInfo)) {
          _result.deviceInfo = null;
        } else {
          _result.deviceInfo = _cursor.getString(_cursorIndexOfDeviceInfo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceNo)) {
          _result.deviceNo = null;
        } else {
          _result.deviceNo = _cursor.getString(_cursorIndexOfDeviceNo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _result.deviceSn = null;
        } else {
          _result.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        _result.deviceStatus = _cursor.getInt(_cursorIndexOfDeviceStatus);
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _result.ssid = null;
        } else {
          _result.ssid = _cursor.getString(_cursorIndexOfSsid);
        }
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _result.color = null;
        } else {
          _result.color = _cursor.getString(_cursorIndexOfColor);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _result.token = null;
        } else {
          _result.token = _cursor.getString(_cursorIndexOfToken);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsCurrentDevice);
        _result.isCurrentDevice = _tmp != 0;
        // is_recording stays an int on the entity, so a stored 2 reads back as 2, not as true or
        // false.
        _result.isRecording = _cursor.getInt(_cursorIndexOfIsRecording);
      } else {
        // No row with that id: null, never a blank entity.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the first row whose serial matches, or null; any further rows with the same serial are
  // never reported.
  @Override
  public DeviceInfoEntity getByDeviceSn(final String deviceSn) {
    // LIMIT 1 with no ORDER BY: when a serial is stored twice, SQLite decides which row comes
    // first.
    final String _sql = "SELECT * FROM device_info WHERE device_sn = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null serial binds NULL, and device_sn = NULL is never true in SQL, so the call returns
    // null rather than rows with a NULL serial.
    if (deviceSn == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceSn);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "user_staff");
      final int _cursorIndexOfDeviceInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_info");
      final int _cursorIndexOfDeviceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_no");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfDeviceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "device_status");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfIsCurrentDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "is_current_device");
      final int _cursorIndexOfIsRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "is_recording");
      final DeviceInfoEntity _result;
      // Only the first row is mapped; an empty cursor falls through to null.
      if (_cursor.moveToFirst()) {
        _result = new DeviceInfoEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _result.userStaff = null;
        } else {
          _result.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceInfo)) {
          _result.deviceInfo = null;
        } else {
          _result.deviceInfo = _cursor.getString(_cursorIndexOfDeviceInfo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceNo)) {
          _result.deviceNo = null;
        } else {
          _result.deviceNo = _cursor.getString(_cursorIndexOfDeviceNo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _result.deviceSn = null;
        } else {
          _result.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        _result.deviceStatus = _cursor.getInt(_cursorIndexOfDeviceStatus);
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _result.ssid = null;
        } else {
          _result.ssid = _cursor.getString(_cursorIndexOfSsid);
        }
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _result.color = null;
        } else {
          _result.color = _cursor.getString(_cursorIndexOfColor);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _result.token = null;
        } else {
          _result.token = _cursor.getString(_cursorIndexOfToken);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsCurrentDevice);
        _result.isCurrentDevice = _tmp != 0;
        _result.isRecording = _cursor.getInt(_cursorIndexOfIsRecording);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The released query goes back to Room's pool for reuse, so neither it nor the cursor may be
      // used after this point.
      _statement.release();
    }
  }

  // Same lookup as getByDeviceSn but keyed on device_no; the two columns are stored separately,
  // and each lookup reads only its own.
  @Override
  public DeviceInfoEntity getByDeviceNo(final String deviceNo) {
    final String _sql = "SELECT * FROM device_info WHERE device_no = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null deviceNo matches no row, because = NULL is never true, and null comes back.
    if (deviceNo == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceNo);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "user_staff");
      final int _cursorIndexOfDeviceInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_info");
      final int _cursorIndexOfDeviceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_no");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfDeviceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "device_status");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfIsCurrentDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "is_current_device");
      final int _cursorIndexOfIsRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "is_recording");
      final DeviceInfoEntity _result;
      if (_cursor.moveToFirst()) {
        _result = new DeviceInfoEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _result.userStaff = null;
        } else {
          _result.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceInfo)) {
          _result.deviceInfo = null;
        } else {
          _result.deviceInfo = _cursor.getString(_cursorIndexOfDeviceInfo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceNo)) {
          _result.deviceNo = null;
        } else {
          _result.deviceNo = _cursor.getString(_cursorIndexOfDeviceNo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _result.deviceSn = null;
        } else {
          _result.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        _result.deviceStatus = _cursor.getInt(_cursorIndexOfDeviceStatus);
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _result.ssid = null;
        } else {
          _result.ssid = _cursor.getString(_cursorIndexOfSsid);
        }
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _result.color = null;
        } else {
          _result.color = _cursor.getString(_cursorIndexOfColor);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _result.token = null;
        } else {
          _result.token = _cursor.getString(_cursorIndexOfToken);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsCurrentDevice);
        _result.isCurrentDevice = _tmp != 0;
        _result.isRecording = _cursor.getInt(_cursorIndexOfIsRecording);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the first row flagged current, or null when none is; with several rows flagged only
  // one comes back.
  @Override
  public DeviceInfoEntity getCurrentDevice() {
    // Compares with 1 exactly: a stored 2 maps to true once read but is not found by this query.
    final String _sql = "SELECT * FROM device_info WHERE is_current_device = 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The query selects *, and the lookups below pick the twelve known columns by name out of
      // that result.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "user_staff");
      final int _cursorIndexOfDeviceInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_info");
      final int _cursorIndexOfDeviceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_no");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfDeviceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "device_status");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfIsCurrentDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "is_current_device");
      final int _cursorIndexOfIsRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "is_recording");
      final DeviceInfoEntity _result;
      if (_cursor.moveToFirst()) {
        _result = new DeviceInfoEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _result.userStaff = null;
        } else {
          _result.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceInfo)) {
          _result.deviceInfo = null;
        } else {
          _result.deviceInfo = _cursor.getString(_cursorIndexOfDeviceInfo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceNo)) {
          _result.deviceNo = null;
        } else {
          _result.deviceNo = _cursor.getString(_cursorIndexOfDeviceNo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _result.deviceSn = null;
        } else {
          _result.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        _result.deviceStatus = _cursor.getInt(_cursorIndexOfDeviceStatus);
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _result.ssid = null;
        } else {
          _result.ssid = _cursor.getString(_cursorIndexOfSsid);
        }
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _result.color = null;
        } else {
          _result.color = _cursor.getString(_cursorIndexOfColor);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _result.token = null;
        } else {
          _result.token = _cursor.getString(_cursorIndexOfToken);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsCurrentDevice);
        _result.isCurrentDevice = _tmp != 0;
        _result.isRecording = _cursor.getInt(_cursorIndexOfIsRecording);
      } else {
        // No row flagged current yields null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns all rows of one user_staff value, possibly empty; a null argument matches nothing and
  // gives an empty list.
  @Override
  public List<DeviceInfoEntity> getByUserStaff(final String userStaff) {
    // Unlike getAll, no ORDER BY is given, so the order of rows is left to SQLite.
    final String _sql = "SELECT * FROM device_info WHERE user_staff = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userStaff == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userStaff);
    }
    // Blocking read; throws inside a suspending transaction on this database, like every read
    // here.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "user_staff");
      final int _cursorIndexOfDeviceInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_info");
      final int _cursorIndexOfDeviceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_no");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfDeviceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "device_status");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfIsCurrentDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "is_current_device");
      final int _cursorIndexOfIsRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "is_recording");
      // Each matching row becomes its own entity, appended in cursor order.
      final List<DeviceInfoEntity> _result = new ArrayList<DeviceInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DeviceInfoEntity _item;
        _item = new DeviceInfoEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceInfo)) {
          _item.deviceInfo = null;
        } else {
          _item.deviceInfo = _cursor.getString(_cursorIndexOfDeviceInfo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceNo)) {
          _item.deviceNo = null;
        } else {
          _item.deviceNo = _cursor.getString(_cursorIndexOfDeviceNo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        _item.deviceStatus = _cursor.getInt(_cursorIndexOfDeviceStatus);
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _item.ssid = null;
        } else {
          _item.ssid = _cursor.getString(_cursorIndexOfSsid);
        }
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _item.color = null;
        } else {
          _item.color = _cursor.getString(_cursorIndexOfColor);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _item.token = null;
        } else {
          _item.token = _cursor.getString(_cursorIndexOfToken);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsCurrentDevice);
        _item.isCurrentDevice = _tmp != 0;
        _item.isRecording = _cursor.getInt(_cursorIndexOfIsRecording);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every row whose ssid equals the argument; = uses SQLite's default binary comparison,
  // so "Lab" does not match "lab".
  @Override
  public List<DeviceInfoEntity> getBySsid(final String ssid) {
    final String _sql = "SELECT * FROM device_info WHERE ssid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null ssid binds NULL and finds nothing, not even rows whose ssid is NULL.
    if (ssid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ssid);
    }
    __db.assertNotSuspendingTransaction();
    // Same by-name mapping as getAll; only the WHERE clause differs.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "user_staff");
      final int _cursorIndexOfDeviceInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_info");
      final int _cursorIndexOfDeviceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_no");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfDeviceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "device_status");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfIsCurrentDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "is_current_device");
      final int _cursorIndexOfIsRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "is_recording");
      final List<DeviceInfoEntity> _result = new ArrayList<DeviceInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DeviceInfoEntity _item;
        _item = new DeviceInfoEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceInfo)) {
          _item.deviceInfo = null;
        } else {
          _item.deviceInfo = _cursor.getString(_cursorIndexOfDeviceInfo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceNo)) {
          _item.deviceNo = null;
        } else {
          _item.deviceNo = _cursor.getString(_cursorIndexOfDeviceNo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        _item.deviceStatus = _cursor.getInt(_cursorIndexOfDeviceStatus);
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _item.ssid = null;
        } else {
          _item.ssid = _cursor.getString(_cursorIndexOfSsid);
        }
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _item.color = null;
        } else {
          _item.color = _cursor.getString(_cursorIndexOfColor);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _item.token = null;
        } else {
          _item.token = _cursor.getString(_cursorIndexOfToken);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsCurrentDevice);
        _item.isCurrentDevice = _tmp != 0;
        _item.isRecording = _cursor.getInt(_cursorIndexOfIsRecording);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Rows with one status value; for 0, 1 or 2 it returns the same rows as getOfflineDevices,
  // getConnectingDevices or getConnectedDevices.
  @Override
  public List<DeviceInfoEntity> getByDeviceStatus(final int deviceStatus) {
    final String _sql = "SELECT * FROM device_info WHERE device_status = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int binds as a long at index 1; a primitive has no null case to handle.
    _statement.bindLong(_argIndex, deviceStatus);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "user_staff");
      final int _cursorIndexOfDeviceInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_info");
      final int _cursorIndexOfDeviceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_no");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfDeviceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "device_status");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfIsCurrentDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "is_current_device");
      final int _cursorIndexOfIsRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "is_recording");
      // An empty list comes back when no row has this status.
      final List<DeviceInfoEntity> _result = new ArrayList<DeviceInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DeviceInfoEntity _item;
        _item = new DeviceInfoEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceInfo)) {
          _item.deviceInfo = null;
        } else {
          _item.deviceInfo = _cursor.getString(_cursorIndexOfDeviceInfo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceNo)) {
          _item.deviceNo = null;
        } else {
          _item.deviceNo = _cursor.getString(_cursorIndexOfDeviceNo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        _item.deviceStatus = _cursor.getInt(_cursorIndexOfDeviceStatus);
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _item.ssid = null;
        } else {
          _item.ssid = _cursor.getString(_cursorIndexOfSsid);
        }
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _item.color = null;
        } else {
          _item.color = _cursor.getString(_cursorIndexOfColor);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _item.token = null;
        } else {
          _item.token = _cursor.getString(_cursorIndexOfToken);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsCurrentDevice);
        _item.isCurrentDevice = _tmp != 0;
        _item.isRecording = _cursor.getInt(_cursorIndexOfIsRecording);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Substring search on the name column, returning a possibly empty list.
  @Override
  public List<DeviceInfoEntity> getByName(final String name) {
    // The argument is wrapped as '%' || ? || '%', so "Rec" matches "Recorder" and "MyRec";
    // SQLite's LIKE ignores case for ASCII letters, so "rec" matches too, and an empty string
    // matches every row whose name is not NULL. A % or _ inside the argument also acts as a
    // wildcard.
    final String _sql = "SELECT * FROM device_info WHERE name LIKE '%' || ? || '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name makes the whole pattern NULL, and LIKE NULL is never true, so the list is empty.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    // The cursor holds only rows whose name passed the LIKE test; rows with a NULL name never
    // match.
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "user_staff");
      final int _cursorIndexOfDeviceInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_info");
      final int _cursorIndexOfDeviceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_no");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfDeviceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "device_status");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfIsCurrentDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "is_current_device");
      final int _cursorIndexOfIsRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "is_recording");
      final List<DeviceInfoEntity> _result = new ArrayList<DeviceInfoEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DeviceInfoEntity _item;
        _item = new DeviceInfoEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceInfo)) {
          _item.deviceInfo = null;
        } else {
          _item.deviceInfo = _cursor.getString(_cursorIndexOfDeviceInfo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceNo)) {
          _item.deviceNo = null;
        } else {
          _item.deviceNo = _cursor.getString(_cursorIndexOfDeviceNo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        _item.deviceStatus = _cursor.getInt(_cursorIndexOfDeviceStatus);
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _item.ssid = null;
        } else {
          _item.ssid = _cursor.getString(_cursorIndexOfSsid);
        }
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _item.color = null;
        } else {
          _item.color = _cursor.getString(_cursorIndexOfColor);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _item.token = null;
        } else {
          _item.token = _cursor.getString(_cursorIndexOfToken);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsCurrentDevice);
        _item.isCurrentDevice = _tmp != 0;
        _item.isRecording = _cursor.getInt(_cursorIndexOfIsRecording);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts one user's rows; a null user matches none and yields 0.
  @Override
  public int getCountByUserStaff(final String userStaff) {
    // COUNT(*) always yields one row, so the else branch below only guards an empty cursor.
    final String _sql = "SELECT COUNT(*) FROM device_info WHERE user_staff = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userStaff == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userStaff);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        // Read by position: the single result column is the count.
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

  // Number of rows in the whole table; 0 when it is empty, since COUNT(*) still returns a row.
  @Override
  public int getCount() {
    final String _sql = "SELECT COUNT(*) FROM device_info";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // The one result row holds the count at column 0.
      if (_cursor.moveToFirst()) {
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

  // Observable current device of one user: the query runs on Room's query executor when the
  // LiveData becomes active and again after each write to device_info, emitting null while no row
  // matches.
  @Override
  public LiveData<DeviceInfoEntity> getByDeviceLive(final String userStaff) {
    // Both conditions must hold, so a row flagged current for another user_staff is not returned.
    final String _sql = "SELECT * FROM device_info WHERE is_current_device = 1 AND user_staff = ? LIMIT 1";
    // Bound once here and reused by every rerun, so the user_staff is fixed for this LiveData's
    // whole life.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userStaff == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userStaff);
    }
    // Observes only device_info; false means each rerun is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"device_info"}, false, new Callable<DeviceInfoEntity>() {
      @Override
      public DeviceInfoEntity call() throws Exception {
        // Runs on each refresh with the same bound statement; only the cursor is opened per run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "user_staff");
          final int _cursorIndexOfDeviceInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_info");
          final int _cursorIndexOfDeviceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_no");
          final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
          final int _cursorIndexOfDeviceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "device_status");
          final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfIsCurrentDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "is_current_device");
          final int _cursorIndexOfIsRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "is_recording");
          final DeviceInfoEntity _result;
          // The first matching row becomes the emitted value; with no match the LiveData receives
          // null.
          if (_cursor.moveToFirst()) {
            _result = new DeviceInfoEntity();
            _result.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserStaff)) {
              _result.userStaff = null;
            } else {
              _result.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceInfo)) {
              _result.deviceInfo = null;
            } else {
              _result.deviceInfo = _cursor.getString(_cursorIndexOfDeviceInfo);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceNo)) {
              _result.deviceNo = null;
            } else {
              _result.deviceNo = _cursor.getString(_cursorIndexOfDeviceNo);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
              _result.deviceSn = null;
            } else {
              _result.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
            }
            _result.deviceStatus = _cursor.getInt(_cursorIndexOfDeviceStatus);
            if (_cursor.isNull(_cursorIndexOfSsid)) {
              _result.ssid = null;
            } else {
              _result.ssid = _cursor.getString(_cursorIndexOfSsid);
            }
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _result.color = null;
            } else {
              _result.color = _cursor.getString(_cursorIndexOfColor);
            }
            if (_cursor.isNull(_cursorIndexOfName)) {
              _result.name = null;
            } else {
              _result.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursor.isNull(_cursorIndexOfToken)) {
              _result.token = null;
            } else {
              _result.token = _cursor.getString(_cursorIndexOfToken);
            }
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsCurrentDevice);
            _result.isCurrentDevice = _tmp != 0;
            _result.isRecording = _cursor.getInt(_cursorIndexOfIsRecording);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor closes here; the statement is kept for the next refresh.
          _cursor.close();
        }
      }

      // The pooled statement is released only when this callable is garbage-collected, since every
      // refresh still needs it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Observable row for one serial: emits null while none matches and the row once one is inserted,
  // and refreshes after any change to device_info, even when that row did not change.
  @Override
  public LiveData<DeviceInfoEntity> getByDeviceSnLive(final String deviceSn) {
    final String _sql = "SELECT * FROM device_info WHERE device_sn = ? LIMIT 1";
    // Bound once: the serial cannot change for this LiveData, and a null serial emits null on
    // every refresh, as = NULL never matches.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceSn == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceSn);
    }
    // Watching the whole table means an edit to any row reruns this query.
    return __db.getInvalidationTracker().createLiveData(new String[] {"device_info"}, false, new Callable<DeviceInfoEntity>() {
      @Override
      public DeviceInfoEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "user_staff");
          final int _cursorIndexOfDeviceInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_info");
          final int _cursorIndexOfDeviceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_no");
          final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
          final int _cursorIndexOfDeviceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "device_status");
          final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfIsCurrentDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "is_current_device");
          final int _cursorIndexOfIsRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "is_recording");
          final DeviceInfoEntity _result;
          // The first matching row, if any, becomes the emitted value.
          if (_cursor.moveToFirst()) {
            _result = new DeviceInfoEntity();
            _result.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserStaff)) {
              _result.userStaff = null;
            } else {
              _result.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceInfo)) {
              _result.deviceInfo = null;
            } else {
              _result.deviceInfo = _cursor.getString(_cursorIndexOfDeviceInfo);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceNo)) {
              _result.deviceNo = null;
            } else {
              _result.deviceNo = _cursor.getString(_cursorIndexOfDeviceNo);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
              _result.deviceSn = null;
            } else {
              _result.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
            }
            _result.deviceStatus = _cursor.getInt(_cursorIndexOfDeviceStatus);
            if (_cursor.isNull(_cursorIndexOfSsid)) {
              _result.ssid = null;
            } else {
              _result.ssid = _cursor.getString(_cursorIndexOfSsid);
            }
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _result.color = null;
            } else {
              _result.color = _cursor.getString(_cursorIndexOfColor);
            }
            if (_cursor.isNull(_cursorIndexOfName)) {
              _result.name = null;
            } else {
              _result.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursor.isNull(_cursorIndexOfToken)) {
              _result.token = null;
            } else {
              _result.token = _cursor.getString(_cursorIndexOfToken);
            }
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsCurrentDevice);
            _result.isCurrentDevice = _tmp != 0;
            _result.isRecording = _cursor.getInt(_cursorIndexOfIsRecording);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor closes after each run; the statement lives until finalize.
          _cursor.close();
        }
      }

      // Returns the statement to the pool once the callable becomes unreachable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Inserts or replaces one row in a transaction and returns its row id: with id 0 the next
  // AUTOINCREMENT value, e.g. 6 after 5, otherwise the given id.
  @Override
  public long insert(final DeviceInfoEntity device) {
    // Blocking call; throws if made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // If insertAndReturnId throws, setTransactionSuccessful is never reached and endTransaction
    // rolls the insert back.
    __db.beginTransaction();
    try {
      // Binds the entity into the shared INSERT and returns the row id SQLite reports for it.
      final long _result = __insertionAdapterOfDeviceInfoEntity.insertAndReturnId(device);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts the whole list in one transaction, so one failing row rolls back all of them; ids come
  // back in list order, and an empty list gives an empty result.
  @Override
  public List<Long> insertAll(final List<DeviceInfoEntity> devices) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One id per entity, in the same order as the list passed in.
      final List<Long> _result = __insertionAdapterOfDeviceInfoEntity.insertAndReturnIdsList(devices);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Rewrites the row with the entity's id and returns rows changed: 1 when it exists, 0 when it
  // does not; it never inserts.
  @Override
  public int update(final DeviceInfoEntity device) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity into the shared UPDATE statement and returns its affected-row
      // count.
      final int _total = __updateAdapterOfDeviceInfoEntity.handle(device);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Clears the current flag everywhere; the count returned is the number of rows in the table, not
  // the number that were flagged.
  @Override
  public int clearAllCurrentDevice() {
    __db.assertNotSuspendingTransaction();
    // Takes the shared compiled statement; the outer finally releases it for reuse even when the
    // transaction fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllCurrentDevice.acquire();
    try {
      __db.beginTransaction();
      try {
        // Runs the UPDATE and returns the number of rows it matched.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearAllCurrentDevice.release(_stmt);
    }
  }

  // Flags every row with the serial as current and returns how many: 0 when none match or deviceSn
  // is null, 2 when the serial is stored twice.
  @Override
  public int setCurrentDevice(final String deviceSn) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetCurrentDevice.acquire();
    int _argIndex = 1;
    // Null binds NULL, which no device_sn = ? comparison matches.
    if (deviceSn == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, deviceSn);
    }
    try {
      __db.beginTransaction();
      try {
        // The count covers every matching row, including rows that were already flagged.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfSetCurrentDevice.release(_stmt);
    }
  }

  // Sets or clears one row's current flag by id and returns 1, or 0 when the id has no row.
  @Override
  public int updateCurrentDeviceStatus(final long id, final boolean isCurrent) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCurrentDeviceStatus.acquire();
    int _argIndex = 1;
    // true becomes 1 and false 0, matching how the insert writes the column.
    final int _tmp = isCurrent ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    // Argument order follows the placeholders: flag at 1, id at 2.
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateCurrentDeviceStatus.release(_stmt);
    }
  }

  // Writes a new status into one row chosen by id and returns 1, or 0 for a missing id.
  @Override
  public int updateDeviceStatus(final long id, final int deviceStatus) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDeviceStatus.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, deviceStatus);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateDeviceStatus.release(_stmt);
    }
  }

  // Same status update keyed by serial; every row with the serial changes, so the count can exceed
  // 1.
  @Override
  public int updateDeviceStatusBySn(final String deviceSn, final int deviceStatus) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDeviceStatusBySn.acquire();
    int _argIndex = 1;
    // Status binds at index 1 because it comes first in the SET clause; the serial follows at 2.
    _stmt.bindLong(_argIndex, deviceStatus);
    _argIndex = 2;
    if (deviceSn == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, deviceSn);
    }
    try {
      __db.beginTransaction();
      try {
        // Returns how many rows carried the serial, 0 for an unknown or null one.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateDeviceStatusBySn.release(_stmt);
    }
  }

  // Renames one row by id; a null name clears the column to NULL.
  @Override
  public int updateDeviceName(final long id, final String name) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDeviceName.acquire();
    int _argIndex = 1;
    if (name == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, name);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // 1 when the id existed, 0 otherwise.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateDeviceName.release(_stmt);
    }
  }

  // Replaces one row's token by id, returning 1 or 0.
  @Override
  public int updateDeviceToken(final long id, final String token) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDeviceToken.acquire();
    int _argIndex = 1;
    if (token == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, token);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // The token change is committed only when this statement ran without error.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateDeviceToken.release(_stmt);
    }
  }

  // Replaces the token on every row with that serial; a null serial changes nothing and returns 0.
  @Override
  public int updateDeviceTokenBySn(final String deviceSn, final String token) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDeviceTokenBySn.acquire();
    int _argIndex = 1;
    // A null token writes NULL, clearing it on the matched rows.
    if (token == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, token);
    }
    _argIndex = 2;
    if (deviceSn == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, deviceSn);
    }
    try {
      __db.beginTransaction();
      try {
        // The count is the number of rows with the serial, each now holding the same token.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateDeviceTokenBySn.release(_stmt);
    }
  }

  // Stores a new ssid for one row by id; a null ssid writes NULL.
  @Override
  public int updateDeviceSsid(final long id, final String ssid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDeviceSsid.acquire();
    int _argIndex = 1;
    if (ssid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, ssid);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // 1 when the id existed, 0 otherwise; no row is created for a missing id.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateDeviceSsid.release(_stmt);
    }
  }

  // Flags one row current by id without clearing others; returns 1, or 0 when the id is missing.
  @Override
  public int setCurrentDeviceById(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetCurrentDeviceById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // Counts the row even if it was already flagged.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfSetCurrentDeviceById.release(_stmt);
    }
  }

  // Deletes the row with the entity's id in a transaction and returns 1 or 0.
  @Override
  public int delete(final DeviceInfoEntity device) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds only the id into the shared DELETE and returns the rows removed.
      final int _total = __deletionAdapterOfDeviceInfoEntity.handle(device);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes by key directly; returns 1 when a row went, 0 otherwise.
  @Override
  public int deleteById(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // Ids of deleted rows are not handed out again, because the table uses AUTOINCREMENT.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  // Removes every row with the serial and returns how many; a null serial removes none.
  @Override
  public int deleteByDeviceSn(final String deviceSn) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByDeviceSn.acquire();
    int _argIndex = 1;
    if (deviceSn == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, deviceSn);
    }
    try {
      __db.beginTransaction();
      try {
        // With a serial stored twice this returns 2, and both rows are gone.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByDeviceSn.release(_stmt);
    }
  }

  // Empties the table and returns how many rows went; ids keep rising afterwards because the
  // AUTOINCREMENT counter is kept.
  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        // An already empty table gives 0.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Rows whose status is 0, as a possibly empty list; the value is fixed in the SQL, with no
  // argument to bind.
  @Override
  public List<DeviceInfoEntity> getOfflineDevices() {
    final String _sql = "SELECT * FROM device_info WHERE device_status = 0";
    // Acquired with 0 arguments because the status is a literal.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "user_staff");
      final int _cursorIndexOfDeviceInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_info");
      final int _cursorIndexOfDeviceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_no");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfDeviceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "device_status");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfIsCurrentDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "is_current_device");
      final int _cursorIndexOfIsRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "is_recording");
      final List<DeviceInfoEntity> _result = new ArrayList<DeviceInfoEntity>(_cursor.getCount());
      // Each row is mapped exactly as in getAll.
      while (_cursor.moveToNext()) {
        final DeviceInfoEntity _item;
        _item = new DeviceInfoEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceInfo)) {
          _item.deviceInfo = null;
        } else {
          _item.deviceInfo = _cursor.getString(_cursorIndexOfDeviceInfo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceNo)) {
          _item.deviceNo = null;
        } else {
          _item.deviceNo = _cursor.getString(_cursorIndexOfDeviceNo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        _item.deviceStatus = _cursor.getInt(_cursorIndexOfDeviceStatus);
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _item.ssid = null;
        } else {
          _item.ssid = _cursor.getString(_cursorIndexOfSsid);
        }
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _item.color = null;
        } else {
          _item.color = _cursor.getString(_cursorIndexOfColor);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _item.token = null;
        } else {
          _item.token = _cursor.getString(_cursorIndexOfToken);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsCurrentDevice);
        _item.isCurrentDevice = _tmp != 0;
        _item.isRecording = _cursor.getInt(_cursorIndexOfIsRecording);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Statement returned to the pool whether or not mapping succeeded.
      _statement.release();
    }
  }

  // Rows whose status is 1; same mapping as the other list reads.
  @Override
  public List<DeviceInfoEntity> getConnectingDevices() {
    final String _sql = "SELECT * FROM device_info WHERE device_status = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "user_staff");
      final int _cursorIndexOfDeviceInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_info");
      final int _cursorIndexOfDeviceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_no");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfDeviceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "device_status");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfIsCurrentDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "is_current_device");
      final int _cursorIndexOfIsRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "is_recording");
      final List<DeviceInfoEntity> _result = new ArrayList<DeviceInfoEntity>(_cursor.getCount());
      // Each matching row is copied into a new entity and appended.
      while (_cursor.moveToNext()) {
        final DeviceInfoEntity _item;
        _item = new DeviceInfoEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceInfo)) {
          _item.deviceInfo = null;
        } else {
          _item.deviceInfo = _cursor.getString(_cursorIndexOfDeviceInfo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceNo)) {
          _item.deviceNo = null;
        } else {
          _item.deviceNo = _cursor.getString(_cursorIndexOfDeviceNo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        _item.deviceStatus = _cursor.getInt(_cursorIndexOfDeviceStatus);
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _item.ssid = null;
        } else {
          _item.ssid = _cursor.getString(_cursorIndexOfSsid);
        }
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _item.color = null;
        } else {
          _item.color = _cursor.getString(_cursorIndexOfColor);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _item.token = null;
        } else {
          _item.token = _cursor.getString(_cursorIndexOfToken);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsCurrentDevice);
        _item.isCurrentDevice = _tmp != 0;
        _item.isRecording = _cursor.getInt(_cursorIndexOfIsRecording);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Rows whose status is 2; equivalent to getByDeviceStatus(2).
  @Override
  public List<DeviceInfoEntity> getConnectedDevices() {
    final String _sql = "SELECT * FROM device_info WHERE device_status = 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "user_staff");
      final int _cursorIndexOfDeviceInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_info");
      final int _cursorIndexOfDeviceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_no");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfDeviceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "device_status");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfIsCurrentDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "is_current_device");
      final int _cursorIndexOfIsRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "is_recording");
      final List<DeviceInfoEntity> _result = new ArrayList<DeviceInfoEntity>(_cursor.getCount());
      // An empty cursor leaves the list empty, never null.
      while (_cursor.moveToNext()) {
        final DeviceInfoEntity _item;
        _item = new DeviceInfoEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceInfo)) {
          _item.deviceInfo = null;
        } else {
          _item.deviceInfo = _cursor.getString(_cursorIndexOfDeviceInfo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceNo)) {
          _item.deviceNo = null;
        } else {
          _item.deviceNo = _cursor.getString(_cursorIndexOfDeviceNo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        _item.deviceStatus = _cursor.getInt(_cursorIndexOfDeviceStatus);
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _item.ssid = null;
        } else {
          _item.ssid = _cursor.getString(_cursorIndexOfSsid);
        }
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _item.color = null;
        } else {
          _item.color = _cursor.getString(_cursorIndexOfColor);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _item.token = null;
        } else {
          _item.token = _cursor.getString(_cursorIndexOfToken);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsCurrentDevice);
        _item.isCurrentDevice = _tmp != 0;
        _item.isRecording = _cursor.getInt(_cursorIndexOfIsRecording);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts rows with the serial rather than answering yes or no: 0 when absent, 1 normally, 2 if
  // it was stored twice; a null serial gives 0.
  @Override
  public int checkDeviceSnExists(final String deviceSn) {
    final String _sql = "SELECT COUNT(*) FROM device_info WHERE device_sn = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceSn == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceSn);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        // The count sits in column 0 of the single result row.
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

  // Reads only is_recording of the first row with the serial; a missing serial also yields 0, so 0
  // alone does not tell a stopped device from an unknown one.
  @Override
  public int getRecordingStatusBySn(final String deviceSn) {
    // One column is selected, so the value is read at index 0.
    final String _sql = "SELECT is_recording FROM device_info WHERE device_sn = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceSn == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceSn);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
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

  // Writes isRecording unchanged for every row with the serial and returns how many rows matched.
  @Override
  public int updateRecordingStatusBySn(final String deviceSn, final int isRecording) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRecordingStatusBySn.acquire();
    int _argIndex = 1;
    // Value at index 1, serial at 2; a value of 2 is stored as is but is not found by
    // getRecordingDevices, which compares with 1.
    _stmt.bindLong(_argIndex, isRecording);
    _argIndex = 2;
    if (deviceSn == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, deviceSn);
    }
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateRecordingStatusBySn.release(_stmt);
    }
  }

  // Rows whose is_recording is exactly 1, possibly empty.
  @Override
  public List<DeviceInfoEntity> getRecordingDevices() {
    final String _sql = "SELECT * FROM device_info WHERE is_recording = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "user_staff");
      final int _cursorIndexOfDeviceInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_info");
      final int _cursorIndexOfDeviceNo = CursorUtil.getColumnIndexOrThrow(_cursor, "device_no");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfDeviceStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "device_status");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfIsCurrentDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "is_current_device");
      final int _cursorIndexOfIsRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "is_recording");
      final List<DeviceInfoEntity> _result = new ArrayList<DeviceInfoEntity>(_cursor.getCount());
      // Same mapping as the other list reads; isRecording is always 1 for these rows.
      while (_cursor.moveToNext()) {
        final DeviceInfoEntity _item;
        _item = new DeviceInfoEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceInfo)) {
          _item.deviceInfo = null;
        } else {
          _item.deviceInfo = _cursor.getString(_cursorIndexOfDeviceInfo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceNo)) {
          _item.deviceNo = null;
        } else {
          _item.deviceNo = _cursor.getString(_cursorIndexOfDeviceNo);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        _item.deviceStatus = _cursor.getInt(_cursorIndexOfDeviceStatus);
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _item.ssid = null;
        } else {
          _item.ssid = _cursor.getString(_cursorIndexOfSsid);
        }
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _item.color = null;
        } else {
          _item.color = _cursor.getString(_cursorIndexOfColor);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _item.token = null;
        } else {
          _item.token = _cursor.getString(_cursorIndexOfToken);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsCurrentDevice);
        _item.isCurrentDevice = _tmp != 0;
        _item.isRecording = _cursor.getInt(_cursorIndexOfIsRecording);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Sets is_recording to 0 on all rows; the count includes rows that were already 0.
  @Override
  public int clearAllRecordingStatus() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllRecordingStatus.acquire();
    try {
      __db.beginTransaction();
      try {
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearAllRecordingStatus.release(_stmt);
    }
  }

  // Empty: every entity field maps straight to a column type, so no TypeConverter is needed;
  // AppDatabase_Impl reports this list to Room for the DAO.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
