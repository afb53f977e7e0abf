/*
 * Stand-in for the Tencent COS Android SDK (com.qcloud.cos:cos-android), which no registry here
 * serves: only the members the app calls, with the SDK's names and shapes. Objects are stored
 * under a local folder that plays the bucket (see CosXmlService).
 */
package com.tencent.cos.xml.listener;

/** Bytes sent so far of the total. */
public interface CosXmlProgressListener {
    void onProgress(long complete, long target);
}
