/*
 * Stand-in for the Tencent COS Android SDK (com.qcloud.cos:cos-android), which no registry here
 * serves: only the members the app calls, with the SDK's names and shapes. Objects are stored
 * under a local folder that plays the bucket (see CosXmlService).
 */
package com.tencent.cos.xml.model;

import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Base of the requests: bucket, object key, request headers and per-request credentials. */
public abstract class CosXmlRequest {
    protected String bucket;
    protected String cosPath;
    protected final Map<String, List<String>> requestHeaders = new LinkedHashMap<>();
    protected SessionQCloudCredentials credential;

    /** Adds a header; isUnique replaces the values already set under that key. */
    public void setRequestHeaders(String key, String value, boolean isUnique) {
        List<String> values = requestHeaders.get(key);
        if (values == null || isUnique) {
            values = new ArrayList<>();
            requestHeaders.put(key, values);
        }
        values.add(value);
    }

    public void setCredential(SessionQCloudCredentials credential) {
        this.credential = credential;
    }

    public String getBucket() {
        return bucket;
    }

    public String getCosPath() {
        return cosPath;
    }

    public Map<String, List<String>> getRequestHeaders() {
        return requestHeaders;
    }

    public SessionQCloudCredentials getCredential() {
        return credential;
    }
}
