/*
 * Lets JavaScript ask whether WeChat is installed and share a webpage or a local image to a chat,
 * the timeline or favorites, through the app-wide IWXAPI held by MainApplication. Each share
 * method checks the SDK, the installation and its parameters on the calling thread, then stores
 * its promise in currentSharePromise. It builds a JPEG thumbnail on a background thread and sends
 * a SendMessageToWX.Req from the UI queue thread. The promise is resolved at once on a failure, or
 * later through handleShareResult, which is public and reachable via getInstance(). Every path
 * resolves, never rejects, with a map holding success, errCode, errStr and message.
 */
package com.fenrivia.chinawisdom.bridge

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.fenrivia.chinawisdom.MainApplication
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * WechatShareBridge
 *
 * 说明：
 * - 微信分享 SDK 接口的桥接层。
 * - 封装 SendMessageToWX 流程，供 JS/TS 层直接调用。
 *
 * 类型：微信开放平台 SDK Bridge
 */
class WechatShareBridge(private val reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {

    /**
     * Holds the constants and a static pointer to the live module, so code without a module
     * reference can still reach handleShareResult.
     */
    companion object {

        private const val TAG = "WechatShareBridge"
        private const val MODULE_NAME = "WechatShareBridge"

        // 微信错误码
        private const val WX_SUCCESS = 0
        /**
         * These mirror WeChat response codes: handleShareResult treats only WX_SUCCESS as success,
         * and getErrorMessage turns each code into text.
         */
        private const val WX_ERR_COMMON = -1
        private const val WX_ERR_USER_CANCEL = -2
        private const val WX_ERR_AUTH_DENY = -4
        private const val WX_ERR_UNSUPPORT = -5
        private const val WX_ERR_SENT_FAIL = -3

        // 缩略图大小限制（32KB）
        private const val THUMB_SIZE_LIMIT = 32 * 1024

        // 分享场景
        private const val SCENE_SESSION = "session" // 微信聊天
        /**
         * JavaScript passes these strings as "scene"; any other value, or a missing or null one,
         * is sent as a chat share.
         */
        private const val SCENE_TIMELINE = "timeline" // 微信朋友圈
        private const val SCENE_FAVORITE = "favorite" // 微信收藏

        @Volatile private var instance: WechatShareBridge? = null

        /**
         * Returns null until a module has been constructed.
         */
        fun getInstance(): WechatShareBridge? = instance
    }

    init {
        instance = this
        Log.d(TAG, "WechatShareBridge构造完成，使用全局微信SDK实例")
    }

    /**
     * Single slot for the one share waiting for WeChat's answer; a new share overwrites it, and
     * the earlier promise is then never resolved through it. Readers clear it before resolving, so
     * one stored promise is resolved at most once through this slot.
     */
    private var currentSharePromise: Promise? = null

    /**
     * React Native exposes the module to JavaScript under this name.
     */
    override fun getName(): String = MODULE_NAME

    /** 获取全局微信 API 实例 */
    private fun getWxApi(): IWXAPI? {
        // Reads the global each call, so the value can differ between calls.
        return MainApplication.wxApi
    }

    /** 确保微信 API 已初始化 */
    private fun ensureWechatSDKInitialized(): Boolean {
        // Only tests for a non-null API; it does not register or create anything.
        if (getWxApi() != null) {
            Log.d(TAG, "微信SDK已初始化（全局单例）")
            return true
        }
        Log.e(TAG, "微信SDK未初始化！请检查MainApplication")
        return false
    }

    /** 检查微信是否已安装 */
    @ReactMethod
    fun isWechatInstalled(promise: Promise) {
        // Always resolves with {installed: Boolean}; a missing SDK or any exception reports false
        // instead of rejecting.
        try {
            if (!ensureWechatSDKInitialized()) {
                val result = WritableNativeMap()
                result.putBoolean("installed", false)
                promise.resolve(result)
                return
            }
            val api = getWxApi()
            val installed = api?.isWXAppInstalled ?: false
            val result = WritableNativeMap()
            result.putBoolean("installed", installed)
            Log.d(TAG, "微信安装状态: $installed")
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "检查微信安装状态失败", e)
            val result = WritableNativeMap()
            result.putBoolean("installed", false)
            promise.resolve(result)
        }
    }

    /** 分享图片到微信 参数说明: - imagePath: 本地图片文件路径（必须是本地文件，不能是网络URL） -
     * thumbImage: 缩略图路径（可选） - scene: 分享场景 (session/timeline/favorite)，默认 session，即微信聊天
     */
    @ReactMethod
    fun shareImage(params: ReadableMap, promise: Promise) {
        // The checks below resolve the promise right away and return before the promise is stored,
        // so currentSharePromise is left untouched on those paths.
        Log.d(TAG, "开始微信图片分享流程")

        // 确保SDK已初始化
        if (!ensureWechatSDKInitialized()) {
            promise.resolve(createErrorResult(WX_ERR_COMMON, "微信SDK未初始化", "无法初始化微信SDK，请检查配置"))
            return
        }

        val api = getWxApi()
        // A second read gives a non-null local api for the rest of the method, because getWxApi
        // reads a global that may change.
        if (api == null) {
            promise.resolve(createErrorResult(WX_ERR_COMMON, "微信SDK未初始化", "微信SDK初始化失败"))
            return
        }

        try {
            // 检查微信是否安装
            val isInstalled = api.isWXAppInstalled
            Log.d(TAG, "微信安装状态: $isInstalled")
            if (!isInstalled) {
                promise.resolve(createErrorResult(WX_ERR_COMMON, "微信未安装", "请先安装微信客户端"))
                return
            }

            // 解析参数
            val imagePath =
                    if (params.hasKey("imagePath") && !TextUtils.isEmpty(params.getString("imagePath")))
                            // TextUtils.isEmpty is true for null, so reaching this branch means
                            // getString returned a non-empty string and !! cannot fail.
                            params.getString("imagePath")!!
                    else {
                        // This return leaves shareImage itself, not just the if-expression, after
                        // the error is resolved.
                        promise.resolve(createErrorResult(WX_ERR_COMMON, "参数错误", "缺少必要参数: imagePath"))
                        return
                    }

            val thumbImage =
                    if (params.hasKey("thumbImage") && !TextUtils.isEmpty(params.getString("thumbImage")))
                            // An empty string here means a thumbnail will be made from the image
                            // itself.
                            params.getString("thumbImage")!!
                    else ""

            // For example "timeline" maps to WXSceneTimeline, while "moments" or a missing key
            // maps to WXSceneSession.
            val scene = if (params.hasKey("scene")) params.getString("scene") ?: SCENE_SESSION else SCENE_SESSION
            val wxScene =
                    when (scene) {
                        SCENE_TIMELINE -> SendMessageToWX.Req.WXSceneTimeline
                        SCENE_FAVORITE -> SendMessageToWX.Req.WXSceneFavorite
                        else -> SendMessageToWX.Req.WXSceneSession
                    }

            Log.d(TAG, "微信图片分享参数:")
            Log.d(TAG, "  imagePath: $imagePath")
            Log.d(TAG, "  thumbImage: $thumbImage")
            Log.d(TAG, "  scene: $scene ($wxScene)")

            // Stored before the file check, so the missing-file path below must clear it again.
            this.currentSharePromise = promise

            // 处理本地文件路径
            val cleanImagePath = if (imagePath.startsWith("file://")) {
                imagePath.substring(7) // 移除 "file://" 前缀
            } else {
                imagePath
            }

            // 检查文件是否存在
            val imageFile = File(cleanImagePath)
            if (!imageFile.exists()) {
                this.currentSharePromise = null
                promise.resolve(createErrorResult(WX_ERR_COMMON, "图片不存在", "图片文件不存在: $cleanImagePath"))
                return
            }

            Log.d(TAG, "图片文件大小: ${imageFile.length()} bytes")

            // 在子线程中处理图片并分享
            thread {
                // Decoding and compressing run here to keep them off the calling thread. A
                // thumbnail that fails to load gives null, and the share is still sent without
                // one. getThumbDataFromPath reads the given file at full size, while the fallback
                // decodes the original in sampled form.
                try {
                    // 获取缩略图数据（可选，使用缩略图路径或原图生成）
                    val thumbData: ByteArray? = if (thumbImage.isNotEmpty()) {
                        getThumbDataFromPath(thumbImage)
                    } else {
                        // 如果没有提供缩略图，从原图生成
                        decodeSampledBitmap(cleanImagePath)?.let { compressBitmap(it) }
                    }

                    // 回到 UI 线程发送分享请求
                    reactContext.runOnUiQueueThread {
                        // sendReq runs on the UI queue thread; thumbData may be null at this
                        // point.
                        sendImageShareRequest(api, cleanImagePath, thumbData, wxScene)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "处理图片分享失败", e)
                    // Clears the slot and resolves the captured promise directly.
                    this.currentSharePromise = null
                    promise.resolve(createErrorResult(WX_ERR_COMMON, "分享失败", e.message ?: "未知错误"))
                }
            }
        } catch (e: Exception) {
            // Catches exceptions thrown before the thread starts, including those from reading
            // parameters.
            this.currentSharePromise = null
            Log.e(TAG, "图片分享异常", e)
            promise.resolve(createErrorResult(WX_ERR_COMMON, "分享异常", e.message ?: "未知错误"))
        }
    }

    /** 分享网页到微信 */
    @ReactMethod
    fun shareWebpage(params: ReadableMap, promise: Promise) {
        // Same steps as shareImage, except that webpageUrl and title are required, description and
        // thumbImage are optional, and there is no file check.
        Log.d(TAG, "开始微信分享流程")

        // 确保SDK已初始化
        if (!ensureWechatSDKInitialized()) {
            promise.resolve(createErrorResult(WX_ERR_COMMON, "微信SDK未初始化", "无法初始化微信SDK，请检查配置"))
            return
        }

        val api = getWxApi()
        if (api == null) {
            promise.resolve(createErrorResult(WX_ERR_COMMON, "微信SDK未初始化", "微信SDK初始化失败"))
            return
        }

        try {
            // 检查微信是否安装
            val isInstalled = api.isWXAppInstalled
            Log.d(TAG, "微信安装状态: $isInstalled")
            if (!isInstalled) {
                promise.resolve(createErrorResult(WX_ERR_COMMON, "微信未安装", "请先安装微信客户端"))
                return
            }

            // 解析参数
            val webpageUrl =
                    if (params.hasKey("webpageUrl") && !TextUtils.isEmpty(params.getString("webpageUrl")))
                            params.getString("webpageUrl")!!
                    else {
                        promise.resolve(createErrorResult(WX_ERR_COMMON, "参数错误", "缺少必要参数: webpageUrl"))
                        return
                    }

            val title =
                    if (params.hasKey("title") && !TextUtils.isEmpty(params.getString("title")))
                            params.getString("title")!!
                    else {
                        promise.resolve(createErrorResult(WX_ERR_COMMON, "参数错误", "缺少必要参数: title"))
                        return
                    }

            val description = if (params.hasKey("description")) params.getString("description") ?: "" else ""
            // Unlike shareImage, emptiness is not checked here; getThumbData gives the app icon
            // for "" and for any value that is not an http(s) URL.
            val thumbImage = if (params.hasKey("thumbImage")) params.getString("thumbImage") ?: "" else ""
            val scene = if (params.hasKey("scene")) params.getString("scene") ?: SCENE_SESSION else SCENE_SESSION
            val wxScene =
                    when (scene) {
                        SCENE_TIMELINE -> SendMessageToWX.Req.WXSceneTimeline
                        SCENE_FAVORITE -> SendMessageToWX.Req.WXSceneFavorite
                        else -> SendMessageToWX.Req.WXSceneSession
                    }

            Log.d(TAG, "微信分享参数:")
            Log.d(TAG, "  webpageUrl: $webpageUrl")
            Log.d(TAG, "  title: $title")
            Log.d(TAG, "  description: $description")
            Log.d(TAG, "  thumbImage: $thumbImage")
            Log.d(TAG, "  scene: $scene ($wxScene)")

            // From here on, only the outer catch or the background thread can resolve the promise
            // early.
            this.currentSharePromise = promise
            // 在子线程中处理缩略图加载
            thread {
                try {
                    // 获取缩略图数据
                    val thumbData = getThumbData(thumbImage)
                    // 回到 UI 线程发送分享请求
                    reactContext.runOnUiQueueThread {
                        // Runs after the thumbnail is ready, so the request always carries
                        // whatever getThumbData produced, including null.
                        sendShareRequest(api, webpageUrl, title, description, thumbData, wxScene)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "处理分享失败", e)
                    this.currentSharePromise = null
                    promise.resolve(createErrorResult(WX_ERR_COMMON, "分享失败", e.message ?: "未知错误"))
                }
            }
        } catch (e: Exception) {
            this.currentSharePromise = null
            Log.e(TAG, "分享异常", e)
            promise.resolve(createErrorResult(WX_ERR_COMMON, "分享异常", e.message ?: "未知错误"))
        }
    }

    /**
     * A true result from sendReq only means the request was handed to WeChat, so the promise stays
     * pending until handleShareResult. A false result or an exception resolves it here.
     */
    private fun sendShareRequest(
            api: IWXAPI,
            webpageUrl: String,
            title: String,
            description: String,
            thumbData: ByteArray?,
            wxScene: Int
    ) {
        try {
            // 创建网页对象
            val webpage = WXWebpageObject()
            webpage.webpageUrl = webpageUrl
            // 创建消息对象
            val message = WXMediaMessage(webpage)
            message.title = title
            message.description = description
            // 设置缩略图
            if (thumbData != null && thumbData.isNotEmpty()) {
                // An empty array is treated like null and leaves the message without a thumbnail.
                message.thumbData = thumbData
                Log.d(TAG, "缩略图大小: ${thumbData.size} bytes")
            } else {
                Log.w(TAG, "未设置缩略图或缩略图为空")
            }
            // 构建请求
            val req =
                    SendMessageToWX.Req().apply {
                        // Gives a transaction such as "webpage_1700000000000".
                        transaction = buildTransaction("webpage")
                        this.message = message
                        this.scene = wxScene
                    }
            // 发送请求
            val sendResult = api.sendReq(req)
            Log.d(TAG, "分享请求发送结果: $sendResult")
            if (!sendResult) {
                // let captures the pending promise, and the slot is cleared before resolving, so a
                // later handleShareResult only logs and returns.
                currentSharePromise?.let {
                    currentSharePromise = null
                    it.resolve(createErrorResult(WX_ERR_SENT_FAIL, "发送分享请求失败", "微信分享请求发送失败"))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "发送分享请求异常", e)
            // Same capture-then-clear step, so the promise is resolved once with WX_ERR_COMMON.
            currentSharePromise?.let {
                currentSharePromise = null
                it.resolve(createErrorResult(WX_ERR_COMMON, "分享异常", e.message ?: "未知错误"))
            }
        }
    }

    /** 获取缩略图数据：网络图片地址则下载，否则使用应用图标 */
    private fun getThumbData(thumbImage: String): ByteArray? {
        // Only http and https URLs are downloaded; everything else uses the app icon.
        // loadImageFromUrl catches its own errors and returns null, so a failed download gives a
        // null thumbnail. The icon fallback in the catch below applies only to exceptions thrown
        // here.
        return try {
            when {
                thumbImage.isNotEmpty() &&
                        (thumbImage.startsWith("http://") || thumbImage.startsWith("https://")) -> {
                    // 从网络URL加载图片
                    Log.d(TAG, "从网络加载缩略图: $thumbImage")
                    loadImageFromUrl(thumbImage)
                }
                else -> {
                    // 使用应用图标作为默认缩略图
                    Log.d(TAG, "使用应用图标作为缩略图")
                    // Called on the share's background thread, so the icon is compressed off the
                    // UI thread.
                    getAppIcon()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取缩略图失败，使用默认图标", e)
            getAppIcon()
        }
    }

    /** 获取应用图标作为默认缩略图 */
    private fun getAppIcon(): ByteArray? {
        return try {
            val context = reactContext.applicationContext
            val packageManager = context.packageManager
            val applicationInfo =
                    packageManager.getApplicationInfo(context.packageName, 0)
            // A BitmapDrawable's own bitmap is used directly; any other drawable is drawn onto a
            // new bitmap of its intrinsic size. A non-positive intrinsic size makes createBitmap
            // throw, and the catch then returns null.
            val drawable = packageManager.getApplicationIcon(applicationInfo)
            // 非位图图标（或位图为空）时绘制到新建的位图上
            val bitmap =
                    (drawable as? BitmapDrawable)?.bitmap
                            ?: Bitmap.createBitmap(
                                            drawable.intrinsicWidth,
                                            drawable.intrinsicHeight,
                                            Bitmap.Config.ARGB_8888
                                    )
                                    .also { bmp ->
                                        val canvas = Canvas(bmp)
                                        // Bounds must match the canvas, or the drawable would draw
                                        // at its old bounds, which may be empty.
                                        drawable.setBounds(0, 0, canvas.width, canvas.height)
                                        drawable.draw(canvas)
                                    }
            // Shrinks the icon to a thumbnail with the same rules as any other image.
            compressBitmap(bitmap)
        } catch (e: Exception) {
            Log.e(TAG, "获取应用图标失败", e)
            null
        }
    }

    /** 从URL加载图片并返回字节数据 */
    private fun loadImageFromUrl(imageUrl: String): ByteArray? {
        // Runs on the background thread and blocks for up to 5 s to connect and 5 s per read. Any
        // failure, including an HTTP error status that makes getInputStream throw, ends in the
        // catch and returns null.
        return try {
            val url = URL(imageUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                connectTimeout = 5000
                readTimeout = 5000
                doInput = true
            }
            connection.connect()
            val inputStream = connection.inputStream
            // The whole image is decoded at full size and only then shrunk by compressBitmap; a
            // response that is not an image decodes to null.
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
            connection.disconnect()
            if (bitmap != null) {
                compressBitmap(bitmap)
            } else {
                Log.w(TAG, "解码网络图片失败")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "从URL加载图片失败", e)
            null
        }
    }

    /** 压缩Bitmap到缩略图大小限制（不超过32KB） */
    private fun compressBitmap(bitmap: Bitmap): ByteArray? {
        // First scales the longer side down to 150 px, keeping the aspect ratio, so 600x400
        // becomes 150x100. It then encodes JPEG at quality 100, 90, 80 and so on, stopping at the
        // first result of at most 32 KB. At quality 10 the next step would be 0, so the loop stops
        // there even if the data is still larger.
        return try {
            val outputStream = ByteArrayOutputStream()
            // 先缩小尺寸（如果太大）
            val maxDimension = 150
            val scaledBitmap =
                    if (bitmap.width > maxDimension || bitmap.height > maxDimension) {
                        // toInt truncates, so 1000x333 gives a ratio of 0.15 and a size of 150x49.
                        // A very thin image such as 3000x10 gives a height of 0,
                        // createScaledBitmap throws, and the result is null.
                        val ratio = maxDimension.toDouble() / maxOf(bitmap.width, bitmap.height)
                        val newWidth = (bitmap.width * ratio).toInt()
                        val newHeight = (bitmap.height * ratio).toInt()
                        Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
                    } else {
                        bitmap
                    }
            // 压缩质量
            var quality = 100
            while (true) {
                // Reset empties the buffer so each attempt measures only its own encoding.
                outputStream.reset()
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
                val nextQuality = quality - 10
                if (outputStream.size() <= THUMB_SIZE_LIMIT || nextQuality <= 0) {
                    break
                }
                quality = nextQuality
            }
            val data = outputStream.toByteArray()
            outputStream.close()
            // Only the scaled copy made here is recycled; the input bitmap belongs to the caller,
            // or to the drawable in the case of the app icon.
            if (scaledBitmap != bitmap) {
                scaledBitmap.recycle()
            }
            Log.d(TAG, "缩略图压缩完成，大小: ${data.size} bytes, 质量: $quality")
            data
        } catch (e: Exception) {
            Log.e(TAG, "压缩Bitmap失败", e)
            null
        }
    }

    /** 构建事务ID */
    private fun buildTransaction(type: String): String {
        // Milliseconds since the epoch, so two requests in the same millisecond get the same ID.
        return type + "_" + System.currentTimeMillis()
    }

    /** 创建错误结果对象 */
    private fun createErrorResult(errCode: Int, errStr: String, message: String): WritableMap {
        // Uses the same keys as handleShareResult, so JavaScript reads one result shape for early
        // failures and for WeChat's answer alike.
        val result = WritableNativeMap()
        result.putBoolean("success", false)
        result.putInt("errCode", errCode)
        result.putString("errStr", errStr)
        result.putString("message", message)
        return result
    }

    /**
     * 处理分享结果
     */
    fun handleShareResult(errCode: Int, errStr: String?) {
        // Resolves the pending share with WeChat's response code. If nothing is pending, for
        // example after sendReq already failed, the result is only logged and dropped.
        val promise = currentSharePromise
        if (promise == null) {
            Log.w(TAG, "handleShareResult: currentSharePromise为空")
            return
        }

        this.currentSharePromise = null
        Log.d(TAG, "处理分享结果: errCode=$errCode, errStr=$errStr")

        val result = WritableNativeMap()
        // Only code 0 counts as success; a cancel (-2), for example, gives success false with
        // errCode -2.
        result.putBoolean("success", errCode == WX_SUCCESS)
        result.putInt("errCode", errCode)
        // A null errStr falls back to the local text, so "errStr" is never null.
        result.putString("errStr", errStr ?: getErrorMessage(errCode))
        result.putString("message", getErrorMessage(errCode))
        promise.resolve(result)
    }

    /** 根据错误码获取错误信息 */
    private fun getErrorMessage(errCode: Int): String {
        // An unlisted code such as -6 returns the unknown-code text with the number appended.
        return when (errCode) {
            WX_SUCCESS -> "分享成功"
            WX_ERR_COMMON -> "分享失败"
            WX_ERR_USER_CANCEL -> "用户取消"
            WX_ERR_AUTH_DENY -> "授权失败"
            WX_ERR_UNSUPPORT -> "微信不支持"
            WX_ERR_SENT_FAIL -> "发送失败"
            else -> "未知错误码: $errCode"
        }
    }

    /** 从本地文件路径加载图片 */
    private fun loadImageFromPath(imagePath: String): ByteArray? {
        return try {
            // 处理 file:// 前缀
            val cleanPath = if (imagePath.startsWith("file://")) {
                imagePath.substring(7)
            } else {
                imagePath
            }
            
            val file = File(cleanPath)
            if (file.exists()) {
                file.readBytes()
            } else {
                Log.e(TAG, "图片文件不存在: $cleanPath")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "加载图片失败", e)
            null
        }
    }
    
    /** 从本地路径获取缩略图数据 */
    private fun getThumbDataFromPath(thumbPath: String): ByteArray? {
        return try {
            // Decodes the full-resolution bytes, unlike decodeSampledBitmap. Undecodable data
            // gives null rather than an exception, and null passes through every step.
            val imageData = loadImageFromPath(thumbPath)
            imageData?.let {
                val bitmap = BitmapFactory.decodeByteArray(it, 0, it.size)
                if (bitmap != null) {
                    compressBitmap(bitmap)
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取缩略图失败", e)
            null
        }
    }
    
    /** 按缩略图尺寸采样解码本地图片，避免整图载入内存 */
    private fun decodeSampledBitmap(path: String): Bitmap? {
        // The first pass reads only the size. The sample size then doubles while the longer side,
        // divided by twice the current size, stays at least 150. For 4000x3000 this gives 2, 4, 8
        // and 16, then stops because 4000/32 = 125, so the image decodes at about 250x188. An
        // unreadable file reports a width of -1, which leaves the size at 1, and the second decode
        // returns null.
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            var sampleSize = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= 150) {
                sampleSize *= 2
            }
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } catch (e: Exception) {
            Log.e(TAG, "解码图片失败", e)
            null
        }
    }

    /** 发送图片分享请求 */
    private fun sendImageShareRequest(
        api: IWXAPI,
        imagePath: String,
        thumbData: ByteArray?,
        wxScene: Int
    ) {
        // Only the path is put in the message, so the full image bytes are never loaded here; the
        // thumbnail travels separately in thumbData.
        try {
            // 以 imagePath 方式分享图片
            Log.d(TAG, "使用 imagePath 方式分享图片: $imagePath")
            
            val imageObject = WXImageObject()
            imageObject.imagePath = imagePath
            
            // 创建消息对象
            val message = WXMediaMessage()
            message.mediaObject = imageObject
            
            // 设置缩略图
            if (thumbData != null && thumbData.isNotEmpty()) {
                message.thumbData = thumbData
                Log.d(TAG, "图片缩略图大小: ${thumbData.size} bytes")
            } else {
                Log.w(TAG, "未设置图片缩略图或缩略图为空")
            }
            
            // 构建请求
            val req = SendMessageToWX.Req().apply {
                // Gives a transaction such as "image_1700000000000", distinct from webpage shares
                // by its prefix.
                transaction = buildTransaction("image")
                this.message = message
                this.scene = wxScene
            }
            
            // 发送请求
            val sendResult = api.sendReq(req)
            Log.d(TAG, "图片分享请求发送结果: $sendResult")
            
            if (!sendResult) {
                // As in sendShareRequest, a false send resolves with WX_ERR_SENT_FAIL (-3) after
                // clearing the slot.
                currentSharePromise?.let {
                    currentSharePromise = null
                    it.resolve(createErrorResult(WX_ERR_SENT_FAIL, "发送图片分享请求失败", "微信图片分享请求发送失败"))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "发送图片分享请求异常", e)
            // Any exception while building or sending resolves the pending promise once with
            // WX_ERR_COMMON.
            currentSharePromise?.let {
                currentSharePromise = null
                it.resolve(createErrorResult(WX_ERR_COMMON, "分享异常", e.message ?: "未知错误"))
            }
        }
    }
}
