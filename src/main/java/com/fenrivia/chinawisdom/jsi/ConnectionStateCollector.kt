/*
 * Settles one connect promise from a device session's connection-state flow: intermediate states
 * are logged and skipped, READY resolves and DISCONNECTED rejects. On READY it also reports the
 * connection and, when available, the device's last recording state through the module's events
 * before resolving. After settling it cancels the collecting scope, which ends the flow collection
 * so later states cannot settle the promise again.
 */
package com.fenrivia.chinawisdom.jsi

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.zalneto.qhsdr.airecorderk.service.device.ConnectionState
import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

class ConnectionStateCollector(
    private val module: BluetoothModule,
    private val session: DeviceSession,
    private val promise: Promise,
    private val scope: CoroutineScope
) : FlowCollector<ConnectionState?> {

    override suspend fun emit(state: ConnectionState?) {
        Log.d("BluetoothModule", "[BT] 连接状态变化: $state")

        when (state) {
            ConnectionState.CONNECTED -> {
                // CONNECTED alone does not resolve; the promise waits for READY.
                Log.d("BluetoothModule", "[BT] ⏳ 设备 CONNECTED，等待服务发现...")
            }
            ConnectionState.READY -> {
                Log.d("BluetoothModule", "[BT] ✅ 设备 READY，发送连接成功事件")
                module.sendEvent("BluetoothConnectionChanged", Arguments.createMap().apply {
                    putString("status", "connected")
                    putString("deviceSn", session.serialNumber)
                })

                // A failure here is only logged, so the connection still resolves.
                try {
                    val lastRecordInfo = session.lastRecordState()
                    if (lastRecordInfo != null && lastRecordInfo.state != null) {
                        val stateEnum = lastRecordInfo.state
                        val stateName = stateEnum?.name ?: "UNKNOWN"
                        // Maps by enum name: RECORDING gives 1, PAUSED 2, any other name 0.
                        val stateCode = when (stateName) {
                            "RECORDING" -> 1
                            "PAUSED" -> 2
                            else -> 0
                        }
                        module.sendEvent("BluetoothDeviceEvent", Arguments.createMap().apply {
                            putString("eventType", "NotifyRecordState")
                            putString("deviceSn", session.serialNumber)
                            putString("recordState", stateName)
                            putInt("recordStateCode", stateCode)
                            putString("fileName", lastRecordInfo.fileName ?: "")
                            putInt("duration", lastRecordInfo.duration)
                        })
                    }
                } catch (e: Exception) {
                    Log.e("BluetoothModule", "[BT] 获取录音状态失败: ${e.message}")
                }

                promise.resolve(Arguments.createMap().apply {
                    putBoolean("success", true)
                    putString("deviceSn", session.serialNumber)
                })
                scope.cancel()
            }
            ConnectionState.DISCONNECTED -> {
                // A disconnect arriving before READY, including one after CONNECTED, fails the
                // connect attempt.
                promise.reject("CONNECT_FAILED", "Connection failed or disconnected")
                scope.cancel()
            }
            else -> {}
        }
    }
}
