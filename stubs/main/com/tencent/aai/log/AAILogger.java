// Stand-in for Tencent Cloud's real-time ASR SDK (com.tencent.aai, not served): the SDK's logger, which
// writes to logcat and hands each line to an optional listener.
package com.tencent.aai.log;

import android.util.Log;

public final class AAILogger {
    public interface LoggerListener {
        void onLogInfo(String msg);
    }

    private static volatile int level = Log.INFO;
    private static volatile LoggerListener listener;

    private AAILogger() {}

    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }

    public static void setLoggerListener(LoggerListener l) {
        listener = l;
    }

    static void log(int priority, String tag, String msg) {
        if (priority < level) return;
        Log.println(priority, tag, msg);
        LoggerListener l = listener;
        if (l != null) l.onLogInfo(tag + ": " + msg);
    }

    public static void info(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void debug(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }
}
