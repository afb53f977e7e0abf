package com.zalneto.qhsdr.device

/**
 * Session-aware sync status.
 */
data class SyncFileStatus(
    val sessionId: Int,
    val status: SyncStatus,
    val curLength: Long,
    val total: Long,
    val errorCode: Int = 0,
    val errorMsg: String = "",
    val overallCur: Long = 0,
    val overallTotal: Long = 0,
    val isComplete: Boolean = false,
)
