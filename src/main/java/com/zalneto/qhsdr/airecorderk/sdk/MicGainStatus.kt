/*
 * Holds two nullable gain readings, mainGain and mcuGain, as one value.
 */
package com.zalneto.qhsdr.airecorderk.sdk

data class MicGainStatus(
    val mainGain: Int?,
    val mcuGain: Int?
)
