/*
 * Runs the completion callback, then posts a fixed COMPLETE file-sync status.
 */
package com.zalneto.qhsdr.device

internal fun syncNextFileComplete(onComplete: () -> Unit) {
    onComplete()
    RecordFileManager.postFileSyncState(SyncFileStatus(0, SyncStatus.COMPLETE, 0, 0, 0, "", 0, 0, true))
}
