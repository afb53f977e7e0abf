/*
 * Turns file-sync callbacks for one file into "BluetoothFileTransfer" events whose event field is
 * init, progress, complete or error. Progress is rounded, kept from moving backwards and throttled
 * to one event per 500 ms, using the last reported progress and update time stored on the module,
 * so that state is shared with any other listener on the same module.
 */
package com.fenrivia.chinawisdom.jsi

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.zalneto.qhsdr.airecorderk.manager.BleWriteFileManager
import java.io.File
import java.util.Locale

class FileTransferListener(
    private val fileName: String,
    private val module: BluetoothModule,
    private val localPath: String
) : BleWriteFileManager.OnFileSyncListener {

    override fun onInit() {
        Log.d("BluetoothModule", "[BT] 文件传输初始化完成: $fileName")
        module.sendEvent("BluetoothFileTransfer", Arguments.createMap().apply {
            putString("event", "init")
            putString("fileName", fileName)
            putString("localPath", localPath)
        })
    }

    override fun onProgress(receivedSize: Long, totalSize: Long) {
        // 1. 计算精确百分比
        var rawProgress = if (totalSize > 0) (receivedSize.toDouble() / totalSize) * 100 else 0.0

        // 防止开头闪现 0.00
        // 如果进度在 0 到 0.01 之间，直接拔高到 0.01
        if (rawProgress > 0 && rawProgress < 0.01) {
            // For example, 1 of 100000 bytes is 0.001%, which is raised to 0.01 before rounding.
            rawProgress = 0.01
        }

        // 2. 处理 99.99% 问题 (归结为 100.0)
        var progress = if (rawProgress >= 100.0) 100.0 else String.format(Locale.US, "%.2f", rawProgress).toDouble()

        // 3. 防回退逻辑
        if (progress < module.lastReportedProgress && progress < 100.0) {
            // For example, a previous 40.5 and a new 40.3 report 40.5 again; 100 always passes.
            progress = module.lastReportedProgress
        } else {
            module.lastReportedProgress = progress
        }

        // ═══════════════════════════════════════════════════════════════════════
        // 4. 核心降频逻辑
        // 条件：如果距离上次更新不到 500ms，并且进度没有冲刺到完结(<99%)，直接丢弃！
        // ═══════════════════════════════════════════════════════════════════════
        val now = System.currentTimeMillis()
        // The stored progress was already updated above, so a dropped event still raises the
        // no-backward floor.
        if (now - module.lastProgressUpdateTime < 500L && progress < 99.0) {
            return
        }

        // 走到这里说明允许更新，记录最新时间
        module.lastProgressUpdateTime = now

        // 5. 发送事件
        module.sendEvent("BluetoothFileTransfer", Arguments.createMap().apply {
            putString("event", "progress")
            putString("fileName", fileName)
            // A raw 99.996 formats to "100.00" and is sent as 100.0.
            putDouble("progress", progress)
            putDouble("receivedBytes", receivedSize.toDouble())
            putDouble("totalBytes", totalSize.toDouble())
        })
    }
    override fun onFinish() {
        Log.d("BluetoothModule", "[BT] 文件传输完成: $fileName -> $localPath")

        val file = File(localPath)
        // Existence and size are only logged; the complete event is sent with success true
        // whatever they are.
        Log.d("BluetoothModule", "[BT] ✅ 文件验证: exists=${file.exists()}, size=${file.length()}")

        module.sendEvent("BluetoothFileTransfer", Arguments.createMap().apply {
            putString("event", "complete")
            putString("fileName", fileName)
            putString("localPath", localPath)
            putBoolean("success", true)
        })
    }

    override fun onError(error: String?) {
        Log.e("BluetoothModule", "[BT] 文件传输失败: $fileName, error: $error")
        module.sendEvent("BluetoothFileTransfer", Arguments.createMap().apply {
            putString("event", "error")
            putString("fileName", fileName)
            putString("error", error ?: "Unknown error")
            putBoolean("success", false)
        })
    }
}
