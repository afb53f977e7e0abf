/*
 * Stand-in for the Tencent COS Android SDK (com.qcloud.cos:cos-android), which no registry here
 * serves: only the members the app calls, with the SDK's names and shapes. Objects are stored
 * under a local folder that plays the bucket (see CosXmlService).
 */
package com.tencent.cos.xml;

/** Region, protocol and host of the service; the host is either fixed or a format over bucket and region. */
public class CosXmlServiceConfig {
    private final String region;
    private final boolean https;
    private final String host;
    private final String hostFormat;

    private CosXmlServiceConfig(Builder b) {
        region = b.region;
        https = b.https;
        host = b.host;
        hostFormat = b.hostFormat;
    }

    public String getProtocol() {
        return https ? "https" : "http";
    }

    /** The host a bucket's objects are reached at: the fixed host, or the format filled in. */
    public String getHost(String bucket) {
        if (host != null) return host;
        return hostFormat.replace("${bucket}", bucket).replace("${region}", region);
    }

    public static class Builder {
        private String region;
        private boolean https = true;
        private String host;
        private String hostFormat = "${bucket}.cos.${region}.myqcloud.com";

        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        /** The SDK's debug logging; this stand-in logs nothing. */
        public Builder setDebuggable(boolean debuggable) {
            return this;
        }

        public Builder isHttps(boolean https) {
            this.https = https;
            return this;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setHostFormat(String hostFormat) {
            this.hostFormat = hostFormat;
            return this;
        }

        public CosXmlServiceConfig builder() {
            return new CosXmlServiceConfig(this);
        }
    }
}
