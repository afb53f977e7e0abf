package com.fenrivia.chinawisdom.core.room;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.fenrivia.chinawisdom.core.http.cache.UserCache;
import com.fenrivia.chinawisdom.core.room.dao.DeviceInfoDao;
import com.fenrivia.chinawisdom.core.room.entity.DeviceInfoEntity;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 设备信息数据仓库类
 * 简化操作，统一数据访问入口
 */
public class DeviceInfoRepository {
    
    private final DeviceInfoDao deviceInfoDao;
    // 使用线程池管理后台线程
    private final ExecutorService executorService;
    
    /**
     * 构造函数
     * @param context 上下文
     */
    public DeviceInfoRepository(Context context) {
        // Each repository owns its own single-thread executor. Async calls made through one
        // instance run one at a time, in the order they were submitted, but two instances do not
        // wait for each other.
        deviceInfoDao = AppDatabase.getInstance(context).deviceInfoDao();
        // 创建单线程的线程池，避免同时执行多个数据库操作
        executorService = Executors.newSingleThreadExecutor();
    }
    
    // ==================== 插入操作 ====================
    
    /**
     * 插入单个设备信息（异步）
     * @param deviceInfo 设备信息实体
     * @param callback 回调，返回新插入记录的 ID
     */
    public void insert(final DeviceInfoEntity deviceInfo, final OnResultCallback<Long> callback) {
        // The callback runs on the executor's background thread, not the caller's, so UI code must
        // switch threads itself. A null callback makes the call fire-and-forget. If the DAO
        // throws, the callback is never invoked and the exception goes to the worker thread's
        // uncaught-exception handler, while later tasks still run on a fresh worker.
        executorService.execute(() -> {
            long id = deviceInfoDao.insert(deviceInfo);
            if (callback != null) {
                callback.onResult(id);
            }
        });
    }
    
    /**
     * 批量插入设备信息（异步）
     * @param deviceInfoList 设备信息列表
     * @param callback 回调，返回新插入记录的 ID 列表
     */
    public void insertAll(final List<DeviceInfoEntity> deviceInfoList, 
                         final OnResultCallback<List<Long>> callback) {
        executorService.execute(() -> {
            // The whole list goes to the DAO in a single call, so the callback fires once with all
            // IDs rather than once per item.
            List<Long> ids = deviceInfoDao.insertAll(deviceInfoList);
            if (callback != null) {
                callback.onResult(ids);
            }
        });
    }
    
    // ==================== 更新操作 ====================
    
    /**
     * 更新设备信息（异步）
     * @param deviceInfo 设备信息实体
     * @param callback 回调，返回受影响的行数
     */
    public void update(final DeviceInfoEntity deviceInfo, 
                      final OnResultCallback<Integer> callback) {
        executorService.execute(() -> {
            int result = deviceInfoDao.update(deviceInfo);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 同步更新设备信息（同步）
     * @param deviceInfo 设备信息实体
     * @return 受影响的行数
     */
    public int updateSync(final DeviceInfoEntity deviceInfo) {
        // Runs on the calling thread and bypasses the executor queue, so it is not ordered against
        // async writes still pending on this repository.
        return deviceInfoDao.update(deviceInfo);
    }
    
    // ==================== 删除操作 ====================
    
    /**
     * 删除设备信息（异步）
     * @param deviceInfo 设备信息实体
     * @param callback 回调，返回受影响的行数
     */
    public void delete(final DeviceInfoEntity deviceInfo, 
                      final OnResultCallback<Integer> callback) {
        executorService.execute(() -> {
            int result = deviceInfoDao.delete(deviceInfo);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 同步删除设备信息（同步）
     * @param deviceInfo 设备信息实体
     * @return 受影响的行数
     */
    public int deleteSync(final DeviceInfoEntity deviceInfo) {
        // Like updateSync, this runs on the caller's thread and is not ordered against queued
        // async work.
        return deviceInfoDao.delete(deviceInfo);
    }
    
    /**
     * 根据 ID 删除设备信息（异步）
     * @param id 设备信息 ID
     * @param callback 回调，返回受影响的行数
     */
    public void deleteById(final long id, final OnResultCallback<Integer> callback) {
        executorService.execute(() -> {
            int result = deviceInfoDao.deleteById(id);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 根据设备 SN 删除设备信息（异步）
     * @param deviceSn 设备 SN
     * @param callback 回调，返回受影响的行数
     */
    public void deleteByDeviceSn(final String deviceSn, 
                                final OnResultCallback<Integer> callback) {
        executorService.execute(() -> {
            int result = deviceInfoDao.deleteByDeviceSn(deviceSn);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 删除所有设备信息（异步）
     * @param callback 回调，返回受影响的行数
     */
    public void deleteAll(final OnResultCallback<Integer> callback) {
        // This is queued like every other task, so work submitted earlier on this instance
        // finishes first and inserts submitted afterwards land after the wipe.
        executorService.execute(() -> {
            int result = deviceInfoDao.deleteAll();
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    // ==================== 查询操作 ====================
    
    /**
     * 根据 ID 查询设备信息（异步）
     * @param id 设备信息 ID
     * @param callback 回调，返回设备信息实体
     */
    public void getById(final long id, final OnResultCallback<DeviceInfoEntity> callback) {
        executorService.execute(() -> {
            DeviceInfoEntity result = deviceInfoDao.getById(id);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 查询所有设备信息（异步）
     * @param callback 回调，返回设备信息列表
     */
    public void getAll(final OnResultCallback<List<DeviceInfoEntity>> callback) {
        executorService.execute(() -> {
            List<DeviceInfoEntity> result = deviceInfoDao.getAll();
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 根据用户 staff 查询设备信息列表（异步）
     * @param userStaff 用户 staff
     * @param callback 回调，返回设备信息列表
     */
    public void getByUserStaff(final String userStaff, 
                              final OnResultCallback<List<DeviceInfoEntity>> callback) {
        executorService.execute(() -> {
            List<DeviceInfoEntity> result = deviceInfoDao.getByUserStaff(userStaff);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 根据设备编号查询设备信息（异步）
     * @param deviceNo 设备编号
     * @param callback 回调，返回设备信息实体
     */
    public void getByDeviceNo(final String deviceNo, 
                             final OnResultCallback<DeviceInfoEntity> callback) {
        executorService.execute(() -> {
            DeviceInfoEntity result = deviceInfoDao.getByDeviceNo(deviceNo);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 根据设备 SN 查询设备信息（异步）
     * @param deviceSn 设备 SN
     * @param callback 回调，返回设备信息实体
     */
    public void getByDeviceSn(final String deviceSn, 
                             final OnResultCallback<DeviceInfoEntity> callback) {
        executorService.execute(() -> {
            DeviceInfoEntity result = deviceInfoDao.getByDeviceSn(deviceSn);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 根据设备 SN 同步查询设备信息（同步）
     * 用于需要立即获取结果的场景
     * 
     * @param deviceSn 设备 SN
     * @return 设备信息实体
     */
    public DeviceInfoEntity getByDeviceSnSync(final String deviceSn) {
        // Blocks the caller until the DAO returns and skips the queue, so an async insert or
        // update submitted just before may not be visible yet.
        return deviceInfoDao.getByDeviceSn(deviceSn);
    }
    
    /**
     * 根据设备 SN 查询设备信息（LiveData）
     * 用于观察设备信息的变化，自动更新 UI
     * 
     * @param deviceSn 设备 SN
     * @return LiveData<DeviceInfoEntity>
     */
    public LiveData<DeviceInfoEntity> getByDeviceSnLive(final String deviceSn) {
        // Returned directly without going through the executor; observers are not ordered against
        // the async tasks.
        return deviceInfoDao.getByDeviceSnLive(deviceSn);
    }
    
    /**
     * 根据当前用户 staff 查询设备信息（LiveData）
     * 用于观察设备信息的变化，自动更新 UI
     *
     * @return LiveData<DeviceInfoEntity>
     */
    public LiveData<DeviceInfoEntity> getByDeviceLive() {
        // The staff value is read once, when this method is called, and the returned LiveData
        // keeps following that staff even if the cached user changes later. A null from
        // UserCache.getUser() throws NullPointerException on the caller's thread.
        return deviceInfoDao.getByDeviceLive(UserCache.getUser().getStaff());
    }

    /**
     * 根据设备状态查询设备信息列表（异步）
     * @param deviceStatus 设备状态
     * @param callback 回调，返回设备信息列表
     */
    public void getByDeviceStatus(final int deviceStatus, 
                                 final OnResultCallback<List<DeviceInfoEntity>> callback) {
        executorService.execute(() -> {
            List<DeviceInfoEntity> result = deviceInfoDao.getByDeviceStatus(deviceStatus);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 根据设备名称查询（异步）
     * @param name 设备名称
     * @param callback 回调，返回设备信息列表
     */
    public void getByName(final String name, 
                         final OnResultCallback<List<DeviceInfoEntity>> callback) {
        executorService.execute(() -> {
            List<DeviceInfoEntity> result = deviceInfoDao.getByName(name);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 根据 Wi-Fi SSID 查询设备信息（异步）
     * @param ssid Wi-Fi 名称
     * @param callback 回调，返回设备信息列表
     */
    public void getBySsid(final String ssid, 
                         final OnResultCallback<List<DeviceInfoEntity>> callback) {
        executorService.execute(() -> {
            List<DeviceInfoEntity> result = deviceInfoDao.getBySsid(ssid);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    // ==================== 特殊更新操作 ====================
    
    /**
     * 更新设备状态（异步）
     * @param id 设备信息 ID
     * @param deviceStatus 新的设备状态
     * @param callback 回调，返回受影响的行数
     */
    public void updateDeviceStatus(final long id, final int deviceStatus, 
                                  final OnResultCallback<Integer> callback) {
        executorService.execute(() -> {
            int result = deviceInfoDao.updateDeviceStatus(id, deviceStatus);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 根据设备 SN 更新设备状态（异步）
     * @param deviceSn 设备 SN
     * @param deviceStatus 新的设备状态
     * @param callback 回调，返回受影响的行数
     */
    public void updateDeviceStatusBySn(final String deviceSn, final int deviceStatus, 
                                      final OnResultCallback<Integer> callback) {
        executorService.execute(() -> {
            int result = deviceInfoDao.updateDeviceStatusBySn(deviceSn, deviceStatus);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 更新设备名称（异步）
     * @param id 设备信息 ID
     * @param deviceName 新的设备名称
     * @param callback 回调，返回受影响的行数
     */
    public void updateDeviceName(final long id, final String deviceName, 
                                final OnResultCallback<Integer> callback) {
        executorService.execute(() -> {
            int result = deviceInfoDao.updateDeviceName(id, deviceName);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 更新设备令牌（异步）
     * @param id 设备信息 ID
     * @param deviceToken 新的设备令牌
     * @param callback 回调，返回受影响的行数
     */
    public void updateDeviceToken(final long id, final String deviceToken, 
                                 final OnResultCallback<Integer> callback) {
        executorService.execute(() -> {
            int result = deviceInfoDao.updateDeviceToken(id, deviceToken);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 根据设备 SN 更新设备令牌（异步）
     * 
     * @param deviceSn 设备 SN
     * @param deviceToken 新的设备令牌
     * @param callback 回调，返回受影响的行数
     */
    public void updateDeviceTokenBySn(final String deviceSn, final String deviceToken, 
                                     final OnResultCallback<Integer> callback) {
        executorService.execute(() -> {
            int result = deviceInfoDao.updateDeviceTokenBySn(deviceSn, deviceToken);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 更新 Wi-Fi SSID（异步）
     * @param id 设备信息 ID
     * @param ssid 新的 Wi-Fi SSID
     * @param callback 回调，返回受影响的行数
     */
    public void updateDeviceSsid(final long id, final String ssid, 
                                final OnResultCallback<Integer> callback) {
        executorService.execute(() -> {
            int result = deviceInfoDao.updateDeviceSsid(id, ssid);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    // ==================== 统计查询操作 ====================
    
    /**
     * 获取所有已连接的设备（异步）
     * @param callback 回调，返回连接成功的设备列表
     */
    public void getConnectedDevices(final OnResultCallback<List<DeviceInfoEntity>> callback) {
        executorService.execute(() -> {
            List<DeviceInfoEntity> result = deviceInfoDao.getConnectedDevices();
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 获取所有离线设备（异步）
     * @param callback 回调，返回离线的设备列表
     */
    public void getOfflineDevices(final OnResultCallback<List<DeviceInfoEntity>> callback) {
        executorService.execute(() -> {
            List<DeviceInfoEntity> result = deviceInfoDao.getOfflineDevices();
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 获取所有连接中的设备（异步）
     * @param callback 回调，返回正在连接中的设备列表
     */
    public void getConnectingDevices(final OnResultCallback<List<DeviceInfoEntity>> callback) {
        executorService.execute(() -> {
            List<DeviceInfoEntity> result = deviceInfoDao.getConnectingDevices();
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 获取设备总数（异步）
     * @param callback 回调，返回设备总数
     */
    public void getCount(final OnResultCallback<Integer> callback) {
        executorService.execute(() -> {
            int result = deviceInfoDao.getCount();
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 根据用户 staff 获取设备数量（异步）
     * @param userStaff 用户 staff
     * @param callback 回调，返回设备数量
     */
    public void getCountByUserStaff(final String userStaff, final OnResultCallback<Integer> callback) {
        executorService.execute(() -> {
            int result = deviceInfoDao.getCountByUserStaff(userStaff);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 检查设备 SN 是否已存在（异步）
     * @param deviceSn 设备 SN
     * @param callback 回调，返回是否存在
     */
    public void checkDeviceSnExists(final String deviceSn, 
                                   final OnResultCallback<Boolean> callback) {
        executorService.execute(() -> {
            int count = deviceInfoDao.checkDeviceSnExists(deviceSn);
            if (callback != null) {
                // Any positive count reports true, so several rows with the same SN still read as
                // a plain yes.
                callback.onResult(count > 0);
            }
        });
    }
    
    // ==================== 当前设备管理操作 ====================
    
    /**
     * 获取当前设备（异步）
     * 返回当前正在使用的设备
     * 
     * @param callback 回调，返回当前设备实体
     */
    public void getCurrentDevice(final OnResultCallback<DeviceInfoEntity> callback) {
        executorService.execute(() -> {
            DeviceInfoEntity result = deviceInfoDao.getCurrentDevice();
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 设置当前设备（异步）
     * 将指定设备设置为当前设备
     * 
     * @param deviceSn 设备 SN
     * @param callback 回调，返回受影响的行数
     */
    public void setCurrentDevice(final String deviceSn, 
                                final OnResultCallback<Integer> callback) {
        executorService.execute(() -> {
            // Because this instance runs tasks in submission order, calling clearAllCurrentDevice
            // and then setCurrentDevice on it applies them in that order. Calls made through
            // another instance carry no such guarantee.
            int result = deviceInfoDao.setCurrentDevice(deviceSn);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 根据 ID 设置当前设备（异步）
     * 将指定 ID 的设备设置为当前设备
     * 
     * @param id 设备信息 ID
     * @param callback 回调，返回受影响的行数
     */
    public void setCurrentDeviceById(final long id, 
                                    final OnResultCallback<Integer> callback) {
        executorService.execute(() -> {
            int result = deviceInfoDao.setCurrentDeviceById(id);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 更新设备当前设备标志（异步）
     * 用于设置或取消当前设备标志
     * 
     * @param id 设备信息 ID
     * @param isCurrentDevice 是否为当前设备
     * @param callback 回调，返回受影响的行数
     */
    public void updateCurrentDeviceStatus(final long id, final boolean isCurrentDevice, 
                                         final OnResultCallback<Integer> callback) {
        executorService.execute(() -> {
            int result = deviceInfoDao.updateCurrentDeviceStatus(id, isCurrentDevice);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    /**
     * 清除所有设备的当前设备标志（异步）
     * 
     * @param callback 回调，返回受影响的行数
     */
    public void clearAllCurrentDevice(final OnResultCallback<Integer> callback) {
        executorService.execute(() -> {
            int result = deviceInfoDao.clearAllCurrentDevice();
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }
    
    // ==================== 回调接口 ====================
    
    /**
     * 异步操作结果回调接口
     * @param <T> 返回结果类型
     */
    public interface OnResultCallback<T> {
        /**
         * Called on the repository's worker thread, at most once per request, and only when the
         * DAO call returned normally.
         */
        void onResult(T result);
    }
    
    // ==================== 资源释放 ====================
    
    /**
     * 关闭线程池
     */
    public void shutdown() {
        // After shutdown, tasks already queued still run, but every async method on this instance
        // throws RejectedExecutionException, so the repository cannot be reused. The isShutdown
        // check makes repeated calls harmless.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }
}
