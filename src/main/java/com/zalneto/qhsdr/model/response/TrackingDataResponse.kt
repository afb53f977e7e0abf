/*
 * Pairs integer header fields with a list of tracking entries, empty by default.
 */
package com.zalneto.qhsdr.model.response

data class TrackingDataResponse(
    var cdate: Int = 0,
    var errorCode: Int = 0,
    var total: Int = 0,
    var index: Int = 0,
    var len: Int = 0,
    var item: List<TrackingDataInfoResponse> = listOf()
)
