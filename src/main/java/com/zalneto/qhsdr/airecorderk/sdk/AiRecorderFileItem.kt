/*
 * Defines the public file entry and an extension that builds one from a raw parsed entry, copying
 * index, name, size and duration while taking the device serial from the caller.
 */
package com.zalneto.qhsdr.airecorderk.sdk

// 公开定位条目：裁切后的稳定视图
data class AiRecorderFileItem(
    val deviceSN: String,
    val index: Int,           // 列表中的逻辑索引
    val name: String,
    var sizeBytes: Long,
    val durationSeconds: Int? // 时长（秒），可能为 null
)

fun AiRecorderRawFileItem.toFileItem(deviceSNOverride: String
): AiRecorderFileItem =
    AiRecorderFileItem(
        deviceSN = deviceSNOverride,
        index = index,
        name = name,
        sizeBytes = sizeBytes,
        durationSeconds = durationSeconds
    )
