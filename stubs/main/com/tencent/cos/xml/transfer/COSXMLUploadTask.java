/*
 * Stand-in for the Tencent COS Android SDK (com.qcloud.cos:cos-android), which no registry here
 * serves: only the members the app calls, with the SDK's names and shapes. Objects are stored
 * under a local folder that plays the bucket (see CosXmlService).
 */
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.common.ClientErrorCode;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.qcloud.core.auth.SessionQCloudCredentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;

/**
 * One upload: the service refuses missing or expired credentials and a Content-MD5 that does not
 * match; the file is copied into the bucket folder slice by slice, with progress after each slice.
 * Listeners are called on the service's threads; one set late still gets the progress so far and
 * the outcome.
 */
public class COSXMLUploadTask {
    private final CosXmlService service;
    private final TransferConfig config;
    private final PutObjectRequest request;
    private TransferStateListener stateListener;
    private CosXmlProgressListener progressListener;
    private CosXmlResultListener resultListener;
    private long sent = -1;
    private long total;
    private CosXmlResult result;
    private CosXmlClientException clientException;
    private CosXmlServiceException serviceException;
    private boolean delivered;

    COSXMLUploadTask(CosXmlService service, TransferConfig config, PutObjectRequest request) {
        this.service = service;
        this.config = config;
        this.request = request;
    }

    public synchronized void setTransferStateListener(TransferStateListener listener) {
        stateListener = listener;
    }

    /** A listener set after the transfer began gets the progress so far at once. */
    public void setCosXmlProgressListener(CosXmlProgressListener listener) {
        long complete, target;
        synchronized (this) {
            progressListener = listener;
            complete = sent;
            target = total;
        }
        if (complete >= 0) listener.onProgress(complete, target);
    }

    public void setCosXmlResultListener(CosXmlResultListener listener) {
        synchronized (this) {
            resultListener = listener;
        }
        deliver();
    }

    /**
     * Only IN_PROGRESS, then COMPLETED or FAILED, are reported, and the task cannot be paused,
     * resumed or cancelled as the SDK's upload task can.
     */
    void run() {
        state(TransferState.IN_PROGRESS);
        try {
            CosXmlResult done = put();
            synchronized (this) {
                result = done;
            }
            state(TransferState.COMPLETED);
        } catch (CosXmlClientException e) {
            synchronized (this) {
                clientException = e;
            }
            state(TransferState.FAILED);
        } catch (CosXmlServiceException e) {
            synchronized (this) {
                serviceException = e;
            }
            state(TransferState.FAILED);
        }
        deliver();
    }

    private CosXmlResult put() throws CosXmlClientException, CosXmlServiceException {
        // No request is signed or sent: only the credential's token and time window are checked,
        // and the secret id and key go unused, whereas the SDK signs each request with them.
        SessionQCloudCredentials credential = request.getCredential();
        if (credential == null || credential.getToken() == null || !credential.isValid()) {
            throw new CosXmlServiceException(403, "AccessDenied", "missing or expired credentials");
        }
        File src = new File(request.getSrcPath());
        if (!src.isFile()) {
            throw new CosXmlClientException(ClientErrorCode.INVALID_ARGUMENT.getCode(), "upload file does not exist: " + src, null);
        }
        File target = service.objectFile(request.getBucket(), request.getCosPath());
        File part = new File(target.getPath() + ".part");
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            target.getParentFile().mkdirs();
            long length = src.length();
            long copied = 0;
            // The SDK uploads large files as multipart parts of this size; here every file is one
            // local copy, and the slice size only sets how often progress is reported.
            byte[] slice = new byte[(int) Math.min(Math.max(config.sliceSizeForUpload, 1), Math.max(length, 1))];
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(part)) {
                for (int n; (n = in.read(slice)) != -1; ) {
                    out.write(slice, 0, n);
                    md5.update(slice, 0, n);
                    copied += n;
                    progress(copied, length);
                }
            }
            byte[] digest = md5.digest();
            List<String> expected = request.getRequestHeaders().get("Content-MD5");
            if (expected != null && !expected.get(0).equals(Base64.getEncoder().encodeToString(digest))) {
                part.delete();
                throw new CosXmlServiceException(400, "BadDigest", "the Content-MD5 you specified did not match what was received");
            }
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            CosXmlResult r = new CosXmlResult();
            r.httpCode = 200;
            r.httpMessage = "OK";
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            r.eTag = "\"" + hex + "\"";
            r.accessUrl = service.accessUrl(request.getBucket(), request.getCosPath());
            return r;
        } catch (IOException | NoSuchAlgorithmException e) {
            part.delete();
            throw new CosXmlClientException(ClientErrorCode.IO_ERROR.getCode(), e.getMessage(), e);
        }
    }

    private void state(TransferState state) {
        TransferStateListener l;
        synchronized (this) {
            l = stateListener;
        }
        if (l != null) l.onStateChanged(state);
    }

    private void progress(long complete, long target) {
        CosXmlProgressListener l;
        synchronized (this) {
            l = progressListener;
            sent = complete;
            total = target;
        }
        if (l != null) l.onProgress(complete, target);
    }

    /** Hands the outcome to the result listener once both are there. */
    private void deliver() {
        CosXmlResultListener l;
        synchronized (this) {
            if (delivered || resultListener == null || (result == null && clientException == null && serviceException == null)) return;
            delivered = true;
            l = resultListener;
        }
        if (result != null) {
            l.onSuccess(request, result);
        } else {
            l.onFail(request, clientException, serviceException);
        }
    }
}
