package com.zalneto.qhsdr.model.response

/**
 * Every field defaults to zero, so a no-argument instance exists.
 */
data class OTACompleteResponse(
        var uid: Int = 0,          // OTA ID
        var status: Int = 0         // 状态码
)
