/*
 * Holds the session id and scene of a file clean request.
 */
package com.zalneto.qhsdr.model.response

data class CleanFileRequestVo(
    var sessionId: Long = 0L,
    var scene: Long = 0
)
