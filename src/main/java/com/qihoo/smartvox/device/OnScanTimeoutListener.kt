/*
 * Single-method callback notified when a scan times out.
 */
package com.qihoo.smartvox.device

interface OnScanTimeoutListener {

    fun onTimeout()

}
