package com.zalneto.qhsdr.model.response

/**
 * 录音指示灯响应
 */
data class RecordingLightResponse(
        var onoff: Int = 0         // 开关状态
)
