/*
 * Lifecycle states of a scan, from idle through scanning to stopped or error.
 */
package com.zalneto.qhsdr.airecorderk.service.scan

enum class ScanStatus {
    Idle,
    Scanning,
    Stopped,
    Error
}
