/*
 * Lists the two transports a scan can find devices over.
 */
package com.zalneto.qhsdr.airecorderk.service.scan

enum class ScanMedium {
    BLE,
    WIFI
}
