/*
 * Holds a recording session's end result: session id, status, save flag and file size.
 */
package com.zalneto.qhsdr.model.response

data class RecordingEndResponse(
        var sessionId: Int = 0,    // 会话ID
        var status: Int = 0,       // 状态码
        var isSave: Int = 0,       // 是否保存
        var fileSize: Int = 0       // 文件大小
)
