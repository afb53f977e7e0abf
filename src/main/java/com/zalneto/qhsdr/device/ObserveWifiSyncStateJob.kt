/*
 * Passes each wifiSyncStateFlow value to the observer while collection runs.
 */
package com.zalneto.qhsdr.device

import androidx.lifecycle.Observer

private suspend fun RecordFileManager.observeWifiSyncStateJob(observer: Observer<WifiSyncState>) {
    wifiSyncStateFlow.collect { state ->
        observer.onChanged(state)
    }
}
