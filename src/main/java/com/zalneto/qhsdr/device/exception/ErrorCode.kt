/*
 * Fixed codes and messages for device command failures; each constant pairs a number with its
 * text.
 */
package com.zalneto.qhsdr.device.exception

/**
 * Error codes of the command exceptions: code is what callers branch on, msg goes into the message.
 */
enum class ErrorCode(val code: Int, val msg: String) {
    BLE_WRITE_ERROR(1, "ble write error"),
    FILE_ERROR(2, "device file error"),
    DISCONNECT(3, "device disconnected"),
    LOCK_IDELE(4, "device is idle locked"),
    POSTER_LOCKED(5, "device is poster locked"),
}
