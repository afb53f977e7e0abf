package com.zalneto.qhsdr.device

/**
 * Recording state for UI
 */
enum class UIRecordState {
    /**
     * Ordinals follow declaration order, so reordering these changes them.
     */
    RCORDING,  // Recording
    STOPPED,   // Recording stopped
    PAUSED,    // Recording paused
    RESUME;    // Recording resumed
}
