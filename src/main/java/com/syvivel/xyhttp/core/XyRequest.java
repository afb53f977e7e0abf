/*
 * Builds and sends one HTTP call with HttpURLConnection. The builder methods only record the
 * method, URL, headers, query, body, timeout and cache setting. execute reads all of them later on
 * a pool thread, so the builder should be finished before execute is called. The reply body, or
 * the error body for a status of 400 or more, is read fully as UTF-8 and passed with the status to
 * the listener's onReply. Any IOException goes to onFailure instead.
 */
package com.syvivel.xyhttp.core;

import com.syvivel.xyhttp.entity.HttpParams;
import com.syvivel.xyhttp.impl.OnXyTListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request, built by XyHttpUtils.get/post/del. HttpParams go into the query string; a JSON body
 * goes out with POST and DELETE only (a GET carries no body, so its JSON is not sent).
 */
public final class XyRequest {
    private final String method;
    private final String url;
    /**
     * Headers keep the order they were added in, and a later value for the same name replaces the
     * earlier one.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private HttpParams query;
    private String json;
    private int connectTimeout;
    private boolean useCaches = true;

    XyRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public XyRequest connTimeOut(long millis) {
        // Zero, the default, means HttpURLConnection waits without a connect limit.
        connectTimeout = (int) millis;
        return this;
    }

    public XyRequest headers(Map<String, String> headers) {
        // Merged into the headers already given, so several calls add up.
        this.headers.putAll(headers);
        return this;
    }

    public XyRequest params(String json) {
        this.json = json;
        return this;
    }

    public XyRequest params(HttpParams params) {
        query = params;
        return this;
    }

    /** Neither a local cache nor a cache on the way may answer. */
    public XyRequest noCache() {
        useCaches = false;
        headers.put("Cache-Control", "no-cache");
        return this;
    }

    /** Sends the request on the background pool; the listener gets the reply on the main thread. */
    public <T> void execute(OnXyTListener<T> listener) {
        XyHttpUtils.EXECUTOR.execute(() -> {
            try {
                // With HttpParams the URL becomes url?a=1&b=2; without them it is used unchanged.
                HttpURLConnection conn = (HttpURLConnection) new URL(query == null ? url : url + "?" + query.toQueryString()).openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(connectTimeout);
                conn.setUseCaches(useCaches);
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
                if (json != null && !"GET".equals(method)) {
                    byte[] body = json.getBytes(StandardCharsets.UTF_8);
                    conn.setDoOutput(true);
                    // Set after the caller's headers, so this Content-Type replaces one passed to
                    // headers().
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body);
                    }
                }
                int status = conn.getResponseCode();
                // getInputStream throws for error statuses, so the error stream is read instead.
                // That stream can be null when no body came, which gives an empty reply.
                InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                String reply = in == null ? "" : read(in);
                conn.disconnect();
                XyHttpUtils.mainHandler.post(() -> listener.onReply(status, reply));
            } catch (IOException e) {
                XyHttpUtils.mainHandler.post(() -> listener.onFailure(e));
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 8 KB chunks until end of stream. try-with-resources closes the stream even
            // when reading fails.
            byte[] buf = new byte[8192];
            for (int n; (n = stream.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
