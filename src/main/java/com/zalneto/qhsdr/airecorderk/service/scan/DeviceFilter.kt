/*
 * Predicate deciding whether a device seen on a scan medium with a given payload is accepted.
 */
package com.zalneto.qhsdr.airecorderk.service.scan

import com.zalneto.qhsdr.airecorderk.service.device.DeviceDescriptor

fun interface DeviceFilter {
    fun accept(
        descriptor: DeviceDescriptor,
        medium: ScanMedium,
        payload: ScanPayload,
    ): Boolean
}
