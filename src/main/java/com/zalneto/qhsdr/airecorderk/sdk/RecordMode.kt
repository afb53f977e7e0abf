/*
 * Maps recording modes to single-byte codes and back; unknown codes give null.
 */
package com.zalneto.qhsdr.airecorderk.sdk

enum class RecordMode(val code: Byte) {
    LOCAL(0x01),
    STREAMING(0x10),
    REALTIME(0x11);

    companion object {
        fun from(code: Byte): RecordMode? = values().firstOrNull { it.code == code }
    }
}
