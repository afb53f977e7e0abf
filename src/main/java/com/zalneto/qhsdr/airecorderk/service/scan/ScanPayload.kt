/*
 * Sealed payload type; BLE carries manufacturer data keyed by integer id, plus optional raw bytes.
 */
package com.zalneto.qhsdr.airecorderk.service.scan

sealed class ScanPayload {
    data class BlePayload(
        val manufacturerData: Map<Int, ByteArray>,
        val rawBytes: ByteArray?
    ) : ScanPayload()
}
