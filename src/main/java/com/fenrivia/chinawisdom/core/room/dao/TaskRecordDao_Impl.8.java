package com.fenrivia.chinawisdom.core.room.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.fenrivia.chinawisdom.core.room.entity.TaskRecordEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements TaskRecordDao on top of __db. Every query selects all columns of task_record and maps
 * each row onto a new TaskRecordEntity; string columns keep null, numeric ones do not.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TaskRecordDao_Impl implements TaskRecordDao {
  // All queries run against this database, and it also supplies the invalidation tracker that
  // drives the live query.
  private final RoomDatabase __db;

  // Returns a live list of one user's records at steps 1 to 4. The query is not run here but each
  // time the LiveData is active and task_record has changed.
  @Override
  public LiveData<List<TaskRecordEntity>> getSyncTasksWithSubmitByUserLive(final String
      userStaff) {
    // Rows sort by step first, then newest first within a step. E.g. (step 2, time 50), (step 1,
    // time 10), (step 1, time 30) come back as (1, 30), (1, 10), (2, 50). Rows at step 5 or any
    // step outside 1 to 4 are left out.
    final String _sql = "SELECT * FROM task_record WHERE user_staff = ? AND current_step IN (1, 2, 3, 4) ORDER BY current_step ASC, create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // SQLite bind positions start at 1, not 0.
    int _argIndex = 1;
    // A null userStaff binds NULL, and "user_staff = NULL" is never true in SQL, so the list is
    // then always empty rather than holding rows whose user_staff is null.
    if (userStaff == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userStaff);
    }
    // Observers get a fresh list whenever task_record is invalidated; the false flag means each
    // run is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"task_record"}, false, new Callable<List<TaskRecordEntity>>() {
      @Override
      public List<TaskRecordEntity> call() throws Exception {
        // Runs on the tracker's thread, not the caller's; the cursor is closed on every run, while
        // the statement stays open for the next one.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each lookup throws if the column is absent from SELECT *, so a renamed or dropped
          // column fails here instead of leaving a field at its default.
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
          // Sized from the row count; with no matching rows the caller gets an empty list, never
          // null.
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
            // current_step and step_status are read as plain ints with no null check, so these
            // fields always hold a number and a NULL in the table is not kept as null.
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
            // The time and length columns are also read without null checks; fileLen and
            // createTime are longs, the other three ints.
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

      // The statement is released only when this callable is collected. call runs again each time
      // task_record changes and reuses the same bound statement, so releasing it in call's finally
      // would return it to the pool while later runs still need it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<TaskRecordEntity> getByDeviceSn(final String deviceSn) {
    final String _sql = "SELECT * FROM task_record WHERE device_sn = ? ORDER BY create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null deviceSn binds NULL, which matches no row, so the result is then an empty list, not
    // the rows whose device_sn is null.
    if (deviceSn == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceSn);
    }
    // This query blocks the calling thread, so it is refused inside a suspending transaction.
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
      // The cursor is closed before the statement goes back to the pool, and both steps run even
      // if a column lookup or a read throws.
      _statement.release();
    }
  }

  @Override
  public List<TaskRecordEntity> getOldCompletedTasks(final long beforeTime) {
    // The time bound is strict: with beforeTime 1000, a row created at 999 is returned and one
    // created at 1000 is not. The oldest rows come first.
    final String _sql = "SELECT * FROM task_record WHERE current_step = 5 AND step_status = 0 AND create_time < ? ORDER BY create_time ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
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

  // Empty because every column maps to a long, int or String without a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
