/*
 * Holds an OTA notification's id, status, version flag and version bytes, and compares and hashes
 * the byte array by content rather than by reference.
 */
package com.zalneto.qhsdr.model.response

/**
 * OTA通知响应
 */
data class OTANotificationResponse(
        var uid: Int = 0,           // OTA ID
        var status: Int = 0,        // 状态码
        var ver_flag: Char = '0',   // 版本标志
        var version: ByteArray = ByteArray(0)  // 版本号
) {
    // 按数组内容比较 version
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, so a subclass instance never compares equal.
        if (javaClass != other?.javaClass) return false

        other as OTANotificationResponse

        if (uid != other.uid) return false
        if (status != other.status) return false
        if (ver_flag != other.ver_flag) return false
        if (!version.contentEquals(other.version)) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the four fields that equals checks, so equal notifications get equal hashes.
        var result = uid
        result = 31 * result + status
        result = 31 * result + ver_flag.hashCode()
        result = 31 * result + version.contentHashCode()
        return result
    }
}
