/*
 * Turns a fetched session list into sync tasks queued on RecordFileManager, then reports the
 * session as ready.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession
import com.zalneto.qhsdr.model.response.FileInfo
import com.zalneto.qhsdr.model.response.SessionListResponse
import kotlinx.coroutines.launch

private inline fun startSyncAll(
    onFetched: ((SessionListResponse) -> List<FileInfo>)?,
    response: SessionListResponse,
    noinline onComplete: (DeviceSession) -> Unit,
    session: DeviceSession
) {
    // Without onFetched, every response item is queued; otherwise only the list it returns.
    val items = onFetched?.invoke(response) ?: response.item
    // This returns before any task is added; onComplete runs only after addAll, inside scope.
    RecordFileManager.scope.launch {
        RecordFileManager.syncingFileList.addAll(
            items.map {
                SyncTask(
                    it,
                    RecordFileManager.getCachedFileLength(it),
                    false
                )
            }
        )
        onComplete(session)
    }
}
