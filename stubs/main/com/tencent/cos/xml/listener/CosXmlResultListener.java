/*
 * Stand-in for the Tencent COS Android SDK (com.qcloud.cos:cos-android), which no registry here
 * serves: only the members the app calls, with the SDK's names and shapes. Objects are stored
 * under a local folder that plays the bucket (see CosXmlService).
 */
package com.tencent.cos.xml.listener;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

/** The outcome of a request: a result, or a client or a service exception (the other is null). */
public interface CosXmlResultListener {
    void onSuccess(CosXmlRequest request, CosXmlResult result);

    void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException);
}
