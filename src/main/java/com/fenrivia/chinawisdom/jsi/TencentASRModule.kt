/*
 * Bridges the Tencent AAI speech-recognition SDK to React Native so JavaScript can stream its own
 * PCM audio and receive transcripts as events. JavaScript calls initialize to register an
 * AAIClient under a recognizerId, start to build a request around a queue-backed PCM source and
 * launch recognition on a background thread, sendPCM repeatedly to push base64 chunks into that
 * queue, then stop and release. The inner data source turns queued little-endian bytes into 16-bit
 * samples whenever the SDK pulls audio through read. Results, state changes and failures come back
 * through SDK listener callbacks, each relayed as a device event tagged with the recognizerId.
 */
package com.fenrivia.chinawisdom.jsi

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.tencent.aai.AAIClient
import com.tencent.aai.audio.data.PcmAudioDataSource
import com.tencent.aai.auth.LocalCredentialProvider
import com.tencent.aai.config.ClientConfiguration
import com.tencent.aai.exception.ClientException
import com.tencent.aai.exception.ServerException
import com.tencent.aai.listener.AudioRecognizeResultListener
import com.tencent.aai.listener.AudioRecognizeStateListener
import com.tencent.aai.log.AAILogger
import com.tencent.aai.model.AudioRecognizeConfiguration
import com.tencent.aai.model.AudioRecognizeRequest
import com.tencent.aai.model.AudioRecognizeResult

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class TencentASRModule(private val reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "TencentASRModule"
    }

    /**
     * Clients and their audio sources are both keyed by the recognizerId chosen in JavaScript;
     * concurrent maps because bridge calls, the start/stop threads and SDK callbacks all touch
     * them.
     */
    private val recognizers = ConcurrentHashMap<String, AAIClient>()
    private val dataSources = ConcurrentHashMap<String, CustomPcmDataSource>()

    /**
     * Runs once per module instance and sets SDK-wide static settings, so every recognizer created
     * later shares this log listener and these timeouts.
     */
    init {
        AAILogger.setLogLevel(4)
        
        // Forward notable SDK log lines to logcat
        AAILogger.setLoggerListener { msg ->
            if (msg.contains("onMessage")) {
                Log.d("AAILogger-IMPORTANT", "⭐ [WS消息] $msg")
            }
            // The checks are independent ifs, so one SDK line containing both "onMessage" and
            // "result" is logged twice, once under each label.
            if (msg.contains("result") || msg.contains("text") || msg.contains("voice_text_str")) {
                Log.d("AAILogger-IMPORTANT", "⭐ [识别结果] $msg")
            }
            if (msg.contains("code") || msg.contains("error") || msg.contains("fail")) {
                Log.d("AAILogger-IMPORTANT", "⭐ [状态/错误] $msg")
            }
            if (msg.contains("slice") || msg.contains("segment")) {
                Log.d("AAILogger-IMPORTANT", "⭐ [分片] $msg")
            }
        }
        
        ClientConfiguration.setAudioRecognizeConnectTimeout(5000)  // connect timeout 5s
        ClientConfiguration.setAudioRecognizeWriteTimeout(5000)    // write timeout 5s
    }

    override fun getName(): String {
        return "TencentASRModule"
    }

    @ReactMethod
    fun initialize(recognizerId: String, appId: String, secretId: String, secretKey: String, token: String?, promise: Promise) {
        try {
            Log.d(TAG, "🔧 初始化识别器: recognizerId=$recognizerId, appId=$appId, hasToken=${!token.isNullOrEmpty()}")

            // Convert string appId to Int
            val appIdInt = try {
                // An empty appId maps to 0 rather than throwing, and a non-numeric one also ends
                // up as 0 through the catch below, so initialization still proceeds with appId 0.
                if (appId.isEmpty()) 0 else appId.toInt()
            } catch (e: NumberFormatException) {
                Log.e(TAG, "❌ appId format error: $appId", e)
                0
            }

            // A non-empty token selects the temporary-credential constructor; null or "" falls
            // back to signing locally with the secret key.
            val client = if (!token.isNullOrEmpty()) {
                // With a token: temporary credentials
                AAIClient(reactContext, appIdInt, 0, secretId, secretKey, token)
            } else {
                // Without a token: local credential provider
                val provider = LocalCredentialProvider(secretKey)
                AAIClient(reactContext, appIdInt, 0, secretId, provider)
            }
            // Registering again with the same recognizerId replaces the earlier client in the map.
            recognizers[recognizerId] = client

            Log.d(TAG, "✅ 初始化识别器成功: $recognizerId")
            promise.resolve(null)
        } catch (e: Exception) {
            val errorMsg = "❌ 初始化失败: ${e.message}"
            Log.e(TAG, errorMsg, e)
            promise.reject("INIT_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun start(recognizerId: String, config: ReadableMap, promise: Promise) {
        try {
            // start requires a prior successful initialize with the same id; otherwise the promise
            // rejects with NOT_FOUND and no data source is created.
            val client = recognizers[recognizerId] ?: run {
                promise.reject("NOT_FOUND", "Recognizer not found: $recognizerId")
                return
            }

            Log.d(TAG, "🚀 启动识别器: $recognizerId")

            // A fresh source is created on every start, so chunks queued in a source from an
            // earlier session are not carried over once this one replaces it in the map.
            val customDataSource = CustomPcmDataSource()
            // sendPCM queues chunks from here on, so audio sent right after this promise resolves
            // is kept until the SDK calls start() on this source and reads it.
            dataSources[recognizerId] = customDataSource
            Log.d(TAG, "✅ DataSource 已创建并添加到 map, recognizerId=$recognizerId")
            Log.d(TAG, "📋 当前所有 dataSources keys: ${dataSources.keys.toList()}")

            // Parse configuration
            val engineModelType = config.getString("engineModelType") ?: "16k_zh"
            Log.d(TAG, "📝 引擎类型: $engineModelType")

            val filterDirty = if (config.hasKey("filterDirty")) config.getInt("filterDirty") else 0
            val filterModal = if (config.hasKey("filterModal")) config.getInt("filterModal") else 0
            val filterPunc = if (config.hasKey("filterPunc")) config.getInt("filterPunc") else 0
            val convert_num_mode = if (config.hasKey("convertNumMode")) config.getInt("convertNumMode") else 1
            // "needvad" is read but VAD is always enabled
            if (config.hasKey("needvad")) config.getInt("needvad")
            val needvad = 1
            val wordInfo = if (config.hasKey("wordInfo")) config.getInt("wordInfo") else 0
            val isCompress = if (config.hasKey("isCompress")) config.getBoolean("isCompress") else false

            val request = AudioRecognizeRequest.Builder()
                .pcmAudioDataSource(customDataSource)
                .setEngineModelType(engineModelType)
                .setFilterDirty(filterDirty)
                .setFilterModal(filterModal)
                .setFilterPunc(filterPunc)
                .setConvert_num_mode(convert_num_mode)
                .setNeedvad(needvad)
                .setVadSilenceTime(500)
                .setMaxSpeakTime(30000)
                .setWordInfo(wordInfo)
                .build()

            // These settings govern how the SDK slices and uploads the audio read from the data
            // source, while the request above carries the recognition options sent to the service.
            val configuration = AudioRecognizeConfiguration.Builder()
                .sliceTime(40)  // 40ms slices
                .isCompress(isCompress)
                .setSilentDetectTimeOut(false)
                .minVolumeCallbackTime(80)
                .build()

            Log.d(TAG, "📋 识别配置:")
            Log.d(TAG, "  - engineModelType: $engineModelType")
            Log.d(TAG, "  - isCompress: $isCompress")
            Log.d(TAG, "  - sliceTime: 40ms")
            Log.d(TAG, "  - filterDirty: $filterDirty")
            Log.d(TAG, "  - needvad: $needvad (固定开启)")
            Log.d(TAG, "  - vadSilenceTime: 1000ms")
            Log.d(TAG, "  - maxSpeakTime: 60000ms")

            // The network check runs after the source is registered, so a rejection here leaves
            // that source in dataSources until release removes it.
            if (!isNetworkAvailable()) {
                Log.e(TAG, "❌ 网络不可用!")
                promise.reject("NETWORK_ERROR", "Network is not available")
                return
            }
            Log.d(TAG, "✅ 网络连接正常")

            // Every callback copies the recognizerId captured from this start call into its
            // payload, which is how JavaScript routes events when several recognizers run at once.
            val resultListener = object : AudioRecognizeResultListener {
                override fun onSliceSuccess(request: AudioRecognizeRequest, result: AudioRecognizeResult, seq: Int) {
                    val params = Arguments.createMap().apply {
                        putString("recognizerId", recognizerId)
                        putString("text", result.text)
                        putInt("seq", seq)
                        putInt("sliceType", result.sliceType)
                        // Slice results are interim text for the current sentence, hence isFinal
                        // false; segment results below close a sentence and set it true.
                        putBoolean("isFinal", false)
                    }
                    sendEvent("onSliceSuccess", params)
                }

                override fun onSegmentSuccess(request: AudioRecognizeRequest, result: AudioRecognizeResult, seq: Int) {
                    val params = Arguments.createMap().apply {
                        putString("recognizerId", recognizerId)
                        putString("text", result.text)
                        putInt("seq", seq)
                        putInt("sliceType", result.sliceType)
                        putBoolean("isFinal", true)
                    }
                    sendEvent("onSegmentSuccess", params)
                }

                override fun onSuccess(request: AudioRecognizeRequest, result: String) {
                    Log.d(TAG, "========== ✅ onSuccess ==========")
                    Log.d(TAG, "result: $result")
                    Log.d(TAG, "result.length: ${result.length}")
                    Log.d(TAG, "==================================")
                    val params = Arguments.createMap().apply {
                        putString("recognizerId", recognizerId)
                        putString("text", result)
                    }
                    sendEvent("onSuccess", params)
                }

                override fun onFailure(
                    request: AudioRecognizeRequest?,
                    clientException: ClientException?,
                    serverException: ServerException?,
                    response: String?
                ) {
                    Log.e(TAG, "========== ❌ onFailure ==========")
                    Log.e(TAG, "response: $response")
                    clientException?.let {
                        Log.e(TAG, "clientException.class: ${it.javaClass.name}")
                        Log.e(TAG, "clientException.message: ${it.message}")
                        Log.e(TAG, "clientException.toString: $it")
                        Log.e(TAG, "clientException.stackTrace: ${it.stackTraceToString()}")
                    }
                    serverException?.let {
                        Log.e(TAG, "serverException.class: ${it.javaClass.name}")
                        Log.e(TAG, "serverException.message: ${it.message}")
                        Log.e(TAG, "serverException.toString: $it")
                    }
                    Log.e(TAG, "===================================")
                    // The client exception's message wins over the server's; if neither carries
                    // one, JavaScript gets "Unknown error", and response null becomes "".
                    val errorMessage = clientException?.message ?: serverException?.message ?: "Unknown error"
                    val params = Arguments.createMap().apply {
                        putString("recognizerId", recognizerId)
                        putString("error", errorMessage)
                        putString("response", response ?: "")
                    }
                    sendEvent("onError", params)
                }
            }

            val stateListener = object : AudioRecognizeStateListener {
                override fun onStartRecord(request: AudioRecognizeRequest) {
                    Log.d(TAG, "🎙️ onStartRecord")
                    val params = Arguments.createMap().apply {
                        putString("recognizerId", recognizerId)
                    }
                    sendEvent("onStartRecord", params)
                }

                override fun onStopRecord(request: AudioRecognizeRequest) {
                    Log.d(TAG, "⏹️ onStopRecord")
                    val params = Arguments.createMap().apply {
                        putString("recognizerId", recognizerId)
                    }
                    sendEvent("onStopRecord", params)
                }

                // Called with samples the SDK has read from the custom source, so these logs show
                // read() delivering data.
                override fun onNextAudioData(audioDatas: ShortArray, readBufferLength: Int) {
                    Log.d(TAG, "📊 onNextAudioData: length=$readBufferLength")
                }

                override fun onSilentDetectTimeOut() {
                    Log.d(TAG, "🔇 onSilentDetectTimeOut")
                }

                override fun onVoiceDb(volumeDb: Float) {}

                override fun onVoiceVolume(request: AudioRecognizeRequest, volume: Int) {}
            }

            // Start recognition on a background thread
            Thread {
                try {
                    val startTime = System.currentTimeMillis()
                    Log.d(TAG, "🚀 开始执行 startAudioRecognize at $startTime")
                    client.startAudioRecognize(request, resultListener, stateListener, configuration)
                    val endTime = System.currentTimeMillis()
                    Log.d(TAG, "✅ startAudioRecognize 调用完成 at $endTime, 耗时: ${endTime - startTime}ms")
                } catch (e: Exception) {
                    Log.e(TAG, "❌ startAudioRecognize 异常: ${e.message}", e)
                    e.printStackTrace()
                    val errorParams = Arguments.createMap().apply {
                        putString("recognizerId", recognizerId)
                        putString("error", "startAudioRecognize failed: ${e.message}")
                    }
                    // This onError payload carries no "response" key, unlike the one sent from
                    // onFailure.
                    sendEvent("onError", errorParams)
                }
            }.start()

            Log.d(TAG, "✅ 启动识别: $recognizerId")
            promise.resolve(null)
        } catch (e: Exception) {
            val errorMsg = "❌ 启动失败: ${e.message}"
            Log.e(TAG, errorMsg, e)
            promise.reject("START_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun sendPCM(recognizerId: String, base64PCM: String, promise: Promise) {
        try {
            // Chunks are accepted only between start and release; an unknown id, including one
            // released already, rejects with NOT_FOUND.
            val dataSource = dataSources[recognizerId] ?: run {
                Log.e(TAG, "❌ Data source not found: $recognizerId, 可用的recognizers: ${dataSources.keys.toList()}")
                promise.reject("NOT_FOUND", "Data source not found: $recognizerId")
                return
            }

            // NO_WRAP expects a single-line base64 string; malformed input throws and is reported
            // as SEND_FAILED.
            val pcmData = Base64.decode(base64PCM, Base64.NO_WRAP)
            // addPCMData only enqueues, so this resolves before the SDK has read or sent the
            // audio; after a stop the chunk is logged and dropped but the promise still resolves.
            dataSource.addPCMData(pcmData)
            promise.resolve(null)
        } catch (e: Exception) {
            val errorMsg = "❌ 发送PCM失败: ${e.message}"
            Log.e(TAG, errorMsg, e)
            promise.reject("SEND_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun stop(recognizerId: String, promise: Promise) {
        try {
            val client = recognizers[recognizerId] ?: run {
                promise.reject("NOT_FOUND", "Recognizer not found: $recognizerId")
                return
            }

            Log.d(TAG, "⏹️ 停止识别: $recognizerId")

            // Stop recognition on a background thread
            Thread {
                try {
                    client.stopAudioRecognize()
                    Log.d(TAG, "✅ stopAudioRecognize 调用完成")
                } catch (e: Exception) {
                    Log.e(TAG, "❌ stopAudioRecognize 异常: ${e.message}", e)
                }
            }.start()

            // Marking the source stopped wakes any read() blocked on the queue through the empty
            // marker, so the SDK sees end of audio.
            dataSources[recognizerId]?.let { it.stopDataSource() }

            promise.resolve(null)
        } catch (e: Exception) {
            val errorMsg = "❌ 停止失败: ${e.message}"
            Log.e(TAG, errorMsg, e)
            promise.reject("STOP_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun release(recognizerId: String, promise: Promise) {
        try {
            // Releasing an id that was never initialized still resolves, since both the release
            // call and the map removals tolerate a missing entry.
            val client = recognizers[recognizerId]
            client?.release()

            recognizers.remove(recognizerId)
            dataSources.remove(recognizerId)

            Log.d(TAG, "✅ 释放识别器: $recognizerId")
            promise.resolve(null)
        } catch (e: Exception) {
            val errorMsg = "❌ 释放失败: ${e.message}"
            Log.e(TAG, errorMsg, e)
            promise.reject("RELEASE_FAILED", e.message, e)
        }
    }

    /**
     * Empty stubs kept so a JavaScript event emitter wrapping this module can call them; actual
     * delivery goes through RCTDeviceEventEmitter in sendEvent.
     */
    @ReactMethod
    fun addListener(eventName: String) {
    }

    @ReactMethod
    fun removeListeners(count: Int) {
    }

    /**
     * Called from SDK callback threads and the start thread; the event name is what JavaScript
     * subscribes to, e.g. "onSliceSuccess" or "onError".
     */
    fun sendEvent(eventName: String, params: WritableMap) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * Only checks that the active network declares internet capability; no active network, no
     * capabilities or any exception all count as unavailable.
     */
    private fun isNetworkAvailable(): Boolean {
        try {
            val connectivityManager = reactContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork == null) {
                return false
            }
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            Log.e(TAG, "检查网络连接失败: ${e.message}")
            return false
        }
    }

    // PCM data source fed with audio sent from JavaScript
    private inner class CustomPcmDataSource : PcmAudioDataSource {
        /**
         * Both flags are volatile because stopDataSource writes them from the bridge thread while
         * read() polls them on the SDK's audio thread.
         */
        @Volatile
        private var isRunning = false
        @Volatile
        private var isStopped = false
        private val dataQueue = LinkedBlockingQueue<ByteArray>()
        /**
         * Holds a chunk that was only partly copied because the SDK asked for fewer samples than
         * it contained; leftoverOffset is a byte index into it.
         */
        private var leftoverData: ByteArray? = null
        private var leftoverOffset: Int = 0

        fun addPCMData(data: ByteArray) {
            if (!isStopped) {
                // The queue is unbounded, so offer never blocks and never drops data while the
                // source is running.
                dataQueue.offer(data)  // non-blocking
            } else {
                Log.w(TAG, "⚠️ 数据被丢弃: isStopped=true, size=${data.size}")
            }
        }

        fun stopDataSource() {
            Log.d(TAG, "⏹️ stopDataSource called")
            isRunning = false
            isStopped = true
            // An empty array cannot be real audio, so read() treats it as the stop marker;
            // offering it also unblocks a poll that would otherwise wait up to 500ms.
            dataQueue.offer(ByteArray(0))  // empty chunk signals stop
        }

        override fun isSetSaveAudioRecordFiles(): Boolean = false

        /**
         * The SDK calls this before reading; isStopped is only true here when stopDataSource ran
         * earlier, so a first start keeps chunks sendPCM queued before it.
         */
        override fun start() {
            Log.d(TAG, "🎙️ DataSource start() called")
            isRunning = true
            // Leftovers from an earlier session are discarded when restarting after a stop, so a
            // restarted source never replays old audio.
            if (isStopped) {
                dataQueue.clear()
                leftoverData = null
                leftoverOffset = 0
            }
            isStopped = false
        }

        /**
         * Routes the SDK's own stop through the same path as a JavaScript stop, so both end reads
         * the same way.
         */
        override fun stop() {
            Log.d(TAG, "⏹️ DataSource stop() called by SDK")
            stopDataSource()
        }

        /**
         * Fills audioData with up to length 16-bit samples and returns the count of samples
         * written, or -1 for end of stream; despite its name, bytesRead counts samples, not bytes.
         */
        override fun read(audioData: ShortArray, length: Int): Int {
            // A source not started, or already stopped, reports end of stream immediately without
            // touching the queue.
            if (!isRunning) {
                Log.d(TAG, "📖 read() - not running, returning -1")
                return -1
            }

            var bytesRead = 0

            // First consume what was left over from the previous chunk
            leftoverData?.let { data ->
                if (leftoverOffset < data.size) {
                    // Leftover samples are copied first so audio stays in order; e.g. a 1000-byte
                    // chunk read with length 320 leaves leftoverOffset 640, so the next call
                    // copies (1000-640)/2 = 180 samples here.
                    val remaining = (data.size - leftoverOffset) / 2
                    val toRead = minOf(remaining, length)
                    for (i in 0 until toRead) {
                        val offset = leftoverOffset + i * 2
                        // Guards a trailing odd byte, which cannot form a full sample and is
                        // skipped.
                        if (offset + 1 < data.size) {
                            val low = data[offset].toInt() and 0xFF
                            val high = data[offset + 1].toInt() and 0xFF
                            audioData[i] = ((high shl 8) or low).toShort()
                        }
                    }
                    leftoverOffset += toRead * 2
                    bytesRead += toRead
                    if (leftoverOffset >= data.size) {
                        leftoverData = null
                        leftoverOffset = 0
                    }
                }
            }

            // Then keep reading from the queue
            while (bytesRead < length && isRunning) {
                try {
                    // The bounded wait lets the loop recheck isRunning regularly instead of
                    // blocking forever when JavaScript stops sending audio.
                    val pcmData = dataQueue.poll(500, TimeUnit.MILLISECONDS)  // 500ms timeout
                    if (pcmData == null) {
                        // With no data and nothing copied yet, continue lets the loop condition
                        // end the call, falling through to -1 below once stopped.
                        if (!isRunning && bytesRead > 0) {
                            Log.d(TAG, "📖 read() - stopped with partial data: $bytesRead")
                            return bytesRead
                        }
                        continue
                    }

                    if (pcmData.isEmpty()) {
                        // Stop signal
                        if (!isRunning) {
                            Log.d(TAG, "📖 read() - received stop signal")
                            return if (bytesRead > 0) bytesRead else -1
                        }
                        // An empty marker seen while running, left from a stop followed by a
                        // restart, is skipped.
                        continue
                    }

                    // Little-endian 16-bit samples into audioData
                    val samplesAvailable = pcmData.size / 2
                    val toRead = minOf(samplesAvailable, length - bytesRead)
                    for (i in 0 until toRead) {
                        val offset = i * 2
                        val low = pcmData[offset].toInt() and 0xFF
                        val high = pcmData[offset + 1].toInt() and 0xFF
                        // Bytes are little-endian, so 0x34 then 0x12 combine into the sample
                        // 0x1234; masking with 0xFF keeps negative bytes from sign-extending.
                        audioData[bytesRead + i] = ((high shl 8) or low).toShort()
                    }
                    bytesRead += toRead

                    // Keep the rest for the next read
                    if (toRead < samplesAvailable) {
                        leftoverData = pcmData
                        leftoverOffset = toRead * 2
                    }

                } catch (e: InterruptedException) {
                    Log.d(TAG, "📖 read() interrupted")
                    // An interrupt ends the read, returning what was gathered so far or -1 if
                    // nothing was.
                    return if (bytesRead > 0) bytesRead else -1
                }
            }

            // Reached when the source stopped before any sample was copied, signalling end of
            // stream to the SDK.
            if (bytesRead <= 0) {
                return -1
            }
            return bytesRead
        }
    }
}
