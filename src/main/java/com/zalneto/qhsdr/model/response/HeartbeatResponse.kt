package com.zalneto.qhsdr.model.response

/**
 * 心跳响应
 */
data class HeartbeatResponse(
        var status: Int = 0,        // 状态码
        var level: Int = 0,         // 电量
        var charging: Int = 0       // 充电状态
)
