package com.fenrivia.chinawisdom.core.room.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.fenrivia.chinawisdom.core.room.entity.TaskRecordEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room-backed TaskRecordDao over __db. Every query reads all task_record columns by name into a
 * new TaskRecordEntity per row, so adding a column to the entity means adding its index lookup and
 * read in all three methods.
 */
public final class TaskRecordDao_Impl implements TaskRecordDao {
  private final RoomDatabase __db;

  @Override
  public LiveData<List<TaskRecordEntity>> getByCurrentStepAndActiveStatusLiveAndDeviceSn(
      final int currentStep, final String deviceSn) {
    // Only steps in status 1 or 2 are returned. Status 1 rows come first, and within each status
    // the largest create_time comes first. For example, rows (2, t=50), (1, t=10) and (1, t=30)
    // come back as (1,30), (1,10), (2,50).
    final String _sql = "SELECT * FROM task_record WHERE current_step = ? AND (step_status = 1 OR step_status = 2) AND device_sn=? ORDER BY step_status ASC, create_time DESC";
    // The argument count must equal the number of ? placeholders. Bind indexes are 1-based, so
    // currentStep is 1 and deviceSn is 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, currentStep);
    _argIndex = 2;
    // A null deviceSn binds SQL NULL, and "device_sn = NULL" is never true, so a null argument
    // always yields an empty list rather than the rows with no device.
    if (deviceSn == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceSn);
    }
    // The query is re-run whenever task_record changes while the LiveData is active. The false
    // flag means call() is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"task_record"}, false, new Callable<List<TaskRecordEntity>>() {
      @Override
      public List<TaskRecordEntity> call() throws Exception {
        // The cursor is opened fresh on each run and closed in finally even if mapping throws, so
        // a failed refresh leaks no cursor.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once per cursor, not per row. A missing column throws
          // here before any row is read, so renaming a column in the schema fails fast.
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
          // Presized to the row count; an empty result gives an empty list, never null.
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
            // Primitive fields are read without an isNull check, so these columns are expected to
            // always hold numbers.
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
            // currentLen, totalLen and fileDuration are read as int, while fileLen and createTime
            // are read as long, so stored values for the int fields must fit in 32 bits.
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

      // The statement is released only when this Callable is garbage-collected, not in a finally
      // block. The LiveData re-runs call() on every task_record invalidation with the same bound
      // statement, so releasing it after the first run would break later refreshes.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<TaskRecordEntity> getByCurrentStepAndActiveStatus(final int currentStep) {
    // Same filter and order as the LiveData query but without the device filter: every device's
    // active rows for the step are returned.
    final String _sql = "SELECT * FROM task_record WHERE current_step = ? AND (step_status = 1 OR step_status = 2) ORDER BY step_status ASC, create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, currentStep);
    // Blocking reads are rejected inside a suspending transaction. This throws instead of running
    // the query on that path.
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
      // The list is built fully before return; entities are not tied to the cursor after it
      // closes.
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
      // The statement goes back to Room's pool after the cursor is closed. It must not be touched
      // after this point, since a pooled statement can be reused by another query.
      _statement.release();
    }
  }

  @Override
  public List<TaskRecordEntity> getByCurrentStepAndActiveStatusAndUserStaff(final int currentStep,
      final String userStaff) {
    // Same as the step query, restricted to one user_staff, with status 1 rows first, then newest
    // first.
    final String _sql = "SELECT * FROM task_record WHERE current_step = ? AND (step_status = 1 OR step_status = 2) AND user_staff=? ORDER BY step_status ASC, create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, currentStep);
    _argIndex = 2;
    // As with device_sn, a null userStaff binds NULL, and "user_staff = NULL" matches no row, so
    // the result is always empty.
    if (userStaff == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userStaff);
    }
    // Same guard as the unfiltered query: no blocking read inside a suspending transaction.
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
      // Released after the cursor closes, on both normal return and exception, so the pooled
      // statement is never leaked or reused while still bound.
      _statement.release();
    }
  }

}
