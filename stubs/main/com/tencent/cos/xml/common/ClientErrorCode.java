/*
 * Stand-in for the Tencent COS Android SDK (com.qcloud.cos:cos-android), which no registry here
 * serves: only the members the app calls, with the SDK's names and shapes. Objects are stored
 * under a local folder that plays the bucket (see CosXmlService).
 */
package com.tencent.cos.xml.common;

/** Client-side error codes (the SDK's values). */
public enum ClientErrorCode {
    INVALID_ARGUMENT(10000, "InvalidArgument"),
    IO_ERROR(10005, "IOError"),
    UNKNOWN(-10000, "Unknown Error");

    private final int code;
    private final String errorMsg;

    ClientErrorCode(int code, String errorMsg) {
        this.code = code;
        this.errorMsg = errorMsg;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
