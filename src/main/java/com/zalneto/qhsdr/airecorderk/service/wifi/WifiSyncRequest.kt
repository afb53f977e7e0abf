/*
 * Groups the inputs for one Wi-Fi sync: tasks, password, optional SSID hint, output directory and
 * two skip flags that default to false.
 */
package com.zalneto.qhsdr.airecorderk.service.wifi

import com.zalneto.qhsdr.device.SyncTask
import java.io.File

data class WifiSyncRequest(
    val files: List<SyncTask>,
    val password: String,
    val ssidHint: String? = null,
    val outputDir: File,
    val skipHotspotPreparation: Boolean = false,
    val skipSocketConnection: Boolean = false,
)
