/*
 * Holds the session id and timestamp of a recording resume response.
 */
package com.zalneto.qhsdr.model.response

data class RecordingResumeResponse(var sessionId:Int = 0, var timestamp:Long = 0L)
