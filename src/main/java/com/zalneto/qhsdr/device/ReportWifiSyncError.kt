/*
 * Delivers a wifi sync error to its callback on RecordFileManager's uiScope.
 */
package com.zalneto.qhsdr.device

import kotlinx.coroutines.launch

/**
 * 在uiScope中回调wifi同步错误
 */
internal fun reportWifiSyncError(onError: (e: Exception) -> Unit, e: Exception) {
    RecordFileManager.uiScope.launch {
        onError(e)
    }
}
