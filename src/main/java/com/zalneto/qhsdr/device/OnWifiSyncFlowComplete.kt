/*
 * Invokes the supplied completion callback directly, with no other work.
 */
package com.zalneto.qhsdr.device

private suspend fun RecordFileManager.onWifiSyncFlowComplete(onComplete: () -> Unit) {
    onComplete()
}
