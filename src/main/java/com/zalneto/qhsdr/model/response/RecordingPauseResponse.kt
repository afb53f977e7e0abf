/*
 * Holds the integer and timestamp fields of a recording pause response.
 */
package com.zalneto.qhsdr.model.response

data class RecordingPauseResponse(var sessionId:Int = 0, var scene:Int = 0, var start:Int = 0,
                                  var result:Int = 0, var timestamp:Long = 0L)
