package com.fenrivia.chinawisdom.core.room.dao;

import android.database.Cursor;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenrivia.chinawisdom.core.room.entity.TaskRecordEntity;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TaskRecordDao_Impl implements TaskRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TaskRecordEntity> __insertionAdapterOfTaskRecordEntity;

  private final EntityDeletionOrUpdateAdapter<TaskRecordEntity> __deletionAdapterOfTaskRecordEntity;

  private final EntityDeletionOrUpdateAdapter<TaskRecordEntity> __updateAdapterOfTaskRecordEntity;

  // Each SharedSQLiteStatement compiles its SQL once and hands the same statement out again after
  // release(). Every acquire() below is therefore paired with a release() in a finally block.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfUpdateStepAndStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdateProgress;

  private final SharedSQLiteStatement __preparedStmtOfResetFailedTasksToWaiting;

  private final SharedSQLiteStatement __preparedStmtOfResetSyncingTasksToWaiting;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByDeviceSn;

  public TaskRecordDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTaskRecordEntity = new EntityInsertionAdapter<TaskRecordEntity>(__db) {
      @Override
      protected String createQuery() {
        // INSERT OR REPLACE plus nullif(?, 0) gives two behaviours. An entity whose id is 0 binds
        // NULL, so SQLite assigns a fresh rowid. A nonzero id that already exists makes SQLite
        // delete the old row and insert this one in its place. For example, id 0 gives a new row
        // such as 12, while id 7 overwrites row 7 entirely, including columns left null in the
        // entity.
        return "INSERT OR REPLACE INTO `task_record` (`id`,`user_staff`,`device_sn`,`file_name`,`title`,`current_step`,`step_status`,`file_info`,`record_address`,`image_info`,`tag_info`,`task_info`,`create_time`,`current_len`,`total_len`,`file_len`,`file_duration`,`con_no`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final TaskRecordEntity value) {
        // The value 0 is the "no key yet" marker consumed by nullif in the INSERT above, so 0 can
        // never be stored as a real id.
        stmt.bindLong(1, value.id);
        if (value.userStaff == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.userStaff);
        }
        if (value.deviceSn == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.deviceSn);
        }
        if (value.fileName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.fileName);
        }
        if (value.title == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.title);
        }
        stmt.bindLong(6, value.currentStep);
        stmt.bindLong(7, value.stepStatus);
        if (value.fileInfo == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.fileInfo);
        }
        if (value.recordAddress == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.recordAddress);
        }
        if (value.imageInfo == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.imageInfo);
        }
        if (value.tagInfo == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.tagInfo);
        }
        if (value.taskInfo == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.taskInfo);
        }
        stmt.bindLong(13, value.createTime);
        stmt.bindLong(14, value.currentLen);
        stmt.bindLong(15, value.totalLen);
        stmt.bindLong(16, value.fileLen);
        stmt.bindLong(17, value.fileDuration);
        if (value.conNo == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.conNo);
        }
      }
    };
    this.__deletionAdapterOfTaskRecordEntity = new EntityDeletionOrUpdateAdapter<TaskRecordEntity>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `task_record` WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final TaskRecordEntity value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfTaskRecordEntity = new EntityDeletionOrUpdateAdapter<TaskRecordEntity>(__db) {
      @Override
      protected String createQuery() {
        // The id is both assigned (parameter 1) and used as the key (parameter 19) from the same
        // field, so an update never moves a row to another id. OR ABORT rolls back just this
        // statement on a constraint violation and throws.
        return "UPDATE OR ABORT `task_record` SET `id` = ?,`user_staff` = ?,`device_sn` = ?,`file_name` = ?,`title` = ?,`current_step` = ?,`step_status` = ?,`file_info` = ?,`record_address` = ?,`image_info` = ?,`tag_info` = ?,`task_info` = ?,`create_time` = ?,`current_len` = ?,`total_len` = ?,`file_len` = ?,`file_duration` = ?,`con_no` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final TaskRecordEntity value) {
        stmt.bindLong(1, value.id);
        if (value.userStaff == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.userStaff);
        }
        if (value.deviceSn == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.deviceSn);
        }
        if (value.fileName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.fileName);
        }
        if (value.title == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.title);
        }
        stmt.bindLong(6, value.currentStep);
        stmt.bindLong(7, value.stepStatus);
        if (value.fileInfo == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.fileInfo);
        }
        if (value.recordAddress == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.recordAddress);
        }
        if (value.imageInfo == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.imageInfo);
        }
        if (value.tagInfo == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.tagInfo);
        }
        if (value.taskInfo == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.taskInfo);
        }
        stmt.bindLong(13, value.createTime);
        stmt.bindLong(14, value.currentLen);
        stmt.bindLong(15, value.totalLen);
        stmt.bindLong(16, value.fileLen);
        stmt.bindLong(17, value.fileDuration);
        if (value.conNo == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.conNo);
        }
        // The WHERE key must stay the last parameter to match the nineteenth placeholder. If no
        // row has this id, nothing changes and handle() returns 0.
        stmt.bindLong(19, value.id);
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM task_record WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM task_record";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateStepAndStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE task_record SET current_step = ?, step_status = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateProgress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE task_record SET current_len = ?, total_len = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfResetFailedTasksToWaiting = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rows with step_status 3 are moved to 2. Other rows are left alone, and the return value
        // counts only the rows that were 3.
        final String _query = "UPDATE task_record SET step_status = 2 WHERE step_status = 3";
        return _query;
      }
    };
    this.__preparedStmtOfResetSyncingTasksToWaiting = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This writes the same target value 2 as resetFailedTasksToWaiting. After both run, no row
        // holds status 1 or 3.
        final String _query = "UPDATE task_record SET step_status = 2 WHERE step_status = 1";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByDeviceSn = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM task_record WHERE device_sn = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final TaskRecordEntity taskRecord) {
    // This fails fast when a blocking DAO call is made from inside a suspending Room transaction
    // that it could not join.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // This is the rowid SQLite reports for the inserted row. For id 0 it is the newly assigned
      // key; for a replaced row it is that same id.
      final long _result = __insertionAdapterOfTaskRecordEntity.insertAndReturnId(taskRecord);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertAll(final List<TaskRecordEntity> taskRecords) {
    __db.assertNotSuspendingTransaction();
    // A single transaction wraps the whole list. If any row fails, none are kept. The returned ids
    // follow the input order.
    __db.beginTransaction();
    try {
      final List<Long> _result = __insertionAdapterOfTaskRecordEntity.insertAndReturnIdsList(taskRecords);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final TaskRecordEntity taskRecord) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Only the id is bound, so the other fields of the entity are ignored. The result is the
      // number of rows removed, 0 when the id is absent.
      final int _total = __deletionAdapterOfTaskRecordEntity.handle(taskRecord);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(final TaskRecordEntity taskRecord) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final int _total = __updateAdapterOfTaskRecordEntity.handle(taskRecord);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteById(final long id) {
    __db.assertNotSuspendingTransaction();
    // Arguments are bound before the transaction starts. The outer finally returns the statement
    // for reuse even if binding-order code or execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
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
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        // With no WHERE clause this empties the table. The count returned is how many rows were
        // removed.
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

  @Override
  public int updateStepAndStatus(final long id, final int currentStep, final int stepStatus) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStepAndStatus.acquire();
    int _argIndex = 1;
    // Argument order follows the SQL: step, then status, then id last for the WHERE clause.
    // Swapping them would write into the wrong columns.
    _stmt.bindLong(_argIndex, currentStep);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, stepStatus);
    _argIndex = 3;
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
      __preparedStmtOfUpdateStepAndStatus.release(_stmt);
    }
  }

  @Override
  public int updateProgress(final long id, final int currentProgress, final int totalProgress) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateProgress.acquire();
    int _argIndex = 1;
    // currentProgress goes to current_len and totalProgress to total_len. Both are ints, matching
    // how getById reads these columns back. A missing id returns 0.
    _stmt.bindLong(_argIndex, currentProgress);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, totalProgress);
    _argIndex = 3;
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
      __preparedStmtOfUpdateProgress.release(_stmt);
    }
  }

  @Override
  public int resetFailedTasksToWaiting() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetFailedTasksToWaiting.acquire();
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
      __preparedStmtOfResetFailedTasksToWaiting.release(_stmt);
    }
  }

  @Override
  public int resetSyncingTasksToWaiting() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetSyncingTasksToWaiting.acquire();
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
      __preparedStmtOfResetSyncingTasksToWaiting.release(_stmt);
    }
  }

  @Override
  public int deleteByDeviceSn(final String deviceSn) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByDeviceSn.acquire();
    int _argIndex = 1;
    // A null serial binds NULL, and "device_sn = NULL" never matches in SQL. So null deletes
    // nothing and returns 0; it does not remove rows whose device_sn is null.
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
      __preparedStmtOfDeleteByDeviceSn.release(_stmt);
    }
  }

  @Override
  public TaskRecordEntity getById(final long id) {
    final String _sql = "SELECT * FROM task_record WHERE id = ?";
    // The 1 is the number of bind arguments in the query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory first, and null means no cancellation
    // signal. The cursor must be closed in the finally block below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Every column is looked up by name and throws if the table lacks it, so a schema without
      // one of these columns fails here, not with silently wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserStaff = CursorUtil.getColumnIndexOrThrow(_cursor, "user_staff");
      final int _cursorIndexOfDeviceSn = CursorUtil.getColumnIndexOrThrow(_cursor, "device_sn");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfCurrentStep = CursorUtil.getColumnIndexOrThrow(_cursor, "current_step");
      final int _cursorIndexOfStepStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "step_status");
      final int _cursorIndexOfFileInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "file_info");
      final int _cursorIndexOfRecordAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "record_address");
      final int _cursorIndexOfImageInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "image_info");
      final int _cursorIndexOfTagInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "tag_info");
      final int _cursorIndexOfTaskInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "task_info");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfCurrentLen = CursorUtil.getColumnIndexOrThrow(_cursor, "current_len");
      final int _cursorIndexOfTotalLen = CursorUtil.getColumnIndexOrThrow(_cursor, "total_len");
      final int _cursorIndexOfFileLen = CursorUtil.getColumnIndexOrThrow(_cursor, "file_len");
      final int _cursorIndexOfFileDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "file_duration");
      final int _cursorIndexOfConNo = CursorUtil.getColumnIndexOrThrow(_cursor, "con_no");
      final TaskRecordEntity _result;
      // Only the first row is read, since id is the key. No match returns null, so callers must
      // handle a null result.
      if (_cursor.moveToFirst()) {
        _result = new TaskRecordEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _result.userStaff = null;
        } else {
          _result.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _result.deviceSn = null;
        } else {
          _result.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _result.fileName = null;
        } else {
          _result.fileName = _cursor.getString(_cursorIndexOfFileName);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _result.title = null;
        } else {
          _result.title = _cursor.getString(_cursorIndexOfTitle);
        }
        // Numeric columns skip the isNull check, so a NULL stored in them reads back as 0.
        _result.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
        _result.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
        if (_cursor.isNull(_cursorIndexOfFileInfo)) {
          _result.fileInfo = null;
        } else {
          _result.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
        }
        if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
          _result.recordAddress = null;
        } else {
          _result.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
        }
        if (_cursor.isNull(_cursorIndexOfImageInfo)) {
          _result.imageInfo = null;
        } else {
          _result.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTagInfo)) {
          _result.tagInfo = null;
        } else {
          _result.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
          _result.taskInfo = null;
        } else {
          _result.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
        }
        _result.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        // current_len, total_len and file_duration are read as int, while create_time and file_len
        // are read as long. A value written outside int range into the int columns would not come
        // back intact.
        _result.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
        _result.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
        _result.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
        _result.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
        if (_cursor.isNull(_cursorIndexOfConNo)) {
          _result.conNo = null;
        } else {
          _result.conNo = _cursor.getString(_cursorIndexOfConNo);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query must both happen even on exceptions. The
      // query object must not be touched after release().
      _cursor.close();
      _statement.release();
    }
  }

}
