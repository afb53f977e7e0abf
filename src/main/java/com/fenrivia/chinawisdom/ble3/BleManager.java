/*
 * Keeps the Activity used to reach the task-record database and offers maintenance calls on stored
 * tasks: moving failed and in-flight tasks back to waiting, and raising the newest task's
 * createTime. init must run first, since every database method returns early with a warning while
 * no Activity is stored. start runs the failed-task reset, which is rate-limited through a static
 * timestamp.
 */
package com.fenrivia.chinawisdom.ble3;

import android.app.Activity;

import com.syvivel.common.utils.ALog;
import com.fenrivia.chinawisdom.core.room.TaskRecordRepository;

/**
 * 蓝牙管理类
 * 仅保留数据管理相关功能，业务逻辑已迁移到 RN 层
 */
public class BleManager {

    /**
     * Set by init and also copied into Ble3Info.activity; only its application context is used for
     * repositories.
     */
    private static Activity activity;
    // 重置失败任务时间戳记录（用于避免频繁调用）
    private static long lastResetFailedTasksTime = 0;
    // 重置失败任务的最小间隔时间（毫秒）
    private static final long RESET_FAILED_TASKS_INTERVAL = 5000L;

    public static void init(Activity currentActivity) {
        ALog.i("正在初始化 BleManager");
        activity = currentActivity;
        Ble3Info.activity = activity;
    }

    public static void start() {
        // 将失败任务重置为等待处理状态
        resetFailedTasksToWaiting();

        ALog.i("BleManager 初始化完成（业务逻辑已迁移到 RN）");
    }

    /**
     * 将失败的任务重置为等待处理状态，方便后续继续处理
     * 使用时间戳限流，确保 5 秒内只会执行一次
     */
    public static void resetFailedTasksToWaiting() {
        // 检查时间间隔，如果距离上次调用不足 5 秒，则跳过本次调用
        long currentTime = System.currentTimeMillis();
        // For example, with the last run at 7_000 a call at 10_000 is skipped because 3_000 is
        // under 5_000; the initial 0 lets the first call through. The timestamp is updated only
        // after the Activity check, so calls made before init do not start the window.
        if (currentTime - lastResetFailedTasksTime < RESET_FAILED_TASKS_INTERVAL) {
            ALog.w("重置失败任务调用过于频繁，跳过本次调用");
            return;
        }

        if (activity == null) {
            ALog.w("BleManager未初始化，无法重置失败任务");
            return;
        }

        // 更新时间戳
        lastResetFailedTasksTime = currentTime;

        // 重置标志位
        Ble3Info.isBleSyncing = false;

        // The sync flag is cleared just above before the repository reset, and the number of
        // affected rows is reported through the callback.
        new TaskRecordRepository(activity.getApplicationContext())
                .resetFailedTasksToWaiting(affectedCount ->
                        ALog.i("已将" + affectedCount + "个失败任务(stepStatus=3)重置为等待处理状态(stepStatus=2)")
                );
    }

    // 将最新任务记录的 createTime 加 1
    public static void updateTaskRecord() {
        if (activity == null) {
            ALog.w("BleManager未初始化，无法更新任务记录");
            return;
        }

        TaskRecordRepository taskRecordRepository = new TaskRecordRepository(activity.getApplicationContext());
        
        // The newest task is fetched through a callback and its createTime is raised by one, for
        // example 1_000 to 1_001, then written back; when there is no task, only a log entry is
        // written.
        taskRecordRepository.getLatestTask(taskRecordEntity -> {
            if (taskRecordEntity != null) {
                ALog.i("查询到最新任务记录，id=" + taskRecordEntity.id + ", fileName=" + taskRecordEntity.fileName);
                taskRecordEntity.createTime = taskRecordEntity.createTime + 1L;

                taskRecordRepository.update(taskRecordEntity, count -> 
                    ALog.i("任务记录已更新，更新数量：" + count + ", 新的创建时间：" + taskRecordEntity.createTime)
                );
            } else {
                ALog.i("数据库中没有任务记录");
            }
        });
    }

    // 这个方法用来重置正在执行的任务
    public static void resetSyncingFile() {
        if (activity == null) {
            ALog.w("BleManager未初始化，无法重置正在执行的任务");
            return;
        }

        // Unlike the failed-task reset, this has no rate limit and leaves Ble3Info.isBleSyncing
        // unchanged.
        new TaskRecordRepository(activity.getApplicationContext())
                .resetSyncingTasksToWaiting(affectedCount ->
                        ALog.i("已将" + affectedCount + "个正在执行的任务(stepStatus=1)重置为等待处理状态(stepStatus=2)")
                );
    }

    public static void checkAndRetry() {
        // 业务逻辑已迁移到 RN 层，此处仅打印日志
        ALog.i("checkAndRetry: 业务逻辑已迁移到 RN 层");
    }
}
