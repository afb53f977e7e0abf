/*
 * Holds a session ID and CRC value, both defaulting to zero.
 */
package com.zalneto.qhsdr.model.response

data class FileFooterResponse(
    var sessionId: Int = 0,  // Session ID
    var crc: Int = 0
)
