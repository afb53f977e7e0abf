/*
 * Byte helpers for the recorder's command protocol. A command is one command byte followed by a
 * payload, numbers are packed and read big-endian, and strings are UTF-8. The builders reject
 * values that do not fit their field with IllegalArgumentException. The readers instead return 0
 * or an empty string when the input is too short.
 */
package com.zalneto.qhsdr.airecorderk.sdk

/**
 * Both overloads compile to the same JVM signature, since a Byte vararg is a byte[]. This name
 * keeps them apart.
 */
@JvmName("buildCommandVararg")
internal fun buildCommand(cmd: Byte, vararg payload: Byte): ByteArray {
    // The result is the command byte, then the payload: buildCommand(cmd, 1, 2) gives [cmd, 1, 2].
    val buf = ByteArray(1 + payload.size)
    buf[0] = cmd
    payload.copyInto(buf, 1)
    return buf
}

internal fun buildCommand(cmd: Byte, payload: ByteArray): ByteArray {
    val buf = ByteArray(1 + payload.size)
    buf[0] = cmd
    payload.copyInto(buf, 1)
    return buf
}

/**
 * For example, "ab" with a length becomes [cmd, 2, 'a', 'b']. The 255-byte limit lets the length
 * fit in one byte, and it also applies when no length is sent.
 */
internal fun buildStringCommand(cmd: Byte, value: String, includeLength: Boolean = true): ByteArray {
    val bytes = value.toByteArray(Charsets.UTF_8)
    require(bytes.size <= 255) { "String too long for protocol (max 255 bytes)" }
    return if (includeLength) {
        // The 255 cap keeps the length exact in one byte: 200 becomes the Byte -56, which goes out
        // as 0xC8.
        buildCommand(cmd, byteArrayOf(bytes.size.toByte()) + bytes)
    } else {
        buildCommand(cmd, bytes)
    }
}

internal fun requireUInt8(value: Int, label: String): Byte {
    require(value in 0..255) { "$label must fit into one byte (0..255)" }
    return value.toByte()
}

internal fun requireUInt16(value: Int, label: String): ByteArray {
    require(value in 0..0xFFFF) { "$label must fit into two bytes (0..65535)" }
    // The result is big-endian, so 0x1234 becomes [0x12, 0x34].
    return byteArrayOf(((value ushr 8) and 0xFF).toByte(), (value and 0xFF).toByte())
}

internal fun Long.toUint32Bytes(): ByteArray {
    // A Long is needed because 0xFFFFFFFF exceeds Int. -1 is rejected rather than wrapped to FF FF
    // FF FF.
    require(this in 0..0xFFFFFFFFL) { "Value must fit into 4 bytes" }
    return byteArrayOf(
        ((this ushr 24) and 0xFF).toByte(),
        ((this ushr 16) and 0xFF).toByte(),
        ((this ushr 8) and 0xFF).toByte(),
        (this and 0xFF).toByte()
    )
}

internal fun toUint16Msb(data: ByteArray, offset: Int): Int {
    // Input that is too short returns 0 instead of throwing, so a truncated field looks the same
    // as a real zero.
    if (offset + 1 >= data.size) return 0
    // For example, [0x12, 0x34] read at offset 0 gives 0x1234, which is 4660.
    return (((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF))
}

internal fun toUint32Msb(data: ByteArray, offset: Int): Long {
    // Four bytes are needed from offset on, so a 4-byte array read at offset 1 returns 0.
    if (offset + 3 >= data.size) return 0
    var value = 0L
    for (i in 0 until 4) {
        // Masking with 0xFF stops negative bytes from sign-extending into the higher bits.
        value = (value shl 8) or (data[offset + i].toLong() and 0xFF)
    }
    return value
}

internal fun ByteArray.toUtf8String(offset: Int, length: Int): String {
    // The length is cut to the bytes left after offset, so an overlong length never reads past the
    // end.
    val clamped = minOf(length, size - offset)
    // This also catches an offset at or past the end, where clamped is zero or negative.
    if (clamped <= 0) return ""
    return String(this, offset, clamped, Charsets.UTF_8)
}

// 拼接两个字节数组
private operator fun ByteArray.plus(other: ByteArray): ByteArray {
    val buf = ByteArray(this.size + other.size)
    this.copyInto(buf, 0)
    other.copyInto(buf, this.size)
    return buf
}
