/*
 * Stand-in for the Tencent COS Android SDK (com.qcloud.cos:cos-android), which no registry here
 * serves: only the members the app calls, with the SDK's names and shapes. Objects are stored
 * under a local folder that plays the bucket (see CosXmlService).
 */
package com.tencent.cos.xml.exception;

/** A refusal by the COS service: its HTTP status, error code and message. */
public class CosXmlServiceException extends Exception {
    public final int statusCode;
    public final String errorCode;

    public CosXmlServiceException(int statusCode, String errorCode, String message) {
        super(errorCode + ": " + message);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
    }
}
