package com.zalneto.qhsdr.model.response

/**
 * 通用设置
 */
data class GeneralSettingsResponse(
    var recSecret: Int = 0,
    var recScene: Int = 0,
    var recMode: Int = 0,
    var micGain: Int = 0,
    var adcGain: Int = 0
)
