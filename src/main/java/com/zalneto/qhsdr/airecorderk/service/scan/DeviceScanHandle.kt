package com.zalneto.qhsdr.airecorderk.service.scan

import java.util.UUID

import kotlinx.coroutines.flow.SharedFlow

/**
 * Handle for an active scan. Provides access to the event stream and
 * allows callers to stop the active scan.
 */
interface DeviceScanHandle {
    val id: UUID
    val events: SharedFlow<DeviceScanEvent>

    /**
     * reason is optional and defaults to null.
     */
    fun stop(reason: String? = null)
}
