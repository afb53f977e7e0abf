/*
 * Stand-in for the Tencent COS Android SDK (com.qcloud.cos:cos-android), which no registry here
 * serves: only the members the app calls, with the SDK's names and shapes. Objects are stored
 * under a local folder that plays the bucket (see CosXmlService).
 */
package com.tencent.cos.xml.exception;

import com.tencent.cos.xml.common.ClientErrorCode;

/** A failure on the client side (bad argument, unreadable file, credentials): code and message. */
public class CosXmlClientException extends Exception {
    public final int errorCode;

    public CosXmlClientException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public CosXmlClientException(ClientErrorCode code) {
        this(code.getCode(), code.getErrorMsg(), null);
    }
}
