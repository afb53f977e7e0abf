/*
 * Fetches a set of temporary storage credentials with a POST to a configured endpoint, using the
 * shared request headers, a 3000 ms connect timeout and no caching, and hands the parsed
 * COSTempToken to the caller's listener. Both a failed request and an empty response reach the
 * listener as null, so callers cannot tell them apart.
 */
package com.fenrivia.chinawisdom.core.http;

import com.syvivel.common.impl.OnTListener;
import com.syvivel.xyhttp.core.XyHttpUtils;
import com.syvivel.xyhttp.impl.OnXyTListener;
import com.fenrivia.chinawisdom.core.http.config.ApiConfig;
import com.fenrivia.chinawisdom.core.http.config.HttpHeadConfig;

import lombok.Data;

public class COSHttp {

    public void fetchCOSTempToken(String path, OnTListener<COSTempToken> listener) {
        // path is concatenated straight onto the base URL, so the caller supplies any separator.
        XyHttpUtils.post(ApiConfig.API_GET_COS_TEMP_TOKEN+ path)
                .connTimeOut(3000L)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .noCache()
                .execute(new OnXyTListener<COSTempToken>(COSTempToken.class) {
                    @Override
                    protected void onSuccess(COSTempToken cosTempToken) {
                        if (cosTempToken != null) {
                            listener.callback(cosTempToken);
                            return;
                        }

                        // Reached only when the parsed body is null.
                        listener.callback(null);
                    }

                    @Override
                    protected void onError(String msg, Exception e) {
                        // The message and exception are dropped here.
                        listener.callback(null);
                    }
                });
    }

    /**
     * Description: 临时Token
     */
    @Data
    public static class COSTempToken {

        String tmpSecretId;
        String tmpSecretKey;
        String sessionToken;
        /**
         * A time in seconds since the epoch, converted to milliseconds in isExpired.
         */
        long expiredTime;
        long startTime;

        /** 是否过期 */
        public boolean isExpired() {
            // With expiredTime = 1000, the token counts as expired from 1,000,000 ms onward,
            // including that exact millisecond.
            return System.currentTimeMillis() >= expiredTime * 1000L;
        }
    }
}
