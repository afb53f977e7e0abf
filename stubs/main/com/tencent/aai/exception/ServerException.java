// Stand-in for Tencent Cloud's real-time ASR SDK (com.tencent.aai, not served): a failure reported by the
// recognition service. The stand-in has no service, so it never raises one; listeners still take it.
package com.tencent.aai.exception;

public class ServerException extends Exception {
    public ServerException(String message) {
        super(message);
    }
}
