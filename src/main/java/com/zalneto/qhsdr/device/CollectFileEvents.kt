/*
 * Subscribes to the device session's file event stream and passes each event to a
 * FileEventCollector built from the sync task and callbacks.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession
import com.zalneto.qhsdr.model.response.FileFooterResponse
import java.util.concurrent.atomic.AtomicLong

private suspend inline fun collectFileEvents(
    deviceSession: DeviceSession,
    syncingTask: SyncTask,
    noinline onError: (Exception) -> Unit,
    lastProgressRef: AtomicLong,
    noinline progressCallback: (progressMs: Long, totalBytes: Long) -> Unit,
    noinline completeCallback: (FileFooterResponse) -> Unit
)
/** 파일 전송 이벤트 수집 */
{
    // collect suspends until the fileEvents flow ends or this coroutine is cancelled, so the
    // caller waits through the whole transfer.
    deviceSession.fileEvents.collect(
        FileEventCollector(syncingTask, onError, lastProgressRef, progressCallback, completeCallback)
    )
}
