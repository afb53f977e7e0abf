/*
 * Holds one tracking entry as nine integer fields, each defaulting to zero; TrackingDataResponse
 * carries a list of these entries.
 */
package com.zalneto.qhsdr.model.response

data class TrackingDataInfoResponse(
    var version: Int = 0,
    var recordDate: Int = 0,
    var powerOn: Int = 0,
    var manualPowerOff: Int = 0,
    var lowPower: Int = 0,
    var keyWakeup: Int = 0,
    var offlineRec: Int = 0,
    var udisk: Int = 0,
    var wifiConn: Int = 0
)
