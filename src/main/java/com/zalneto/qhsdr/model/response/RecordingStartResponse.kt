/*
 * Holds the integer and timestamp fields of a recording start response.
 */
package com.zalneto.qhsdr.model.response

data class RecordingStartResponse(var sessionId: Int = 0, var scene: Int = 0,
                                  var start: Int = 0, var status: Int = 0, var timestamp: Long = 0L)
