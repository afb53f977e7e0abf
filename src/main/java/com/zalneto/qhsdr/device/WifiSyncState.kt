package com.zalneto.qhsdr.device

/**
 * Sync state enum
 */
enum class WifiSyncState(val value: Int) {
    /**
     * Values skip 2 and differ from ordinals, so never substitute ordinal.
     */
    UNKNOWN(0),
    SYNCING(1),      // Syncing files
    FAILED(3),       // Sync failed
    COMPLETE(4),     // Sync completed
    START(5),        // Sync started
    CONNECTING(6),   // Connecting
    CONNECTED(7)     // Connected
}
