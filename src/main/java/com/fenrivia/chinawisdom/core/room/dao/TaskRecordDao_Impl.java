/*
 * Maps the task_record table to TaskRecordEntity objects through the RoomDatabase __db: inserts,
 * whole-row updates and deletes, column-level updates, blocking queries and LiveData queries. The
 * constructor builds one insertion adapter, two delete/update adapters and seven reusable
 * statement holders, all tied to __db. Each write method binds its arguments, runs the statement
 * inside a transaction on __db, and hands the statement back in a finally block. Blocking reads
 * take a pooled RoomSQLiteQuery, walk a cursor to build fresh entities, then close the cursor and
 * release the query. LiveData reads bind their arguments once and give a Callable to the
 * invalidation tracker, which reruns it whenever task_record changes while the LiveData is
 * observed.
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

import com.fenrivia.chinawisdom.core.room.entity.TaskRecordEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Apart from the adapters and statement holders built in the constructor, the class keeps no state
 * of its own, so one instance can serve every caller of the same database. Blocking methods do
 * their work on the calling thread, so they have to stay off the main thread unless the database
 * was built to allow main-thread queries. LiveData methods return at once and do their reading on
 * Room's own executor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TaskRecordDao_Impl implements TaskRecordDao {
  /**
   * Shared by all queries; each blocking method opens and closes its own cursor on the calling
   * thread.
   * All queries and invalidation tracking go through this database. The LiveData objects are
   * created by its invalidation tracker.
   */
  // All queries run against this database, and it also supplies the invalidation tracker that
  // drives the live query.
  private final RoomDatabase __db;

  // Writes a whole entity with INSERT OR REPLACE. It backs both insert and insertAll, and both
  // read back the row ids it reports. It compiles its SQL the first time it is used and then
  // reuses that statement.
  private final EntityInsertionAdapter<TaskRecordEntity> __insertionAdapterOfTaskRecordEntity;

  // Deletes by the entity's id alone. Every other field of the passed entity is ignored, so a
  // partly filled entity with the right id is enough.
  private final EntityDeletionOrUpdateAdapter<TaskRecordEntity> __deletionAdapterOfTaskRecordEntity;

  // Rewrites all eighteen columns of the row whose id matches the entity's id. Only update uses
  // it, and it never adds a row.
  private final EntityDeletionOrUpdateAdapter<TaskRecordEntity> __updateAdapterOfTaskRecordEntity;

  // Reusable compiled statement for deleteById. Each acquire has to be paired with a release, or
  // the statement cannot go back to the holder for the next caller.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // Statement behind deleteAll. It takes no arguments, so nothing is bound before it runs.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Statement behind updateStepAndStatus. Its parameters run in the order current_step,
  // step_status, id, which differs from the Java parameter order.
  private final SharedSQLiteStatement __preparedStmtOfUpdateStepAndStatus;

  // Statement behind updateProgress. Its parameters run in the order current_len, total_len, id.
  private final SharedSQLiteStatement __preparedStmtOfUpdateProgress;

  // Statement behind resetFailedTasksToWaiting. Both status values, 3 and 2, are fixed in its SQL,
  // so nothing is bound.
  private final SharedSQLiteStatement __preparedStmtOfResetFailedTasksToWaiting;

  // Statement behind resetSyncingTasksToWaiting. The values 1 and 2 are fixed in its SQL, so
  // nothing is bound.
  private final SharedSQLiteStatement __preparedStmtOfResetSyncingTasksToWaiting;

  // Statement behind deleteByDeviceSn. It matches on the device_sn text column.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByDeviceSn;

  // Only builds the adapters and statement holders. No SQL is compiled or run here, because each
  // holder compiles its createQuery text when it is first acquired. The same database must be the
  // one later used for transactions, since every method begins and ends its transaction on __db.
  public TaskRecordDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // The insertion adapter supplies the SQL text and fills its placeholders from an entity. It is
    // shared by every call to insert and insertAll.
    this.__insertionAdapterOfTaskRecordEntity = new EntityInsertionAdapter<TaskRecordEntity>(__db) {
      @Override
      protected String createQuery() {
        // There are eighteen placeholders in the order of the column list, and bind below fills
        // them by position, so adding or reordering a column means changing both places together.
        // nullif(?, 0) turns an id of 0 into NULL, and the database then assigns a new id. For
        // example, an entity with id 0 is stored under a freshly assigned id. An entity with id
        // 12, when row 12 already exists, makes REPLACE delete the old row 12 and store the new
        // one in its place.
        return "INSERT OR REPLACE INTO `task_record` (`id`,`user_staff`,`device_sn`,`file_name`,`title`,`current_step`,`step_status`,`file_info`,`record_address`,`image_info`,`tag_info`,`task_info`,`create_time`,`current_len`,`total_len`,`file_len`,`file_duration`,`con_no`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final TaskRecordEntity value) {
        // The id is always bound as a number, even when it is 0. The nullif in the SQL, not this
        // code, is what makes 0 mean "assign a new id".
        stmt.bindLong(1, value.id);
        // Each nullable string field is bound as SQL NULL rather than as empty text. A query
        // looking for these rows would need IS NULL, because an equality test against NULL matches
        // nothing.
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
        // Step and status are primitives, so they are always bound and these two columns never
        // receive NULL from this adapter. Whatever the entity holds, including 0, is stored as is.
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
        // task_info is bound like the other text fields: null becomes SQL NULL and any other
        // string is stored unchanged, with no parsing or checking here.
        if (value.taskInfo == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.taskInfo);
        }
        // create_time is bound exactly as given, and no clock is read here. If the caller leaves
        // it at 0, the row sorts last in every query below that orders by create_time DESC.
        stmt.bindLong(13, value.createTime);
        // current_len, total_len, file_len and file_duration are bound as longs. When read back,
        // current_len, total_len and file_duration go through getInt and file_len through getLong,
        // matching the entity's field types.
        stmt.bindLong(14, value.currentLen);
        stmt.bindLong(15, value.totalLen);
        stmt.bindLong(16, value.fileLen);
        stmt.bindLong(17, value.fileDuration);
        // con_no fills the last placeholder, 18, which must stay in step with the last name in the
        // column list above.
        if (value.conNo == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.conNo);
        }
      }
    };
    // The deletion adapter only needs the id, so it binds a single value.
    this.__deletionAdapterOfTaskRecordEntity = new EntityDeletionOrUpdateAdapter<TaskRecordEntity>(__db) {
      @Override
      protected String createQuery() {
        // Matches on id only. An entity whose id is not in the table deletes nothing, and handle
        // then returns 0.
        return "DELETE FROM `task_record` WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final TaskRecordEntity value) {
        // Only the id is read from the entity, so all other fields may hold anything.
        stmt.bindLong(1, value.id);
      }
    };
    // The update adapter writes every column from the entity, not only the ones that changed.
    this.__updateAdapterOfTaskRecordEntity = new EntityDeletionOrUpdateAdapter<TaskRecordEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT makes a constraint violation stop this statement and raise an exception, and
        // update then rolls back its transaction. The id is both set and matched. An entity with
        // id 0 updates nothing unless a row is actually stored under id 0, because nullif is not
        // used here.
        return "UPDATE OR ABORT `task_record` SET `id` = ?,`user_staff` = ?,`device_sn` = ?,`file_name` = ?,`title` = ?,`current_step` = ?,`step_status` = ?,`file_info` = ?,`record_address` = ?,`image_info` = ?,`tag_info` = ?,`task_info` = ?,`create_time` = ?,`current_len` = ?,`total_len` = ?,`file_len` = ?,`file_duration` = ?,`con_no` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final TaskRecordEntity value) {
        // Positions 1 to 18 mirror the insert binding one for one. Position 19, bound at the end,
        // feeds the WHERE clause.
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
        // The same five numeric fields as in the insert are bound at positions 13 to 17, so an
        // entity read from the table and passed back unchanged leaves those columns as they were.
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
        // The same id is bound again for the WHERE clause. Because the SET and WHERE ids always
        // agree, update can never move a row to a different id.
        stmt.bindLong(19, value.id);
      }
    };
    // The holders below each wrap one fixed SQL string. The column-level updates and bulk
    // operations go through them instead of through entity adapters.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has the same effect as deleting an entity through the deletion adapter, but needs only
        // the id value.
        final String _query = "DELETE FROM task_record WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every row of task_record is removed in one statement.
        final String _query = "DELETE FROM task_record";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateStepAndStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes only these two columns. The progress counts, file data and all text fields of
        // the row keep their stored values.
        final String _query = "UPDATE task_record SET current_step = ?, step_status = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateProgress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes both progress counts at once. Step and status are left unchanged, so this can run
        // while a row is in any state.
        final String _query = "UPDATE task_record SET current_len = ?, total_len = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfResetFailedTasksToWaiting = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Touches every row with status 3, whatever its step, user or device. Rows with any other
        // status are left alone.
        final String _query = "UPDATE task_record SET step_status = 2 WHERE step_status = 3";
        return _query;
      }
    };
    this.__preparedStmtOfResetSyncingTasksToWaiting = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Works like the status-3 reset but acts on status 1. Again step, user and device play no
        // part in which rows change.
        final String _query = "UPDATE task_record SET step_status = 2 WHERE step_status = 1";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByDeviceSn = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes the rows of every user and every step that carry the given device_sn.
        final String _query = "DELETE FROM task_record WHERE device_sn = ?";
        return _query;
      }
    };
  }

  // Inserts or replaces one record in its own transaction and returns the row id that SQLite
  // reports. With id 0 this return value is the only way the caller learns the assigned id,
  // because the id is not written back into the passed entity here.
  @Override
  public long insert(final TaskRecordEntity taskRecord) {
    // Throws if the current thread is inside a coroutine-based transaction of this database, where
    // blocking DAO calls must not be made.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped, and endTransaction in finally
      // rolls the write back.
      final long _result = __insertionAdapterOfTaskRecordEntity.insertAndReturnId(taskRecord);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // endTransaction runs on every path so the transaction is always closed. It commits only
      // when setTransactionSuccessful was reached first.
      __db.endTransaction();
    }
  }

  // Inserts the whole list in one transaction: either every entity is stored, or, if one fails,
  // none are. The returned ids follow the list order, and an empty list returns an empty id list
  // without changing anything. Duplicate nonzero ids in the list are handled in order under
  // REPLACE, so the later entity wins. Example: two entities with id 4 leave only the second
  // stored, and both positions of the result report 4.
  @Override
  public List<Long> insertAll(final List<TaskRecordEntity> taskRecords) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter executes its one compiled statement once per entity, binding each in turn, all
      // inside the transaction opened above.
      final List<Long> _result = __insertionAdapterOfTaskRecordEntity.insertAndReturnIdsList(taskRecords);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes the row with the entity's id and returns how many rows were removed: 1 for a stored
  // id, 0 when no row has it.
  @Override
  public int delete(final TaskRecordEntity taskRecord) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the id, executes the delete and returns the affected-row count.
      final int _total = __deletionAdapterOfTaskRecordEntity.handle(taskRecord);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Overwrites every column of the row with the entity's id and returns the number of rows
  // changed, 0 when that id is absent; it never inserts. Fields left null or 0 in the entity
  // overwrite the stored values too. A caller that wants to change only step, status or progress
  // can use updateStepAndStatus or updateProgress instead.
  @Override
  public int update(final TaskRecordEntity taskRecord) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A failing update throws before setTransactionSuccessful, so the transaction rolls back and
      // no partial row is left behind.
      final int _total = __updateAdapterOfTaskRecordEntity.handle(taskRecord);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Removes the row with this id and returns the count removed, 0 if none. Unlike delete, it needs
  // no entity.
  @Override
  public int deleteById(final long id) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement. The argument is bound before the
    // transaction starts, and the outer finally releases the statement whether or not the delete
    // succeeds.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // executeUpdateDelete returns the number of rows the DELETE affected, which becomes the
        // method's result.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Release happens after endTransaction, so the statement goes back to the holder only once
      // the transaction is closed.
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  // Empties task_record and returns how many rows were removed; on an empty table it returns 0.
  // Any LiveData from this class that is being observed then reruns and delivers empty lists or
  // null.
  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        // For a DELETE without WHERE the count equals the number of rows the table held, for
        // example 7 rows gives 7.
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

  // Sets current_step and step_status of one row and returns 1 when the id exists, else 0.
  // Example: updateStepAndStatus(8, 3, 2) runs SET current_step = 3, step_status = 2 WHERE id = 8.
  // Observed LiveData queries that filter on step or status then rerun, so the row can move into
  // or out of their lists.
  @Override
  public int updateStepAndStatus(final long id, final int currentStep, final int stepStatus) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStepAndStatus.acquire();
    int _argIndex = 1;
    // The binding order follows the SQL, not the parameter list: step first, then status, and id
    // last for the WHERE clause.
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

  // Stores the current and total progress counts of one row and returns the number of rows
  // changed. The values are written as given and no ratio is computed here. A reader that shows a
  // fraction divides current_len by total_len itself, for example 250 of 1000 gives one quarter,
  // and a total of 0 is stored just like any other value.
  @Override
  public int updateProgress(final long id, final int currentProgress, final int totalProgress) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateProgress.acquire();
    int _argIndex = 1;
    // currentProgress goes to current_len and totalProgress to total_len. Both int values widen to
    // long for binding.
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

  // Moves every row with step_status 3 to step_status 2 in one statement and returns how many rows
  // changed, 0 when none had status 3. current_step is left untouched, so each row keeps its step.
  // For example, rows (step 2, status 3) and (step 4, status 3) become (2, 2) and (4, 2), and the
  // result is 2.
  @Override
  public int resetFailedTasksToWaiting() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetFailedTasksToWaiting.acquire();
    try {
      __db.beginTransaction();
      try {
        // The count covers the whole table, since the statement has no user or device filter.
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

  // Same pattern for status 1: each such row becomes status 2, and the count of changed rows is
  // returned. Rows with status 3 are not touched here; resetFailedTasksToWaiting handles those.
  // Calling both leaves no row with status 1 or 3 at the moment they finish.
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

  // Deletes all rows for one device_sn and returns the count. A null deviceSn is bound as NULL,
  // and device_sn = NULL is never true in SQL. So null deletes nothing and returns 0, even when
  // some rows have a NULL device_sn.
  @Override
  public int deleteByDeviceSn(final String deviceSn) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByDeviceSn.acquire();
    int _argIndex = 1;
    // The null check exists because bindString does not take null; the NULL branch keeps the call
    // valid even though it matches no row.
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

  // Returns the row with this id as a new entity, or null when there is none. The cursor is closed
  // and the query released in finally, including when a column lookup throws.
  @Override
  public TaskRecordEntity getById(final long id) {
    final String _sql = "SELECT * FROM task_record WHERE id = ?";
    // acquire(sql, 1) takes a pooled query sized for one argument. It must be released exactly
    // once, and the finally block does that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory first, and null means no cancellation
    // signal is attached.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before any row is read. getColumnIndexOrThrow
      // throws if the result lacks a column, so a schema mismatch shows up here instead of as
      // wrong field values.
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
      // moveToFirst fails on an empty result, and that is the only path to a null return.
      if (_cursor.moveToFirst()) {
        _result = new TaskRecordEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        // Each string column is checked with isNull first, so a NULL becomes a Java null rather
        // than any default text.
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
        // On the platform's SQLite cursor a NULL in a numeric column reads back as 0 through
        // getInt or getLong, so these fields cannot tell a stored NULL from a stored 0.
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
        // current_len, total_len and file_duration are read as ints and file_len as a long,
        // matching the types used for the entity's fields.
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
        // The else branch assigns null so the final local _result is set on both paths before it
        // is returned.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool. A released query may be
      // handed to another caller, so nothing may touch it afterwards.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every row, newest create_time first, as a new list. An empty table gives an empty
  // list, never null. Rows with equal create_time come back in no guaranteed order.
  @Override
  public List<TaskRecordEntity> getAll() {
    final String _sql = "SELECT * FROM task_record ORDER BY create_time DESC";
    // The argument count is 0 because the SQL has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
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
      // getCount sizes the list up front, so adding the rows never has to grow it.
      final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
      // A fresh cursor starts before the first row, so this loop visits every row, the first
      // included, and stops after the last.
      while (_cursor.moveToNext()) {
        final TaskRecordEntity _item;
        _item = new TaskRecordEntity();
        // Each row gets its own new entity, so changing one list item never affects another or the
        // stored row.
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _item.fileName = null;
        } else {
          _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
        _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
        if (_cursor.isNull(_cursorIndexOfFileInfo)) {
          _item.fileInfo = null;
        } else {
          _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
        }
        if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
          _item.recordAddress = null;
        } else {
          _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
        }
        if (_cursor.isNull(_cursorIndexOfImageInfo)) {
          _item.imageInfo = null;
        } else {
          _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTagInfo)) {
          _item.tagInfo = null;
        } else {
          _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
          _item.taskInfo = null;
        } else {
          _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
        }
        // create_time is read with getLong, the same width it was bound with, so a
        // millisecond-scale time survives the round trip.
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
        _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
        _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
        _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
        if (_cursor.isNull(_cursorIndexOfConNo)) {
          _item.conNo = null;
        } else {
          _item.conNo = _cursor.getString(_cursorIndexOfConNo);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns all rows with this exact file_name. There is no ORDER BY, so the order is whatever
  // SQLite yields. The same file name may appear under several devices or users, and all of them
  // are returned.
  @Override
  public List<TaskRecordEntity> getByFileName(final String fileName) {
    final String _sql = "SELECT * FROM task_record WHERE file_name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // The null branch binds SQL NULL, and file_name = NULL is never true, so a null name gives an
    // empty list.
    if (fileName == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, fileName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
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
      final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TaskRecordEntity _item;
        _item = new TaskRecordEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _item.fileName = null;
        } else {
          _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
        _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
        if (_cursor.isNull(_cursorIndexOfFileInfo)) {
          _item.fileInfo = null;
        } else {
          _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
        }
        if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
          _item.recordAddress = null;
        } else {
          _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
        }
        if (_cursor.isNull(_cursorIndexOfImageInfo)) {
          _item.imageInfo = null;
        } else {
          _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTagInfo)) {
          _item.tagInfo = null;
        } else {
          _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
          _item.taskInfo = null;
        } else {
          _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
        _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
        _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
        _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
        if (_cursor.isNull(_cursorIndexOfConNo)) {
          _item.conNo = null;
        } else {
          _item.conNo = _cursor.getString(_cursorIndexOfConNo);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns one row that matches both file name and device, or null. LIMIT 1 without ORDER BY
  // leaves open which row comes back when several match, for example when two users hold the same
  // file name on one device.
  @Override
  public TaskRecordEntity getByFileNameAndDeviceSn(final String fileName, final String deviceSn) {
    // The match is exact and case-sensitive under SQLite's default comparison, so "a.mp3" and
    // "A.mp3" are different names.
    final String _sql = "SELECT * FROM task_record WHERE file_name = ? AND device_sn = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Either argument being null makes the WHERE clause false, and the result is then null.
    if (fileName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fileName);
    }
    _argIndex = 2;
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
      // With LIMIT 1 the cursor holds at most one row, so moveToFirst returning false means there
      // was no match.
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
        // No match gives null rather than an empty entity; callers must check before reading
        // fields.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Live form of getByFileNameAndDeviceSn. It returns at once without querying. The Callable below
  // runs on Room's executor when the LiveData becomes active, and again each time task_record is
  // invalidated. The arguments are bound now, so a different file or device needs a new LiveData.
  @Override
  public LiveData<TaskRecordEntity> getByFileNameAndDeviceSnLive(final String fileName,
      final String deviceSn) {
    final String _sql = "SELECT * FROM task_record WHERE file_name = ? AND device_sn = ? LIMIT 1";
    // This query object outlives the method. Every rerun of the Callable reuses it, and it is
    // released only in finalize below, so it must not be released after call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (fileName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fileName);
    }
    _argIndex = 2;
    if (deviceSn == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceSn);
    }
    // Only task_record is watched, so changes to other tables never cause a rerun. The false means
    // each rerun is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"task_record"}, false, new Callable<TaskRecordEntity>() {
      @Override
      public TaskRecordEntity call() throws Exception {
        // Each rerun opens a new cursor on the same bound query. Closing it in finally leaves the
        // query ready for the next run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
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
            // A missing row is delivered to observers as a null value, not as an error, and it can
            // later become non-null if a matching row is inserted.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // finalize runs when the garbage collector reclaims the Callable, which can only happen
      // after the LiveData holding it is unreachable. Until then the pooled query stays checked
      // out.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns all rows at one step, newest first, with no filter on status, user or device. Example:
  // for step 2 it returns every row whose current_step is 2, sorted from the largest create_time
  // to the smallest.
  @Override
  public List<TaskRecordEntity> getByCurrentStep(final int currentStep) {
    final String _sql = "SELECT * FROM task_record WHERE current_step = ? ORDER BY create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int step widens to long for binding, and SQLite compares it with the integer column
    // directly.
    _statement.bindLong(_argIndex, currentStep);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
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
      final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TaskRecordEntity _item;
        _item = new TaskRecordEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _item.fileName = null;
        } else {
          _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
        _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
        if (_cursor.isNull(_cursorIndexOfFileInfo)) {
          _item.fileInfo = null;
        } else {
          _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
        }
        if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
          _item.recordAddress = null;
        } else {
          _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
        }
        if (_cursor.isNull(_cursorIndexOfImageInfo)) {
          _item.imageInfo = null;
        } else {
          _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTagInfo)) {
          _item.tagInfo = null;
        } else {
          _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
          _item.taskInfo = null;
        } else {
          _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
        _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
        _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
        _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
        if (_cursor.isNull(_cursorIndexOfConNo)) {
          _item.conNo = null;
        } else {
          _item.conNo = _cursor.getString(_cursorIndexOfConNo);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns rows with one status value at any step, newest first. getRetryTasks, getRunningTasks
  // and getCompletedTasks return the same rows as this method called with 3, 1 and 0.
  @Override
  public List<TaskRecordEntity> getByStepStatus(final int stepStatus) {
    final String _sql = "SELECT * FROM task_record WHERE step_status = ? ORDER BY create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A status value that no row holds, such as 9, simply yields an empty list.
    _statement.bindLong(_argIndex, stepStatus);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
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
      final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TaskRecordEntity _item;
        _item = new TaskRecordEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _item.fileName = null;
        } else {
          _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
        _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
        if (_cursor.isNull(_cursorIndexOfFileInfo)) {
          _item.fileInfo = null;
        } else {
          _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
        }
        if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
          _item.recordAddress = null;
        } else {
          _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
        }
        if (_cursor.isNull(_cursorIndexOfImageInfo)) {
          _item.imageInfo = null;
        } else {
          _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTagInfo)) {
          _item.tagInfo = null;
        } else {
          _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
          _item.taskInfo = null;
        } else {
          _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
        _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
        _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
        _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
        if (_cursor.isNull(_cursorIndexOfConNo)) {
          _item.conNo = null;
        } else {
          _item.conNo = _cursor.getString(_cursorIndexOfConNo);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns rows that match both values, newest first. For example, (2, 1) keeps a row at step 2
  // with status 1 but drops rows at step 2 with status 3 and rows at step 1 with status 1.
  @Override
  public List<TaskRecordEntity> getByStepAndStatus(final int currentStep, final int stepStatus) {
    final String _sql = "SELECT * FROM task_record WHERE current_step = ? AND step_status = ? ORDER BY create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Placeholder 1 takes the step and placeholder 2 the status, in the same order as the Java
    // parameters.
    _statement.bindLong(_argIndex, currentStep);
    _argIndex = 2;
    _statement.bindLong(_argIndex, stepStatus);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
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
      final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TaskRecordEntity _item;
        _item = new TaskRecordEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _item.fileName = null;
        } else {
          _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
        _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
        if (_cursor.isNull(_cursorIndexOfFileInfo)) {
          _item.fileInfo = null;
        } else {
          _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
        }
        if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
          _item.recordAddress = null;
        } else {
          _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
        }
        if (_cursor.isNull(_cursorIndexOfImageInfo)) {
          _item.imageInfo = null;
        } else {
          _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTagInfo)) {
          _item.tagInfo = null;
        } else {
          _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
          _item.taskInfo = null;
        } else {
          _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
        _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
        _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
        _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
        if (_cursor.isNull(_cursorIndexOfConNo)) {
          _item.conNo = null;
        } else {
          _item.conNo = _cursor.getString(_cursorIndexOfConNo);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the same rows as getByStepStatus(3), with the value written into the SQL so nothing is
  // bound. These are exactly the rows that resetFailedTasksToWaiting would switch to status 2.
  @Override
  public List<TaskRecordEntity> getRetryTasks() {
    final String _sql = "SELECT * FROM task_record WHERE step_status = 3 ORDER BY create_time DESC";
    // acquire is sized 0 to match the empty placeholder list.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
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
      final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TaskRecordEntity _item;
        _item = new TaskRecordEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _item.fileName = null;
        } else {
          _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
        _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
        if (_cursor.isNull(_cursorIndexOfFileInfo)) {
          _item.fileInfo = null;
        } else {
          _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
        }
        if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
          _item.recordAddress = null;
        } else {
          _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
        }
        if (_cursor.isNull(_cursorIndexOfImageInfo)) {
          _item.imageInfo = null;
        } else {
          _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTagInfo)) {
          _item.tagInfo = null;
        } else {
          _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
          _item.taskInfo = null;
        } else {
          _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
        _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
        _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
        _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
        if (_cursor.isNull(_cursorIndexOfConNo)) {
          _item.conNo = null;
        } else {
          _item.conNo = _cursor.getString(_cursorIndexOfConNo);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /*
   * Reads task_record rows into TaskRecordEntity objects. Every list query maps the same eighteen
   * columns in the same way, so a schema change has to be mirrored in each mapping block.
   */
  // --- Queries ---
  @Override
  public List<TaskRecordEntity> getRunningTasks() {
    // Returns the same rows as getByStepStatus(1), newest first. These are also the rows that
    // resetSyncingTasksToWaiting would move to status 2, so a list taken just after that reset is
    // empty.
    final String _sql = "SELECT * FROM task_record WHERE step_status = 1 ORDER BY create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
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
      final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TaskRecordEntity _item;
        _item = new TaskRecordEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _item.fileName = null;
        } else {
          _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
        _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
        if (_cursor.isNull(_cursorIndexOfFileInfo)) {
          _item.fileInfo = null;
        } else {
          _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
        }
        if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
          _item.recordAddress = null;
        } else {
          _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
        }
        if (_cursor.isNull(_cursorIndexOfImageInfo)) {
          _item.imageInfo = null;
        } else {
          _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTagInfo)) {
          _item.tagInfo = null;
        } else {
          _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
          _item.taskInfo = null;
        } else {
          _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
        _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
        _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
        _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
        if (_cursor.isNull(_cursorIndexOfConNo)) {
          _item.conNo = null;
        } else {
          _item.conNo = _cursor.getString(_cursorIndexOfConNo);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns rows with status 0 at any step, newest first. getOldCompletedTasks narrows the same
  // status to step 5 and adds an age cut-off.
  @Override
  public List<TaskRecordEntity> getCompletedTasks() {
    // Status 0 is fixed in the SQL, so the query takes no arguments.
    final String _sql = "SELECT * FROM task_record WHERE step_status = 0 ORDER BY create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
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
      final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TaskRecordEntity _item;
        _item = new TaskRecordEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _item.fileName = null;
        } else {
          _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
        _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
        if (_cursor.isNull(_cursorIndexOfFileInfo)) {
          _item.fileInfo = null;
        } else {
          _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
        }
        if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
          _item.recordAddress = null;
        } else {
          _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
        }
        if (_cursor.isNull(_cursorIndexOfImageInfo)) {
          _item.imageInfo = null;
        } else {
          _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTagInfo)) {
          _item.tagInfo = null;
        } else {
          _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
          _item.taskInfo = null;
        } else {
          _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
        _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
        _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
        _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
        if (_cursor.isNull(_cursorIndexOfConNo)) {
          _item.conNo = null;
        } else {
          _item.conNo = _cursor.getString(_cursorIndexOfConNo);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // BETWEEN includes both ends. For example, startTime 1000 and endTime 2000 return rows created
  // at 1000, at 2000 and anything in between, newest first. If startTime is greater than endTime
  // the range is empty and so is the list. Both times must use the same unit that create_time is
  // stored in, since nothing is converted here.
  @Override
  public List<TaskRecordEntity> getByTimeRange(final long startTime, final long endTime) {
    final String _sql = "SELECT * FROM task_record WHERE create_time BETWEEN ? AND ? ORDER BY create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // startTime binds to the lower bound and endTime to the upper; swapping them yields nothing
    // rather than an error.
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endTime);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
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
      final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TaskRecordEntity _item;
        _item = new TaskRecordEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _item.fileName = null;
        } else {
          _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
        _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
        if (_cursor.isNull(_cursorIndexOfFileInfo)) {
          _item.fileInfo = null;
        } else {
          _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
        }
        if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
          _item.recordAddress = null;
        } else {
          _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
        }
        if (_cursor.isNull(_cursorIndexOfImageInfo)) {
          _item.imageInfo = null;
        } else {
          _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTagInfo)) {
          _item.tagInfo = null;
        } else {
          _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
          _item.taskInfo = null;
        } else {
          _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
        _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
        _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
        _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
        if (_cursor.isNull(_cursorIndexOfConNo)) {
          _item.conNo = null;
        } else {
          _item.conNo = _cursor.getString(_cursorIndexOfConNo);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts all rows. COUNT(*) always yields exactly one row, so the 0 branch only guards against
  // an unexpected empty cursor; on an empty table the count itself is 0.
  @Override
  public int getCount() {
    final String _sql = "SELECT COUNT(*) FROM task_record";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // No column lookup by name is needed, because the result has a single unnamed aggregate
      // column.
      if (_cursor.moveToFirst()) {
        // Column 0 is that only column, so it is read by position.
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

  // Returns a live list of one user's rows, leaving out steps 0 and 5, sorted by status, then
  // step, then newest first. Example: rows (status 2, step 1, time 50), (status 1, step 3, time
  // 90) and (status 1, step 1, time 10) come out as the status-1 step-1 row, then the status-1
  // step-3 row, then the status-2 row.
  @Override
  public LiveData<List<TaskRecordEntity>> getAllLive(final String userStaff) {
    // NOT (... OR ...) is false for step 0 or 5 and NULL when current_step is NULL, so rows with a
    // NULL step drop out too. The lowercase asc sorts the same way as ASC.
    final String _sql = "SELECT * FROM task_record WHERE (NOT (current_step = 0 OR current_step = 5)) AND user_staff = ? ORDER BY step_status asc,current_step asc,create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null userStaff binds NULL, and user_staff = NULL matches nothing, so the LiveData keeps
    // delivering empty lists.
    if (userStaff == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userStaff);
    }
    // The list is rebuilt from scratch on every change to task_record, even a change to another
    // user's row. Observers therefore get a new list instance each time, with new entity objects.
    return __db.getInvalidationTracker().createLiveData(new String[]{"task_record"}, false, new Callable<List<TaskRecordEntity>>() {
      @Override
      public List<TaskRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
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
          // The capacity comes from the current cursor, so each rerun sizes its list to that run's
          // row count.
          final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TaskRecordEntity _item;
            _item = new TaskRecordEntity();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserStaff)) {
              _item.userStaff = null;
            } else {
              _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
              _item.deviceSn = null;
            } else {
              _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
            }
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _item.fileName = null;
            } else {
              _item.fileName = _cursor.getString(_cursorIndexOfFileName);
            }
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _item.title = null;
            } else {
              _item.title = _cursor.getString(_cursorIndexOfTitle);
            }
            _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
            _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
            if (_cursor.isNull(_cursorIndexOfFileInfo)) {
              _item.fileInfo = null;
            } else {
              _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
            }
            if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
              _item.recordAddress = null;
            } else {
              _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
            }
            if (_cursor.isNull(_cursorIndexOfImageInfo)) {
              _item.imageInfo = null;
            } else {
              _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
            }
            if (_cursor.isNull(_cursorIndexOfTagInfo)) {
              _item.tagInfo = null;
            } else {
              _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
            }
            if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
              _item.taskInfo = null;
            } else {
              _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
            }
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
            _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
            _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
            _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
            if (_cursor.isNull(_cursorIndexOfConNo)) {
              _item.conNo = null;
            } else {
              _item.conNo = _cursor.getString(_cursorIndexOfConNo);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the pooled query once the Callable is collected. The cursor, by contrast, is
      // closed at the end of each run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a live list of every row at one step, lower status values first and newest first
  // within each status. For example, status 0 rows come before status 1 and 2 rows. No user or
  // device filter applies.
  @Override
  public LiveData<List<TaskRecordEntity>> getByCurrentStepLive(final int currentStep) {
    final String _sql = "SELECT * FROM task_record WHERE current_step = ? ORDER BY step_status ASC, create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, currentStep);
    // The step is bound once, above. Observers of step 2 and observers of step 3 each need their
    // own LiveData.
    return __db.getInvalidationTracker().createLiveData(new String[]{"task_record"}, false, new Callable<List<TaskRecordEntity>>() {
      @Override
      public List<TaskRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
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
          final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TaskRecordEntity _item;
            _item = new TaskRecordEntity();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserStaff)) {
              _item.userStaff = null;
            } else {
              _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
              _item.deviceSn = null;
            } else {
              _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
            }
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _item.fileName = null;
            } else {
              _item.fileName = _cursor.getString(_cursorIndexOfFileName);
            }
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _item.title = null;
            } else {
              _item.title = _cursor.getString(_cursorIndexOfTitle);
            }
            _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
            _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
            if (_cursor.isNull(_cursorIndexOfFileInfo)) {
              _item.fileInfo = null;
            } else {
              _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
            }
            if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
              _item.recordAddress = null;
            } else {
              _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
            }
            if (_cursor.isNull(_cursorIndexOfImageInfo)) {
              _item.imageInfo = null;
            } else {
              _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
            }
            if (_cursor.isNull(_cursorIndexOfTagInfo)) {
              _item.tagInfo = null;
            } else {
              _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
            }
            if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
              _item.taskInfo = null;
            } else {
              _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
            }
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
            _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
            _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
            _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
            if (_cursor.isNull(_cursorIndexOfConNo)) {
              _item.conNo = null;
            } else {
              _item.conNo = _cursor.getString(_cursorIndexOfConNo);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a live list of rows at one step whose status is 1 or 2. Status 1 rows come before
  // status 2 rows, each group newest first. A row leaves the list on the next rerun after its
  // status becomes 0 or 3, and rejoins if it is reset to 2.
  @Override
  public LiveData<List<TaskRecordEntity>> getByCurrentStepAndActiveStatusLive(final int currentStep) {
    // The parentheses keep the OR inside the step test. Without them the query would also match
    // every row with status 2, whatever its step.
    final String _sql = "SELECT * FROM task_record WHERE current_step = ? AND (step_status = 1 OR step_status = 2) ORDER BY step_status ASC, create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, currentStep);
    return __db.getInvalidationTracker().createLiveData(new String[]{"task_record"}, false, new Callable<List<TaskRecordEntity>>() {
      @Override
      public List<TaskRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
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
          final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TaskRecordEntity _item;
            _item = new TaskRecordEntity();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserStaff)) {
              _item.userStaff = null;
            } else {
              _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
              _item.deviceSn = null;
            } else {
              _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
            }
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _item.fileName = null;
            } else {
              _item.fileName = _cursor.getString(_cursorIndexOfFileName);
            }
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _item.title = null;
            } else {
              _item.title = _cursor.getString(_cursorIndexOfTitle);
            }
            _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
            _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
            if (_cursor.isNull(_cursorIndexOfFileInfo)) {
              _item.fileInfo = null;
            } else {
              _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
            }
            if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
              _item.recordAddress = null;
            } else {
              _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
            }
            if (_cursor.isNull(_cursorIndexOfImageInfo)) {
              _item.imageInfo = null;
            } else {
              _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
            }
            if (_cursor.isNull(_cursorIndexOfTagInfo)) {
              _item.tagInfo = null;
            } else {
              _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
            }
            if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
              _item.taskInfo = null;
            } else {
              _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
            }
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
            _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
            _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
            _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
            if (_cursor.isNull(_cursorIndexOfConNo)) {
              _item.conNo = null;
            } else {
              _item.conNo = _cursor.getString(_cursorIndexOfConNo);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Same filter and order as getByCurrentStepAndActiveStatusLive, narrowed to one user_staff. A
  // null user gives a list that stays empty on every rerun.
  @Override
  public LiveData<List<TaskRecordEntity>> getByCurrentStepAndActiveStatusLiveAndUserStaff(
      final int currentStep, final String userStaff) {
    final String _sql = "SELECT * FROM task_record WHERE current_step = ? AND (step_status = 1 OR step_status = 2) AND user_staff=? ORDER BY step_status ASC, create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, currentStep);
    _argIndex = 2;
    // The user is the second placeholder, after the step, matching the order of the conditions in
    // the SQL.
    if (userStaff == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userStaff);
    }
    // Reruns follow every task_record change, not only changes to this user's rows, so the user
    // filter narrows the result but not how often it is recomputed.
    return __db.getInvalidationTracker().createLiveData(new String[]{"task_record"}, false, new Callable<List<TaskRecordEntity>>() {
      @Override
      public List<TaskRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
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
          final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TaskRecordEntity _item;
            _item = new TaskRecordEntity();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserStaff)) {
              _item.userStaff = null;
            } else {
              _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
              _item.deviceSn = null;
            } else {
              _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
            }
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _item.fileName = null;
            } else {
              _item.fileName = _cursor.getString(_cursorIndexOfFileName);
            }
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _item.title = null;
            } else {
              _item.title = _cursor.getString(_cursorIndexOfTitle);
            }
            _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
            _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
            if (_cursor.isNull(_cursorIndexOfFileInfo)) {
              _item.fileInfo = null;
            } else {
              _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
            }
            if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
              _item.recordAddress = null;
            } else {
              _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
            }
            if (_cursor.isNull(_cursorIndexOfImageInfo)) {
              _item.imageInfo = null;
            } else {
              _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
            }
            if (_cursor.isNull(_cursorIndexOfTagInfo)) {
              _item.tagInfo = null;
            } else {
              _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
            }
            if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
              _item.taskInfo = null;
            } else {
              _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
            }
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
            _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
            _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
            _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
            if (_cursor.isNull(_cursorIndexOfConNo)) {
              _item.conNo = null;
            } else {
              _item.conNo = _cursor.getString(_cursorIndexOfConNo);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Same as the per-user variant but keyed on device_sn. The Callable reruns on any task_record
  // change, not only on rows of this device.
  @Override
  public LiveData<List<TaskRecordEntity>> getByCurrentStepAndActiveStatusLiveAndDeviceSn(
      final int currentStep, final String deviceSn) {
    final String _sql = "SELECT * FROM task_record WHERE current_step = ? AND (step_status = 1 OR step_status = 2) AND device_sn=? ORDER BY step_status ASC, create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, currentStep);
    _argIndex = 2;
    // A null device binds NULL, which matches no row, so observers see only empty lists.
    if (deviceSn == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceSn);
    }
    // Returns a new LiveData on each call, with its own query object, so several observers of one
    // device can share it instead of calling again.
    return __db.getInvalidationTracker().createLiveData(new String[]{"task_record"}, false, new Callable<List<TaskRecordEntity>>() {
      @Override
      public List<TaskRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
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
          final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TaskRecordEntity _item;
            _item = new TaskRecordEntity();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserStaff)) {
              _item.userStaff = null;
            } else {
              _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
              _item.deviceSn = null;
            } else {
              _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
            }
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _item.fileName = null;
            } else {
              _item.fileName = _cursor.getString(_cursorIndexOfFileName);
            }
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _item.title = null;
            } else {
              _item.title = _cursor.getString(_cursorIndexOfTitle);
            }
            _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
            _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
            if (_cursor.isNull(_cursorIndexOfFileInfo)) {
              _item.fileInfo = null;
            } else {
              _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
            }
            if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
              _item.recordAddress = null;
            } else {
              _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
            }
            if (_cursor.isNull(_cursorIndexOfImageInfo)) {
              _item.imageInfo = null;
            } else {
              _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
            }
            if (_cursor.isNull(_cursorIndexOfTagInfo)) {
              _item.tagInfo = null;
            } else {
              _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
            }
            if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
              _item.taskInfo = null;
            } else {
              _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
            }
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
            _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
            _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
            _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
            if (_cursor.isNull(_cursorIndexOfConNo)) {
              _item.conNo = null;
            } else {
              _item.conNo = _cursor.getString(_cursorIndexOfConNo);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Blocking snapshot of the rows that getByCurrentStepAndActiveStatusLive delivers, read once on
  // the calling thread and not updated afterwards.
  @Override
  public List<TaskRecordEntity> getByCurrentStepAndActiveStatus(final int currentStep) {
    final String _sql = "SELECT * FROM task_record WHERE current_step = ? AND (step_status = 1 OR step_status = 2) ORDER BY step_status ASC, create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, currentStep);
    // The check comes after binding, because the blocking read runs on the caller's thread, unlike
    // the live form.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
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
      final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TaskRecordEntity _item;
        _item = new TaskRecordEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _item.fileName = null;
        } else {
          _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
        _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
        if (_cursor.isNull(_cursorIndexOfFileInfo)) {
          _item.fileInfo = null;
        } else {
          _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
        }
        if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
          _item.recordAddress = null;
        } else {
          _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
        }
        if (_cursor.isNull(_cursorIndexOfImageInfo)) {
          _item.imageInfo = null;
        } else {
          _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTagInfo)) {
          _item.tagInfo = null;
        } else {
          _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
          _item.taskInfo = null;
        } else {
          _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
        _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
        _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
        _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
        if (_cursor.isNull(_cursorIndexOfConNo)) {
          _item.conNo = null;
        } else {
          _item.conNo = _cursor.getString(_cursorIndexOfConNo);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Blocking form of the per-user active query, with the same status-then-time order.
  @Override
  public List<TaskRecordEntity> getByCurrentStepAndActiveStatusAndUserStaff(final int currentStep,
      final String userStaff) {
    // currentStep is bound first and userStaff second, matching the placeholder order in the SQL.
    final String _sql = "SELECT * FROM task_record WHERE current_step = ? AND (step_status = 1 OR step_status = 2) AND user_staff=? ORDER BY step_status ASC, create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, currentStep);
    _argIndex = 2;
    if (userStaff == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userStaff);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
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
      final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TaskRecordEntity _item;
        _item = new TaskRecordEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _item.fileName = null;
        } else {
          _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
        _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
        if (_cursor.isNull(_cursorIndexOfFileInfo)) {
          _item.fileInfo = null;
        } else {
          _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
        }
        if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
          _item.recordAddress = null;
        } else {
          _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
        }
        if (_cursor.isNull(_cursorIndexOfImageInfo)) {
          _item.imageInfo = null;
        } else {
          _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTagInfo)) {
          _item.tagInfo = null;
        } else {
          _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
          _item.taskInfo = null;
        } else {
          _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
        _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
        _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
        _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
        if (_cursor.isNull(_cursorIndexOfConNo)) {
          _item.conNo = null;
        } else {
          _item.conNo = _cursor.getString(_cursorIndexOfConNo);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /*
   * Room implementation of the task record data access layer. The read queries here look up
   * task records by step, by staff member, device and file name, by latest id, and as a
   * live-updating list for a staff member.
   */
  @Override
  public List<TaskRecordEntity> getByCurrentStepAndActiveStatusAndDeviceSn(int step,
      String deviceSn) {
    // Blocking per-device active query, where the parameter step stands for current_step. It
    // returns the same rows as getByCurrentStepAndActiveStatusLiveAndDeviceSn would deliver at
    // this moment, status 1 rows first. A null deviceSn matches no row and returns an empty list.
    final String _sql = "SELECT * FROM task_record WHERE current_step = ? AND (step_status = 1 OR step_status = 2) AND device_sn = ? ORDER BY step_status ASC, create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // step binds to the current_step placeholder. A step no row holds simply returns an empty
    // list.
    _statement.bindLong(_argIndex, step);
    _argIndex = 2;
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
      final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TaskRecordEntity _item;
        _item = new TaskRecordEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _item.fileName = null;
        } else {
          _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
        _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
        if (_cursor.isNull(_cursorIndexOfFileInfo)) {
          _item.fileInfo = null;
        } else {
          _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
        }
        if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
          _item.recordAddress = null;
        } else {
          _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
        }
        if (_cursor.isNull(_cursorIndexOfImageInfo)) {
          _item.imageInfo = null;
        } else {
          _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTagInfo)) {
          _item.tagInfo = null;
        } else {
          _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
          _item.taskInfo = null;
        } else {
          _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
        _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
        _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
        _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
        if (_cursor.isNull(_cursorIndexOfConNo)) {
          _item.conNo = null;
        } else {
          _item.conNo = _cursor.getString(_cursorIndexOfConNo);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up at most one row that matches user, device and file together. It returns null when any
  // argument is null or nothing matches. If several rows share all three values, SQLite decides
  // which one comes back, since there is no ORDER BY.
  @Override
  public TaskRecordEntity getByUserStaffAndDeviceSnAndFileName(
      String userStaff, String deviceSn, String fileName) {
    final String _sql = "SELECT * FROM task_record WHERE user_staff = ? AND device_sn = ? AND file_name = ? LIMIT 1";
    // Three placeholders, bound in the order user_staff, device_sn, file_name, which the Java
    // parameters already follow.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (userStaff == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userStaff);
    }
    _argIndex = 2;
    if (deviceSn == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceSn);
    }
    _argIndex = 3;
    if (fileName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fileName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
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
      // An empty cursor here means no row has all three values, and the method returns null.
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
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the row with the highest id, or null on an empty table. This is the largest id, not
  // the newest create_time. A row inserted later with an old create_time still counts as latest,
  // and a row stored with an explicit large id ranks above all others.
  @Override
  public TaskRecordEntity getLatestTask() {
    // ORDER BY id DESC with LIMIT 1 makes SQLite return just that single row.
    final String _sql = "SELECT * FROM task_record ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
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
      // moveToFirst fails only when the table is empty.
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
      _cursor.close();
      _statement.release();
    }
  }

  // Returns a live list of one user's rows at steps 1, 2 or 3, sorted by step and then newest
  // first, with no filter on status. Example: a user with rows at steps 3, 1 and 4 sees the step-1
  // row and then the step-3 row; the step-4 row is left out.
  @Override
  public LiveData<List<TaskRecordEntity>> getSyncTasksByUserLive(
      String userStaff) {
    // IN (1, 2, 3) is fixed text, so the set of steps cannot be changed by the caller. A NULL
    // current_step is not in the set, so such rows never appear.
    final String _sql = "SELECT * FROM task_record WHERE user_staff = ? AND current_step IN (1, 2, 3) ORDER BY current_step ASC, create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userStaff == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userStaff);
    }
    // Only the user is bound, so each user needs a separate LiveData. Every one of them reruns on
    // any task_record change.
    return __db.getInvalidationTracker().createLiveData(new String[] {"task_record"}, false, new Callable<List<TaskRecordEntity>>() {
      @Override
      public List<TaskRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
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
          final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TaskRecordEntity _item;
            _item = new TaskRecordEntity();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserStaff)) {
              _item.userStaff = null;
            } else {
              _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
              _item.deviceSn = null;
            } else {
              _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
            }
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _item.fileName = null;
            } else {
              _item.fileName = _cursor.getString(_cursorIndexOfFileName);
            }
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _item.title = null;
            } else {
              _item.title = _cursor.getString(_cursorIndexOfTitle);
            }
            _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
            _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
            if (_cursor.isNull(_cursorIndexOfFileInfo)) {
              _item.fileInfo = null;
            } else {
              _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
            }
            if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
              _item.recordAddress = null;
            } else {
              _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
            }
            if (_cursor.isNull(_cursorIndexOfImageInfo)) {
              _item.imageInfo = null;
            } else {
              _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
            }
            if (_cursor.isNull(_cursorIndexOfTagInfo)) {
              _item.tagInfo = null;
            } else {
              _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
            }
            if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
              _item.taskInfo = null;
            } else {
              _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
            }
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
            _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
            _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
            _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
            if (_cursor.isNull(_cursorIndexOfConNo)) {
              _item.conNo = null;
            } else {
              _item.conNo = _cursor.getString(_cursorIndexOfConNo);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // finalize releases the bound user query once the Callable is collected. No release happens
      // in call, because every rerun needs the query again.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /*
   * Implements TaskRecordDao on top of __db. Every query selects all columns of task_record and maps
   * each row onto a new TaskRecordEntity; string columns keep null, numeric ones do not.
   */
  // Returns a live list of one user's records at steps 1 to 4. The query is not run here but each
  // time the LiveData is active and task_record has changed.
  @Override
  public LiveData<List<TaskRecordEntity>> getSyncTasksWithSubmitByUserLive(final String
      userStaff) {
    // Differs from getSyncTasksByUserLive only by adding step 4 to the IN list. Rows at step 4
    // sort after all rows at steps 1 to 3, because of the ascending current_step order.
    final String _sql = "SELECT * FROM task_record WHERE user_staff = ? AND current_step IN (1, 2, 3, 4) ORDER BY current_step ASC, create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userStaff == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userStaff);
    }
    // As in the other live queries, the Callable runs again on every invalidation of task_record
    // while the LiveData is observed.
    return __db.getInvalidationTracker().createLiveData(new String[]{"task_record"}, false, new Callable<List<TaskRecordEntity>>() {
      @Override
      public List<TaskRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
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
          final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TaskRecordEntity _item;
            _item = new TaskRecordEntity();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            if (_cursor.isNull(_cursorIndexOfUserStaff)) {
              _item.userStaff = null;
            } else {
              _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
              _item.deviceSn = null;
            } else {
              _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
            }
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _item.fileName = null;
            } else {
              _item.fileName = _cursor.getString(_cursorIndexOfFileName);
            }
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _item.title = null;
            } else {
              _item.title = _cursor.getString(_cursorIndexOfTitle);
            }
            _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
            _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
            if (_cursor.isNull(_cursorIndexOfFileInfo)) {
              _item.fileInfo = null;
            } else {
              _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
            }
            if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
              _item.recordAddress = null;
            } else {
              _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
            }
            if (_cursor.isNull(_cursorIndexOfImageInfo)) {
              _item.imageInfo = null;
            } else {
              _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
            }
            if (_cursor.isNull(_cursorIndexOfTagInfo)) {
              _item.tagInfo = null;
            } else {
              _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
            }
            if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
              _item.taskInfo = null;
            } else {
              _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
            }
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
            _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
            _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
            _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
            if (_cursor.isNull(_cursorIndexOfConNo)) {
              _item.conNo = null;
            } else {
              _item.conNo = _cursor.getString(_cursorIndexOfConNo);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the pooled query once the garbage collector reclaims the Callable. Until then the
      // query stays checked out.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns all rows for one device_sn across users and steps, newest first. These are the same
  // rows that deleteByDeviceSn removes, so calling this first shows what a delete would take away.
  // A null device gives an empty list.
  @Override
  public List<TaskRecordEntity> getByDeviceSn(final String deviceSn) {
    final String _sql = "SELECT * FROM task_record WHERE device_sn = ? ORDER BY create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null device is bound as SQL NULL, which makes the equality test false for every row.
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
      final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TaskRecordEntity _item;
        _item = new TaskRecordEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _item.fileName = null;
        } else {
          _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
        _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
        if (_cursor.isNull(_cursorIndexOfFileInfo)) {
          _item.fileInfo = null;
        } else {
          _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
        }
        if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
          _item.recordAddress = null;
        } else {
          _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
        }
        if (_cursor.isNull(_cursorIndexOfImageInfo)) {
          _item.imageInfo = null;
        } else {
          _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTagInfo)) {
          _item.tagInfo = null;
        } else {
          _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
          _item.taskInfo = null;
        } else {
          _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
        _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
        _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
        _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
        if (_cursor.isNull(_cursorIndexOfConNo)) {
          _item.conNo = null;
        } else {
          _item.conNo = _cursor.getString(_cursorIndexOfConNo);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns rows at step 5 with status 0 whose create_time is strictly before beforeTime, oldest
  // first. Example: with beforeTime 5000, a row created at 5000 is left out and one created at
  // 4999 is included. The ascending order puts the oldest row at index 0.
  @Override
  public List<TaskRecordEntity> getOldCompletedTasks(final long beforeTime) {
    // All three conditions must hold, so a step-5 row with another status, or a status-0 row at
    // another step, never appears here however old it is.
    final String _sql = "SELECT * FROM task_record WHERE current_step = 5 AND step_status = 0 AND create_time < ? ORDER BY create_time ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // beforeTime binds as a long in the same unit as create_time. Nothing is converted here, so
    // mixing seconds with milliseconds would shift the cut-off.
    _statement.bindLong(_argIndex, beforeTime);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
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
      // Sizing from getCount keeps the list's capacity equal to the number of matching rows.
      final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TaskRecordEntity _item;
        _item = new TaskRecordEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfUserStaff)) {
          _item.userStaff = null;
        } else {
          _item.userStaff = _cursor.getString(_cursorIndexOfUserStaff);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceSn)) {
          _item.deviceSn = null;
        } else {
          _item.deviceSn = _cursor.getString(_cursorIndexOfDeviceSn);
        }
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _item.fileName = null;
        } else {
          _item.fileName = _cursor.getString(_cursorIndexOfFileName);
        }
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.currentStep = _cursor.getInt(_cursorIndexOfCurrentStep);
        _item.stepStatus = _cursor.getInt(_cursorIndexOfStepStatus);
        if (_cursor.isNull(_cursorIndexOfFileInfo)) {
          _item.fileInfo = null;
        } else {
          _item.fileInfo = _cursor.getString(_cursorIndexOfFileInfo);
        }
        if (_cursor.isNull(_cursorIndexOfRecordAddress)) {
          _item.recordAddress = null;
        } else {
          _item.recordAddress = _cursor.getString(_cursorIndexOfRecordAddress);
        }
        if (_cursor.isNull(_cursorIndexOfImageInfo)) {
          _item.imageInfo = null;
        } else {
          _item.imageInfo = _cursor.getString(_cursorIndexOfImageInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTagInfo)) {
          _item.tagInfo = null;
        } else {
          _item.tagInfo = _cursor.getString(_cursorIndexOfTagInfo);
        }
        if (_cursor.isNull(_cursorIndexOfTaskInfo)) {
          _item.taskInfo = null;
        } else {
          _item.taskInfo = _cursor.getString(_cursorIndexOfTaskInfo);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.currentLen = _cursor.getInt(_cursorIndexOfCurrentLen);
        _item.totalLen = _cursor.getInt(_cursorIndexOfTotalLen);
        _item.fileLen = _cursor.getLong(_cursorIndexOfFileLen);
        _item.fileDuration = _cursor.getInt(_cursorIndexOfFileDuration);
        if (_cursor.isNull(_cursorIndexOfConNo)) {
          _item.conNo = null;
        } else {
          _item.conNo = _cursor.getString(_cursorIndexOfConNo);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list, because every field maps straight to an integer or text column through
  // bindLong, bindString, getInt, getLong and getString, so no type converter is needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
