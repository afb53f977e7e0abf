package com.zalneto.qhsdr.airecorderk.sdk

/**
 * Masking with 0xFF keeps negative bytes to two hex digits, so -27 prints as "0xE5".
 */
internal fun ByteArray.toHexString(): String =
    joinToString(" ") { "0x%02X".format(it.toInt() and 0xFF) }
