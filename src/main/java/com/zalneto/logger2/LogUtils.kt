/*
 * Appends timestamped log lines to one file under the app's files directory. write is
 * synchronized, which keeps lines from interleaving and also guards the SimpleDateFormat, a class
 * that is not thread-safe.
 */
package com.zalneto.logger2

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The SDK's file log: after [init], each [d] and [e] line is appended to filesDir/logger2/sdk.log
 * with its time and level. Before init, lines are dropped.
 */
object LogUtils {

    @Volatile
    private var file: File? = null
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(context: Context) {
        val dir = File(context.filesDir, "logger2")
        dir.mkdirs()
        file = File(dir, "sdk.log")
    }

    fun d(message: String) = write("D", message)

    fun e(message: String) = write("E", message)

    @Synchronized
    private fun write(level: String, message: String) {
        val target = file ?: return
        // Write failures are swallowed, so logging never throws into the caller.
        runCatching { target.appendText("${timeFormat.format(Date())} $level $message\n") }
    }
}
