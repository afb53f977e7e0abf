// Stand-in for Tencent Cloud's real-time ASR SDK (com.tencent.aai, not served): the SDK-wide network
// timeouts. The stand-in opens no connection; the values are kept as set.
package com.tencent.aai.config;

public final class ClientConfiguration {
    private static int connectTimeoutMs = 5000;
    private static int writeTimeoutMs = 5000;

    private ClientConfiguration() {}

    public static void setAudioRecognizeConnectTimeout(int ms) {
        connectTimeoutMs = ms;
    }

    public static void setAudioRecognizeWriteTimeout(int ms) {
        writeTimeoutMs = ms;
    }
}
