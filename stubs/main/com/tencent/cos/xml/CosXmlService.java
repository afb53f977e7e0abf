/*
 * Stand-in for the Tencent COS Android SDK (com.qcloud.cos:cos-android), which no registry here
 * serves: only the members the app calls, with the SDK's names and shapes. Objects are stored
 * under a local folder that plays the bucket (see CosXmlService).
 */
package com.tencent.cos.xml;

import android.content.Context;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The service client. Here the service is this machine: bucket b's object k is the file
 * &lt;root&gt;/b/k, root being the system property cos.localRoot, or the app's files folder
 * "cos-buckets". Transfers run on the client's own threads.
 */
public class CosXmlService {
    private final CosXmlServiceConfig config;
    private final File root;
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    public CosXmlService(Context context, CosXmlServiceConfig config) {
        this.config = config;
        String localRoot = System.getProperty("cos.localRoot");
        this.root = localRoot != null ? new File(localRoot) : new File(context.getFilesDir(), "cos-buckets");
    }

    /** Where the object is kept on this machine. */
    public File objectFile(String bucket, String cosPath) {
        return new File(new File(root, bucket), cosPath);
    }

    public String accessUrl(String bucket, String cosPath) {
        // The URL is only built here; nothing is served at it, since the object exists only as the
        // local file.
        return config.getProtocol() + "://" + config.getHost(bucket) + "/" + cosPath;
    }

    public ExecutorService executor() {
        return executor;
    }

    /** Ends the client; transfers already running finish. */
    public void release() {
        executor.shutdown();
    }
}
