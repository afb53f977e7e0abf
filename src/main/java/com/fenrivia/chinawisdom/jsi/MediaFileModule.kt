/*
 * Hands media files opened from outside the JS layer over to JS. Native code calls
 * sendMediaFileOpenedEvent. If a module instance exists, the MediaFileOpened event is emitted
 * right away; if not, the file is stored in a single companion slot. Creating the module registers
 * it as the shared instance and emits the stored file. The slot stays filled until JS calls
 * getPendingFile, which reads and clears it, or clearPendingFile. A second file that arrives
 * before the slot is read overwrites the first.
 */
package com.fenrivia.chinawisdom.jsi

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * 媒体文件处理模块
 * 用于把打开的媒体文件信息传给 JS 层（事件或待处理文件）
 * 
 * 使用方式：
 * const { getPendingFile, clearPendingFile } = NativeModules.MediaFileModule
 * // 获取待处理的媒体文件
 * const file = await getPendingFile()
 * // 清除待处理的媒体文件
 * await clearPendingFile()
 */
class MediaFileModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    // 用于存储待处理的媒体文件信息
    private data class PendingFileInfo(
        val uri: String,
        val mimeType: String,
        val fileName: String
    )

    /**
     * Companion state is per process and shared by every module instance. A newly created instance
     * replaces sharedInstance, so events go to the newest context.
     */
    companion object {
        private const val TAG = "MediaFileModule"
        private const val EVENT_NAME = "MediaFileOpened"
        
        // 静态变量用于存储待处理的媒体文件信息
        private var pendingFileInfo: PendingFileInfo? = null
        
        // 用于存储模块实例，以便从静态上下文访问
        @Volatile
        private var sharedInstance: MediaFileModule? = null

        /**
         * 设置模块实例（供模块初始化时调用）
         */
        fun setSharedInstance(instance: MediaFileModule) {
            sharedInstance = instance
            // 如果有待处理的媒体文件，立即发送
            val info = pendingFileInfo
            // The queued file stays for getPendingFile: the module is built before JS listens, so
            // this event may reach no listener.
            if (info != null) {
                instance.emitMediaFileOpenedEvent(info.uri, info.mimeType, info.fileName)
            }
        }

        /**
         * 获取共享的模块实例
         */
        fun getSharedInstance(): MediaFileModule? = sharedInstance

        /**
         * 从外部调用发送媒体文件打开事件（如果模块已创建则直接发送，否则保存待处理）
         */
        fun sendMediaFileOpenedEvent(uri: String, mimeType: String, fileName: String) {
            // The instance is copied into a local so that the null check and the call use the same
            // reference.
            val instance = sharedInstance
            if (instance != null) {
                // The direct path does not fill pendingFileInfo, so getPendingFile will not return
                // this file. JS only sees it through the event listener.
                instance.emitMediaFileOpenedEvent(uri, mimeType, fileName)
            } else {
                // 如果模块还未创建，保存文件信息，等待模块初始化时发送
                Log.i(TAG, "模块未初始化，保存待处理文件: $fileName")
                // There is one slot only: opening a second file before the module exists replaces
                // the first.
                pendingFileInfo = PendingFileInfo(uri, mimeType, fileName)
            }
        }
    }

    /**
     * Registration runs in the constructor. A file queued before the module existed is emitted as
     * soon as the package creates the module, and kept until JS reads or clears it.
     */
    init {
        // 注册实例，并发送已保存的待处理文件
        setSharedInstance(this)
    }

    /**
     * This name must match NativeModules.MediaFileModule on the JS side.
     */
    override fun getName(): String = "MediaFileModule"

    @ReactMethod
    fun getPendingFile(promise: Promise) {
        try {
            val fileInfo = pendingFileInfo
            if (fileInfo != null) {
                val result = Arguments.createMap()
                result.putString("uri", fileInfo.uri)
                result.putString("mimeType", fileInfo.mimeType)
                result.putString("fileName", fileInfo.fileName)
                // The type is derived from the MIME prefix, for example "audio/mpeg" gives
                // "audio".
                result.putString("type", getMediaType(fileInfo.mimeType))
                
                // 获取后清除待处理文件
                pendingFileInfo = null
                
                // The slot was emptied just above, so a repeated call resolves null. The file is
                // read once.
                promise.resolve(result)
            } else {
                promise.resolve(null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取待处理文件失败", e)
            // Errors resolve null instead of rejecting, so JS sees them the same way as "no
            // pending file".
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun clearPendingFile(promise: Promise) {
        try {
            pendingFileInfo = null
            promise.resolve(null)
        } catch (e: Exception) {
            Log.e(TAG, "清除待处理文件失败", e)
            promise.reject("CLEAR_ERROR", e.message)
        }
    }

    /**
     * 发送媒体文件打开事件到 JS 层
     */
    private fun emitMediaFileOpenedEvent(uri: String, mimeType: String, fileName: String) {
        try {
            val params = Arguments.createMap()
            params.putString("uri", uri)
            params.putString("mimeType", mimeType)
            params.putString("fileName", fileName)
            params.putString("type", getMediaType(mimeType))
            // The timestamp is stored as a double because bridge maps have no long type.
            params.putDouble("timestamp", System.currentTimeMillis().toDouble())

            Log.i(TAG, "发送媒体文件打开事件: $fileName (类型: $mimeType)")

            // An exception here is only logged, and the file is not queued again.
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(EVENT_NAME, params)
        } catch (e: Exception) {
            Log.e(TAG, "发送事件失败", e)
        }
    }

    /**
     * 根据 MIME 类型判断媒体文件类型
     */
    private fun getMediaType(mimeType: String): String {
        // Matching is a case-sensitive prefix test: "Audio/x" or "image/png" both give "unknown".
        return when {
            mimeType.startsWith("audio/") -> "audio"
            mimeType.startsWith("video/") -> "video"
            else -> "unknown"
        }
    }
}
