package com.zalneto.qhsdr.model.response

/**
 * Defaults of 0 give a no-argument constructor. startSession is a Long, while the other session
 * IDs here are Int.
 */
data class FileListRequestVo(
    var uid: Long = 0,  // UID
    var single: Int = 0,  // 同步单个文件的标识
    var startSession: Long = 0  // 待同步文件的Session ID
)
