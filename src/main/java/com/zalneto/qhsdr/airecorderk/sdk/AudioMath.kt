package com.zalneto.qhsdr.airecorderk.sdk

/**
 * 音频相关的常用数学与估算工具。
 *
 * 说明：
 * - 按固定的每秒字节数估算 ASR Opus 数据的大小与时长。
 */
object AudioMath {
    // 每秒 4000 字节（32 kbps）
    const val ASR_OPUS_BYTES_PER_SEC = 2000L * 2L

    /** 根据名义码率估算 ASR Opus 的预期字节数。 */
    @JvmStatic
    fun estimateAsrOpusSizeBytes(durationSec: Int?): Long {
        val dur = when {
            durationSec == null || durationSec <= 0 -> 0
            else -> durationSec
        }
        // For example, 90 s gives 360000 bytes. Null or non-positive durations give 0.
        return ASR_OPUS_BYTES_PER_SEC * dur
    }

    @JvmStatic
    fun estimateAsrOpusDuration(byteSize: Long?): Long {
        // Integer division rounds down, so 10000 bytes gives 2 s and anything under 4000 bytes
        // gives 0.
        return if (byteSize == null || byteSize <= 0) 0
        else byteSize / ASR_OPUS_BYTES_PER_SEC
    }
}
