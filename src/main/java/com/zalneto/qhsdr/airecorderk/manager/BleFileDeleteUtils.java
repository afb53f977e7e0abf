/*
 * Tracks pending file deletions on a device in a shared concurrent map keyed by file name, so any
 * number of different files can be deleted at once but the same name only once at a time.
 * deleteFile stores an entry, arms a 1300 ms timeout on the main looper and sends the command
 * through the session. The outcome arrives later through handleDeleteResult or handleError, or the
 * timeout fires first. Whichever path still finds the entry cancels the pending timer, removes the
 * entry and tells the listener, so a later arrival for that name is only logged.
 */
package com.zalneto.qhsdr.airecorderk.manager;

import android.os.Handler;
import android.os.Looper;

import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession;
import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.utils.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BLE文件删除工具类
 * <p>
 * 功能描述：
 * 1. 提供设备文件删除操作的统一管理
 * 2. 支持DeviceSession架构的文件删除
 * 3. 支持并发删除多个文件
 * 4. 提供超时机制和结果回调
 * 5. 统一的日志记录和状态管理
 */
public class BleFileDeleteUtils {

    private static final String TAG = "BleFileDeleteUtils";
    /**
     * A reply that arrives after 1300 ms finds no entry and is ignored, even if the device did
     * delete the file.
     */
    private static final long OPERATION_TIMEOUT_MS = 1300L; // 删除操作超时时间

    // 静态成员变量 - 存储多个文件的删除操作
    private static final Map<String, DeleteOperation> deleteOperations = new ConcurrentHashMap<>();
    /**
     * Timeout tasks run on the main thread, so a timeout error reaches the listener there;
     * handleDeleteResult and handleError call the listener on whatever thread calls them.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    // 删除操作信息内部类
    private static class DeleteOperation {
        OnFileDeleteListener listener;
        /**
         * Kept so a result or an error can cancel the pending timeout; set to null once cancelled.
         */
        Runnable timeoutRunnable;
        DeviceSession deviceSession;

        DeleteOperation(OnFileDeleteListener listener, DeviceSession deviceSession) {
            this.listener = listener;
            this.deviceSession = deviceSession;
        }
    }

    /**
     * 文件删除结果回调接口
     */
    public interface OnFileDeleteListener {
        /**
         * 删除开始回调
         */
        void onStart();

        /**
         * 删除成功回调
         *
         * @param fileName 文件名
         */
        void onSuccess(String fileName);

        /**
         * 删除失败/超时回调
         *
         * @param error 错误信息
         */
        void onError(String error);
    }

    /**
     * 删除指定文件
     * 支持多个文件并发删除，每个文件有独立的回调和超时机制
     *
     * @param fileName 要删除的文件名
     * @param listener 删除结果回调
     */
    public static void deleteFile(DeviceSession deviceSession, String fileName, OnFileDeleteListener listener) {
        // Rejected arguments are reported through onError before any map entry is made, so nothing
        // is left to clean up.
        if (deviceSession == null) {
            Log.e(TAG, "DeviceSession不能为空");
            if (listener != null) {
                listener.onError("DeviceSession不能为空");
            }
            return;
        }

        if (fileName == null || fileName.isEmpty()) {
            Log.e(TAG, "文件名不能为空");
            if (listener != null) {
                listener.onError("文件名不能为空");
            }
            return;
        }
        
        // 检查该文件是否已经在删除中
        if (deleteOperations.containsKey(fileName)) {
            // A second call for a name still in the map is refused without touching the first
            // operation's timer or listener.
            Log.w(TAG, "文件 " + fileName + " 的删除操作正在进行中，请稍后再试");
            if (listener != null) {
                listener.onError("文件删除操作正在进行中，请稍后再试");
            }
            return;
        }
        
        // 使用文件名作为key存储删除操作
        deleteOperations.put(fileName, new DeleteOperation(listener, deviceSession));

        Log.i(TAG, "=== 开始删除文件流程 ===");
        Log.i(TAG, "文件名: " + fileName + ", 当前并发删除数: " + deleteOperations.size());

        // 1. 通知开始删除
        if (listener != null) {
            // The entry is already in the map, which startTimeout needs in order to attach its
            // timer, and the timer is armed before sending so that a send failure can cancel it
            // through handleError.
            listener.onStart();
        }

        // 2. 启动超时监控
        startTimeout(fileName, "删除文件");

        // 3. 发送删除指令
        sendDeleteFileCommand(deviceSession, fileName);
    }

    /**
     * 发送删除文件指令
     *
     * @param fileName 文件名
     */
    private static void sendDeleteFileCommand(DeviceSession deviceSession, String fileName) {
        // A throw from the session becomes handleError, which ends the operation at once instead
        // of after the timeout.
        try {
            Log.i(TAG, "发送删除文件指令，文件名: " + fileName);
            deviceSession.deleteFile(fileName);
        } catch (Exception e) {
            Log.e(TAG, "发送删除文件指令失败: " + e.getMessage());
            handleError(fileName, "发送删除文件指令失败: " + e.getMessage());
        }
    }

    /**
     * 处理删除结果
     *
     * @param fileName 文件名
     * @param success  是否删除成功
     */
    public static void handleDeleteResult(String fileName, boolean success) {
        Log.i(TAG, "文件删除结果: 文件名=" + fileName + ", " + (success ? "成功" : "失败"));

        // The lookup needs the exact string used as the key in deleteFile.
        DeleteOperation operation = deleteOperations.get(fileName);
        // No entry means the timeout already fired or an error closed the operation, so the late
        // result is dropped.
        if (operation == null) {
            Log.w(TAG, "收到文件 " + fileName + " 的删除结果，但找不到对应的删除操作，可能已超时或被取消");
            return;
        }

        // 清除超时计时器
        if (operation.timeoutRunnable != null) {
            // Without this, the old timer could fire after a new deletion of the same name has
            // been registered and end that one early.
            mainHandler.removeCallbacks(operation.timeoutRunnable);
            operation.timeoutRunnable = null;
        }

        // 清除删除操作
        deleteOperations.remove(fileName);

        // 通知删除完成
        if (operation.listener != null) {
            // A false result gives a fixed message; no reason from the device is passed on.
            if (success) {
                Log.i(TAG, "文件删除成功: " + fileName);
                operation.listener.onSuccess(fileName);
            } else {
                Log.e(TAG, "文件删除失败: " + fileName + "，可能文件名不正确或文件不存在");
                operation.listener.onError("文件删除失败，可能文件名不正确或文件不存在");
            }
        } else {
            Log.w(TAG, "文件 " + fileName + " 删除完成，但回调listener为null");
        }
    }

    /**
     * 处理删除错误
     *
     * @param fileName     文件名
     * @param errorMessage 错误信息
     */
    public static void handleError(String fileName, String errorMessage) {
        Log.e(TAG, "文件删除操作错误: 文件=" + fileName + ", 错误=" + errorMessage);

        // Public so the session side can end a deletion with its own message; it follows the same
        // cancel, remove, notify order as handleDeleteResult.
        DeleteOperation operation = deleteOperations.get(fileName);
        if (operation == null) {
            Log.w(TAG, "处理错误时找不到文件 " + fileName + " 的删除操作");
            return;
        }

        // 清除超时计时器
        if (operation.timeoutRunnable != null) {
            mainHandler.removeCallbacks(operation.timeoutRunnable);
            operation.timeoutRunnable = null;
        }

        // 清除删除操作
        deleteOperations.remove(fileName);

        // 通知删除错误
        if (operation.listener != null) {
            operation.listener.onError(errorMessage);
        }
    }

    /**
     * 启动超时监控
     */
    private static void startTimeout(String fileName, String operationName) {
        // 获取删除操作
        DeleteOperation operation = deleteOperations.get(fileName);
        // deleteFile stores the entry before calling this, so this branch only logs and arms no
        // timer.
        if (operation == null) {
            Log.w(TAG, "启动超时机制时找不到文件 " + fileName + " 的删除操作");
            return;
        }

        // 创建超时任务
        operation.timeoutRunnable = () -> {
            Log.e(TAG, operationName + " 操作超时（" + OPERATION_TIMEOUT_MS + "ms）: " + fileName);
            // The map is checked again because a result or error may have removed the entry just
            // before this ran.
            DeleteOperation op = deleteOperations.get(fileName);
            if (op != null) {
                deleteOperations.remove(fileName);
                if (op.listener != null) {
                    op.listener.onError(operationName + " 操作超时");
                }
            }
        };

        // 启动超时任务
        mainHandler.postDelayed(operation.timeoutRunnable, OPERATION_TIMEOUT_MS);

        Log.i(TAG, "启动 " + operationName + " 操作超时机制: " + fileName + "，超时时间：" + OPERATION_TIMEOUT_MS + "ms");
    }
}
