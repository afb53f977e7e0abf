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
 * Room implementation of the task record data access layer. The read queries here look up
 * task records by step, by staff member, device and file name, by latest id, and as a
 * live-updating list for a staff member.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TaskRecordDao_Impl implements TaskRecordDao {
  private final RoomDatabase __db;

  @Override
  public List<TaskRecordEntity> getByCurrentStepAndActiveStatusAndDeviceSn(int step,
      String deviceSn) {
    // Only rows with step_status 1 or 2 for the given step and device are returned. Status 1 rows
    // come before status 2 rows, and within each status the newest create_time comes first.
    final String _sql = "SELECT * FROM task_record WHERE current_step = ? AND (step_status = 1 OR step_status = 2) AND device_sn = ? ORDER BY step_status ASC, create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Bind indexes are 1-based and follow the order of the ? placeholders in the SQL.
    _statement.bindLong(_argIndex, step);
    _argIndex = 2;
    // In SQL, "= ?" with a bound NULL is never true. A null deviceSn therefore gives an empty list
    // rather than matching rows whose device_sn is NULL.
    if (deviceSn == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceSn);
    }
    // This throws if the caller is inside a suspending transaction, because this blocking read
    // must run outside one.
    __db.assertNotSuspendingTransaction();
    // The false argument means the cursor is used as returned rather than copied first, and null
    // means no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once, before any row is read. getColumnIndexOrThrow throws if
      // the result lacks a column, so a table missing any of these eighteen columns fails here
      // instead of filling a wrong field.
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
      // The list is presized to the row count so it does not grow while filling. Zero rows give an
      // empty list, never null.
      final List<TaskRecordEntity> _result = new ArrayList<TaskRecordEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TaskRecordEntity _item;
        _item = new TaskRecordEntity();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        // Text columns are null-checked so that an SQL NULL stays a Java null instead of being
        // read as a string.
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
        // Numeric columns are read without a null check. On Android, a NULL in these columns reads
        // as 0.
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
        // file_len is read as a long, while the other length and duration columns are read as int.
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
      // The cursor is closed before the statement is released. Releasing returns the statement to
      // Room's shared pool, so it must not be touched after this line.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public TaskRecordEntity getByUserStaffAndDeviceSnAndFileName(
      String userStaff, String deviceSn, String fileName) {
    // If several rows share these three values, the query sets no order, so which row LIMIT 1
    // keeps is left to SQLite.
    final String _sql = "SELECT * FROM task_record WHERE user_staff = ? AND device_sn = ? AND file_name = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Each column is compared with "=", so if any of the three arguments is null no row can match
    // and the method returns null.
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
      // Only the first row is mapped; if there is no row, the method returns null.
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

  @Override
  public TaskRecordEntity getLatestTask() {
    // "Latest" here means the highest id, not the newest create_time. An empty table gives null.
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
      // Only the single row from LIMIT 1 is mapped; an empty table leaves the result null.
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

  @Override
  public LiveData<List<TaskRecordEntity>> getSyncTasksByUserLive(
      String userStaff) {
    // Only steps 1, 2 and 3 are included. Lower steps come first, and within a step the newest
    // create_time comes first.
    final String _sql = "SELECT * FROM task_record WHERE user_staff = ? AND current_step IN (1, 2, 3) ORDER BY current_step ASC, create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null userStaff matches no row, so every run of the live query yields an empty list.
    if (userStaff == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userStaff);
    }
    // Room runs call() once the LiveData has an active observer and again after each write to
    // task_record. The false argument means call() is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"task_record"}, false, new Callable<List<TaskRecordEntity>>() {
      @Override
      public List<TaskRecordEntity> call() throws Exception {
        // There is no assertNotSuspendingTransaction here because call() runs on Room's query
        // executor, not on the caller's thread.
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
          // Each run builds a new list, so a list handed to observers earlier is not changed by
          // later runs.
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
          // Only the cursor is closed after each run. The statement has to outlive every rerun, so
          // it is not released here.
          _cursor.close();
        }
      }

      // The pooled statement is released only when this callable is garbage-collected, not after
      // each query. The LiveData runs call() again every time task_record changes, and each rerun
      // needs the same bound argument.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

}
