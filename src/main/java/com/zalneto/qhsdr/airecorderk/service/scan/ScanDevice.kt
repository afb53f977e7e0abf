package com.zalneto.qhsdr.airecorderk.service.scan

import com.zalneto.qhsdr.airecorderk.service.device.DeviceDescriptor

/**
 * A device seen by a scan; rssi may be null, and lastSeenEpochMillis holds the latest sighting time.
 */
data class ScanDevice(
    val descriptor: DeviceDescriptor,
    val medium: ScanMedium,
    val rssi: Int?,
    val lastSeenEpochMillis: Long
)
