package com.qihoo.smartvox.device.util

import android.util.Log
import com.qihoo.smartvox.device.SmartVox
import com.zalneto.logger2.LogUtils

private const val TAG = "SmartVox"

// With one argument p1 is the message; with two, p1 is the tag and p2 the message.
fun logD(p1: String, p2: String? = null) {
    // Nothing reaches Log or LogUtils unless SmartVox.logEnable is true.
    if (!SmartVox.logEnable) {
        return
    }
    if (p2 == null) {
        Log.d(TAG, p1)
        LogUtils.d(p1)
    } else {
        Log.d(p1, p2)
        LogUtils.d(p2)
    }
}

fun logE(p1: String, p2: String? = null) {
    if (!SmartVox.logEnable) {
        return
    }
    if (p2 == null) {
        Log.e(TAG, p1)
        LogUtils.e(p1)
    } else {
        Log.e(p1, p2)
        LogUtils.e(p2)
    }
}

/**
 * Unlike logD and logE, this ignores logEnable and writes only to Log, not LogUtils.
 */
fun logI(p1: String, p2: String? = null) {

    if (p2 == null) {
        Log.i(TAG, p1)
    } else {
        Log.i(p1, p2)
    }
}
