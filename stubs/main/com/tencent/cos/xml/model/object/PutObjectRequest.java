/*
 * Stand-in for the Tencent COS Android SDK (com.qcloud.cos:cos-android), which no registry here
 * serves: only the members the app calls, with the SDK's names and shapes. Objects are stored
 * under a local folder that plays the bucket (see CosXmlService).
 */
package com.tencent.cos.xml.model.object;

import com.tencent.cos.xml.model.CosXmlRequest;

/** Puts a local file (srcPath) as the object cosPath of a bucket. */
public class PutObjectRequest extends CosXmlRequest {
    private final String srcPath;

    public PutObjectRequest(String bucket, String cosPath, String srcPath) {
        this.bucket = bucket;
        this.cosPath = cosPath;
        this.srcPath = srcPath;
    }

    public String getSrcPath() {
        return srcPath;
    }
}
