package com.zalneto.qhsdr.model.response

/**
 * All fields default to zero; equality compares all three values.
 */
data class OTARequestResponse(
        var uid: Int = 0,           // OTA ID
        var start: Int = 0,         // 开始位置
        var end: Int = 0            // 结束位置
)
