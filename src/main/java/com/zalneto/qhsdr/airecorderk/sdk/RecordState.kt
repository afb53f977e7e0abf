/*
 * Maps recorder states to byte codes; lookup returns null for a null or unmatched code.
 */
package com.zalneto.qhsdr.airecorderk.sdk

enum class RecordState(val code: Byte) {
    IDLE(0x00),
    RECORDING(0x01),
    PAUSED(0x02);

    companion object {
        fun from(code: Byte?): RecordState? =
            values().firstOrNull { it.code == code }
    }
}
