/*
 * Collects a session's connection states into a ConnectionStateCollector, handing it the calling
 * scope so it can end collection once the promise settles.
 */
package com.fenrivia.chinawisdom.jsi

import com.facebook.react.bridge.Promise
import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.collectConnectionState(
    session: DeviceSession,
    module: BluetoothModule,
    promise: Promise
) {
    session.connectionState.collect(ConnectionStateCollector(module, session, promise, this))
}
