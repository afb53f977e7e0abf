/*
 * Uploads local files to Tencent COS using short-lived credentials fetched over HTTP, and can
 * compute a file's MD5 for the Content-MD5 header. Each upload goes through uploadFile, which
 * checks the paths and calls init to reuse or fetch the temporary token and rebuild the shared
 * CosXmlService and TransferManager. performUpload then builds a PutObjectRequest carrying the
 * token and hands it to the TransferManager. upload runs a list of tasks one at a time: the next
 * task starts only from the previous task's finish callback, and the chain stops at the first
 * error. The token, service and manager live in static fields shared by all callers, and release
 * and setEnvironment clear them so the next upload fetches a new token and rebuilds.
 */
package com.fenrivia.chinawisdom.core.cos;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.syvivel.common.observable.XyCallBack;
import com.syvivel.common.observable.XyObservable;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.SystemUtils;
import com.fenrivia.chinawisdom.core.http.COSHttp;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * COS工具类
 * 提供文件上传功能，使用临时token方式上传文件
 */
public class CosUtils {

    // COS服务实例
    private static CosXmlService cosXmlService;
    /**
     * Built by initCosService from the current config and read by performUpload, so init must have
     * succeeded before any upload task is created.
     */
    private static TransferManager transferManager;
    /**
     * Reused by init while not expired and cleared by release; performUpload copies its secret id,
     * key, session token and time window into each request's credentials.
     */
    private static COSHttp.COSTempToken tempToken;
    private static boolean isInitialized = false;

    // SharedPreferences相关常量
    private static final String PREF_NAME = "cos_upload_info";
    /**
     * Keys are this prefix plus the full local file path, so each path string holds at most one
     * stored upload id in the cos_upload_info preferences.
     */
    private static final String KEY_UPLOAD_ID_PREFIX = "upload_id_";


    /**
     * 初始化COS服务
     *
     * @param context 上下文
     * @param onInitListener 初始化回调
     */
    private static void init(Context context,OnInitListener onInitListener) {
        // With a valid cached token the network fetch is skipped, but the service and transfer
        // manager are still rebuilt from the current config, and onSuccess runs on the calling
        // thread before init returns.
        if (tempToken != null && !tempToken.isExpired()) {
            // 临时token已存在且有效，直接初始化COS服务
            ALog.d("临时token已存在且有效，直接初始化COS服务");
            initCosService(context);
            if(onInitListener!=null){
                onInitListener.onSuccess();
            }
            return;
        }

        // 获取当前环境配置
        CosConfig config = CosConfigManager.getInstance().getCurrentConfig();

        // 获取临时token
        COSHttp cosHttp = new COSHttp();
        // Otherwise the token is fetched from the environment's temp-token path, and the listener
        // fires only from inside this callback, so callers must not assume the service is ready
        // when init returns.
        cosHttp.fetchCOSTempToken(config.getTempTokenPath(), token -> {
            // A null token is the only failure signal; tempToken keeps its previous value and the
            // service is not rebuilt.
            if (token == null) {
                ALog.e("获取临时token失败! ");
                if(onInitListener!=null){
                    onInitListener.onError("获取临时token失败");
                }

            } else {
                // Stored before initCosService and onSuccess, so performUpload, which runs from
                // onSuccess, reads this new token.
                tempToken = token;
                // 添加详细的临时token日志
                ALog.d("获取临时token成功 - SecretId: " + (token.getTmpSecretId() != null ?
                        token.getTmpSecretId().substring(0, Math.min(8, token.getTmpSecretId().length())) + "..." : "null"));
                // Math.min keeps substring in range for short values: a 12-character session token
                // is logged whole, followed by "...".
                ALog.d("获取临时token成功 - SessionToken: " + (token.getSessionToken() != null ?
                        token.getSessionToken().substring(0, Math.min(20, token.getSessionToken().length())) + "..." : "null"));
                // 安全记录Token相关信息（隐藏敏感信息）
                ALog.d("获取临时token成功 - StartTime: " + token.getStartTime() +
                        ", ExpiredTime: " + token.getExpiredTime());
                // 初始化COS服务
                initCosService(context);
                if(onInitListener!=null){
                    onInitListener.onSuccess();
                }
            }
        });


    }

    /**
     * 初始化COS服务实例
     */
    private static void initCosService(Context context) {
        // Each call replaces cosXmlService and transferManager with new instances built for
        // whichever environment is current; the previous service is not released here.
        CosConfig config = CosConfigManager.getInstance().getCurrentConfig();

        // 构建COS服务配置
        CosXmlServiceConfig.Builder builder = new CosXmlServiceConfig.Builder()
                .setRegion(config.getRegion())
                .setDebuggable(config.isDebuggable())
                .isHttps(config.isUseHttps());

        // 设置自定义域名
        if (!TextUtils.isEmpty(config.getCustomDomain())) {
            // A custom domain replaces the host pattern entirely; otherwise the SDK fills
            // ${bucket} and ${region} per request, so bucket "b-1" in region "r-1" gives
            // b-1.cos.r-1.myqcloud.com.
            builder.setHost(config.getCustomDomain());
        } else {
            // 使用默认域名格式
            builder.setHostFormat("${bucket}.cos.${region}.myqcloud.com");
        }

        // CosXmlServiceConfig.Builder is finished with builder(), unlike TransferConfig.Builder
        // below, which uses build().
        CosXmlServiceConfig serviceConfig = builder.builder();

        // 创建COS服务实例
        cosXmlService = new CosXmlService(context, serviceConfig);

        // 创建TransferConfig
        TransferConfig transferConfig = new TransferConfig.Builder()
                .setDividsionForCopy(config.getDivisionForCopy())
                .setSliceSizeForUpload(config.getSliceSizeForUpload())
                .setForceSimpleUpload(config.isForceSimpleUpload())
                .setVerifyCRC64(config.isVerifyCRC64())
                .build();

        // 创建TransferManager，用于传输
        transferManager = new TransferManager(cosXmlService, transferConfig);

        ALog.d("COS服务初始化完成，当前环境: " + CosConfigManager.getInstance().getCurrentEnvironment());
    }

    /**
     * 上传任务：本地路径、COS存储路径及上传后的访问地址
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    public static class UploadTask{
        /**
         * Local file path, read by uploadFile and by the MD5 step.
         */
        private String path;
        /**
         * Object key in the bucket; after a successful upload it is also passed to
         * CosPathUtils.getAccessUrl.
         */
        private String cosPath;
        /**
         * Empty until this task's upload finishes; finish then sets it to the result string.
         */
        private String url;
    }
    /**
     * 依次上传任务列表中的文件
     *
     * @param taskList 上传任务列表
     * @param listener 上传回调
     */
    public static void upload(List<UploadTask> taskList, OnUploadListener listener){
        // The list is walked in order from index 0, and the same list object, with its urls filled
        // in, is handed back to listener.success.
        uploadIndex(0,taskList,listener);
    }
    /**
     * The loop is driven by callbacks rather than by a loop on the stack: index i+1 starts only
     * from the finish callback of index i, so files never upload in parallel. An empty list calls
     * success at once, and a null list throws NullPointerException at size().
     */
    private static void uploadIndex(int i,List<UploadTask> taskList,OnUploadListener listener){
        // Reached once every task has finished; for two tasks, this happens when finish at i=1
        // calls uploadIndex(2, ...).
        if(i>= taskList.size()){
            listener.success(taskList);
            return;
        }
        ALog.e("开始上传文件：{}",taskList.get(i).getPath());
        ALog.e("开始上传文件：{}",taskList.get(i).getCosPath());
        ALog.e("上传的文件大小：{}",new File(taskList.get(i).getPath()).length());
        // Wraps one file's upload in an XyCallBack; run starts the work, and the progress, finish
        // and error overrides below forward to this method's listener or continue with the next
        // index.
        XyObservable.addTaskNotFinish(new XyCallBack() {
            @Override
            public void run() {
                // Always passes false for usCache and uses the shared SystemUtils.context instead
                // of a context supplied by the caller.
                uploadFile(SystemUtils.context,false, taskList.get(i).getPath(), taskList.get(i).getCosPath(), new CosXmlProgressListener() {
                    @Override
                    public void onProgress(long complete, long target) {
                        // Maps per-file bytes onto one combined scale that treats every file as
                        // the size of the current one: with 3 tasks, i=1, target=100 and
                        // complete=40, it reports 140 of 300. Speed is passed as 0.
                        setProgress((complete+(i*target)),(target*taskList.size()),0);
                    }
                }, new CosXmlResultListener() {
                    @Override
                    public void onSuccess(com.tencent.cos.xml.model.CosXmlRequest request, com.tencent.cos.xml.model.CosXmlResult result) {
                        ALog.e("上传成功：result.request={}",new Gson().toJson(request));
                        ALog.e("上传成功：result.result={}",new Gson().toJson(result));
                        // The access URL is derived from the COS path alone, not from the result
                        // object.
                        final String url = CosPathUtils.getAccessUrl(taskList.get(i).getCosPath());


                        setFinish(url);

                    }

                    @Override
                    public void onFail(com.tencent.cos.xml.model.CosXmlRequest request, com.tencent.cos.xml.exception.CosXmlClientException clientException, com.tencent.cos.xml.exception.CosXmlServiceException serviceException) {
                        // Every upload failure is reported with one fixed message; the client and
                        // service exceptions are not passed on.
                        setError("上传失败");
                    }
                }, new OnUploadTaskListener() {
                    @Override
                    public void onTaskCreated(COSXMLUploadTask uploadTask) {
                        ALog.d("上传任务创建成功");
                    }

                    @Override
                    public void onError(String error) {
                        // When init fails, uploadFile calls resultCallback.onFail first and then
                        // this method, so setError is reached twice for that single failure; empty
                        // paths reach only this method.
                        setError("创建上传任务失败: " + error);
                    }
                });
            }

            @Override
            public void progress(long progress, long total, long speed) {
                // Forwards the combined totals computed in onProgress.
                listener.progress(progress,total);
            }

            @Override
            public void finish(String result) {
                // The result is stored as task i's url before the next index starts, so success
                // receives a list in which every url is set.
                taskList.get(i).setUrl(result);
                uploadIndex(i+1,taskList,listener);
            }

            @Override
            public void error(String error) {
                // No further index is started after an error, so later tasks in the list keep an
                // empty url.
                listener.error(error);
            }
        });
    }
    /**
     * 上传文件到COS
     *
     * @param context 上下文
     * @param filePath 本地文件路径
     * @param cosPath  COS存储路径
     * @param progressListener 上传进度回调
     * @param resultCallback 上传结果回调
     * @param taskListener 上传任务创建回调
     */
    public static void uploadFile1(Context context, String filePath, String cosPath,
                                  CosXmlProgressListener progressListener,
                                  CosXmlResultListener resultCallback,
                                  OnUploadTaskListener taskListener) {
        // Public entry point for uploading one file; like the list path, it always passes false
        // for usCache.
        uploadFile(context,false,filePath, cosPath, progressListener, resultCallback, taskListener);
    }
    /**
     * 上传文件到COS
     *
     * @param context 上下文
     * @param filePath 本地文件路径
     * @param cosPath  COS存储路径
     * @param progressListener 上传进度回调
     * @param resultCallback 上传结果回调
     * @param taskListener 上传任务创建回调
     */
    private static void uploadFile(Context context, boolean usCache,String filePath, String cosPath,
                                  CosXmlProgressListener progressListener,
                                  CosXmlResultListener resultCallback,
                                  OnUploadTaskListener taskListener) {

        // Checked before init, so no token is fetched for a bad request; only taskListener hears
        // of the problem, and resultCallback is not called.
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(cosPath)) {

            if(taskListener!=null){
                taskListener.onError("filePath and cosPath cannot be empty");
            }
            return;
        }
        // performUpload runs only after init holds a valid token and a freshly built
        // transferManager.
        init(context, new OnInitListener() {
            @Override
            public void onSuccess() {
                // 执行上传操作
                COSXMLUploadTask task = performUpload(context,usCache, filePath, cosPath, progressListener, resultCallback);
                if(taskListener!=null){
                    taskListener.onTaskCreated(task);
                }

            }
            @Override
            public void onError(String error) {
                ALog.e("上传失败,Cos初始化失败："+error);
                if(resultCallback!=null){
                    // Init failures reach resultCallback as a client exception with
                    // ClientErrorCode.UNKNOWN and a null request, so handlers must accept a null
                    // request.
                    com.tencent.cos.xml.exception.CosXmlClientException clientException =
                            new com.tencent.cos.xml.exception.CosXmlClientException(
                                    com.tencent.cos.xml.common.ClientErrorCode.UNKNOWN);

                    resultCallback.onFail(null, clientException, null);
                }
                if(taskListener!=null){
                    taskListener.onError(error);
                }

            }
        });

    }



    /**
     * 执行实际上传操作
     */
    private static COSXMLUploadTask performUpload(Context context, boolean usCache, String filePath, String cosPath,
                                                 CosXmlProgressListener progressListener,
                                                 CosXmlResultListener resultCallback) {
        ALog.e("开始执行COS上传任务: filePath={}, cosPath={}", filePath, cosPath);

        try {
            // 获取当前环境配置
            CosConfig config = CosConfigManager.getInstance().getCurrentConfig();
            ALog.e("获取COS配置: bucket={}, region={}", config.getBucket(), config.getRegion());

            // 创建上传请求
            PutObjectRequest putObjectRequest = new PutObjectRequest(config.getBucket(), cosPath, filePath);
            ALog.e("创建PutObjectRequest: bucket={}, cosPath={}, filePath={}", config.getBucket(), cosPath, filePath);


            // 计算并设置Content-MD5
            String base64MD5 = calculateFileMD5(true,filePath);
            if (!TextUtils.isEmpty(base64MD5)) {
                // 直接在请求中设置Content-MD5
                putObjectRequest.setRequestHeaders("Content-MD5",base64MD5,false);
                ALog.e("设置Content-MD5: {}", base64MD5);
            } else {
                ALog.e("计算文件MD5失败，跳过Content-MD5设置");
            }

            // 设置临时上传凭证
            putObjectRequest.setCredential(new com.tencent.qcloud.core.auth.SessionQCloudCredentials(
                    tempToken.getTmpSecretId(),
                    tempToken.getTmpSecretKey(),
                    tempToken.getSessionToken(),
                    tempToken.getStartTime(),
                    tempToken.getExpiredTime()
            ));
            ALog.e("设置上传凭证: secretId={}, expiredTime={}", tempToken.getTmpSecretId(), tempToken.getExpiredTime());

            // 创建上传任务
            COSXMLUploadTask cosxmlUploadTask=transferManager.upload(putObjectRequest, null);
            ALog.e("创建上传任务成功");
            // 设置上传状态监听
            cosxmlUploadTask.setTransferStateListener(transferState ->
                    ALog.e("COS上传状态变化: path={}, state={}", filePath, transferState.name()));

            // The progress listener is optional; when it is null, no progress is reported for this
            // task.
            if (progressListener != null) {
                cosxmlUploadTask.setCosXmlProgressListener(progressListener);
                ALog.e("设置上传进度监听器");
            }

            // Wraps resultCallback so each outcome is logged with its COS path before being
            // forwarded; the logging still happens when resultCallback is null.
            cosxmlUploadTask.setCosXmlResultListener(new CosXmlResultListener() {
                @Override
                public void onSuccess(com.tencent.cos.xml.model.CosXmlRequest request, com.tencent.cos.xml.model.CosXmlResult result) {
                    ALog.e("COS上传成功: cosPath={}", cosPath);
                    if (resultCallback != null) {
                        resultCallback.onSuccess(request, result);
                    }
                }

                @Override
                public void onFail(com.tencent.cos.xml.model.CosXmlRequest request, com.tencent.cos.xml.exception.CosXmlClientException clientException, com.tencent.cos.xml.exception.CosXmlServiceException serviceException) {
                    ALog.e("COS上传失败: cosPath={}, clientException={}, serviceException={}",
                            cosPath,
                            clientException != null ? clientException.getMessage() : "null",
                            serviceException != null ? serviceException.getMessage() : "null");
                    if (resultCallback != null) {
                        resultCallback.onFail(request, clientException, serviceException);
                    }
                }
            });
            ALog.e("设置上传结果监听器");
            return cosxmlUploadTask;

        } catch (Exception e) {
            ALog.e("COS上传任务创建失败", e);
            // 创建异常回调
            if (resultCallback != null) {
                // Creation failures use client code 10086 together with the cause's message, which
                // sets them apart from the UNKNOWN code used for init failures.
                com.tencent.cos.xml.exception.CosXmlClientException clientException =
                        new com.tencent.cos.xml.exception.CosXmlClientException(
                                10086, "创建上传任务失败: " + e.getMessage(), e);
                resultCallback.onFail(null, clientException, null);
            }
            // 抛出运行时异常，中断上传流程
            throw new RuntimeException("COS上传任务创建失败", e);
        }
    }

    /**
     * 计算文件的MD5值
     *
     * @param base64   是否返回Base64编码
     * @param filePath 文件路径
     * @return 文件的MD5值（Base64或十六进制字符串）
     */
    public static String calculateFileMD5(boolean base64,String filePath) {
        // A null or empty path, a missing file or a non-regular file returns null instead of
        // throwing, and performUpload treats null as a reason to skip Content-MD5.
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            ALog.e("文件不存在或不是文件: {}", filePath);
            return null;
        }

        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            InputStream fis = null;

            try {
                fis = new java.io.FileInputStream(file);
                // Reads in 8192-byte chunks so a large file is hashed without loading it whole;
                // only numRead bytes of each chunk are fed in, because the last read is usually
                // short.
                byte[] buffer = new byte[8192];
                int numRead;

                while ((numRead = fis.read(buffer)) != -1) {
                    md.update(buffer, 0, numRead);
                }

                byte[] digest = md.digest();
                String md5Hash;
                // true gives the Base64 header form; false gives lowercase hex of 32 characters.
                if(base64){
                    md5Hash = java.util.Base64.getEncoder().encodeToString(digest);
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : digest) {
                        // Masking with 0xff makes the byte unsigned: byte -1 becomes 255, which
                        // prints as "ff" and not "ffffffff".
                        String hex = Integer.toHexString(0xff & b);
                        // Single-digit values are padded so each byte yields exactly two
                        // characters: byte 5 gives "05", not "5".
                        if (hex.length() == 1) {
                            sb.append('0');
                        }
                        sb.append(hex);
                    }

                    md5Hash = sb.toString();
                }
                ALog.d("文件MD5计算成功: file={}, md5={}", filePath, md5Hash);
                return md5Hash;

            } catch (Exception e) {
                ALog.e("计算文件MD5失败: " + filePath, e);
                return null;
            } finally {
                // The finally block runs after both the return and a failure; a close error is
                // only logged and does not change the hash already computed.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        ALog.e("关闭文件流失败", e);
                    }
                }
            }
        } catch (Exception e) {
            // The outer catch covers MessageDigest.getInstance failing when MD5 is not available.
            ALog.e("计算文件MD5失败: " + filePath, e);
            return null;
        }
    }




    /**
     * 保存uploadId到SharedPreferences
     *
     * @param context  上下文
     * @param filePath 文件路径
     * @param uploadId 上传ID
     */
    private static void saveUploadId(Context context, String filePath, String uploadId) {
        // Quietly ignores a missing context, path or id, so no entry is written with an empty path
        // suffix or an empty value.
        if (context == null || TextUtils.isEmpty(filePath) || TextUtils.isEmpty(uploadId)) {
            return;
        }
        ALog.e("COS保存断点信息: path={}, uploadId={}", filePath, uploadId);
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but SharedPreferences updates its in-memory
        // copy at once, so a later getUploadId in the same process sees the value.
        sp.edit().putString(KEY_UPLOAD_ID_PREFIX + filePath, uploadId).apply();
    }

    /**
     * 获取保存的uploadId
     *
     * @param context  上下文
     * @param filePath 文件路径
     * @return 上传ID，如果不存在则返回null
     */
    private static String getUploadId(Context context, String filePath) {
        if (context == null || TextUtils.isEmpty(filePath)) {
            return null;
        }

        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        ALog.e("COS获取断点信息: path={}, uploadId={}", filePath,
                sp.getString(KEY_UPLOAD_ID_PREFIX + filePath, null));
        // Returns null when nothing was saved for this exact path string; a different spelling of
        // the same file maps to a different key.
        return sp.getString(KEY_UPLOAD_ID_PREFIX + filePath, null);
    }

    /**
     * 清除uploadId
     *
     * @param context  上下文
     * @param filePath 文件路径
     */
    private static void clearUploadId(Context context, String filePath) {
        if (context == null || TextUtils.isEmpty(filePath)) {
            return;
        }

        ALog.e("COS清除断点信息: path={}", filePath);
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Removing a key that is not present changes nothing.
        sp.edit().remove(KEY_UPLOAD_ID_PREFIX + filePath).apply();
    }

    /**
     * 切换服务环境
     *
     * @param environment 环境名称
     */
    public static void setEnvironment(String environment) {
        // The config is switched first and release runs after, so the next init finds no token,
        // fetches one from the new environment's token path and rebuilds the service.
        CosConfigManager.getInstance().setEnvironment(environment);
        // 切换环境后，需要重新初始化服务
        release();
    }

    /**
     * 获取当前环境
     */
    public static String getCurrentEnvironment() {
        return CosConfigManager.getInstance().getCurrentEnvironment();
    }

    /**
     * 获取当前配置
     */
    public static CosConfig getCurrentConfig() {
        return CosConfigManager.getInstance().getCurrentConfig();
    }

    /**
     * 生成COS存储路径
     *
     * @param fileName 文件名
     * @param fileType 文件类型
     * @return COS存储路径
     */
    public static String generateCosPath(String fileName, CosPathUtils.CosFileType fileType) {
        return CosPathUtils.generateCosPath(fileName, fileType);
    }

    /**
     * 获取文件扩展名
     *
     * @param filePath 文件路径
     * @return 文件扩展名
     */
    public static String getFileExtension(String filePath) {
        return CosPathUtils.getFileExtension(filePath);
    }

    /**
     * 获取COS文件的公网访问URL
     *
     * @param cosPath COS文件路径
     * @return 公网访问URL
     */
    public static String getAccessUrl(String cosPath) {
        // The same function the list upload uses to fill each task's url after success.
        return CosPathUtils.getAccessUrl(cosPath);
    }

    /**
     * 释放COS资源
     */
    public static void release() {
        // The SDK service is released before its reference is dropped; the TransferManager is only
        // dereferenced.
        if (cosXmlService != null) {
            cosXmlService.release();
            cosXmlService=null;
        }
        transferManager=null;
        // Clearing the token forces a network fetch on the next init, even if the old token had
        // not yet expired.
        tempToken=null;

    }

    /**
     * 上传回调接口
     */
    public interface OnUploadListener {
        /**
         * Receives the same list that was passed to upload, with every url filled in.
         */
        void success(List<UploadTask> taskList);

        /**
         * progress and total are on the combined multi-file scale built in uploadIndex, not the
         * byte counts of one file.
         */
        void progress(long progress, long total);

        /**
         * Receives the failure text from the current task; later tasks in the list are not
         * started.
         */
        void error(String error);
    }

    /**
     * init calls onSuccess or onError once for each token outcome, and onSuccess means
     * transferManager and tempToken are set.
     */
    public interface OnInitListener {
        void onSuccess();

        void onError(String error);
    }

    /**
     * 上传任务创建回调接口
     */
    public interface OnUploadTaskListener {
        /**
         * Receives the COSXMLUploadTask returned by performUpload, after its state, progress and
         * result listeners are attached.
         */
        void onTaskCreated(COSXMLUploadTask uploadTask);

        void onError(String error);
    }

}
