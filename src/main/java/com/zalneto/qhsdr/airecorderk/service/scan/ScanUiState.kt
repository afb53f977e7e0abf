/*
 * Snapshot of scan status, found devices and an optional error message.
 */
package com.zalneto.qhsdr.airecorderk.service.scan

data class ScanUiState(
    val status: ScanStatus,
    val devices: List<ScanDevice>,
    val errorMessage: String?
)
