/*
 * Holds a file abort reply: its session id and a status code.
 */
package com.zalneto.qhsdr.model.response

data class FileAbortResponse(
    var sessionId: Int = 0,
    var status: Int = 0
)
