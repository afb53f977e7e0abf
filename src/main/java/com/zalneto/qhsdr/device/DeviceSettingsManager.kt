/*
 * Sends settings commands to the connected recorder and reports each outcome through optional
 * success and error callbacks. Each public action looks up the connected session from
 * DeviceBindManager. It then passes a DeviceCommand and the session's serial number to
 * CommandUtils.submitAndLog, using the current recorder service and a shared IO coroutine scope.
 * readSettings runs this path itself so that it can return the session, while the other actions go
 * through submitWithResult. A cached settings response lives in the object and is reset by clear.
 */
package com.zalneto.qhsdr.device

import com.qihoo.smartvox.device.DeviceBindManager
import com.qihoo.smartvox.device.util.logD
import com.qihoo.smartvox.device.util.logI
import com.zalneto.qhsdr.airecorderk.CommandUtils
import com.zalneto.qhsdr.airecorderk.service.device.DeviceCommand
import com.zalneto.qhsdr.airecorderk.service.device.DeviceCommandResult
import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession
import com.zalneto.qhsdr.airecorderk.service.wifi.RecorderServiceBridge
import com.zalneto.qhsdr.model.response.BatteryResponse
import com.zalneto.qhsdr.model.response.GeneralSettingsResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object DeviceSettingsManager {
    /**
     * Created in init with a SupervisorJob, so one failed command coroutine does not cancel the
     * others, and work runs on Dispatchers.IO.
     */
    private val scope: CoroutineScope

    init {
        // 初始化一些监听操作
        listenBattery()
        // scope is assigned only after these two calls, so their bodies must not use it.
        listenModeChange()

        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    private var generalSettingsResponse: GeneralSettingsResponse? = null

    /**
     * 读取设备设置
     */
    fun readSettings(
        onSuccess: ((DeviceSession) -> Unit)? = null,
        onError: ((Exception) -> Unit)? = null
    ) {
        // With no connected session, the error callback gets an exception and nothing is
        // submitted.
        val session = DeviceBindManager.connectedSession() ?: run {
            onError?.invoke(Exception("no device is connected!"))
            return
        }
        // The !! throws a NullPointerException here if no recorder service is current, instead of
        // calling onError.
        CommandUtils.submitAndLog(
            scope,
            RecorderServiceBridge.currentService()!!,
            session.serialNumber,
            DeviceCommand.QueryDeviceInfo
        ) {
            // Submitted triggers no callback, so callers hear back only on Success or Failure.
            when (it) {
                is DeviceCommandResult.Success -> {
                    logD("readSettings: QueryDeviceInfo Success: $it")
                    // Success hands back the session, not the command result.
                    onSuccess?.invoke(session)
                }

                is DeviceCommandResult.Submitted -> Unit

                is DeviceCommandResult.Failure -> {
                    logI("readSettings: QueryDeviceInfo Failure: $it")
                    onError?.invoke(Exception(it.reason))
                }
            }
        }
    }


    /**
     * 设置usb模式
     */
    fun enableUSBMode(
        enable: Boolean,
        onSuccess: ((Boolean) -> Unit)? = null,
        onError: ((Exception) -> Unit)? = null
    ) {
        // On success, passes back the requested flag.
        submitWithResult(DeviceCommand.SetUdiskMode(enable), { onSuccess?.invoke(enable) }, onError)
    }

    /**
     * 出厂设置
     */
    fun factoryReset( onSuccess: (() -> Unit)? = null, onError: ((Exception) -> Unit)? = null) {
        submitWithResult(DeviceCommand.FactoryReset(false), onSuccess, onError)
    }

    /**
     * 清除录音
     */
    fun clearAllRecordings(
        onSuccess: (()-> Unit)? = null,
        onError: ((Exception) -> Unit)? = null
    ) {
        submitWithResult(DeviceCommand.ClearAllRecordings, onSuccess, onError)
    }

    /** Sends [command] to the connected session; onSuccess / onError follow the command's result. */
    private fun submitWithResult(command: DeviceCommand, onSuccess: (() -> Unit)?, onError: ((Exception) -> Unit)?) {
        val session = DeviceBindManager.connectedSession() ?: run {
            onError?.invoke(Exception("no device is connected!"))
            return
        }
        CommandUtils.submitAndLog(scope, RecorderServiceBridge.currentService()!!, session.serialNumber, command) {
            when (it) {
                is DeviceCommandResult.Success -> onSuccess?.invoke()
                is DeviceCommandResult.Submitted -> Unit
                is DeviceCommandResult.Failure -> onError?.invoke(Exception(it.reason))
            }
        }
    }

    private fun listenModeChange() {
    }

    fun listenBattery(update: ((BatteryResponse) -> Unit)? = null) {
    }

    fun clear() {
        // Drops only the cached settings response; the scope and listeners stay as they are.
        generalSettingsResponse = null
    }
}
