/*
 * Pairs a sync status code with a file path, empty by default.
 */
package com.zalneto.qhsdr.model.response

data class FileSyncResultResponse(
    var status: Int = 0,
    var filePath: String = ""
)
