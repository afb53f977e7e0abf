/*
 * Stand-in for the Tencent COS Android SDK (com.qcloud.cos:cos-android), which no registry here
 * serves: only the members the app calls, with the SDK's names and shapes. Objects are stored
 * under a local folder that plays the bucket (see CosXmlService).
 */
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.model.object.PutObjectRequest;

/** Starts transfers on a service. */
public class TransferManager {
    private final CosXmlService service;
    private final TransferConfig config;

    public TransferManager(CosXmlService service, TransferConfig config) {
        this.service = service;
        this.config = config;
    }

    /** Starts uploading at once; uploadId would resume an earlier multipart upload (none here). */
    public COSXMLUploadTask upload(PutObjectRequest request, String uploadId) {
        COSXMLUploadTask task = new COSXMLUploadTask(service, config, request);
        service.executor().execute(task::run);
        return task;
    }
}
