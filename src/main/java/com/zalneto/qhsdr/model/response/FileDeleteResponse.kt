package com.zalneto.qhsdr.model.response

/**
 * 文件删除响应
 */
data class FileDeleteResponse(
    var sessionId: Int = 0,
    var crc: Int = 0
)
