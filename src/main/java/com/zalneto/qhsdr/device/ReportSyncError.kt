/*
 * Passes the caught exception unchanged to the error callback.
 */
package com.zalneto.qhsdr.device

private suspend inline fun reportSyncError(onError: (Exception) -> Unit, e: Exception) {
    onError(e)
}
