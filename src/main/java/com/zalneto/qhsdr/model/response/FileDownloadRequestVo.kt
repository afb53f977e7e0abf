/*
 * Describes a file download by session, scene, file size and base path.
 */
package com.zalneto.qhsdr.model.response

data class FileDownloadRequestVo(
    var sessionId: Int = 0,
    var scene: Int = 0,
    var fileSize: Long = 0,
    var fileBasePath: String = ""
)
