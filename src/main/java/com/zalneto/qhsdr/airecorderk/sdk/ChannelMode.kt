/*
 * Maps channel-mode bytes to enum values; from returns null for an unknown code.
 */
package com.zalneto.qhsdr.airecorderk.sdk

enum class ChannelMode(val code: Byte) {
    MONO(0x01),
    STEREO(0x02);

    companion object {
        fun from(code: Byte): ChannelMode? = entries.find { it.code == code }
    }
}
