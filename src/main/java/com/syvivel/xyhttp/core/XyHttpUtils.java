/*
 * Entry point of the HTTP client. Each factory call creates a new XyRequest, and XyRequest.execute
 * uses the shared pool and the main-thread handler held here. init must run before the first
 * execute, because every result is posted through mainHandler.
 */
package com.syvivel.xyhttp.core;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's HTTP client: {@code XyHttpUtils.post(url).headers(...).params(json).execute(listener)}.
 * Requests run on a background pool; their listeners are called on the main thread.
 */
public final class XyHttpUtils {

    /**
     * A cached pool starts a thread for each concurrent request and reuses idle ones, so requests
     * never queue behind each other.
     */
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /** Main-thread handler that receives every listener call; set by init. */
    static Handler mainHandler;

    private XyHttpUtils() {
    }

    /** Must run once before the first request (Application.onCreate). */
    public static void init(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public static XyRequest get(String url) {
        return new XyRequest("GET", url);
    }

    public static XyRequest post(String url) {
        return new XyRequest("POST", url);
    }

    public static XyRequest del(String url) {
        return new XyRequest("DELETE", url);
    }
}
