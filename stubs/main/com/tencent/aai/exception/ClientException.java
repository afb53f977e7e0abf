// Stand-in for Tencent Cloud's real-time ASR SDK (com.tencent.aai, not served): a failure on the client
// side, with the SDK's numeric code.
package com.tencent.aai.exception;

public class ClientException extends Exception {
    private final int code;

    public ClientException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "ClientException{code=" + code + ", message=" + getMessage() + "}";
    }
}
