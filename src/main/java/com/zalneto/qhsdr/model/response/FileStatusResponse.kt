package com.zalneto.qhsdr.model.response

/**
 * Both fields default to 0, so an empty instance has session 0 and status 0.
 */
data class FileStatusResponse(
    var sessionId: Int = 0,  // Session ID
    var status: Int = 0  // 文件当前状态
)
