/*
 * Calls the given completion callback immediately; nothing else happens.
 */
package com.zalneto.qhsdr.device

private suspend fun RecordFileManager.onWifiSyncServiceComplete(onComplete: () -> Unit) {
    onComplete()
}
