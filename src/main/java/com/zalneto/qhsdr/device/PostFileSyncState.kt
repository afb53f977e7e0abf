/*
 * Notifies syncFileListener of the status; skipped when no listener is set.
 */
package com.zalneto.qhsdr.device

private suspend fun RecordFileManager.postFileSyncState(status: SyncFileStatus) {
    syncFileListener?.onFileSyncStatusChanged(status)
}
