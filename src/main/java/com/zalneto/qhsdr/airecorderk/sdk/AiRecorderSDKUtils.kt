/*
 * Converts recording file names shaped as yyyyMMdd_HHmmss, with an optional extension, into epoch
 * seconds, reading the time as UTC+8. Both public functions share one private parser; the Int
 * variant also rejects results outside Int range.
 */
package com.zalneto.qhsdr.airecorderk.sdk

import android.os.Build
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone

object AiRecorderSDKUtils {
    /**
     * 将录音 opus 文件名（例如 "20250914_084104.opus"）转换为 Int 会话号（秒级 epoch）。
     * 仅适用于 epoch_sec 在 Int 范围内的时间。
     */
    @JvmStatic
    fun convertFileName2SessionId(fileName: String?): Int {
        // Null or empty input returns 0 instead of throwing, whereas a malformed name still throws
        // from the parser.
        if (fileName.isNullOrEmpty()) return 0
        val epochSec = parseUtcEpochSeconds(fileName)
        require(epochSec in Int.MIN_VALUE..Int.MAX_VALUE) {
            "Epoch seconds out of Int range: $epochSec (use convertFileName2SessionIdLong instead)"
        }
        return epochSec.toInt()
    }

    /** 返回长整型，无溢出风险。 */
    @JvmStatic
    fun convertFileName2SessionIdLong(fileName: String): Long = parseUtcEpochSeconds(fileName)

    // 形如 yyyyMMdd_HHmmss(.opus)；按照 UTC+8 转为 epoch 秒
    private fun parseUtcEpochSeconds(fileName: String): Long {
        // Only the last extension is removed, and a name without a dot is kept whole.
        val base = fileName.substringBeforeLast('.')
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val fmt = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss", Locale.US)
            val ldt = LocalDateTime.parse(base, fmt)
            // For example, 20250914_084104 at +8 is 00:41:04 UTC on the same day.
            return ldt.atZone(ZoneId.of("Asia/Shanghai")).toInstant().epochSecond
        } else {
            @Suppress("DEPRECATION")
            val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("GMT+8")
            }
            val date = sdf.parse(base) ?: throw IllegalArgumentException("Bad file name: $fileName, expect yyyyMMdd_HHmmss")
            // Date.time is in milliseconds, so dividing by 1000 gives seconds.
            return date.time / 1000L
        }
    }
}
