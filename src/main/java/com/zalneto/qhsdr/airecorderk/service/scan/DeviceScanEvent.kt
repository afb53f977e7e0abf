/*
 * Sealed hierarchy of scan updates, so a when over it can cover every case; found and updated
 * events carry the same fields, and lost carries only the identifier.
 */
package com.zalneto.qhsdr.airecorderk.service.scan

import com.zalneto.qhsdr.airecorderk.service.device.DeviceDescriptor

/**
 * Scanner lifecycle updates emitted to consumers.
 */
sealed class DeviceScanEvent {
    data class DeviceFound(
        val id: DeviceScanIdentifier,
        val descriptor: DeviceDescriptor,
        val rssi: Int?,
        val payload: ScanPayload?,
    ) : DeviceScanEvent()

    data class DeviceUpdated(
        val id: DeviceScanIdentifier,
        val descriptor: DeviceDescriptor,
        val rssi: Int?,
        val payload: ScanPayload?,
    ) : DeviceScanEvent()

    data class DeviceLost(
        val id: DeviceScanIdentifier,
    ) : DeviceScanEvent()

    /**
     * Reason is nullable, so consumers must handle a finish that gives no reason.
     */
    data class Finished(
        val reason: String?,
    ) : DeviceScanEvent()

    data class Error(
        val message: String,
    ) : DeviceScanEvent()
}
