package com.zalneto.qhsdr.model.response

/**
 * 握手响应
 */
data class HandshakeResponse(
        var status: Int = 0,        // 状态码
        var protVersion: Int = 0,  // 协议版本
        var timezone: Int = 0,     // 时区
        var micMode: Int = 0,      // 麦模式
        var micGain: Int = 0,      // 麦增益
        var adcGain: Int = 0        // ADC增益
)
