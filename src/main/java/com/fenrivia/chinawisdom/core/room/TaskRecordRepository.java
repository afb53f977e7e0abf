/*
 * Wraps a task-record DAO so that every read and write except the LiveData queries runs on one
 * background thread and hands its result to an OnResultCallback. Calls queue on a private
 * single-thread executor, so they run one at a time in the order they were submitted, and
 * callbacks fire on that worker thread. Once shutdown() has run, each callback method stops
 * queuing work and answers at once on the caller's thread with a fallback value. Progress writes
 * go through a per-record throttle: a map of last-write times is read and updated under a lock.
 * The clear methods and shutdown() reset that map.
 */
package com.fenrivia.chinawisdom.core.room;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.fenrivia.chinawisdom.core.room.dao.TaskRecordDao;
import com.fenrivia.chinawisdom.core.room.entity.TaskRecordEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 任务记录数据仓库
 * 封装异步操作，避免在主线程执行数据库操作
 */
public class TaskRecordRepository {

    /**
     * Every database call below goes through this DAO. The async methods reach it only from inside
     * tasks run on executorService.
     */
    private final TaskRecordDao taskRecordDao;
    /**
     * A single worker thread, so queued inserts, updates and queries never run at the same time
     * and finish in submission order.
     */
    private final ExecutorService executorService;
    
    // 进度更新频率控制
    private static final long PROGRESS_UPDATE_INTERVAL = 300; // 300ms
    private static final int HIGH_PROGRESS_THRESHOLD = 95; // 接近完成的进度阈值（95%），达到时强制更新
    /**
     * Maps a record id to the time in milliseconds that updateProgress last let a write through
     * for it. Ids of zero or below are never stored.
     */
    private final Map<Long, Long> lastProgressUpdateTimeMap = new ConcurrentHashMap<>();
    /**
     * Makes the read of the last time, the decision and the put one atomic step, so two threads
     * reporting progress for one id cannot both pass the interval check.
     */
    private final Object progressLock = new Object(); // 保护进度更新时间的检查与写入

    public TaskRecordRepository(Context context) {
        AppDatabase database = AppDatabase.getInstance(context);
        this.taskRecordDao = database.taskRecordDao();
        // Each repository instance makes its own executor. Work from two instances is therefore
        // not ordered against each other, even though both use the same DAO source.
        this.executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * 检查执行器是否可用
     */
    private boolean isExecutorAvailable() {
        // False once shutdown() has run. Every async method checks this first and falls back
        // instead of submitting to a stopped executor.
        return executorService != null && !executorService.isShutdown();
    }

    /**
     * 异步插入任务记录
     */
    public void insert(TaskRecordEntity taskRecord, OnResultCallback<Long> callback) {
        // When the executor is stopped the callback gets -1 on the caller's thread. No row is
        // written and the entity is left unchanged.
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(-1L);
            }
            return;
        }
        executorService.execute(() -> {
            // The default title is filled in on the worker thread by mutating the caller's entity.
            // A caller that reads getTitle() before the callback runs may still see it empty.
            if (TextUtils.isEmpty(taskRecord.getTitle())) {
                // 如果没有标题，生成默认标题
                taskRecord.setTitle(generateDefaultTitle(taskRecord.getFileName()));
            }
            // The row id returned by the DAO insert is passed on unchanged to the callback.
            long id = taskRecordDao.insert(taskRecord);
            if (callback != null) {
                callback.onResult(id);
            }
        });
    }

    /**
     * 异步更新任务记录
     */
    public void update(TaskRecordEntity taskRecord, OnResultCallback<Integer> callback) {
        // The fallback of 0 reads the same as "no row matched", so a caller cannot tell a stopped
        // repository from a missing record by this value alone.
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(0);
            }
            return;
        }
        executorService.execute(() -> {
            // Runs after any insert queued earlier on this repository, because the executor runs
            // tasks one at a time in order.
            int count = taskRecordDao.update(taskRecord);
            if (callback != null) {
                callback.onResult(count);
            }
        });
    }

    /**
     * 异步删除任务记录
     */
    public void delete(TaskRecordEntity taskRecord, OnResultCallback<Integer> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(0);
            }
            return;
        }
        executorService.execute(() -> {
            int count = taskRecordDao.delete(taskRecord);
            if (callback != null) {
                callback.onResult(count);
            }
        });
    }

    /**
     * 异步根据ID删除任务记录
     */
    public void deleteById(long id, OnResultCallback<Integer> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(0);
            }
            return;
        }
        executorService.execute(() -> {
            int count = taskRecordDao.deleteById(id);
            if (callback != null) {
                callback.onResult(count);
            }
        });
    }

    /**
     * 异步删除所有任务记录
     */
    public void deleteAll(OnResultCallback<Integer> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(0);
            }
            return;
        }
        executorService.execute(() -> {
            // The count of removed rows comes straight from the DAO. Progress timestamps kept in
            // lastProgressUpdateTimeMap are not cleared here.
            int count = taskRecordDao.deleteAll();
            if (callback != null) {
                callback.onResult(count);
            }
        });
    }

    /**
     * 异步根据ID查询任务记录
     */
    public void getById(long id, OnResultCallback<TaskRecordEntity> callback) {
        // Null is the fallback here and also what a lookup with no match may yield, so callers
        // must treat both cases alike.
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        executorService.execute(() -> {
            TaskRecordEntity entity = taskRecordDao.getById(id);
            if (callback != null) {
                callback.onResult(entity);
            }
        });
    }

    /**
     * 异步查询所有任务记录
     */
    public void getAll(OnResultCallback<List<TaskRecordEntity>> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        executorService.execute(() -> {
            // The list arrives on the worker thread, so UI code must switch threads itself before
            // touching views.
            List<TaskRecordEntity> list = taskRecordDao.getAll();
            if (callback != null) {
                callback.onResult(list);
            }
        });
    }

    /**
     * 异步根据文件名查询任务记录
     */
    public void getByFileName(String fileName, OnResultCallback<List<TaskRecordEntity>> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        executorService.execute(() -> {
            List<TaskRecordEntity> list = taskRecordDao.getByFileName(fileName);
            if (callback != null) {
                callback.onResult(list);
            }
        });
    }

    /**
     * 异步根据文件名和设备序列号查询任务记录
     */
    public void getByFileNameAndDeviceSn(String fileName, String deviceSn, OnResultCallback<TaskRecordEntity> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        executorService.execute(() -> {
            TaskRecordEntity entity = taskRecordDao.getByFileNameAndDeviceSn(fileName, deviceSn);
            if (callback != null) {
                callback.onResult(entity);
            }
        });
    }

    /**
     * 获取根据文件名和设备序列号查询任务记录的 LiveData（用于观察数据变化）
     */
    public LiveData<TaskRecordEntity> getByFileNameAndDeviceSnLive(String fileName, String deviceSn) {
        // Neither queued nor checked against the executor, so it still works after shutdown(). The
        // DAO's LiveData does its own threading and pushes changes to observers.
        return taskRecordDao.getByFileNameAndDeviceSnLive(fileName, deviceSn);
    }

    /**
     * 异步根据阶段查询任务记录
     */
    public void getByCurrentStep(int step, OnResultCallback<List<TaskRecordEntity>> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        executorService.execute(() -> {
            List<TaskRecordEntity> list = taskRecordDao.getByCurrentStep(step);
            if (callback != null) {
                callback.onResult(list);
            }
        });
    }

    /**
     * 异步根据状态查询任务记录
     */
    public void getByStepStatus(int stepStatus, OnResultCallback<List<TaskRecordEntity>> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        executorService.execute(() -> {
            List<TaskRecordEntity> list = taskRecordDao.getByStepStatus(stepStatus);
            if (callback != null) {
                callback.onResult(list);
            }
        });
    }

    /**
     * 异步根据阶段和状态查询任务记录
     */
    public void getByStepAndStatus(int step, int stepStatus, OnResultCallback<List<TaskRecordEntity>> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        executorService.execute(() -> {
            List<TaskRecordEntity> list = taskRecordDao.getByStepAndStatus(step, stepStatus);
            if (callback != null) {
                callback.onResult(list);
            }
        });
    }

    /**
     * 异步更新任务阶段和状态
     */
    public void updateStepAndStatus(long id, int currentStep, int stepStatus, OnResultCallback<Integer> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(0);
            }
            return;
        }
        executorService.execute(() -> {
            // Sets both columns in a single DAO call, so no reader on the worker thread sees the
            // step changed without the status.
            int count = taskRecordDao.updateStepAndStatus(id, currentStep, stepStatus);
            if (callback != null) {
                callback.onResult(count);
            }
        });
    }

    /**
     * 更新上传/下载进度（带频率控制）
     * 使用 300ms 节流，接近完成时（>= 95%）总是更新
     */
    public void updateProgress(long id, int currentProgress, int totalProgress, OnResultCallback<Integer> callback) {
        // Guards run in order: stopped executor, then invalid id, each answering 0 synchronously
        // before any throttle state is touched. Ids of zero or below therefore never enter the
        // timestamp map.
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(0);
            }
            return;
        }
        
        // 检查 id 是否有效
        if (id <= 0) {
            if (callback != null) {
                callback.onResult(0);
            }
            return;
        }
        
        // 计算进度百分比
        int progressPercent = 0;
        // When total is zero or below, or current is negative, the percent stays 0 and the call
        // goes through the time-based throttle only.
        if (totalProgress > 0 && currentProgress >= 0) {
            // Multiplying as a long keeps large byte counts from overflowing int. For example,
            // current 1,900,000,000 and total 2,000,000,000 give 95, while current 50 and total
            // 200 give 25. A current above total yields more than 100, which still counts as high.
            progressPercent = (int) ((currentProgress * 100L) / totalProgress);
        }
        
        // 频率控制：接近完成时也更新，否则按配置的间隔更新
        boolean shouldUpdate = false;
        // The time is taken inside the lock so the timestamp stored matches the moment this call
        // won the check.
        synchronized (progressLock) {
            long currentTime = System.currentTimeMillis();
            Long lastUpdateTime = lastProgressUpdateTimeMap.get(id);
            
            // At 95% or more every report is written, so the last few reports, including 100%, are
            // not dropped by the interval. Example: a 96% report 50 ms after the previous write
            // still goes through.
            if (progressPercent >= HIGH_PROGRESS_THRESHOLD) {
                // 接近完成时强制更新
                shouldUpdate = true;
            } else if (lastUpdateTime == null || (currentTime - lastUpdateTime) >= PROGRESS_UPDATE_INTERVAL) {
                shouldUpdate = true;
            }
            
            if (shouldUpdate) {
                // The time is stored when the write is scheduled, not when the DAO finishes, so a
                // slow queue cannot let extra writes through within the interval.
                lastProgressUpdateTimeMap.put(id, currentTime);
            }
        }
        
        if (shouldUpdate) {
            // The throttled write goes on the same queue as every other operation, so it lands
            // after any update or insert submitted earlier.
            executorService.execute(() -> {
                int count = taskRecordDao.updateProgress(id, currentProgress, totalProgress);
                if (callback != null) {
                    callback.onResult(count);
                }
            });
        } else {
            // 跳过更新，返回成功
            if (callback != null) {
                // A skipped write reports 1 synchronously on the caller's thread, as though one
                // row had been updated. The stored progress keeps its previous value until a later
                // report passes.
                callback.onResult(1);
            }
        }
    }
    
    /**
     * 更新进度（不做频率控制）
     */
    public void updateProgressWithoutThrottle(long id, int currentProgress, int totalProgress, OnResultCallback<Integer> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(0);
            }
            return;
        }
        
        // Writes every time and neither reads nor updates lastProgressUpdateTimeMap. A throttled
        // call made just after this one is still timed from the last throttled write.
        if (id <= 0) {
            if (callback != null) {
                callback.onResult(0);
            }
            return;
        }
        
        executorService.execute(() -> {
            int count = taskRecordDao.updateProgress(id, currentProgress, totalProgress);
            if (callback != null) {
                callback.onResult(count);
            }
        });
    }
    
    /**
     * 清理指定任务的进度更新时间记录
     */
    public void clearProgressUpdateTime(long id) {
        if (id > 0) {
            // After removal the next updateProgress for this id finds no timestamp and is written
            // at once. Ids of zero or below are ignored because updateProgress never stores them.
            lastProgressUpdateTimeMap.remove(id);
        }
    }
    
    /**
     * 清理所有进度更新时间记录
     */
    public void clearAllProgressUpdateTime() {
        // Safe to call without progressLock, since the map is concurrent. A throttle check already
        // running may put its entry back right after the clear.
        lastProgressUpdateTimeMap.clear();
    }

    /**
     * 异步查询需要重试的任务
     */
    public void getRetryTasks(OnResultCallback<List<TaskRecordEntity>> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        executorService.execute(() -> {
            // Which rows count as needing a retry is decided by the DAO query. This method only
            // moves the call off the caller's thread.
            List<TaskRecordEntity> list = taskRecordDao.getRetryTasks();
            if (callback != null) {
                callback.onResult(list);
            }
        });
    }

    /**
     * 异步查询正在运行的任务
     */
    public void getRunningTasks(OnResultCallback<List<TaskRecordEntity>> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        executorService.execute(() -> {
            List<TaskRecordEntity> list = taskRecordDao.getRunningTasks();
            if (callback != null) {
                callback.onResult(list);
            }
        });
    }

    /**
     * 异步查询已完成的任务
     */
    public void getCompletedTasks(OnResultCallback<List<TaskRecordEntity>> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        executorService.execute(() -> {
            List<TaskRecordEntity> list = taskRecordDao.getCompletedTasks();
            if (callback != null) {
                callback.onResult(list);
            }
        });
    }

    /**
     * 异步根据时间范围查询任务记录
     */
    public void getByTimeRange(long startTime, long endTime, OnResultCallback<List<TaskRecordEntity>> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        executorService.execute(() -> {
            // Both bounds are passed unchanged to the DAO, so whether they are inclusive depends
            // on its query.
            List<TaskRecordEntity> list = taskRecordDao.getByTimeRange(startTime, endTime);
            if (callback != null) {
                callback.onResult(list);
            }
        });
    }

    /**
     * 异步获取任务总数
     */
    public void getCount(OnResultCallback<Integer> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(0);
            }
            return;
        }
        executorService.execute(() -> {
            // Returns 0 both for an empty table and for a stopped executor.
            int count = taskRecordDao.getCount();
            if (callback != null) {
                callback.onResult(count);
            }
        });
    }

    /**
     * 异步根据用户、设备和文件名查询任务记录
     */
    public void getByUserStaffAndDeviceSnAndFileName(String userStaff, String deviceSn, String fileName, OnResultCallback<TaskRecordEntity> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        executorService.execute(() -> {
            TaskRecordEntity entity = taskRecordDao.getByUserStaffAndDeviceSnAndFileName(userStaff, deviceSn, fileName);
            if (callback != null) {
                callback.onResult(entity);
            }
        });
    }

    /**
     * 返回 LiveData，观察特定步骤的任务变化
     */
    public LiveData<List<TaskRecordEntity>> getByCurrentStepLive(int step) {
        // Like the other Live methods, this skips the executor and the availability check and
        // hands back the DAO's observable query directly.
        return taskRecordDao.getByCurrentStepLive(step);
    }

    /**
     * 返回 LiveData，观察特定步骤且处于活跃状态的任务变化
     */
    public LiveData<List<TaskRecordEntity>> getByCurrentStepAndActiveStatusLive(int step) {
        return taskRecordDao.getByCurrentStepAndActiveStatusLive(step);
    }
    
    /**
     * 返回 LiveData，观察特定步骤、指定用户且处于活跃状态的任务变化
     */
    public LiveData<List<TaskRecordEntity>> getByCurrentStepAndActiveStatusLiveAndUserStaff(int step, String userStaff) {
        return taskRecordDao.getByCurrentStepAndActiveStatusLiveAndUserStaff(step, userStaff);
    }
    
    /**
     * 返回 LiveData，观察特定步骤、指定设备且处于活跃状态的任务变化
     */
    public LiveData<List<TaskRecordEntity>> getByCurrentStepAndActiveStatusLiveAndDeviceSn(int step, String deviceSn) {
        return taskRecordDao.getByCurrentStepAndActiveStatusLiveAndDeviceSn(step, deviceSn);
    }

    /**
     * 异步根据步骤查询处于活跃状态的任务
     */
    public void getByCurrentStepAndActiveStatus(int step, OnResultCallback<List<TaskRecordEntity>> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        executorService.execute(() -> {
            List<TaskRecordEntity> list = taskRecordDao.getByCurrentStepAndActiveStatus(step);
            if (callback != null) {
                callback.onResult(list);
            }
        });
    }
    
    /**
     * 异步根据步骤和用户查询处于活跃状态的任务
     */
    public void getByCurrentStepAndActiveStatusAndUserStaff(int step, String userStaff, OnResultCallback<List<TaskRecordEntity>> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        executorService.execute(() -> {
            List<TaskRecordEntity> list = taskRecordDao.getByCurrentStepAndActiveStatusAndUserStaff(step, userStaff);
            if (callback != null) {
                callback.onResult(list);
            }
        });
    }
    
    /**
     * 异步根据步骤和设备查询处于活跃状态的任务
     */
    public void getByCurrentStepAndActiveStatusAndDeviceSn(int step, String deviceSn, OnResultCallback<List<TaskRecordEntity>> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        executorService.execute(() -> {
            List<TaskRecordEntity> list = taskRecordDao.getByCurrentStepAndActiveStatusAndDeviceSn(step, deviceSn);
            if (callback != null) {
                callback.onResult(list);
            }
        });
    }

    /**
     * 异步重置失败的任务为待处理状态
     */
    public void resetFailedTasksToWaiting(OnResultCallback<Integer> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(0);
            }
            return;
        }
        executorService.execute(() -> {
            // Returns the number of rows the DAO changed. Progress throttle times for those
            // records are kept, so their next reports may still be skipped until the interval
            // passes.
            int count = taskRecordDao.resetFailedTasksToWaiting();
            if (callback != null) {
                callback.onResult(count);
            }
        });
    }

    /**
     * 异步重置正在同步的任务为待处理状态
     */
    public void resetSyncingTasksToWaiting(OnResultCallback<Integer> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(0);
            }
            return;
        }
        executorService.execute(() -> {
            // Queued like any other write. Progress updates already submitted for those tasks run
            // first and may write before the reset.
            int count = taskRecordDao.resetSyncingTasksToWaiting();
            if (callback != null) {
                callback.onResult(count);
            }
        });
    }

    /**
     * 异步获取最新的任务记录
     */
    public void getLatestTask(OnResultCallback<TaskRecordEntity> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        executorService.execute(() -> {
            // What "latest" means is defined by the DAO query. Null comes back for an empty table
            // as well as when the executor is stopped.
            TaskRecordEntity entity = taskRecordDao.getLatestTask();
            if (callback != null) {
                callback.onResult(entity);
            }
        });
    }

    /**
     * 异步根据设备序列号查询任务记录
     */
    public void getByDeviceSn(String deviceSn, OnResultCallback<List<TaskRecordEntity>> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        executorService.execute(() -> {
            List<TaskRecordEntity> list = taskRecordDao.getByDeviceSn(deviceSn);
            if (callback != null) {
                callback.onResult(list);
            }
        });
    }

    /**
     * 异步根据设备序列号删除任务记录
     */
    public void deleteByDeviceSn(String deviceSn, OnResultCallback<Integer> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(0);
            }
            return;
        }
        executorService.execute(() -> {
            // Rows for the device are removed in one DAO call, and the callback gets how many were
            // deleted.
            int count = taskRecordDao.deleteByDeviceSn(deviceSn);
            if (callback != null) {
                callback.onResult(count);
            }
        });
    }

    /**
     * 生成默认标题
     * 文件名为 yyyyMMdd_HHmmss 时间戳时格式化为 yyyy-MM-dd HH:mm:ss
     */
    private String generateDefaultTitle(String fileName) {
        // A null or empty file name yields an empty string, so the inserted record keeps an empty
        // title.
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        
        // 去掉扩展名，格式化显示
        String title = fileName;
        // Only a lowercase ".asr" suffix is removed. Its four characters are cut off the end, and
        // any other extension stays part of the title.
        if (fileName.endsWith(".asr")) {
            // 移除 .asr 扩展名
            title = fileName.substring(0, fileName.length() - 4);
        }
        
        // 尝试解析文件名中的时间戳
        try {
            // New format objects are made on each call because SimpleDateFormat is not
            // thread-safe. Both use the device's default locale and time zone.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // parse(String) needs only the start of the text to match and ignores the rest. A name
            // like yyyyMMdd_HHmmss followed by more characters still becomes yyyy-MM-dd HH:mm:ss,
            // dropping the tail. A name that does not start with that pattern throws and falls
            // through.
            Date date = inputFormat.parse(title);
            if (date != null) {
                return outputFormat.format(date);
            }
        } catch (Exception e) {
            // 解析失败，使用原文件名
        }
        
        // When parsing fails, the title is the file name minus any ".asr" suffix.
        return title;
    }

    /**
     * 查询指定时间之前已完成的任务
     */
    public void getOldCompletedTasks(long beforeTime, OnResultCallback<List<TaskRecordEntity>> callback) {
        if (!isExecutorAvailable()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        executorService.execute(() -> {
            // The cut-off is passed to the DAO as is, in the same units as the stored times.
            List<TaskRecordEntity> list = taskRecordDao.getOldCompletedTasks(beforeTime);
            if (callback != null) {
                callback.onResult(list);
            }
        });
    }

    /**
     * 关闭线程池并释放资源
     */
    public void shutdown() {
        // Uses ExecutorService.shutdown(), so tasks already queued still run and call back. Any
        // call made after this point gets its fallback value on the caller's thread.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
        // 清理进度更新时间记录
        clearAllProgressUpdateTime();
    }

    /**
     * 结果回调接口
     */
    public interface OnResultCallback<T> {
        /**
         * Called on the executor's worker thread when work was queued, and on the caller's thread
         * for fallbacks and skipped progress writes.
         */
        void onResult(T result);
    }
}
