/*
 * Wraps a Wi-Fi failure message in an SVException with code -1.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.device.exception.SVException

private suspend inline fun reportWifiFailure(onError: (Exception) -> Unit, message: String) {
    onError(SVException(-1, message))
}
