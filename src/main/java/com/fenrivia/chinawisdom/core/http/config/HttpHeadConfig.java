/*
 * Returns a new mutable map on every call, so a caller can add its own headers without affecting
 * other requests.
 */
package com.fenrivia.chinawisdom.core.http.config;

import com.fenrivia.chinawisdom.core.http.cache.UserCache;
import com.syvivel.common.utils.StrUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Headers of every backend request: the logged-in user's token as a bearer credential, read again
 * for each request; none while nobody is logged in.
 */
public class HttpHeadConfig {

    public static Map<String, String> getHttpHeadConfig() {
        Map<String, String> headers = new HashMap<>();
        String token = UserCache.getUser().getToken();
        // When StrUtils.isNotEmpty rejects the token, no Authorization header is sent at all; a
        // token "abc" yields "Bearer abc".
        if (StrUtils.isNotEmpty(token)) {
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }
}
