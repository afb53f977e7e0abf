/*
 * Byte-array helpers for reading integers and formatting bytes as hex, MAC or UTF-8 text.
 */
package com.qihoo.smartvox.device.util

import java.nio.ByteBuffer
import java.nio.ByteOrder

fun ByteArray.toInt(isLittleEndian: Boolean = true): Int {
    val bs = ByteArray(Int.SIZE_BYTES)
    repeat(Int.SIZE_BYTES) {
        bs[it] = 0
    }
    // Input fills the low indices of a zeroed four-byte buffer, so little-endian {0x01, 0x02}
    // reads as 513. More than four bytes makes arraycopy throw.
    System.arraycopy(this, 0, bs, 0, size)
    val buffer = ByteBuffer.wrap(bs)
    buffer.order(if (isLittleEndian) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
    return buffer.int
}

fun toHexString(bytes: ByteArray): String {
    return bytes.joinToString("") { "%02X".format(it) }
}

fun ByteArray.toMacString(): String {
    return joinToString(":") { "%02X".format(it) }
}
fun ByteArray.toUtf8String(): String {
    return String(this, Charsets.UTF_8)
}
