/*
 * Collects query parameters in insertion order and renders them as a URL-encoded query string for
 * XyRequest. Values become text through String.valueOf, so null turns into "null".
 */
package com.syvivel.xyhttp.entity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/** Query parameters of a request, in the order they were put. */
public class HttpParams {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void put(String key, Object value) {
        // Putting an existing key replaces its value but keeps its first position.
        values.put(key, String.valueOf(value));
    }

    /** {@code a=1&b=x%20y}, URL-encoded. */
    public String toQueryString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : values.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
