/*
 * Receives a file that a device session streams in chunks, appends each chunk to a local file, and
 * reports init, progress, finish and error through a listener. startSync checks its inputs, resets
 * the state, stores the listener under the file name plus a millisecond timestamp, and asks the
 * session for data by the plain name. After that, write appends the chunks, and finish or error
 * clears the listener entry and resets. All state is static, so one transfer is tracked at a time.
 * isSyncing() treats a sync with no write for over 5000 ms as ended. reset keeps the last path and
 * byte count for getFilePath and getReceivedBytes.
 */
package com.zalneto.qhsdr.airecorderk.manager;

import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession;
import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BleWriteFileManager {
    private static String filePath;
    /**
     * Expected total size from the caller; when it is 0, write appends but never reports progress.
     */
    private static long fileLen;
    /**
     * Bytes appended since startSync; reset copies a positive value into lastFileIndex before
     * zeroing it.
     */
    private static long fileIndex;

    /**
     * Highest percent already reported, truncated to an int, so with fileLen 1000 a write reaching
     * 125 bytes (12.5) notifies and stores 12, and reaching 128 bytes (12.8) notifies again.
     */
    private static int lastPrecent;
    private static String originalFileName;
    /**
     * Timestamped key into listenerMap for the running transfer; finish and error look up their
     * callback by it.
     */
    private static String currentFileName;
    /**
     * Read only by write's uninitialized-path branch; progress, finish and error callbacks come
     * from listenerMap instead.
     */
    private static OnFileSyncListener listener;
    // 保存最后一次同步信息
    private static String lastFilePath;
    private static long lastFileIndex;
    // 使用Map来管理多个回调，key为带时间戳的文件名
    private static final Map<String, OnFileSyncListener> listenerMap = new HashMap<>();
    // 标志位，标识当前是否正在进行文件同步
    private static boolean isSyncing = false;
    // 最后一次写入时间（用于超时检测）
    private static long lastWriteTime = 0;

    public static void startSync(DeviceSession deviceSession, String fileName, String filePath, long fileLen, OnFileSyncListener listener) {
        // Goes through isSyncing(), so a sync idle for over 5000 ms no longer blocks a new one.
        // Each rejection below calls onError and leaves the state untouched.
        if (BleWriteFileManager.isSyncing()) {
            Log.w("BleWriteFileManager", "另一个文件正在同步中，无法启动新的同步任务");
            if (listener != null) {
                listener.onError("另一个文件正在同步中");
            }
            return;
        }
        if (deviceSession == null) {
            Log.e("BleWriteFileManager", "设备会话为空");
            if (listener != null) {
                listener.onError("设备会话为空");
            }
            return;
        }
        if (filePath == null || filePath.isEmpty()) {
            Log.e("BleWriteFileManager", "文件路径不能为空");
            if (listener != null) {
                listener.onError("文件路径不能为空");
            }
            return;
        }
        if (fileName == null || fileName.isEmpty()) {
            Log.e("BleWriteFileManager", "文件名不能为空");
            if (listener != null) {
                listener.onError("文件名不能为空");
            }
            return;
        }
        synchronized (mapLock) {
            // reset may first save the previous transfer's path and byte count, and the next two
            // lines then discard that backup, so getFilePath and getReceivedBytes stop reporting
            // it.
            BleWriteFileManager.reset();
            // 清空上次保存的同步信息
            lastFilePath = null;
            lastFileIndex = 0;
            isSyncing = true;  // 立即设置为同步中状态
            lastWriteTime = System.currentTimeMillis();  // 记录开始时间

            // The timestamp keeps keys distinct when the same name is synced twice; name "a" at
            // time 123 gives key "a_123".
            String blefileName = fileName+ "_" + System.currentTimeMillis();
            BleWriteFileManager.currentFileName = blefileName;
            BleWriteFileManager.originalFileName = fileName;
            BleWriteFileManager.filePath = filePath;
            BleWriteFileManager.fileIndex = 0;
            BleWriteFileManager.fileLen = fileLen;
            if (listener != null) {
                Log.e("BleWriteFileManager", "绑定回调函数: " + fileName+" -> key: " + blefileName);
                listenerMap.put(blefileName, listener);  // 字典放入
            } else {
                Log.e("BleWriteFileManager", "绑定回调函数-空的: " + fileName);
            }
        }
        BleWriteFileManager.listener = listener;
        BleWriteFileManager.lastPrecent = 0;

        Log.i("BleWriteFileManager", "开始文件同步: " + fileName+" -> "+filePath+" (大小: " + fileLen + ")");
        // 请求文件数据 - 使用原始文件名，不是带时间戳的currentFileName
        if (deviceSession != null) {
            // The device is asked for the plain name, while callbacks are keyed by the timestamped
            // name.
            deviceSession.requestFileData(fileName);
        } else {
            Log.w("BleWriteFileManager", "DeviceSession为空，无法请求文件数据");
        }
        // 回调函数 - 使用带时间戳的key
        OnFileSyncListener initListener;
        synchronized (mapLock) {
            // onInit fires only when a listener was registered under the new key.
            initListener = listenerMap.get(currentFileName);
        }
        if (initListener != null) {
            initListener.onInit();
        }
    }

    public static void write(byte[] fileData) {
        
        // Refreshed before any check, so even empty or rejected chunks keep isSyncing() from
        // timing out.
        lastWriteTime = System.currentTimeMillis();  // 更新最后写入时间
        
        if (fileData == null || fileData.length == 0) {
            return;
        }
        // 检查是否已正确初始化（是否调用过startSync）
        if (!isSyncing) {
            Log.e("BleWriteFileManager", "当前没有进行同步，请先调用startSync()方法");
            return;
        }
        // 检查文件路径是否已初始化
        if (filePath == null || filePath.isEmpty()) {
            Log.e("BleWriteFileManager", "文件路径未初始化，请先调用startSync()方法");
            if (listener != null) {
                listener.onError("文件路径未初始化");
            }
            return;
        }

        // 已经写完时仅记录警告
        if (fileLen > 0 && fileIndex >= fileLen) {
            Log.w("BleWriteFileManager", "文件已接收完成，忽略额外数据。当前: " + fileIndex + ", 总大小: " + fileLen);
        }

        FileOutputStream fos = null;
        try {
            // 以追加模式打开文件
            fos = new FileOutputStream(filePath, true);
            fos.write(fileData, 0, fileData.length);
            fileIndex += fileData.length;
            // 计算并通知进度
            if (fileLen != 0) {
                double calculatedPrecent = (((fileIndex * 100.0) / fileLen));

                // Rounds to two decimals. Locale.US keeps '.' as the separator so parseDouble
                // accepts it; 333 of 1000 bytes gives "33.30" and then 33.3.
                String formattedPercent = String.format(Locale.US, "%.2f", calculatedPrecent);
                double precent = Double.parseDouble(formattedPercent);

                // 确保进度不超过100%
                if (precent > 100) {
                    Log.w("BleWriteFileManager", "进度计算超过100%，已修正为100%");
                    precent = 100.0;
                }

                if (precent > lastPrecent) {
                    lastPrecent = (int) precent;

                    // 使用带时间戳的key获取回调
                    OnFileSyncListener listener;
                    synchronized (mapLock) {
                        listener = listenerMap.get(currentFileName);
                    }
                    if (listener != null) {
                        // 传递原始数值
                        listener.onProgress(fileIndex, fileLen);
                    }else{
                        Log.e("BleWriteFileManager", "文件同步进度-错误-进度丢失");
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // error() resets the state, so later chunks are rejected by the isSyncing check.
            error("写入文件失败: " + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void finish() {
        Log.e("BleWriteFileManager", "从Map中读取回调并判空");
        //文件同步到磁盘

        if (filePath != null && !filePath.isEmpty()) {
            try {
                File file = new File(filePath);
                if (file.exists()) {
                    FileInputStream fis = new FileInputStream(file);
                    // Forces the written bytes to storage through the file descriptor; a failure
                    // here is only logged and completion continues.
                    fis.getFD().sync();
                    fis.close();
                    Log.i("BleWriteFileManager", "✅ 文件已同步到磁盘: " + filePath + ", size=" + file.length());
                }
            } catch (Exception e) {
                Log.w("BleWriteFileManager", "文件同步警告: " + e.getMessage());
            }
        }
        
        // reset() runs only when a listener is found. Otherwise isSyncing stays true until the
        // timeout clears it. The entry is cleared and the state reset before the callback, which
        // may start the next file's sync.
        synchronized (mapLock) {
            OnFileSyncListener listener = listenerMap.get(currentFileName);
            Log.e("BleWriteFileManager", "重置回调函数: " + currentFileName);
            listenerMap.put(currentFileName, null);  // 字典清空
            if (listener != null) {
                Log.e("BleWriteFileManager", "文件同步完成");
                reset();
                listener.onFinish();
            } else {
                Log.e("BleWriteFileManager", "文件同步完成-回调是空的");
            }
        }
    }

    public static void error(String error) {
        // Unlike finish, this resets even when no listener is found, and the callback runs after
        // the reset while mapLock is still held.
        synchronized (mapLock) {
            OnFileSyncListener listener = listenerMap.get(currentFileName);
            Log.e("BleWriteFileManager", "重置回调函数: " + currentFileName);
            listenerMap.put(currentFileName, null);  // 字典清空
            reset();
            if (listener != null) {
                listener.onError(error);
            }
        }
    }

    /**
     * 重置状态（会保存最后同步信息）
     */
    public static void reset() {
        // 保存最后同步信息
        if (BleWriteFileManager.filePath != null && BleWriteFileManager.fileIndex > 0) {
            // Kept only when some bytes were written, so a transfer that received nothing leaves
            // the earlier backup in place.
            lastFilePath = BleWriteFileManager.filePath;
            lastFileIndex = BleWriteFileManager.fileIndex;
            Log.i("BleWriteFileManager", "保存备份状态: path=" + lastFilePath + ", bytes=" + lastFileIndex);
        }

        // originalFileName is not cleared, but getSyncingFileName hides it once this flag is
        // false.
        isSyncing = false;
        BleWriteFileManager.filePath = null;
        BleWriteFileManager.fileLen = 0;
        BleWriteFileManager.fileIndex = 0;
        BleWriteFileManager.listener = null;
        BleWriteFileManager.lastPrecent = 0;

        synchronized (mapLock) {
            if (BleWriteFileManager.currentFileName != null) {
                listenerMap.remove(BleWriteFileManager.currentFileName);
            }
        }

        BleWriteFileManager.currentFileName = null;
        Log.i("BleWriteFileManager", "状态已重置");
    }

    public interface OnFileSyncListener {
        void onInit();

        void onProgress(long precent, long total);

        void onFinish();

        void onError(String error);
    }

    /**
     * Guards listenerMap only; the other static fields are read and written outside it.
     */
    private static final Object mapLock = new Object();
    /**
     * 根据文件名查找回调函数
     */
    public static OnFileSyncListener getListener(String fileName) {
        synchronized (mapLock) {
            // Returns null both for an unknown key and for one that finish left mapped to null.
            return listenerMap.get(fileName);
        }
    }
    /**
     * 清除所有回调监听器
     */
    public static void clearAllListeners() {
        synchronized (mapLock) {
            listenerMap.clear();
        }
        Log.i("BleWriteFileManager", "已清除所有回调监听器");
    }
    /**
     * 获取当前正在处理的文件名
     */
    public static String getCurrentFileName() {
        return currentFileName;
    }

    /**
     * 检查是否已初始化并准备好写入
     */
    public static boolean isInitialized() {
        return filePath != null && !filePath.isEmpty();
    }

    /**
     * 检查是否正在进行文件同步
     * @return true表示正在同步
     */
    public static boolean isSyncing() {
        if (!isSyncing) {
            return false;
        }
        // 检查是否超时（5秒没有写入且isSyncing为true）
        if (System.currentTimeMillis() - lastWriteTime > 5000) {
            // Clearing the flag here is a side effect: if the last write was 6000 ms ago this
            // returns false, and write then drops later chunks.
            isSyncing = false;
        }
        return isSyncing;
    }

    /**
     * 获取当前文件同步进度（仅同步中有数据）
     * @return long[] {received, total}，如果不在同步状态返回null
     */
    public static long[] getCurrentProgress() {
        // Reads the raw flag, so a sync past the 5000 ms timeout still counts until isSyncing() is
        // called.
        if (isSyncing && currentFileName != null) {
            return new long[]{fileIndex, fileLen};
        }
        return null;
    }

    /**
     * 获取最后一次已知进度
     * @return long[] {received, total}，没有任何记录时返回null
     */
    public static long[] getLastKnownProgress() {
        // After reset all three are cleared, so this returns null and never falls back to the
        // saved lastFileIndex.
        if (currentFileName != null || fileIndex != 0 || fileLen != 0) {
            return new long[]{fileIndex, fileLen};
        }
        return null;
    }

    /**
     * 获取最后一次已知的文件名
     */
    public static String getLastKnownFileName() {
        return currentFileName;
    }

    /**
     * 获取当前正在同步的文件原始名称
     * @return 原始文件名，如果不在同步状态返回null
     */
    public static String getSyncingFileName() {
        return isSyncing ? originalFileName : null;
    }

    /**
     * 获取当前文件路径，当前路径为空时返回备份路径
     * @return 文件路径，如果没有备份返回null
     */
    public static String getFilePath() {
        // Falls back to the path saved by reset, so a caller can still find the file after finish
        // or error.
        String path = filePath;
        if (path != null) {
            Log.i("BleWriteFileManager", "🔍 getFilePath: 返回当前值 filePath=" + path);
        } else {
            path = lastFilePath;
            Log.i("BleWriteFileManager", "🔍 getFilePath: filePath=null, 返回备份值 lastFilePath=" + path);
        }
        
        // 验证文件是否真实存在
        if (path != null) {
            File file = new File(path);
            Log.i("BleWriteFileManager", "🔍 getFilePath: 文件存在=" + file.exists() + ", 大小=" + file.length());
        }
        
        return path;
    }

    /**
     * 获取已接收字节数
     * @return 已接收字节数
     */
    public static long getReceivedBytes() {
        // After reset fileIndex is 0, so this returns the saved count, for example 2048 after a
        // finished 2048-byte transfer.
        return fileIndex > 0 ? fileIndex : lastFileIndex;
    }
}
