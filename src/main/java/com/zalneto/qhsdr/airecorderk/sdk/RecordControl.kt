/*
 * Maps record-control bytes 0x00 to 0x02 to enum values; from returns null for any other code.
 */
package com.zalneto.qhsdr.airecorderk.sdk

enum class RecordControl(val code: Byte) {
    STOP(0x00),
    RESUME(0x01),
    PAUSE(0x02);

    companion object {
        fun from(code: Byte): RecordControl? = entries.find { it.code == code }
    }
}
