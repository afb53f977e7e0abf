/*
 * Holds one recording status; isResume is true only when the state is RECORDING and the control is
 * RESUME, so a null control gives false.
 */
package com.zalneto.qhsdr.airecorderk.sdk

data class RecordInfo(
    val state: RecordState,
    val duration: Int,
    val fileName: String,
    val control: RecordControl? = null,
) {
    val isResume: Boolean
        get() = state == RecordState.RECORDING && control == RecordControl.RESUME
}
