/*
 * Callback for scan results that also receives the inherited scan timeout.
 */
package com.qihoo.smartvox.device

import com.zalneto.qhsdr.airecorderk.service.scan.ScanDevice

interface OnDeviceScanListener : OnScanTimeoutListener {

    fun onDeviceFound(devices: List<ScanDevice>)

}
