/*
 * Logging helpers that write to Android's log and to LogUtils. The debug and error variants stay
 * silent unless SmartVox.logEnable is set, while logI always writes, and only to Android's log.
 */
package com.qihoo.smartvox.device.util

import android.util.Log
import com.qihoo.smartvox.device.SmartVox
import com.zalneto.logger2.LogUtils

private const val TAG = "SmartVox"

// With one argument, tagOrMessage is the message; with two, it is the tag and message is the message.
fun logD(tagOrMessage: String, message: String? = null) {
    if (!SmartVox.logEnable) {
        return
    }
    // LogUtils receives only the message text; a custom tag reaches Android's log only.
    if (message == null) {
        Log.d(TAG, tagOrMessage)
        LogUtils.d(tagOrMessage)
    } else {
        Log.d(tagOrMessage, message)
        LogUtils.d(message)
    }
}

fun logE(tagOrMessage: String, message: String? = null) {
    if (!SmartVox.logEnable) {
        return
    }
    if (message == null) {
        Log.e(TAG, tagOrMessage)
        LogUtils.e(tagOrMessage)
    } else {
        Log.e(tagOrMessage, message)
        LogUtils.e(message)
    }
}

fun logI(tagOrMessage: String, message: String? = null) {

    if (message == null) {
        Log.i(TAG, tagOrMessage)
    } else {
        Log.i(tagOrMessage, message)
    }
}
