/*
 * Room queries over task_record, where each task's state is the pair current_step and step_status,
 * alongside owner fields such as user_staff, device_sn and file_name. Readers select tasks by step
 * and status, mostly ordered by the time column, while the update methods move tasks between
 * states: updateStepAndStatus sets one task by id, and the two reset methods move status 3 or
 * status 2 rows back to status 1 in bulk. The LiveData variants emit again after any write to the
 * table, so a bulk reset re-drives every observer of these step and status queries.
 */
package com.fenrivia.chinawisdom.core.room.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.fenrivia.chinawisdom.core.room.entity.TaskRecordEntity;

import java.util.List;

@Dao
public interface TaskRecordDao {

    // ==================== 查询方法 ====================

    @Query("SELECT * FROM task_record ORDER BY id DESC")
    List<TaskRecordEntity> getAll();

    /**
     * Returns null when the id is absent.
     */
    @Query("SELECT * FROM task_record WHERE id = :id")
    TaskRecordEntity getById(long id);

    /**
     * Newest by time first; an empty list, not null, when the serial has no tasks.
     */
    @Query("SELECT * FROM task_record WHERE device_sn = :deviceSn ORDER BY time DESC")
    List<TaskRecordEntity> getByDeviceSn(String deviceSn);

    /**
     * There is no LIMIT, but Room maps only the first row for a single-entity return, so among
     * duplicates the one with the largest time wins; null if nothing matches.
     */
    @Query("SELECT * FROM task_record WHERE user_staff = :userStaff AND device_sn = :deviceSn AND file_name = :fileName ORDER BY time DESC")
    TaskRecordEntity getByUserStaffAndDeviceSnAndFileName(String userStaff, String deviceSn, String fileName);

    /**
     * Same first-row rule as above but ignoring the user: of several rows with this file and
     * serial, the newest by time is returned.
     */
    @Query("SELECT * FROM task_record WHERE file_name = :fileName AND device_sn = :deviceSn ORDER BY time DESC")
    TaskRecordEntity getByFileNameAndDeviceSn(String fileName, String deviceSn);

    @Query("SELECT * FROM task_record WHERE file_name = :fileName ORDER BY time DESC")
    List<TaskRecordEntity> getByFileName(String fileName);

    /**
     * Exact match on both columns with newest time first; unlike getRunningTasks or
     * getCompletedTasks, the caller supplies the pair.
     */
    @Query("SELECT * FROM task_record WHERE current_step = :currentStep AND step_status = :stepStatus ORDER BY time DESC")
    List<TaskRecordEntity> getByStepAndStatus(int currentStep, int stepStatus);

    /**
     * Unlike most readers this orders by created_time, so results follow creation order rather
     * than the time column.
     */
    @Query("SELECT * FROM task_record WHERE step_status = :stepStatus ORDER BY created_time DESC")
    List<TaskRecordEntity> getByStepStatus(int stepStatus);

    /**
     * Hard-coded pair step 1 with status 2; resetSyncingTasksToWaiting turns status 2 into 1,
     * which drops those rows from this result.
     */
    @Query("SELECT * FROM task_record WHERE current_step = 1 AND step_status = 2 ORDER BY time DESC")
    List<TaskRecordEntity> getRunningTasks();

    /**
     * BETWEEN is inclusive at both ends: with startTime 100 and endTime 200, rows created at 100
     * and at 200 are both returned.
     */
    @Query("SELECT * FROM task_record WHERE created_time BETWEEN :startTime AND :endTime ORDER BY created_time DESC")
    List<TaskRecordEntity> getByTimeRange(long startTime, long endTime);

    /**
     * Step 4 with status 4; getOldCompletedTasks selects the same pair with an added cutoff.
     */
    @Query("SELECT * FROM task_record WHERE current_step = 4 AND step_status = 4 ORDER BY time DESC")
    List<TaskRecordEntity> getCompletedTasks();

    @Query("SELECT COUNT(*) FROM task_record")
    int getCount();

    /**
     * The row with the highest id, which need not have the largest time value.
     */
    @Query("SELECT * FROM task_record ORDER BY id DESC LIMIT 1")
    TaskRecordEntity getLatestTask();

    // LiveData 查询
    @Query("SELECT * FROM task_record WHERE device_sn = :deviceSn ORDER BY time DESC")
    LiveData<List<TaskRecordEntity>> getAllLive(String deviceSn);

    /**
     * ORDER BY time DESC with LIMIT 1 keeps the newest match; emits null while no row matches.
     */
    @Query("SELECT * FROM task_record WHERE file_name = :fileName AND device_sn = :deviceSn ORDER BY time DESC LIMIT 1")
    LiveData<TaskRecordEntity> getByFileNameAndDeviceSnLive(String fileName, String deviceSn);

    // ==================== 业务查询方法 ====================

    /**
     * 查询同步上传任务（含提交步骤）
     * 条件：
     * 1. currentStep = 3（上传步骤）或 currentStep = 4（提交步骤）
     * 2. stepStatus = 3（重试状态）或 stepStatus = 1（等待重试）
     * 按时间升序排列
     */
    @Query("SELECT * FROM task_record " +
            "WHERE (current_step = 3 OR current_step = 4) " +
            "AND (step_status = 3 OR step_status = 1)" +
            " AND user_staff = :userStaff" +
            " ORDER BY time ASC")
    LiveData<List<TaskRecordEntity>> getSyncTasksWithSubmitByUserLive(String userStaff);

    /**
     * 查询同步上传任务（不含提交步骤）
     * 条件：
     * 1. currentStep = 3（上传步骤，不含提交步骤）
     * 2. stepStatus = 3（重试状态）或 stepStatus = 1（等待重试）
     * 按时间升序排列
     */
    @Query("SELECT * FROM task_record " +
            "WHERE current_step = 3 " +
            "AND (step_status = 3 OR step_status = 1)" +
            " AND user_staff = :userStaff" +
            " ORDER BY time ASC")
    LiveData<List<TaskRecordEntity>> getSyncTasksByUserLive(String userStaff);

    /**
     * 根据当前步骤查询任务
     * @param currentStep 当前步骤
     * @return 任务列表
     */
    @Query("SELECT * FROM task_record " +
            "WHERE current_step = :currentStep " +
            "ORDER BY time ASC")
    List<TaskRecordEntity> getByCurrentStep(int currentStep);

    /**
     * 根据当前步骤查询任务
     * @param currentStep 当前步骤
     * @return 任务列表
     */
    @Query("SELECT * FROM task_record " +
            "WHERE current_step = :currentStep " +
            "ORDER BY time ASC")
    LiveData<List<TaskRecordEntity>> getByCurrentStepLive(int currentStep);

    /**
     * 根据当前步骤和状态查询任务
     * @param currentStep 当前步骤
     * @return 任务列表
     */
    @Query("SELECT * FROM task_record " +
            "WHERE current_step = :currentStep " +
            "AND step_status = 3 " +
            "ORDER BY time ASC")
    List<TaskRecordEntity> getByCurrentStepAndActiveStatus(int currentStep);

    /**
     * 根据当前步骤和状态查询任务
     * @param currentStep 当前步骤
     * @return 任务列表
     */
    @Query("SELECT * FROM task_record " +
            "WHERE current_step = :currentStep " +
            "AND step_status = 3 " +
            "ORDER BY time ASC")
    LiveData<List<TaskRecordEntity>> getByCurrentStepAndActiveStatusLive(int currentStep);


    /**
     * 根据当前步骤和状态查询任务
     * @param currentStep 当前步骤
     * @return 任务列表
     */
    @Query("SELECT * FROM task_record " +
            "WHERE current_step = :currentStep " +
            "AND step_status = 3 " +
            "AND user_staff = :userStaff " +
            "ORDER BY time ASC")
    List<TaskRecordEntity> getByCurrentStepAndActiveStatusAndUserStaff(int currentStep, String userStaff);

    /**
     * 根据当前步骤和状态查询任务
     * @param currentStep 当前步骤
     * @return 任务列表
     */
    @Query("SELECT * FROM task_record " +
            "WHERE current_step = :currentStep " +
            "AND step_status = 3 " +
            "AND user_staff = :userStaff " +
            "ORDER BY time ASC")
    LiveData<List<TaskRecordEntity>> getByCurrentStepAndActiveStatusLiveAndUserStaff(int currentStep, String userStaff);

    /**
     * 根据当前步骤和状态查询任务
     * @param currentStep 当前步骤
     * @return 任务列表
     */
    @Query("SELECT * FROM task_record " +
            "WHERE current_step = :currentStep " +
            "AND step_status = 3 " +
            "AND device_sn = :deviceSn " +
            "ORDER BY time ASC")
    List<TaskRecordEntity> getByCurrentStepAndActiveStatusAndDeviceSn(int currentStep, String deviceSn);

    /**
     * 根据当前步骤和状态查询任务
     * @param currentStep 当前步骤
     * @return 任务列表
     */
    @Query("SELECT * FROM task_record " +
            "WHERE current_step = :currentStep " +
            "AND step_status = 3 " +
            "AND device_sn = :deviceSn " +
            "ORDER BY time ASC")
    LiveData<List<TaskRecordEntity>> getByCurrentStepAndActiveStatusLiveAndDeviceSn(int currentStep, String deviceSn);

    /**
     * 查询可重试的任务
     * @return 任务列表
     */
    @Query("SELECT * FROM task_record " +
            "WHERE step_status = 3 " +
            "ORDER BY created_time ASC")
    List<TaskRecordEntity> getRetryTasks();


    // ==================== 插入方法 ====================

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(TaskRecordEntity taskRecord);

    /**
     * REPLACE deletes a row whose primary key clashes and inserts the new one; row ids come back
     * in input order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    List<Long> insertAll(List<TaskRecordEntity> taskRecords);

    // ==================== 更新方法 ====================

    @Update
    int update(TaskRecordEntity taskRecord);

    /**
     * Writes both columns in one statement, so no reader sees the new step paired with the old
     * status.
     */
    @Query("UPDATE task_record SET current_step = :step, step_status = :stepStatus WHERE id = :id")
    int updateStepAndStatus(long id, int step, int stepStatus);

    /**
     * Only the two progress columns change; step and status stay as they are.
     */
    @Query("UPDATE task_record SET total_progress = :totalProgress, upload_total_progress = :uploadTotalProgress WHERE id = :id")
    int updateProgress(long id, int totalProgress, int uploadTotalProgress);

    /**
     * Status 3 rows become 1; the sync LiveData queries accept both values, but getRetryTasks and
     * the ActiveStatus queries match only 3, so these rows drop out of them.
     */
    @Query("UPDATE task_record SET step_status = 1 WHERE step_status = 3")
    int resetFailedTasksToWaiting();

    /**
     * Moves status 2 to 1 in every row regardless of step or user; returns how many rows changed.
     */
    @Query("UPDATE task_record SET step_status = 1 WHERE step_status = 2")
    int resetSyncingTasksToWaiting();

    // ==================== 删除方法 ====================

    @Delete
    int delete(TaskRecordEntity taskRecord);

    /**
     * Returns 0 when no row has the id.
     */
    @Query("DELETE FROM task_record WHERE id = :id")
    int deleteById(long id);

    /**
     * Removes the serial's tasks for every user, since user_staff is not part of the filter.
     */
    @Query("DELETE FROM task_record WHERE device_sn = :deviceSn")
    int deleteByDeviceSn(String deviceSn);

    @Query("DELETE FROM task_record")
    int deleteAll();

    /**
     * Strict less-than on created_time: with beforeTime 1000, a task created at exactly 1000 is
     * left out; only step 4 with status 4 qualifies.
     */
    @Query("SELECT * FROM task_record WHERE current_step = 4 AND step_status = 4 AND created_time < :beforeTime")
    List<TaskRecordEntity> getOldCompletedTasks(long beforeTime);
}
