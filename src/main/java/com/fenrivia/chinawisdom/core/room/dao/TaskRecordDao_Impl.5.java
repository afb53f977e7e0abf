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
 * Maps rows of the task_record table to TaskRecordEntity. Every query here returns a LiveData list
 * that re-queries when the table changes.
 */
public final class TaskRecordDao_Impl implements TaskRecordDao {
  /**
   * All queries and invalidation tracking go through this database. The LiveData objects are
   * created by its invalidation tracker.
   */
  private final RoomDatabase __db;

  @Override
  public LiveData<List<TaskRecordEntity>> getByCurrentStepLive(final int currentStep) {
    // Rows sort by step_status ascending, then by create_time descending within the same status.
    // For example, (status 2, time 5), (1, 3), (1, 9) come out as (1, 9), (1, 3), (2, 5).
    final String _sql = "SELECT * FROM task_record WHERE current_step = ? ORDER BY step_status ASC, create_time DESC";
    // The argument count passed to acquire must equal the number of "?" placeholders in _sql. Here
    // there is one, bound at index 1, because bind indices start at 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, currentStep);
    // The Callable runs again after each invalidation of "task_record", meaning any write to that
    // table, even one that touches no row matching this step. Observers therefore may receive an
    // equal list more than once.
    return __db.getInvalidationTracker().createLiveData(new String[]{"task_record"}, false, new Callable<List<TaskRecordEntity>>() {
      @Override
      public List<TaskRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per query, not per row. A column missing
          // from the "SELECT *" result, for example after a rename in the table, makes this throw
          // before any row is read.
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
          // The list is sized to the row count up front. With no matching rows it stays empty and
          // is returned as an empty list, never null.
          final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TaskRecordEntity _item;
            _item = new TaskRecordEntity();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            // Text columns keep SQL NULL as Java null instead of an empty string. Callers must
            // therefore check userStaff, deviceSn, fileName, title, the info columns and conNo for
            // null.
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
            // Integer and long columns are read with no null check, unlike the text columns. A
            // stored NULL here cannot be told apart from the value the cursor returns for it, so
            // these columns are expected to hold values.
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
            // create_time is read as a long and fileLen as a long. currentLen, totalLen and
            // fileDuration are read as int, so values outside the int range do not fit those
            // fields.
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

      // The statement is bound once outside the Callable and reused on every re-run. It is
      // returned to the pool only when the Callable is finalized, so releasing it in call() would
      // break later re-runs of this LiveData.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<TaskRecordEntity>> getByCurrentStepAndActiveStatusLive(final int currentStep) {
    // Only step_status 1 or 2 passes. Other values never appear, whatever currentStep is. The
    // order is the same as getByCurrentStepLive, so all status-1 rows come before status-2 rows.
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

      // The statement stays alive while this Callable can still be re-run. Release happens only at
      // finalization, never after a single query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Same filter and order as getByCurrentStepAndActiveStatusLive, further limited to rows whose
   * user_staff equals the given value exactly.
   */
  @Override
  public LiveData<List<TaskRecordEntity>> getByCurrentStepAndActiveStatusLiveAndUserStaff(
      final int currentStep, final String userStaff) {
    // A null userStaff is bound as SQL NULL, and "user_staff = NULL" is never true in SQL, so a
    // null argument always yields an empty list, even for rows whose user_staff is NULL.
    final String _sql = "SELECT * FROM task_record WHERE current_step = ? AND (step_status = 1 OR step_status = 2) AND user_staff=? ORDER BY step_status ASC, create_time DESC";
    // Two placeholders: currentStep at index 1, then userStaff at index 2. Their order must match
    // the order of "?" in _sql.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, currentStep);
    _argIndex = 2;
    if (userStaff == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userStaff);
    }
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

      // The bound statement, holding both currentStep and userStaff, is reused on every re-run, so
      // the arguments cannot change for the life of the returned LiveData. A new argument needs a
      // new call.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
