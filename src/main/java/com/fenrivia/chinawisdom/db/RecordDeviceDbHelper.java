/*
 * Stores recording-device records as JSON in a key-value store, with a reader and a writer opened
 * on the same store name so reads see earlier writes. Each device sits under its own key, a prefix
 * plus its serial number, and one more key holds the whole list. saveDevices writes both the list
 * and each device key; removeDevice deletes one key and rewrites the list; clearAllDevices uses
 * the list to find which device keys to delete. The async methods run the synchronous ones on a
 * thread pool and report through DbCallback, and destroy should come after the last async call.
 */
package com.fenrivia.chinawisdom.db;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenrivia.chinawisdom.core.http.DeviceHttp;
import com.fenrivia.chinawisdom.storage.RNAsyncStorageReader;
import com.fenrivia.chinawisdom.storage.RNAsyncStorageWriter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 录音设备数据库帮助类
 * 使用RNAsyncStorageWriter进行数据存储
 * 提供同步和异步操作接口
 */
public class RecordDeviceDbHelper {
    private static final String TAG = "RecordDeviceDbHelper";
    /**
     * Device keys are this prefix plus deviceSn, so serial ABC123 is stored under
     * record_device_ABC123.
     */
    private static final String KEY_PREFIX = "record_device_";
    /**
     * Holds the full device list as one JSON array; getAllDevices reads it and clearAllDevices
     * uses it to learn which device keys to delete.
     */
    private static final String KEY_ALL_DEVICES = "all_record_devices";

    private final RNAsyncStorageWriter writer;
    private final RNAsyncStorageReader reader;
    /**
     * One Gson instance serves both directions: it is passed to writer.set for serializing and
     * used directly for parsing on reads.
     */
    private final Gson gson;

    // 用于异步操作的线程池
    private final ExecutorService executor;
    
    /**
     * 数据库操作回调接口
     */
    public interface DbCallback<T> {
        /**
         * When error is non-null, result holds the method's fallback (false, null or an empty
         * list); on normal completion error is null.
         */
        void onResult(T result, Throwable error);
    }

    public RecordDeviceDbHelper(Context context) {
        this.writer = new RNAsyncStorageWriter(context, "catalystLocalStorage");
        this.reader = new RNAsyncStorageReader(context, "catalystLocalStorage");
        this.gson = new Gson();
        // A cached pool starts threads on demand and reuses idle ones, so each async call runs as
        // its own task without a fixed queue.
        this.executor = Executors.newCachedThreadPool();
    }

    // ========== 同步操作方法 ==========

    /**
     * 保存录音设备信息（基于deviceSn）
     * @param device 要保存的设备实体
     * @return 是否保存成功
     */
    public boolean saveDevice(DeviceHttp.RecordDevice device) {
        // The key needs the serial, so a null device or serial returns false without writing
        // anything.
        if (device == null || device.getDeviceSn() == null) {
            Log.w(TAG, "Device or deviceSn is null");
            return false;
        }

        String key = KEY_PREFIX + device.getDeviceSn();
        // The boolean is the writer's own success flag for this single key.
        return writer.set(key, device, gson);
    }

    /**
     * 批量保存录音设备信息
     * @param devices 要保存的设备列表
     * @return 是否保存成功
     */
    public boolean saveDevices(List<DeviceHttp.RecordDevice> devices) {
        // Null or empty input returns true without touching storage, so a previously stored list
        // stays as it was.
        if (devices == null || devices.isEmpty()) {
            return true; // 空列表视为成功
        }

        // 保存设备列表
        boolean allSuccess = writer.set(KEY_ALL_DEVICES, devices, gson);

        // 单独保存每个设备
        for (DeviceHttp.RecordDevice device : devices) {
            // A failing entry, such as one with a null serial, turns the result false, but the
            // loop goes on and saves the rest.
            if (!saveDevice(device)) {
                allSuccess = false;
            }
        }

        // True only if the list write and every per-device write all succeeded.
        return allSuccess;
    }

    /**
     * 根据设备SN获取录音设备信息
     * @param deviceSn 设备序列号
     * @return 设备实体，未找到时返回null
     */
    public DeviceHttp.RecordDevice getDevice(String deviceSn) {
        // A null serial, a missing key and unparsable JSON all return null, so callers cannot tell
        // these cases apart.
        if (deviceSn == null) {
            return null;
        }

        String key = KEY_PREFIX + deviceSn;
        String jsonValue = reader.getString(key);

        if (jsonValue == null) {
            return null;
        }

        try {
            // Any parse exception is logged and mapped to null rather than thrown.
            return gson.fromJson(jsonValue, DeviceHttp.RecordDevice.class);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse device from JSON", e);
            return null;
        }
    }

    /**
     * 获取所有录音设备信息
     * @return 设备列表，未找到时返回空列表
     */
    public List<DeviceHttp.RecordDevice> getAllDevices() {
        String jsonValue = reader.getString(KEY_ALL_DEVICES);

        if (jsonValue == null) {
            return new ArrayList<>();
        }

        try {
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds RecordDevice
            // objects instead of generic maps.
            Type listType = new TypeToken<List<DeviceHttp.RecordDevice>>() {}.getType();
            List<DeviceHttp.RecordDevice> devices = gson.fromJson(jsonValue, listType);
            // fromJson can yield null, for example for the JSON literal null; this is turned into
            // an empty list so callers never receive null.
            return devices != null ? devices : new ArrayList<>();
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse device list from JSON", e);
            return new ArrayList<>();
        }
    }

    /**
     * 删除指定设备
     * @param deviceSn 设备序列号
     * @return 是否删除成功
     */
    public boolean removeDevice(String deviceSn) {
        // Null returns false before any key or the list is touched.
        if (deviceSn == null) {
            return false;
        }

        // 删除单个设备
        String key = KEY_PREFIX + deviceSn;
        // The returned status covers only this key removal; the result of the list rewrite below
        // is not checked.
        boolean success = writer.remove(key);

        // 从所有设备列表中移除
        synchronized (RecordDeviceDbHelper.class) {
            // getAllDevices parses a new list on every call, so removeIf edits only this copy
            // until it is written back; the class lock serializes this read-modify-write among
            // concurrent removeDevice calls.
            List<DeviceHttp.RecordDevice> allDevices = getAllDevices();
            // 使用removeIf JDK8+ 方法
            allDevices.removeIf(device -> deviceSn.equals(device.getDeviceSn()));

            // 更新所有设备列表
            writer.set(KEY_ALL_DEVICES, allDevices, gson);
        }

        return success;
    }

    /**
     * 清空所有录音设备信息
     * @return 是否清空成功
     */
    public boolean clearAllDevices() {
        // Only serials found in the stored list have their device keys cleared.
        List<DeviceHttp.RecordDevice> allDevices = getAllDevices();
        boolean success = true;

        // 清空单个设备
        for (DeviceHttp.RecordDevice device : allDevices) {
            String key = KEY_PREFIX + device.getDeviceSn();
            if (!writer.remove(key)) {
                success = false;
            }
        }

        // 清空所有设备列表
        if (!writer.remove(KEY_ALL_DEVICES)) {
            // Every removal is attempted, and a single failure makes the overall result false.
            success = false;
        }

        return success;
    }

    // ========== 异步操作方法 ==========

    /**
     * 异步保存录音设备信息
     * @param device 要保存的设备实体
     * @param callback 结果回调
     */
    public void saveDeviceAsync(DeviceHttp.RecordDevice device, DbCallback<Boolean> callback) {
        // Runs saveDevice on the pool, and the callback also runs on a pool thread, so UI work
        // must be posted elsewhere. An exception from the task, or from the callback inside
        // thenAccept, reaches exceptionally as a CompletionException, which is logged and reported
        // as false.
        CompletableFuture.supplyAsync(() -> saveDevice(device), executor)
                .thenAccept(result -> {
                    if (callback != null) {
                        callback.onResult(result, null);
                    }
                })
                .exceptionally(throwable -> {
                    Log.e(TAG, "saveDeviceAsync failed", throwable);
                    if (callback != null) {
                        callback.onResult(false, throwable);
                    }
                    return null;
                });
    }

    /**
     * 异步批量保存录音设备信息
     * @param devices 要保存的设备列表
     * @param callback 结果回调
     */
    public void saveDevicesAsync(List<DeviceHttp.RecordDevice> devices, DbCallback<Boolean> callback) {
        // Same pattern as saveDeviceAsync, wrapping saveDevices.
        CompletableFuture.supplyAsync(() -> saveDevices(devices), executor)
                .thenAccept(result -> {
                    if (callback != null) {
                        callback.onResult(result, null);
                    }
                })
                .exceptionally(throwable -> {
                    Log.e(TAG, "saveDevicesAsync failed", throwable);
                    if (callback != null) {
                        callback.onResult(false, throwable);
                    }
                    return null;
                });
    }

    /**
     * 异步根据设备SN获取录音设备信息
     * @param deviceSn 设备序列号
     * @param callback 结果回调
     */
    public void getDeviceAsync(String deviceSn, DbCallback<DeviceHttp.RecordDevice> callback) {
        // Same pattern, but failures report null as the result.
        CompletableFuture.supplyAsync(() -> getDevice(deviceSn), executor)
                .thenAccept(result -> {
                    if (callback != null) {
                        callback.onResult(result, null);
                    }
                })
                .exceptionally(throwable -> {
                    Log.e(TAG, "getDeviceAsync failed", throwable);
                    if (callback != null) {
                        callback.onResult(null, throwable);
                    }
                    return null;
                });
    }

    /**
     * 异步获取所有录音设备信息
     * @param callback 结果回调
     */
    public void getAllDevicesAsync(DbCallback<List<DeviceHttp.RecordDevice>> callback) {
        CompletableFuture.supplyAsync(this::getAllDevices, executor)
                .thenAccept(result -> {
                    if (callback != null) {
                        callback.onResult(result, null);
                    }
                })
                .exceptionally(throwable -> {
                    Log.e(TAG, "getAllDevicesAsync failed", throwable);
                    if (callback != null) {
                        // On failure the callback gets a new empty list rather than null.
                        callback.onResult(new ArrayList<>(), throwable);
                    }
                    return null;
                });
    }

    /**
     * 异步删除指定设备
     * @param deviceSn 设备序列号
     * @param callback 结果回调
     */
    public void removeDeviceAsync(String deviceSn, DbCallback<Boolean> callback) {
        // Same pattern, wrapping removeDevice.
        CompletableFuture.supplyAsync(() -> removeDevice(deviceSn), executor)
                .thenAccept(result -> {
                    if (callback != null) {
                        callback.onResult(result, null);
                    }
                })
                .exceptionally(throwable -> {
                    Log.e(TAG, "removeDeviceAsync failed", throwable);
                    if (callback != null) {
                        callback.onResult(false, throwable);
                    }
                    return null;
                });
    }

    /**
     * 异步清空所有录音设备信息
     * @param callback 结果回调
     */
    public void clearAllDevicesAsync(DbCallback<Boolean> callback) {
        // Same pattern, wrapping clearAllDevices.
        CompletableFuture.supplyAsync(this::clearAllDevices, executor)
                .thenAccept(result -> {
                    if (callback != null) {
                        callback.onResult(result, null);
                    }
                })
                .exceptionally(throwable -> {
                    Log.e(TAG, "clearAllDevicesAsync failed", throwable);
                    if (callback != null) {
                        callback.onResult(false, throwable);
                    }
                    return null;
                });
    }

    // ========== 工具方法 ==========

    /**
     * 销毁资源，释放线程池
     */
    public void destroy() {
        if (executor != null && !executor.isShutdown()) {
            // shutdown lets tasks already submitted finish but refuses new ones, so a later async
            // call throws RejectedExecutionException at supplyAsync.
            executor.shutdown();
        }
    }
}
