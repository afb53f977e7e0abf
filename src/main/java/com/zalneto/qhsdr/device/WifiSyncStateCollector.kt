/*
 * Forwards each Wi-Fi sync state to a lifecycle Observer, launching each call in uiScope so emit
 * returns without waiting for the observer.
 */
package com.zalneto.qhsdr.device

import androidx.lifecycle.Observer
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

private class WifiSyncStateCollector(
    private val observer: Observer<WifiSyncState>
) : FlowCollector<WifiSyncState> {
    override suspend fun emit(value: WifiSyncState) {
        RecordFileManager.uiScope.launch {
            observer.onChanged(value)
        }
    }
}
