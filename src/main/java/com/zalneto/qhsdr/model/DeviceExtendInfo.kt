/*
 * Carries a device's extended details as a mutable data class whose defaults are zero or empty.
 * Its equality and hashing cover all six properties and are kept in step, so equal objects hash
 * alike.
 */
package com.zalneto.qhsdr.model

/**
 * 设备拓展信息
 */
data class DeviceExtendInfo(
    var manufactCode: Int = 0,
    var projectCode: String = "",
    var version: ByteArray = byteArrayOf(),
    var sn: String = "",
    var isBind: Int = 0,
    var tranVersion: Int = 0
) {
    // version is an array, so equality and hashing compare its content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DeviceExtendInfo

        if (manufactCode != other.manufactCode) return false
        if (projectCode != other.projectCode) return false
        if (!version.contentEquals(other.version)) return false
        if (sn != other.sn) return false
        if (isBind != other.isBind) return false
        return tranVersion == other.tranVersion
    }

    override fun hashCode(): Int {
        var result = manufactCode
        result = 31 * result + projectCode.hashCode()
        // contentHashCode pairs with the contentEquals check in equals, so two arrays holding the
        // same bytes give the same hash, which an array's identity hash would not.
        result = 31 * result + version.contentHashCode()
        result = 31 * result + sn.hashCode()
        result = 31 * result + isBind
        result = 31 * result + tranVersion
        return result
    }
}
