package com.zalneto.qhsdr.model.response

/**
 * 心跳响应
 */
data class HeartBeatResponseVo(
        var charging: Int = 0,     // 充电状态
        var volume: Int = 0,       // 音量
        var voltage: Int = 0        // 电压
)
