/*
 * Calls onComplete 500 milliseconds after a successful device command; any other result returns
 * without calling it.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.airecorderk.service.device.DeviceCommandResult

import kotlinx.coroutines.delay

private suspend fun RecordFileManager.rebootSoftwareCompletion(
    result: DeviceCommandResult,
    onComplete: () -> Unit
) {
    when (result) {
        is DeviceCommandResult.Success -> {
            delay(500)
            onComplete()
        }

        // Only a successful command completes the reboot
        else -> Unit
    }
}
