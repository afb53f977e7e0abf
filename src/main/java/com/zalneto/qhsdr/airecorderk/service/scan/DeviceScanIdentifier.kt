package com.zalneto.qhsdr.airecorderk.service.scan

/**
 * Identifier for a discovered device, made of the [medium] it was found on and a [key].
 */
data class DeviceScanIdentifier(
    val medium: ScanMedium,
    val key: String,
)
