package com.zalneto.qhsdr.device

/**
 * Sync status for file transfer
 */
enum class SyncStatus(val value: Int) {
    START(1),      // Sync started
    PROGRESS(2),   // Sync in progress
    COMPLETE(3),   // Sync completed successfully
    /**
     * Failure outcomes use negative values, unlike the positive normal states.
     */
    ERROR(-10),    // Sync failed due to error
    CANCEL(-11);   // Sync cancelled
}
