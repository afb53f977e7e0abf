/*
 * Holds a response of five integer fields and a byte payload, overriding equals and hashCode so
 * the payload is compared by content.
 */
package com.zalneto.qhsdr.model.response

data class RecordingMarkResponse(var sessionId: Int = 0, var status:Int = 0, var total:Int = 0, var index:Int = 0,
                                 var len:Int = 0, var data:ByteArray = ByteArray(0)) {

    // Compares the payload by content rather than by array reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match is required, so an instance of a subclass never equals this one.
        if (javaClass != other?.javaClass) return false

        other as RecordingMarkResponse

        if (sessionId != other.sessionId) return false
        if (status != other.status) return false
        if (total != other.total) return false
        if (index != other.index) return false
        if (len != other.len) return false
        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sessionId
        result = 31 * result + status
        result = 31 * result + total
        result = 31 * result + index
        result = 31 * result + len
        // contentHashCode keeps the hash consistent with contentEquals, so equal payloads in
        // different arrays hash alike.
        result = 31 * result + data.contentHashCode()
        return result
    }
}
