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

/**
 * Steps and statuses are bare ints. The hard-coded values here (steps 0 to 5, statuses 0 to 3, as
 * in TaskRecordConstants) must stay in line with the code that writes them.
 */
@Dao
public interface TaskRecordDao {

    // ==================== 查询方法 ====================

    @Query("SELECT * FROM task_record ORDER BY create_time DESC")
    List<TaskRecordEntity> getAll();

    /**
     * Room returns null when no row has this id.
     */
    @Query("SELECT * FROM task_record WHERE id = :id")
    TaskRecordEntity getById(long id);

    @Query("SELECT * FROM task_record WHERE device_sn = :deviceSn ORDER BY create_time DESC")
    List<TaskRecordEntity> getByDeviceSn(String deviceSn);

    /**
     * Several rows can match; LIMIT 1 without ORDER BY returns any one of them, or null if there
     * is none.
     */
    @Query("SELECT * FROM task_record WHERE user_staff = :userStaff AND device_sn = :deviceSn AND file_name = :fileName LIMIT 1")
    TaskRecordEntity getByUserStaffAndDeviceSnAndFileName(String userStaff, String deviceSn, String fileName);

    /**
     * Same rule: any one of the matches, null when none.
     */
    @Query("SELECT * FROM task_record WHERE file_name = :fileName AND device_sn = :deviceSn LIMIT 1")
    TaskRecordEntity getByFileNameAndDeviceSn(String fileName, String deviceSn);

    @Query("SELECT * FROM task_record WHERE file_name = :fileName")
    List<TaskRecordEntity> getByFileName(String fileName);

    @Query("SELECT * FROM task_record WHERE current_step = :currentStep AND step_status = :stepStatus ORDER BY create_time DESC")
    List<TaskRecordEntity> getByStepAndStatus(int currentStep, int stepStatus);

    @Query("SELECT * FROM task_record WHERE step_status = :stepStatus ORDER BY create_time DESC")
    List<TaskRecordEntity> getByStepStatus(int stepStatus);

    /**
     * Status 1 (executing) at any step; rows that resetSyncingTasksToWaiting moves to status 2
     * drop out of this list.
     */
    @Query("SELECT * FROM task_record WHERE step_status = 1 ORDER BY create_time DESC")
    List<TaskRecordEntity> getRunningTasks();

    /**
     * BETWEEN includes both bounds; a startTime above endTime returns an empty list.
     */
    @Query("SELECT * FROM task_record WHERE create_time BETWEEN :startTime AND :endTime ORDER BY create_time DESC")
    List<TaskRecordEntity> getByTimeRange(long startTime, long endTime);

    /**
     * Status 0 (completed) at any step; getOldCompletedTasks keeps only step 5 of these.
     */
    @Query("SELECT * FROM task_record WHERE step_status = 0 ORDER BY create_time DESC")
    List<TaskRecordEntity> getCompletedTasks();

    @Query("SELECT COUNT(*) FROM task_record")
    int getCount();

    /**
     * "Latest" means highest id, not newest create_time.
     */
    @Query("SELECT * FROM task_record ORDER BY id DESC LIMIT 1")
    TaskRecordEntity getLatestTask();

    // LiveData 查询
    @Query("SELECT * FROM task_record WHERE (NOT (current_step = 0 OR current_step = 5)) AND user_staff = :userStaff ORDER BY step_status asc,current_step asc,create_time DESC")
    LiveData<List<TaskRecordEntity>> getAllLive(String userStaff);

    /**
     * Emits null while nothing matches, and again on any task_record change.
     */
    @Query("SELECT * FROM task_record WHERE file_name = :fileName AND device_sn = :deviceSn LIMIT 1")
    LiveData<TaskRecordEntity> getByFileNameAndDeviceSnLive(String fileName, String deviceSn);

    // ==================== 业务查询方法 ====================

    /**
     * 查询同步上传任务（含提交步骤）
     * 条件：
     * currentStep 为 1 到 4（同步、上传、图片上传、提交），任意状态
     * 按步骤升序、创建时间降序排列
     */
    @Query("SELECT * FROM task_record WHERE user_staff = :userStaff AND current_step IN (1, 2, 3, 4) ORDER BY current_step ASC, create_time DESC")
    LiveData<List<TaskRecordEntity>> getSyncTasksWithSubmitByUserLive(String userStaff);

    /**
     * 查询同步上传任务（不含提交步骤）
     * 条件：
     * currentStep 为 1 到 3（不含提交步骤），任意状态
     * 按步骤升序、创建时间降序排列
     */
    @Query("SELECT * FROM task_record WHERE user_staff = :userStaff AND current_step IN (1, 2, 3) ORDER BY current_step ASC, create_time DESC")
    LiveData<List<TaskRecordEntity>> getSyncTasksByUserLive(String userStaff);

    /**
     * 根据当前步骤查询任务
     * @param currentStep 当前步骤
     * @return 任务列表
     */
    @Query("SELECT * FROM task_record WHERE current_step = :currentStep ORDER BY create_time DESC")
    List<TaskRecordEntity> getByCurrentStep(int currentStep);

    /**
     * 根据当前步骤查询任务
     * @param currentStep 当前步骤
     * @return 任务列表
     */
    @Query("SELECT * FROM task_record WHERE current_step = :currentStep ORDER BY step_status ASC, create_time DESC")
    LiveData<List<TaskRecordEntity>> getByCurrentStepLive(int currentStep);

    /**
     * 根据当前步骤和状态查询任务
     * @param currentStep 当前步骤
     * @return 任务列表
     */
    @Query("SELECT * FROM task_record " +
            "WHERE current_step = :currentStep " +
            "AND (step_status = 1 OR step_status = 2) " +
            "ORDER BY step_status ASC, create_time DESC")
    List<TaskRecordEntity> getByCurrentStepAndActiveStatus(int currentStep);

    /**
     * 根据当前步骤和状态查询任务
     * @param currentStep 当前步骤
     * @return 任务列表
     */
    @Query("SELECT * FROM task_record " +
            "WHERE current_step = :currentStep " +
            "AND (step_status = 1 OR step_status = 2) " +
            "ORDER BY step_status ASC, create_time DESC")
    LiveData<List<TaskRecordEntity>> getByCurrentStepAndActiveStatusLive(int currentStep);


    /**
     * 根据当前步骤和状态查询任务
     * @param currentStep 当前步骤
     * @return 任务列表
     */
    @Query("SELECT * FROM task_record " +
            "WHERE current_step = :currentStep " +
            "AND (step_status = 1 OR step_status = 2) " +
            "AND user_staff = :userStaff " +
            "ORDER BY step_status ASC, create_time DESC")
    List<TaskRecordEntity> getByCurrentStepAndActiveStatusAndUserStaff(int currentStep, String userStaff);

    /**
     * 根据当前步骤和状态查询任务
     * @param currentStep 当前步骤
     * @return 任务列表
     */
    @Query("SELECT * FROM task_record " +
            "WHERE current_step = :currentStep " +
            "AND (step_status = 1 OR step_status = 2) " +
            "AND user_staff = :userStaff " +
            "ORDER BY step_status ASC, create_time DESC")
    LiveData<List<TaskRecordEntity>> getByCurrentStepAndActiveStatusLiveAndUserStaff(int currentStep, String userStaff);

    /**
     * 根据当前步骤和状态查询任务
     * @param currentStep 当前步骤
     * @return 任务列表
     */
    @Query("SELECT * FROM task_record " +
            "WHERE current_step = :currentStep " +
            "AND (step_status = 1 OR step_status = 2) " +
            "AND device_sn = :deviceSn " +
            "ORDER BY step_status ASC, create_time DESC")
    List<TaskRecordEntity> getByCurrentStepAndActiveStatusAndDeviceSn(int currentStep, String deviceSn);

    /**
     * 根据当前步骤和状态查询任务
     * @param currentStep 当前步骤
     * @return 任务列表
     */
    @Query("SELECT * FROM task_record " +
            "WHERE current_step = :currentStep " +
            "AND (step_status = 1 OR step_status = 2) " +
            "AND device_sn = :deviceSn " +
            "ORDER BY step_status ASC, create_time DESC")
    LiveData<List<TaskRecordEntity>> getByCurrentStepAndActiveStatusLiveAndDeviceSn(int currentStep, String deviceSn);

    /**
     * 查询可重试的任务
     * @return 任务列表
     */
    @Query("SELECT * FROM task_record WHERE step_status = 3 ORDER BY create_time DESC")
    List<TaskRecordEntity> getRetryTasks();


    // ==================== 插入方法 ====================

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(TaskRecordEntity taskRecord);

    /**
     * REPLACE overwrites by id; an id of 0 gets a generated one. Returned ids follow the input
     * order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    List<Long> insertAll(List<TaskRecordEntity> taskRecords);

    // ==================== 更新方法 ====================

    @Update
    int update(TaskRecordEntity taskRecord);

    /**
     * Step and status change in one statement, so no reader sees a new step with an old status.
     * Returns 0 if the id is missing.
     */
    @Query("UPDATE task_record SET current_step = :step, step_status = :stepStatus WHERE id = :id")
    int updateStepAndStatus(long id, int step, int stepStatus);

    @Query("UPDATE task_record SET current_len = :currentProgress, total_len = :totalProgress WHERE id = :id")
    int updateProgress(long id, int currentProgress, int totalProgress);

    /**
     * Applies to all users and devices: failed (3) becomes waiting (2), so getRetryTasks stops
     * returning these rows and the active-status queries start to.
     */
    @Query("UPDATE task_record SET step_status = 2 WHERE step_status = 3")
    int resetFailedTasksToWaiting();

    /**
     * Applies to all rows, with no user or device filter.
     */
    @Query("UPDATE task_record SET step_status = 2 WHERE step_status = 1")
    int resetSyncingTasksToWaiting();

    // ==================== 删除方法 ====================

    @Delete
    int delete(TaskRecordEntity taskRecord);

    @Query("DELETE FROM task_record WHERE id = :id")
    int deleteById(long id);

    @Query("DELETE FROM task_record WHERE device_sn = :deviceSn")
    int deleteByDeviceSn(String deviceSn);

    @Query("DELETE FROM task_record")
    int deleteAll();

    /**
     * Strict "<": a row with create_time equal to beforeTime is kept. beforeTime must use the
     * same unit as the stored create_time.
     */
    @Query("SELECT * FROM task_record WHERE current_step = 5 AND step_status = 0 AND create_time < :beforeTime ORDER BY create_time ASC")
    List<TaskRecordEntity> getOldCompletedTasks(long beforeTime);
}
