/*
 * Builds a device-file record from an SDK file item and derives a display name from it. The
 * factory fills sessionId by parsing the item's name, and uses zero when parsing throws, so a zero
 * sessionId can mean the name did not parse.
 */
package com.zalneto.qhsdr.model.response

import com.zalneto.qhsdr.airecorderk.sdk.AiRecorderFileItem
import com.zalneto.qhsdr.airecorderk.sdk.AiRecorderSDKUtils

/**
 * Minimal model to represent a device file.
 */
data class FileInfo(
    var deviceSN: String,
    var sessionId: Int = 0,  // Session ID parsed from the file name
    var fileSize: Long = 0, // File size in bytes
    var attr: Int = 0,
    var fileName: String? = null,
    var durationSeconds: Long = 0
) {
    val displayName: String
        get() = when {
            !fileName.isNullOrBlank() -> {
                // Strips only the last extension, so "a.b.wav" becomes "a.b"; a name like ".wav"
                // leaves a blank base, so the session ID is shown instead.
                val base = fileName!!.substringBeforeLast('.')
                if (base.isNotBlank()) base else sessionId.toString()
            }
            else -> sessionId.toString()
        }

    companion object {
        @JvmStatic
        fun from(item: AiRecorderFileItem, attr: Int = 0): FileInfo = FileInfo(
            deviceSN = item.deviceSN,
            sessionId = try {
                AiRecorderSDKUtils.convertFileName2SessionId(item.name)
            } catch (e: Exception) {
                0
            },
            fileSize = item.sizeBytes,
            attr = attr,
            fileName = item.name,
            durationSeconds = (item.durationSeconds ?: 0).toLong()
        )
    }
}
