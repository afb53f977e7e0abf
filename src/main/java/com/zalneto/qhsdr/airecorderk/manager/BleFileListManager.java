/*
 * Collects a device's file list, which arrives in pages, for one request at a time held in static
 * state shared by all callers. getFileListWithSize marks a sync as active, starts a fresh buffer,
 * starts a background checker thread and asks the session for the list. Each page passed to
 * handleFileListPageWithSize is appended and refreshes the last-receive time. The request
 * completes when a page holds fewer than ten items or when 800 ms pass with no page, and a copy of
 * the collected items is then posted to the main thread. handleError ends the request early.
 */
package com.zalneto.qhsdr.airecorderk.manager;

import android.os.Handler;
import android.os.Looper;

import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession;
import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * BLE文件列表管理器
 * <p>
 * 功能描述：
 * 1. 管理BLE文件传输场景下的文件列表操作
 * 2. 支持分页请求文件列表
 * 3. 处理文件列表结果和错误
 * 4. 支持文件列表获取（包含文件大小信息）
 * 5. 统一的日志记录和状态管理
 * <p>
 * 使用场景：
 * - 获取设备存储的文件列表
 * - 获取包含文件大小信息的文件列表
 */
public class BleFileListManager {

    private static final String TAG = "BleFileListManager";
    /**
     * A page of exactly this size means more may follow. For 23 files sent as pages of 10, 10 and
     * 3, the 3-item page completes at once; if the last page holds 10 items, completion waits for
     * the 800 ms silence instead.
     */
    private static final int PAGE_SIZE = 10; // 每页文件数量
    /**
     * Silence limit counted from the request and then from each page; also used to treat a stuck
     * sync as abandoned.
     */
    private static final long PAGE_TIMEOUT_MS = 800L; // 分页超时时间
    private static OnFileListWithSizeListener listenerWithSize; // 带文件大小的监听器
    private static List<FileItem> fileListWithSize = new ArrayList<>(); // 带文件大小的列表
    private static boolean isSync = false; // 是否正在同步
    /**
     * Zero means no request is running; resetState sets it back to zero.
     */
    private static long lastReceiveTime = 0; // 最后一次接收数据时间（毫秒）
    /**
     * Polls for silence in the background; each new request replaces it.
     */
    private static Thread timeoutThread = null; // 超时检测线程
    /**
     * Lets success reach the listener on the main thread even when completion runs on the checker
     * thread.
     */
    private static Handler timeoutHandler = new Handler(Looper.getMainLooper()); // 用于主线程回调的Handler

    /**
     * 文件项数据类 - 包含文件大小信息
     */
    public static class FileItem {
        private String fileName;
        private long fileSize;
        /**
         * Stays 0 when the two-argument constructor is used.
         */
        private int fileDuration = 0;


        public FileItem(String fileName, long fileSize) {
            this.fileName = fileName;
            this.fileSize = fileSize;
        }

        public FileItem(String fileName, long fileSize, int fileDuration) {
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.fileDuration = fileDuration;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public long getFileSize() {
            return fileSize;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        public int getFileDuration() {
            return fileDuration;
        }

        @Override
        public String toString() {
            return "FileItem{" +
                    "fileName='" + fileName + '\'' +
                    ", fileSize=" + fileSize +
                    ", fileDuration=" + fileDuration +
                    '}';
        }
    }

    /**
     * 获取带文件大小的文件列表回调接口
     */
    public interface OnFileListWithSizeListener {
        /**
         * 获取成功回调
         *
         * @param fileList 文件列表（包含文件大小信息）
         */
        void onSuccess(List<FileItem> fileList);

        /**
         * 获取失败回调
         *
         * @param error 错误信息
         */
        void onError(String error);
    }


    /**
     * 获取文件列表（包含文件大小）
     *
     * @param deviceSession DeviceSession实例
     * @param listener 结果回调
     */
    public static void getFileListWithSize(DeviceSession deviceSession, OnFileListWithSizeListener listener) {
        // A null session fails at once through onError without touching the shared state.
        if (deviceSession == null) {
            Log.e(TAG, "DeviceSession不能为空");
            if (listener != null) {
                listener.onError("DeviceSession不能为空");
            }
            return;
        }

        // 检查并处理超时情况
        if (lastReceiveTime != 0) {
            // A sync whose start or last page is more than 800 ms old is treated as dead, so a new
            // request can take over even if completion never ran.
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastReceiveTime > PAGE_TIMEOUT_MS) {
                isSync = false;
            }
        }

        // A call made while a sync is still active is dropped without any callback, so its
        // listener never hears back.
        if (isSync) {
            Log.e(TAG, "正在同步中，请勿重复操作");
            return;
        }
        isSync = true;

        // 设置内部回调
        listenerWithSize = listener;
        // 清空文件列表
        fileListWithSize = new ArrayList<>();
        Log.i(TAG, "=== 开始获取文件列表（带文件大小） ===");
        // Starting the clock here gives the device 800 ms to send its first page.
        lastReceiveTime = System.currentTimeMillis();

        // 启动超时检测线程
        startTimeoutCheck();

        // 发送文件列表请求
        try {
            deviceSession.requestFileList();
            Log.i(TAG, "文件列表请求已发送");
        } catch (Exception e) {
            Log.e(TAG, "发送文件列表请求失败: " + e.getMessage());
            // handleError resets the shared state, which also interrupts the checker thread that
            // was just started.
            handleError("发送文件列表请求失败");
        }
    }

    /**
     * 启动超时检测线程
     */
    private static void startTimeoutCheck() {
        // 停止之前的超时线程
        if (timeoutThread != null && timeoutThread.isAlive()) {
            // The old checker exits through its InterruptedException branch instead of timing the
            // new request.
            timeoutThread.interrupt();
        }

        timeoutThread = new Thread(() -> {
            // With a check every 200 ms, silence is noticed somewhere between 800 and about 1000
            // ms after the last page.
            while (isSync) {
                try {
                    Thread.sleep(200); // 每200毫秒检查一次
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastReceiveTime > PAGE_TIMEOUT_MS) {
                        Log.i(TAG, "超时触发，当前文件数量: " + fileListWithSize.size());
                        // Here completion runs on the checker thread; resetState interrupts this
                        // same thread, which then returns.
                        completeFileListRequest();
                        return;
                    }
                } catch (InterruptedException e) {
                    Log.i(TAG, "超时检查线程被中断");
                    return;
                }
            }
            Log.i(TAG, "获取文件列表计时器结束");
        });
        timeoutThread.start();
    }


    /**
     * 处理文件列表数据（带文件大小）
     *
     * @param fileList 文件列表（包含文件大小信息）
     */
    public static void handleFileListPageWithSize(List<FileItem> fileList) {
        // Pages that arrive while no request is active, for example after completion or an error,
        // are dropped.
        if (!isSync) {
            Log.w(TAG, "收到文件列表数据但当前状态不正确: " + isSync);
            return;
        }

        if (fileList == null) {
            Log.w(TAG, "收到空的文件列表数据");
            // A null page counts as an empty page, which is shorter than PAGE_SIZE and so ends the
            // request.
            fileList = new ArrayList<>();
        }

        int pageCount = fileList.size();
        Log.i(TAG, "收到文件列表页面数据（带文件大小），文件数量: " + pageCount);

        // 更新最后接收时间
        lastReceiveTime = System.currentTimeMillis();

        // 添加到列表
        fileListWithSize.addAll(fileList);
        Log.d(TAG, "当前累计文件数量: " + fileListWithSize.size());

        // 检查是否是最后一页
        // 如果当前页文件数量小于PAGE_SIZE，说明是最后一页
        if (pageCount < PAGE_SIZE) {
            Log.i(TAG, "文件列表获取完成，总文件数量: " + fileListWithSize.size());
            completeFileListRequest();
        } else {
            // A full page only refreshes the clock, and the next page or the 800 ms silence
            // decides when the request completes.
            Log.d(TAG, "可能还有更多文件页面，重置分页超时计时器");
        }
    }


    /**
     * 完成文件列表请求
     */
    private static void completeFileListRequest() {
        // 使用synchronized防止并发调用
        synchronized (BleFileListManager.class) {
            // 再次检查状态，防止重复处理
            if (!isSync) {
                // The page handler and the checker thread can both get here; the first resets
                // isSync, so the second returns without a second callback.
                Log.w(TAG, "completeFileListRequest 被调用但状态已重置，忽略");
                return;
            }

            Log.i(TAG, "=== 文件列表获取完成 ===");
            Log.i(TAG, "最终文件数量: " + fileListWithSize.size());

            // 创建列表副本并保存回调引用
            List<FileItem> resultList = new ArrayList<>(fileListWithSize);
            // The copy is taken before resetState because resetState clears the shared buffer in
            // place.
            OnFileListWithSizeListener callback = listenerWithSize;

            // 立即清空状态
            resetState();

            // 通知成功（在主线程中执行回调）
            if (callback != null) {
                // onSuccess runs on the main thread whichever thread completed the request.
                timeoutHandler.post(() -> {
                    callback.onSuccess(resultList);
                });
            }
        }
    }

    /**
     * 重置状态
     */
    private static void resetState() {
        listenerWithSize = null;
        // Cleared in place; getFileListWithSize makes a new list for each request.
        fileListWithSize.clear();
        isSync = false;
        lastReceiveTime = 0;


        // 停止可能存在的超时线程
        if (timeoutThread != null && timeoutThread.isAlive()) {
            timeoutThread.interrupt();
            timeoutThread = null;
        }
    }


    /**
     * 错误处理（带文件大小）
     *
     * @param errorMessage 错误信息
     */
    public static void handleError(String errorMessage) {
        Log.e(TAG, "文件列表操作错误: " + errorMessage + ", 当前状态: " + errorMessage);

        // 保存回调引用
        OnFileListWithSizeListener callback = listenerWithSize;

        // 重置状态
        resetState();

        // 通知错误
        if (callback != null) {
            // onError runs on the caller's thread, unlike onSuccess, and any pages already
            // collected have been discarded by resetState.
            callback.onError(errorMessage);
        }
    }

}
