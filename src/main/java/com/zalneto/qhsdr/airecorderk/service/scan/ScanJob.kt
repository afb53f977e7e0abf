/*
 * Defines the one operation a running scan exposes: stopping it.
 */
package com.zalneto.qhsdr.airecorderk.service.scan

interface ScanJob {
    fun stop()
}
