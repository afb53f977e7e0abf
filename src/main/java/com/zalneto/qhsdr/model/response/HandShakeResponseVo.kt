package com.zalneto.qhsdr.model.response

/**
 * 握手
 */
data class HandShakeResponseVo(
    var status: Int = 0
)
