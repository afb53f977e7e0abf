/*
 * Holds a file entry parsed from the device response; if the size is zero but a positive duration
 * is known, construction fills in an estimated size.
 */
package com.zalneto.qhsdr.airecorderk.sdk

// 原始解析条目：从响应流直接映射
data class AiRecorderRawFileItem(
    val index: Int = -1,       // 列表中的逻辑索引
    val name: String,
    var sizeBytes: Long,
    val durationSeconds: Int?  // 时长（秒），可能为 null
) {
    init {
        // 大小为 0 且有时长时，按时长估算大小
        if (sizeBytes == 0L && (durationSeconds ?: 0) > 0) {
            // For example, a 10-second entry gets 4000 × 10 = 40000 bytes.
            sizeBytes = AudioMath.estimateAsrOpusSizeBytes(durationSeconds)
        }
    }
}
