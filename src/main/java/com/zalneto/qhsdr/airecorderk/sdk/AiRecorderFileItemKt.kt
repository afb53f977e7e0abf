@file:JvmName("AiRecorderFileItemKt")

package com.zalneto.qhsdr.airecorderk.sdk

/**
 * sizeBytes is copied once, so later changes to the raw item's sizeBytes do not reach the result.
 */
fun AiRecorderRawFileItem.toFileItem(deviceSNOverride: String
): AiRecorderFileItem =
    AiRecorderFileItem(
        deviceSN = deviceSNOverride,
        index = index,
        name = name,
        sizeBytes = sizeBytes,
        durationSeconds = durationSeconds
    )
