/*
 * Runs over-the-air firmware updates for a device identified by serial number, driven from React
 * Native JavaScript in order: downloadOtaFile fetches an image into the app's "ota" cache folder
 * and checks its MD5, and transferOtaFile sends it and then triggers the upgrade. triggerUpgrade
 * can also start upgrades alone. Each bridge method launches a main-thread coroutine, moves
 * blocking work to IO and settles its promise. Progress reaches JavaScript as OTATransferProgress
 * and OTAUpgradeProgress events through sendEvent, with transfer progress thinned to 5% steps by a
 * shared field each transfer resets.
 */
package com.fenrivia.chinawisdom.jsi

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.zalneto.qhsdr.airecorderk.sdk.OtaTarget
import com.zalneto.qhsdr.device.OTAManager
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

/**
 * JS 侧的 BLE OTA 控制封装：下载 → 传输 → 升级。
 * 事件：`OTATransferProgress`、`OTAUpgradeProgress`。
 */
class OTAModule(private val reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks this module up by this exact string, so changing it breaks every caller.
     */
    override fun getName(): String = "OTAModule"

    /**
     * One OTAManager instance serves every transfer and trigger call made on this module.
     */
    private val otaManager = OTAManager()
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the others; the Main
     * dispatcher means promises are settled on the main thread while withContext moves network and
     * device work to IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // 下载任务：支持取消
    private var currentDownloadJob: Job? = null
    
    // 进度更新节流：避免过于频繁的 Bridge 调用
    @Volatile private var lastReportedTransferPercent = -1
    @Volatile private var lastReportedDownloadPercent = -1

    /**
     * 下载 OTA 升级文件（带 MD5 校验）
     * @param url 下载地址
     * @param md5 期望的 MD5（用于校验）
     * @param target OTA 目标：MCU/MAIN/WIFI
     */
    @ReactMethod
    fun downloadOtaFile(url: String, md5: String, target: String, promise: Promise) {
        // 保存下载任务引用，支持取消
        currentDownloadJob = scope.launch {
            // Only the most recent job is stored, so starting a second download before the first
            // ends overwrites the reference and cancelDownload can then reach only the newer one.
            try {
                // The blocking HTTP read and hashing run on the IO dispatcher; the result is a
                // file already checked against md5, or an exception.
                val localFile = withContext(Dispatchers.IO) {
                    downloadFileInternal(url, md5, target)
                }
                val donePayload = Arguments.createMap()
                donePayload.putBoolean("success", true)
                donePayload.putString("localPath", localFile.absolutePath)
                donePayload.putString("target", target)
                promise.resolve(donePayload)
            } catch (e: Exception) {
                // Any exception lands here, including the CancellationException raised when
                // cancelDownload cancels the job, so a cancelled download rejects with
                // DOWNLOAD_ERROR instead of leaving the promise unsettled.
                promise.reject("DOWNLOAD_ERROR", e.message, e)
            }
        }
    }

    /**
     * 取消下载
     */
    @ReactMethod
    fun cancelDownload(promise: Promise) {
        try {
            // Cancellation is cooperative: the download loop notices it between buffer reads,
            // deletes the partial file and stops. With no stored job this does nothing and the
            // promise still resolves with success.
            currentDownloadJob?.cancel()
            val payload = Arguments.createMap()
            payload.putBoolean("success", true)
            promise.resolve(payload)
        } catch (e: Exception) {
            promise.reject("CANCEL_ERROR", e.message, e)
        }
    }

    /**
     * 传输 OTA 文件，传输完成后触发升级
     * @param deviceSn 设备 SN
     * @param localPath 本地文件路径
     * @param target OTA 目标：MCU/MAIN/WIFI
     * @param md5 期望的 MD5
     */
    @ReactMethod
    fun transferOtaFile(
        deviceSn: String,
        localPath: String,
        target: String,
        md5: String,
        promise: Promise,
    ) {
        // 重置进度节流状态
        lastReportedTransferPercent = -1
        
        scope.launch {
            // Target names match case-insensitively, so "main" or "Main" select OtaTarget.MAIN;
            // any other string rejects with INVALID_TARGET before the file or device is touched.
            try {
                // 1. 解析 OTA 目标
                val otaTarget = when (target.uppercase(Locale.ROOT)) {
                    "MCU" -> OtaTarget.MCU
                    "MAIN" -> OtaTarget.MAIN
                    "WIFI" -> OtaTarget.WIFI
                    else -> {
                        promise.reject("INVALID_TARGET", "Invalid OTA target: $target")
                        return@launch
                    }
                }

                // 2. 准备文件
                val file = File(localPath)
                // Only existence is checked here; the md5 argument is handed to OTAManager with
                // the file and not recomputed by this method.
                if (!file.exists()) {
                    promise.reject("FILE_NOT_FOUND", "OTA file not found: $localPath")
                    return@launch
                }

                // 3. 构造 OtaFile
                val otaFile = OTAManager.OtaFile(otaTarget, file, md5)

                // 4. 传输到设备
                withContext(Dispatchers.IO) {
                    // triggerUpgrade below is called only after transferFiles returns, and both
                    // sit in the same IO block, so the promise resolves only after both calls
                    // return, and an exception from either rejects with TRANSFER_ERROR.
                    otaManager.transferFiles(
                        deviceSn = deviceSn,
                        files = listOf(otaFile),
                        listener = object : OTAManager.SimpleListener() {
                        // Sends the 0% "preparing" event for the file, forwarding fileIndex and
                        // totalFiles as OTAManager reports them.
                        override fun onPrepareStart(target: OtaTarget, fileIndex: Int, totalFiles: Int) {
                            Log.d("OTAModule", "📦 onPrepareStart: target=${target.name}, fileIndex=$fileIndex, totalFiles=$totalFiles")
                            val payload = Arguments.createMap()
                            payload.putString("target", target.name)
                            payload.putString("stage", "preparing")
                            payload.putInt("percent", 0)
                            payload.putInt("fileIndex", fileIndex)
                            payload.putInt("totalFiles", totalFiles)
                            sendEvent("OTATransferProgress", payload)
                        }

                        // Logged only; JavaScript gets no event for this stage.
                        override fun onPrepareSuccess(target: OtaTarget, fileIndex: Int, totalFiles: Int) {
                            Log.d("OTAModule", "✅ onPrepareSuccess: target=${target.name}")
                        }

                        override fun onTransferProgress(
                            target: OtaTarget,
                            bytesSent: Long,
                            totalBytes: Long,
                            fileIndex: Int,
                            totalFiles: Int
                        ) {
                            // Percent comes from the byte counts, e.g. 512 of 2048 bytes gives
                            // 25.0; a totalBytes of zero or less yields 0.0, which the check below
                            // never sends.
                            val percent = if (totalBytes > 0) (bytesSent * 100.0 / totalBytes) else 0.0
                            // Integer division drives the 5% throttle: from the reset value -1,
                            // -1/5 is 0, so 1–4% send nothing and 5% is the first event; after 5
                            // is stored, 7% gives 7/5 = 1, not above 1, and is skipped, while 10%
                            // is sent. 0 and 100 never pass, leaving the ends to the prepare and
                            // finalize events.
                            val percentInt = percent.toInt().coerceIn(0, 100)
                            
                            // 只在每 5% 的步进点发送（0% 与 100% 由 prepare/finalize 事件发送）
                            // 避免高频事件淹没 Bridge
                            if (percentInt != 0 && percentInt != 100 && 
                                (percentInt / 5) > (lastReportedTransferPercent / 5)) {
                                // Only sent values are stored, so each comparison is against the
                                // last step actually reported.
                                lastReportedTransferPercent = percentInt
                                Log.d("OTAModule", "📤 OTATransferProgress: $percentInt% (${target.name})")
                                val payload = Arguments.createMap()
                                payload.putString("target", target.name)
                                payload.putString("stage", "transferring")
                                // The integer only drives throttling; the event carries the
                                // unrounded percentage clamped to 0–100, and byte counts go as
                                // doubles because the bridge map has no long type.
                                payload.putDouble("percent", percent.coerceIn(0.0, 100.0))
                                payload.putDouble("bytesSent", bytesSent.toDouble())
                                payload.putDouble("totalBytes", totalBytes.toDouble())
                                payload.putInt("fileIndex", fileIndex)
                                payload.putInt("totalFiles", totalFiles)
                                sendEvent("OTATransferProgress", payload)
                            }
                        }

                        // Logged only; finalize progress is reported once onFinalizeResult
                        // arrives.
                        override fun onFinalizeStart(target: OtaTarget, fileIndex: Int, totalFiles: Int) {
                            Log.d("OTAModule", "📦 onFinalizeStart: target=${target.name}")
                        }

                        override fun onFinalizeResult(
                            target: OtaTarget,
                            success: Boolean,
                            fileIndex: Int,
                            totalFiles: Int
                        ) {
                            // MAIN and the other targets report the end differently: MAIN gets a
                            // "completed" stage, while MCU and WIFI get a last "transferring"
                            // event at 100%, both carrying the success flag.
                            Log.d("OTAModule", "🏁 onFinalizeResult: target=${target.name}, success=$success")
                            
                            // 对于 MAIN，finalize 后立即发送 100% 和 completed
                            if (target == OtaTarget.MAIN) {
                                // For MAIN the completed event is followed, only on success, by an
                                // OTAUpgradeProgress "triggering" event with fixed position 0 and
                                // totalTargets 1, matching the single target this path passes to
                                // triggerUpgrade.
                                val completedPayload = Arguments.createMap()
                                completedPayload.putString("target", target.name)
                                completedPayload.putString("stage", "completed")
                                completedPayload.putInt("percent", 100)
                                completedPayload.putBoolean("success", success)
                                completedPayload.putInt("fileIndex", fileIndex)
                                completedPayload.putInt("totalFiles", totalFiles)
                                sendEvent("OTATransferProgress", completedPayload)
                                
                                // 成功时通知 JS 进入 triggering 阶段
                                if (success) {
                                    val triggeringPayload = Arguments.createMap()
                                    triggeringPayload.putString("target", target.name)
                                    triggeringPayload.putString("stage", "triggering")
                                    triggeringPayload.putInt("position", 0)
                                    triggeringPayload.putInt("totalTargets", 1)
                                    sendEvent("OTAUpgradeProgress", triggeringPayload)
                                }
                            } else {
                                // 其他文件的传输完成：发送 100%
                                val percent = 100.0
                                // Non-MAIN targets end with stage still "transferring" and percent
                                // exactly 100.0, the value the throttle above never emits.
                                val payload = Arguments.createMap()
                                payload.putString("target", target.name)
                                payload.putString("stage", "transferring")
                                payload.putDouble("percent", percent)
                                payload.putBoolean("success", success)
                                payload.putInt("fileIndex", fileIndex)
                                payload.putInt("totalFiles", totalFiles)
                                sendEvent("OTATransferProgress", payload)
                            }
                        }
                    })

                    // 传输完成后触发升级
                    otaManager.triggerUpgrade(
                        deviceSn = deviceSn,
                        targets = listOf(otaTarget),
                        listener = object : OTAManager.SimpleListener() {
                            // Logged only; this path already sent its MAIN "triggering" event from
                            // onFinalizeResult, unlike the standalone triggerUpgrade method.
                            override fun onUpgradeTrigger(target: OtaTarget, position: Int, totalTargets: Int) {
                                Log.d("OTAModule", "onUpgradeTrigger: target=${target.name}, position=$position")
                            }

                            // MCU and WIFI results raise no event here; for MAIN the stage becomes
                            // "triggered" or "trigger_failed" according to success.
                            override fun onUpgradeResult(target: OtaTarget, success: Boolean, position: Int, totalTargets: Int) {
                                // upgrade_result 只更新 MAIN
                                if (target == OtaTarget.MAIN) {
                                    val payload = Arguments.createMap()
                                    payload.putString("target", target.name)
                                    payload.putString("stage", if (success) "triggered" else "trigger_failed")
                                    payload.putBoolean("success", success)
                                    payload.putInt("position", position)
                                    payload.putInt("totalTargets", totalTargets)
                                    sendEvent("OTAUpgradeProgress", payload)
                                }
                            }
                        }
                    )
                }

                // 5. 传输与升级触发完成
                val donePayload = Arguments.createMap()
                // Echoes the caller's target string as passed, not the normalized enum name, so
                // "mcu" comes back as "mcu".
                donePayload.putBoolean("success", true)
                donePayload.putString("target", target)
                promise.resolve(donePayload)
            } catch (e: Throwable) {
                // Catching Throwable means errors as well as exceptions from the IO block reject
                // the promise with TRANSFER_ERROR.
                promise.reject("TRANSFER_ERROR", e.message, e)
            }
        }
    }

    /**
     * 触发 OTA 升级
     * @param deviceSn 设备 SN
     * @param targets 升级目标列表（需要升级的设备组件）
     */
    @ReactMethod
    fun triggerUpgrade(
        deviceSn: String,
        targets: ReadableArray,
        promise: Promise,
    ) {
        scope.launch {
            try {
                // 解析目标列表，忽略无法识别的目标
                val targetList = mutableListOf<OtaTarget>()
                // Unrecognized and null entries are dropped without notice, e.g. ["main", "foo",
                // null] becomes [MAIN]; duplicates are kept, so ["MCU", "mcu"] passes MCU twice.
                for (i in 0 until targets.size()) {
                    val targetStr = targets.getString(i)?.uppercase(Locale.ROOT)
                    when (targetStr) {
                        "MCU" -> targetList.add(OtaTarget.MCU)
                        "MAIN" -> targetList.add(OtaTarget.MAIN)
                        "WIFI" -> targetList.add(OtaTarget.WIFI)
                    }
                }

                // Only an empty array or one with no recognized entry rejects with NO_TARGETS; a
                // partly valid array goes ahead with what matched.
                if (targetList.isEmpty()) {
                    promise.reject("NO_TARGETS", "No valid OTA targets specified")
                    return@launch
                }

                // 触发升级
                withContext(Dispatchers.IO) {
                    otaManager.triggerUpgrade(
                        deviceSn = deviceSn,
                        targets = targetList,
                        listener = object : OTAManager.SimpleListener() {
                            // Only MAIN raises JavaScript events on this path, both for the
                            // "triggering" start and for the result, forwarding the position and
                            // totalTargets OTAManager reports.
                            override fun onUpgradeTrigger(target: OtaTarget, position: Int, totalTargets: Int) {
                                // 只更新 MAIN
                                if (target == OtaTarget.MAIN) {
                                    val payload = Arguments.createMap()
                                    payload.putString("target", target.name)
                                    payload.putString("stage", "triggering")
                                    payload.putInt("position", position)
                                    payload.putInt("totalTargets", totalTargets)
                                    sendEvent("OTAUpgradeProgress", payload)
                                }
                            }

                            override fun onUpgradeResult(target: OtaTarget, success: Boolean, position: Int, totalTargets: Int) {
                                // upgrade_result 只更新 MAIN
                                if (target == OtaTarget.MAIN) {
                                    val payload = Arguments.createMap()
                                    payload.putString("target", target.name)
                                    payload.putString("stage", if (success) "triggered" else "trigger_failed")
                                    payload.putBoolean("success", success)
                                    payload.putInt("position", position)
                                    payload.putInt("totalTargets", totalTargets)
                                    sendEvent("OTAUpgradeProgress", payload)
                                }
                            }
                        }
                    )
                }

                // Resolves after the IO call returns; the map carries only success, not the
                // targets used.
                val donePayload = Arguments.createMap()
                donePayload.putBoolean("success", true)
                promise.resolve(donePayload)
            } catch (e: Throwable) {
                // Any Throwable from parsing or triggering rejects with UPGRADE_ERROR.
                promise.reject("UPGRADE_ERROR", e.message, e)
            }
        }
    }

    /**
     * 清理临时文件
     */
    @ReactMethod
    fun cleanupOtaFiles(promise: Promise) {
        try {
            // This is the folder downloadFileInternal writes to, so the call removes every
            // downloaded image, including verified ones a later transferOtaFile may still expect.
            val cacheDir = File(reactContext.cacheDir, "ota")
            if (cacheDir.exists()) {
                // Only direct children are removed and each delete result is ignored; listFiles
                // returns null on an I/O error, which skips deletion and still resolves success.
                cacheDir.listFiles()?.forEach { it.delete() }
            }
            val payload = Arguments.createMap()
            payload.putBoolean("success", true)
            promise.resolve(payload)
        } catch (e: Exception) {
            promise.reject("CLEANUP_ERROR", e.message, e)
        }
    }

    /**
     * 内部方法：下载文件
     */
    private suspend fun downloadFileInternal(url: String, md5: String, target: String): File {
        // 重置下载进度节流状态
        lastReportedDownloadPercent = -1
        
        // The mkdirs result is not checked; if the folder cannot be made, opening the
        // FileOutputStream below throws and the download fails.
        val cacheDir = File(reactContext.cacheDir, "ota")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        // 生成本地文件名
        val fileName = "${target.lowercase(Locale.ROOT)}_${System.currentTimeMillis()}.bin"
        // The name joins the lowercased target and the current time, like "mcu_<millis>.bin", so
        // repeated downloads for one target land in separate files.
        val localFile = File(cacheDir, fileName)

        // HTTP 下载
        val connection = URL(url).openConnection() as HttpURLConnection
        
        // 设置超时
        connection.connectTimeout = 30000
        // Both timeouts are in milliseconds: 30000 allows 30 seconds to connect and 30 seconds for
        // each blocking read before a SocketTimeoutException fails the download.
        connection.readTimeout = 30000
        connection.requestMethod = "GET"
        connection.connect()

        // Any status other than 200, such as 206 or 404, fails the download with the code in the
        // message.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect()
            throw Exception("Download failed, HTTP ${connection.responseCode}")
        }

        val contentLength = connection.contentLengthLong
        
        // 下载并计算 MD5
        val md5Digest = MessageDigest.getInstance("MD5")
        var downloadedBytes = 0L

        // use closes both streams even when an exception escapes; the output file is created
        // before the first read, so an empty body gives an empty file whose MD5 then decides the
        // result.
        connection.inputStream.use { input ->
            FileOutputStream(localFile).use { output ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                // also assigns each read count to bytesRead before the comparison; -1 marks the
                // end of the stream.
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    // Checking before the write lets a cancelled download delete its partial file;
                    // ensureActive then throws CancellationException, which unwinds through both
                    // use blocks and closes the streams.
                    if (!coroutineContext.isActive) localFile.delete()
                    coroutineContext.ensureActive()
                    output.write(buffer, 0, bytesRead)
                    // The digest is updated with exactly the bytes written, so it covers the file
                    // as stored.
                    md5Digest.update(buffer, 0, bytesRead)
                    downloadedBytes += bytesRead
                    
                    // 计算下载进度（当前未上报）
                    if (contentLength > 0) {
                        val percent = (downloadedBytes * 100.0 / contentLength).toInt().coerceIn(0, 100)
                    }
                }
                output.flush()
            }
        }

        connection.disconnect()

        // 计算 MD5
        val calculatedMd5 = md5Digest.digest().joinToString("") { "%02x".format(it) }

        // 记录 MD5 校验信息
        Log.d("OTAModule", "📋 文件MD5 target=$target, calculatedMD5=$calculatedMd5, expectedMD5=$md5, fileSize=${localFile.length()} bytes, path=${localFile.absolutePath}")

        // 校验 MD5
        if (!calculatedMd5.equals(md5, ignoreCase = true)) {
            // A mismatch deletes the file before throwing, so no unverified image stays in the
            // cache. The comparison ignores case, so an uppercase expected hash still matches the
            // lowercase text "%02x" makes from the 16 digest bytes, 32 characters in all.
            Log.e("OTAModule", "❌ MD5校验失败! target=$target, calculated=$calculatedMd5, expected=$md5")
            localFile.delete()
            throw Exception("MD5 verification failed for $target: calculated=$calculatedMd5, expected=$md5")
        }

        // 记录 MD5 校验通过
        Log.d("OTAModule", "✅ MD5校验通过 target=$target, md5=$calculatedMd5")

        // The caller receives this file's absolute path as localPath, the value transferOtaFile
        // takes.
        return localFile
    }

    /**
     * 发送事件到 JS 层
     */
    private fun sendEvent(eventName: String, params: WritableMap) {
        // 在主线程上执行，确保线程安全
        UiThreadUtil.runOnUiThread {
            // Called off the UI thread, the emit is posted and runs later, after the OTAManager
            // callback returns; called on it, it runs at once.
            try {
                reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit(eventName, params)
            } catch (e: Exception) {
                // Failures such as the JS module not being ready are logged and dropped, so a lost
                // event never fails a download, transfer or upgrade.
                Log.e("OTAModule", "❌ sendEvent failed: $eventName, error: ${e.message}")
            }
        }
    }
}
