package com.zalneto.qhsdr.device

import com.qihoo.smartvox.device.util.logD
import com.qihoo.smartvox.device.util.logE
import com.zalneto.qhsdr.airecorderk.manager.BleWriteFileManager
import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession

/**
 * Both onFinish and onError move on to the next file, so one failed file does not stop the batch.
 */
class SyncNextFileListener(
    private val fileName: String,
    private val syncTask: SyncTask,
    private val sessionId: Int,
    private val fileSize: Long,
    private val session: DeviceSession,
    private val onError: (e: Exception) -> Unit,
    private val onComplete: () -> Unit,
    private val notDelete: Boolean,
) :
    BleWriteFileManager.OnFileSyncListener {

    override fun onInit() {
        // 文件同步初始化
        logD("BleWriteFileUtils初始化完成: $fileName")
        // Reset so a reused task reports progress from zero.
        syncTask.curLength = 0
        RecordFileManager.postFileSyncState(
            SyncFileStatus(
                sessionId, SyncStatus.START, 0, fileSize
            )
        )
    }

    override fun onProgress(fileIndex: Long, fileLen: Long) {
        // 直接更新当前任务的进度
        logD("BleWriteFileUtils同步进度: $fileName, $fileIndex/$fileLen")
        syncTask.curLength = fileIndex
        RecordFileManager.postFileSyncState(
            SyncFileStatus(
                sessionId, SyncStatus.PROGRESS, fileIndex, fileLen
            )
        )
    }

    override fun onFinish() {
        // 标记任务完成并触发下一个
        logD("BleWriteFileUtils同步完成: $fileName")
        syncTask.complete = true
        // Forced to fileSize so the task reads as full even if the last onProgress was lower.
        syncTask.curLength = fileSize
        RecordFileManager.postFileSyncState(
            SyncFileStatus(
                sessionId, SyncStatus.COMPLETE, fileSize, fileSize,
                0, null, 0, 0, false
            )
        )
        RecordFileManager.syncNextFile(session, onError, onComplete, notDelete)
    }

    /**
     * The onError callback is not invoked here; the failure is recorded on the task and posted as
     * ERROR with the bytes reached so far.
     */
    override fun onError(error: String) {
        logE("BleWriteFileUtils同步失败: $fileName, 错误: $error")
        syncTask.error = true
        syncTask.errorCode = -1
        syncTask.errorMsg = error
        // 通知调用方当前文件同步失败
        RecordFileManager.postFileSyncState(
            SyncFileStatus(
                sessionId,
                SyncStatus.ERROR,
                syncTask.curLength,
                fileSize,
                -1,
                error
            )
        )
        // 继续同步下一个文件
        RecordFileManager.syncNextFile(session, onError, onComplete, notDelete)
    }
}
