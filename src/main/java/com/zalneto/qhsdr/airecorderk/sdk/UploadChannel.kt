/*
 * Maps upload channels to byte codes; lookup scans all values and returns null on no match.
 */
package com.zalneto.qhsdr.airecorderk.sdk

/** 上传通道：蓝牙 / Wi-Fi */
enum class UploadChannel(val code: Byte) {
    BLUETOOTH(0x00),
    WIFI(0x01);

    companion object {
        fun from(code: Byte): UploadChannel? = values().firstOrNull { it.code == code }
    }
}
