/*
 * Polls until the manager reports the given hotspot active, the stop flag is set, or an already
 * completed connection signal supplies the result. When stopped, it completes that signal with
 * false.
 */
package com.zalneto.qhsdr.airecorderk.service.wifi

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

internal suspend fun awaitHotspotAttachment(
    manager: WifiTransportManager,
    ssid: String,
    stopSignal: AtomicBoolean,
    connectionSignal: CompletableDeferred<Boolean>?,
    pollIntervalMillis: Long
): Boolean {
    while (!stopSignal.get()) {
        if (manager.isTargetHotspotActive(ssid)) return true
        connectionSignal?.let { signal -> if (signal.isCompleted) return signal.await() }
        delay(pollIntervalMillis)
    }
    connectionSignal?.complete(false)
    return false
}
