/*
 * Groups device status values into one snapshot; every field is nullable, so any of them may be
 * missing.
 */
package com.zalneto.qhsdr.airecorderk.sdk

data class DeviceInfoSnapshot(
    val wifiEnabled: Boolean?,
    val usbEnabled: Boolean?,
    val recordState: RecordState?,
    val batteryPercent: Int?,
    val chargingState: Int?,
    val micGain: MicGainStatus?,
    val storage: DeviceStorageStatus?,
    val romVersion: String?,
    val currentFileName: String? = null
)
