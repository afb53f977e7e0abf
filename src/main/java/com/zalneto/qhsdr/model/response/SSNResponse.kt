/*
 * Holds a response of deviceId and ssn strings, a version flag character, version bytes and an
 * isBind integer, with equality and hashing that treat the bytes by content.
 */
package com.zalneto.qhsdr.model.response

data class SSNResponse(var deviceId: String = "", var ssn: String = "",
                  var version_flag: Char = '0', var version: ByteArray = ByteArray(0), var isBind: Int = 0) {

    // Compares the version bytes by content rather than by array reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SSNResponse

        if (deviceId != other.deviceId) return false
        if (ssn != other.ssn) return false
        if (version_flag != other.version_flag) return false
        if (!version.contentEquals(other.version)) return false
        return isBind == other.isBind
    }

    /**
     * Folds each field with multiplier 31 in the order equals compares them, and contentHashCode
     * keeps the hash consistent with contentEquals on version.
     */
    override fun hashCode(): Int {
        var result = deviceId.hashCode()
        result = 31 * result + ssn.hashCode()
        result = 31 * result + version_flag.hashCode()
        result = 31 * result + version.contentHashCode()
        result = 31 * result + isBind
        return result
    }
}
