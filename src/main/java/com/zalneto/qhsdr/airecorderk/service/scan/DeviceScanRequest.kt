package com.zalneto.qhsdr.airecorderk.service.scan

/**
 * Parameters describing which mediums to scan and optional filters/metadata to guide scanners.
 */
data class DeviceScanRequest(
    val mediums: Set<ScanMedium> = setOf(ScanMedium.BLE),
    val filters: List<DeviceFilter> = emptyList(),
    val autoStopAfterMillis: Long? = null,
    val allowDuplicates: Boolean = false,
    val metadata: Map<String, String> = emptyMap(),
)
