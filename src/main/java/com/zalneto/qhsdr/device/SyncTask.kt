package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.model.response.FileInfo

/**
 * Sync task tracking a file's progress
 */
data class SyncTask(
    val fileInfo: FileInfo,
    var curLength: Long = 0,
    var isComplete: Boolean = false,
    var isError: Boolean = false,
    var errorCode: Int = 0,
    var errorMsg: String = ""
)
