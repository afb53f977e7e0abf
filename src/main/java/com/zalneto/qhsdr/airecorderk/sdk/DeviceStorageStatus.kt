/*
 * Holds storage figures in kilobytes plus a raw string; each field may be null.
 */
package com.zalneto.qhsdr.airecorderk.sdk

data class DeviceStorageStatus(
    val usedKb: Long?,
    val totalKb: Long?,
    val raw: String?
)
