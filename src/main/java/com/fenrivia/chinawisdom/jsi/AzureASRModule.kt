/*
 * Bridges the Azure Speech SDK's continuous speech recognition and speech translation to
 * JavaScript, with each session keyed by a recognizer id chosen by the caller. The expected call
 * order is initialize, then start, then repeated sendPCM, then stop, then release; each id's
 * configs, audio stream, recognizers and flags live in one RecognizerInstance. start chooses plain
 * recognition or translation, opens a push audio stream and wires SDK listeners that emit
 * onSliceSuccess, onSegmentSuccess and onError through the device event emitter. sendPCM feeds
 * decoded audio into that stream, and updateToken refreshes authorization on the stored configs
 * and the active recognizer.
 */
package com.fenrivia.chinawisdom.jsi

import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer
import java.util.concurrent.ConcurrentHashMap

/**
 * Azure Speech Service bridge module
 * 
 * Uses React Native Bridge (RCTDeviceEventEmitter) for event delivery.
 */
@ReactModule(name = "AzureASRModule")
class AzureASRModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    
    companion object {
        private const val TAG = "AzureASRModule"
        private const val MODULE_NAME = "AzureASRModule"
    }
    
    override fun getName(): String = MODULE_NAME
    
    // Per-recognizer state
    data class RecognizerInstance(
        var speechConfig: SpeechConfig? = null,
        var translationConfig: SpeechTranslationConfig? = null,
        var audioInputStream: PushAudioInputStream? = null,
        var speechRecognizer: SpeechRecognizer? = null,
        var translationRecognizer: TranslationRecognizer? = null,
        var isRecognizing: Boolean = false,
        var isTranslationMode: Boolean = false,
        var targetLanguage: String? = null
    )
    
    /**
     * Only initialize adds entries and only release removes them; start, sendPCM and stop throw
     * and updateToken rejects when the id is absent.
     */
    private val recognizers = ConcurrentHashMap<String, RecognizerInstance>()
    
    /**
     * Initialize Azure Speech Recognizer
     */
    @ReactMethod
    fun initialize(recognizerId: String, token: String, region: String, promise: Promise) {
        try {
            Log.d(TAG, "Initializing Azure ASR: recognizerId=$recognizerId, region=$region")
            
            // The token is short-lived, and updateToken later pushes a fresh one into this same
            // config object.
            val speechConfig = SpeechConfig.fromAuthorizationToken(token, region)
            // Default language - will be overridden when starting
            speechConfig.speechRecognitionLanguage = "zh-CN"
            
            // getOrPut keeps an existing instance for a repeated id, so a second initialize
            // replaces only speechConfig and leaves the stream, recognizers and flags of the
            // earlier run in place.
            val instance = recognizers.getOrPut(recognizerId) { RecognizerInstance() }
            instance.speechConfig = speechConfig
            
            Log.d(TAG, "Azure ASR initialized successfully")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize Azure ASR", e)
            promise.reject("INIT_ERROR", "Failed to initialize: ${e.message}", e)
        }
    }
    
    /**
     * Start speech recognition
     * 
     * Config:
     * - language: source language code (e.g., "zh-CN")
     * - targetLanguage: target language code for translation (optional)
     * - transMode: "interpreter" enables translation
     * - token: Azure authorization token
     * - region: Azure region
     */
    @ReactMethod
    fun start(recognizerId: String, config: ReadableMap, promise: Promise) {
        try {
            Log.d(TAG, "Starting Azure ASR: recognizerId=$recognizerId")
            
            // The thrown exception is caught below and turned into a START_ERROR rejection.
            val instance = recognizers[recognizerId] ?: throw IllegalStateException("Recognizer not initialized: $recognizerId")
            
            // A running session is left as it is, so a changed language, target or mode in config
            // has no effect until stop has been called.
            if (instance.isRecognizing) {
                Log.w(TAG, "Recognizer already running")
                promise.resolve(true)
                return
            }
            
            // Parse config
            val transMode = config.getString("transMode")
            val targetLanguage = config.getString("targetLanguage")
            val sourceLanguage = config.getString("language") ?: "zh-CN"
            
            // Determine if this is translation mode
            val isTranslationMode = transMode == "interpreter" && !targetLanguage.isNullOrEmpty()
            
            Log.d(TAG, "Mode: ${if (isTranslationMode) "Translation" else "Recognition"}, " +
                  "source=$sourceLanguage, target=$targetLanguage")
            
            // Create audio input stream
            // 16-bit PCM, 16kHz, mono
            val audioStreamFormat = AudioStreamFormat.getWaveFormatPCM(
                16000, // sample rate
                16.toShort(), // bits per sample
                1.toShort() // mono
            )
            // The format must match the bytes sent to sendPCM: 16000 samples/s × 2 bytes × 1
            // channel = 32000 bytes per second of audio. A new push stream is made on every start
            // because stop closes the previous one.
            instance.audioInputStream = AudioInputStream.createPushStream(audioStreamFormat)
            val audioConfig = AudioConfig.fromStreamInput(instance.audioInputStream!!)
            
            // In this branch targetLanguage is known to be non-empty, which is what makes the !!
            // below hold.
            if (isTranslationMode) {
                // Translation mode
                startTranslationRecognizer(
                    recognizerId, 
                    instance, 
                    config, 
                    audioConfig, 
                    sourceLanguage, 
                    targetLanguage!!,
                    promise
                )
            } else {
                // Normal recognition mode
                startSpeechRecognizer(
                    recognizerId, 
                    instance, 
                    config, 
                    audioConfig, 
                    sourceLanguage,
                    promise
                )
            }
            
        } catch (e: Exception) {
            // startSpeechRecognizer has no catch of its own, so its failures, including a missing
            // speechConfig, are rejected here.
            Log.e(TAG, "Failed to start Azure ASR", e)
            promise.reject("START_ERROR", "Failed to start: ${e.message}", e)
        }
    }
    
    /**
     * Reuses the speechConfig from initialize, setting its recognition language to this session's
     * source, builds a fresh SpeechRecognizer on the push stream and registers listeners. It then
     * blocks on startContinuousRecognitionAsync before resolving the promise.
     */
    private fun startSpeechRecognizer(
        recognizerId: String,
        instance: RecognizerInstance,
        config: ReadableMap,
        audioConfig: AudioConfig,
        sourceLanguage: String,
        promise: Promise
    ) {
        val speechConfig = instance.speechConfig ?: throw IllegalStateException("Speech config not initialized")
        // Set language for recognition
        speechConfig.speechRecognitionLanguage = sourceLanguage
        
        // The recognizer from an earlier start is closed before being replaced, so only the new
        // one is attached to this instance.
        instance.speechRecognizer?.close()
        instance.speechRecognizer = SpeechRecognizer(speechConfig, audioConfig)
        instance.isTranslationMode = false
        
        // Recognizing event (partial results, slice)
        instance.speechRecognizer!!.recognizing.addEventListener { _, e ->
            if (e.result.reason == ResultReason.RecognizingSpeech) {
                Log.d(TAG, "Recognizing: ${e.result.text}")
                // sliceType 1 marks a partial, still-changing hypothesis; the final text for the
                // same speech arrives later as onSegmentSuccess.
                sendEvent("onSliceSuccess", createSliceResult(recognizerId, e.result.text, 1))
            }
        }
        
        // Recognized event (final results, segment)
        instance.speechRecognizer!!.recognized.addEventListener { _, e ->
            when (e.result.reason) {
                ResultReason.RecognizedSpeech -> {
                    Log.d(TAG, "Recognized: ${e.result.text}")
                    // Final results with empty text are dropped, so JavaScript gets segments only
                    // with content.
                    if (e.result.text.isNotEmpty()) {
                        sendEvent("onSegmentSuccess", createSegmentResult(recognizerId, e.result.text))
                    }
                }
                ResultReason.NoMatch -> {
                    Log.d(TAG, "No speech recognized")
                }
                else -> {
                    Log.w(TAG, "Unexpected result reason: ${e.result.reason}")
                }
            }
        }
        
        // Canceled event (error)
        instance.speechRecognizer!!.canceled.addEventListener { _, e ->
            Log.e(TAG, "Recognition canceled: ${e.reason}, ${e.errorDetails}")
            // Cancellation ends the session: JavaScript gets onError with the SDK's details or a
            // fallback message, and the flag is cleared so the next start builds a new recognizer.
            sendEvent("onError", createErrorResult(recognizerId, e.errorDetails ?: "Recognition canceled"))
            instance.isRecognizing = false
        }
        
        // Session stopped event
        instance.speechRecognizer!!.sessionStopped.addEventListener { _, _ ->
            Log.d(TAG, "Session stopped")
            // Clearing the flag here as well means a later stop sees the session as already ended
            // and resolves at once.
            instance.isRecognizing = false
        }
        
        // Start continuous recognition
        instance.speechRecognizer!!.startContinuousRecognitionAsync().get()
        // The flag is set only after the start future completes; if get() throws, isRecognizing
        // stays false and start rejects.
        instance.isRecognizing = true
        
        Log.d(TAG, "Azure Speech Recognizer started successfully")
        promise.resolve(true)
    }
    
    /**
     * Unlike plain recognition, the translation config is built from the token and region passed
     * in start's config, not from initialize. An absent region becomes "southeastasia" and an
     * absent token an empty string. The speechConfig is only checked for presence. Errors are
     * caught here and rejected with START_ERROR.
     */
    private fun startTranslationRecognizer(
        recognizerId: String,
        instance: RecognizerInstance,
        config: ReadableMap,
        audioConfig: AudioConfig,
        sourceLanguage: String,
        targetLanguage: String,
        promise: Promise
    ) {
        try {
            // Create translation config from auth token
            if (instance.speechConfig == null) {
                throw IllegalStateException("Speech config not initialized")
            }
            
            val token = config.getString("token") ?: ""
            val region = config.getString("region") ?: "southeastasia"
            
            val translationConfig = SpeechTranslationConfig.fromAuthorizationToken(token, region)
            translationConfig.speechRecognitionLanguage = sourceLanguage
            translationConfig.addTargetLanguage(targetLanguage)
            
            instance.translationRecognizer?.close()
            // The previous translation config is closed before the new one takes its place on the
            // instance.
            instance.translationConfig?.close()
            instance.translationConfig = translationConfig
            instance.targetLanguage = targetLanguage
            // isTranslationMode tells stop, release and updateToken which of the two recognizers
            // is the active one.
            instance.isTranslationMode = true
            
            instance.translationRecognizer = TranslationRecognizer(translationConfig, audioConfig)
            
            // Recognizing event for translation (partial results)
            instance.translationRecognizer!!.recognizing.addEventListener { _, e ->
                if (e.result.reason == ResultReason.TranslatingSpeech) {
                    val text = e.result.text ?: ""
                    // Translations are looked up by the exact target code passed to
                    // addTargetLanguage; a missing entry becomes "".
                    val translatedText = e.result.translations[targetLanguage] ?: ""
                    Log.d(TAG, "Translating: $text -> $translatedText")
                    // translatedText is never null here, so every translation-mode event carries a
                    // translatedText field, possibly empty.
                    sendEvent("onSliceSuccess", createSliceResult(recognizerId, text, 1, translatedText))
                }
            }
            
            // Recognized event for translation (final results)
            instance.translationRecognizer!!.recognized.addEventListener { _, e ->
                when (e.result.reason) {
                    ResultReason.TranslatedSpeech -> {
                        val text = e.result.text ?: ""
                        val translatedText = e.result.translations[targetLanguage] ?: ""
                        Log.d(TAG, "Translated: $text -> $translatedText")
                        // As in plain mode, a segment is sent only when the recognized source text
                        // is non-empty, even if a translation exists.
                        if (text.isNotEmpty()) {
                            sendEvent("onSegmentSuccess", createSegmentResult(recognizerId, text, translatedText))
                        }
                    }
                    ResultReason.NoMatch -> {
                        Log.d(TAG, "No speech recognized")
                    }
                    else -> {
                        Log.w(TAG, "Unexpected result reason: ${e.result.reason}")
                    }
                }
            }
            
            // Canceled event (error)
            instance.translationRecognizer!!.canceled.addEventListener { _, e ->
                Log.e(TAG, "Translation canceled: ${e.reason}, ${e.errorDetails}")
                sendEvent("onError", createErrorResult(recognizerId, e.errorDetails ?: "Translation canceled"))
                instance.isRecognizing = false
            }
            
            // Session stopped event
            instance.translationRecognizer!!.sessionStopped.addEventListener { _, _ ->
                Log.d(TAG, "Translation session stopped")
                instance.isRecognizing = false
            }
            
            // Start continuous translation recognition
            instance.translationRecognizer!!.startContinuousRecognitionAsync().get()
            // Set only after startup succeeded, mirroring the plain-recognition path.
            instance.isRecognizing = true
            
            Log.d(TAG, "Azure Translation Recognizer started successfully: $sourceLanguage -> $targetLanguage")
            promise.resolve(true)
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start translation recognizer", e)
            promise.reject("START_ERROR", "Failed to start translation: ${e.message}", e)
        }
    }
    
    /**
     * Send PCM data (Base64 encoded)
     */
    @ReactMethod
    fun sendPCM(recognizerId: String, base64PCM: String, promise: Promise) {
        try {
            val instance = recognizers[recognizerId] ?: throw IllegalStateException("Recognizer not found: $recognizerId")
            // audioInputStream exists only after start; before that, sendPCM rejects with
            // SEND_PCM_ERROR.
            val inputStream = instance.audioInputStream ?: throw IllegalStateException("Audio stream not initialized")
            
            // Decode Base64
            val pcmData = Base64.decode(base64PCM, Base64.NO_WRAP)
            
            // Write to Azure stream
            inputStream.write(pcmData)
            
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send PCM data", e)
            promise.reject("SEND_PCM_ERROR", "Failed to send PCM: ${e.message}", e)
        }
    }
    
    /**
     * Stop recognition
     */
    @ReactMethod
    fun stop(recognizerId: String, promise: Promise) {
        try {
            Log.d(TAG, "Stopping Azure ASR: recognizerId=$recognizerId")
            
            val instance = recognizers[recognizerId] ?: throw IllegalStateException("Recognizer not found: $recognizerId")
            
            // This also covers sessions already ended by a cancel or sessionStopped event, which
            // clear the flag themselves.
            if (!instance.isRecognizing) {
                Log.w(TAG, "Recognizer not running")
                promise.resolve(true)
                return
            }
            
            // Stop appropriate recognizer
            if (instance.isTranslationMode) {
                // get() blocks until the SDK reports that continuous recognition has stopped.
                instance.translationRecognizer?.stopContinuousRecognitionAsync()?.get()
            } else {
                instance.speechRecognizer?.stopContinuousRecognitionAsync()?.get()
            }
            
            // Closing the push stream marks the end of audio input; a later start creates a new
            // stream rather than reusing this one.
            instance.audioInputStream?.close()
            instance.isRecognizing = false
            
            Log.d(TAG, "Azure ASR stopped successfully")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop Azure ASR", e)
            promise.reject("STOP_ERROR", "Failed to stop: ${e.message}", e)
        }
    }
    
    /**
     * Release resources
     */
    @ReactMethod
    fun release(recognizerId: String, promise: Promise) {
        try {
            Log.d(TAG, "Releasing Azure ASR: recognizerId=$recognizerId")
            
            // The entry is removed first, so later calls for this id see it as absent even if the
            // cleanup below throws.
            val instance = recognizers.remove(recognizerId)
            if (instance == null) {
                Log.w(TAG, "Recognizer not found")
                promise.resolve(true)
                return
            }
            
            // A running recognizer is stopped before any object is closed, the same way stop does
            // it.
            if (instance.isRecognizing) {
                if (instance.isTranslationMode) {
                    instance.translationRecognizer?.stopContinuousRecognitionAsync()?.get()
                } else {
                    instance.speechRecognizer?.stopContinuousRecognitionAsync()?.get()
                }
            }
            
            // Closing every object releases the SDK resources for this id; the null-safe calls
            // skip whatever this session never created.
            instance.audioInputStream?.close()
            instance.speechRecognizer?.close()
            instance.translationRecognizer?.close()
            instance.speechConfig?.close()
            instance.translationConfig?.close()
            
            Log.d(TAG, "Azure ASR released successfully")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to release Azure ASR", e)
            promise.reject("RELEASE_ERROR", "Failed to release: ${e.message}", e)
        }
    }
    
    /**
     * Update authorization token
     */
    @ReactMethod
    fun updateToken(recognizerId: String, token: String, promise: Promise) {
        try {
            Log.d(TAG, "Updating token for: $recognizerId")
            
            // A missing id is rejected here, whereas release resolves in the same case.
            val instance = recognizers[recognizerId]
            if (instance == null) {
                promise.reject("UPDATE_TOKEN_ERROR", "Recognizer not found: $recognizerId")
                return
            }
            
            try {
                // Updating the configs affects recognizers created from them later; the running
                // recognizer needs its own update below.
                instance.speechConfig?.setAuthorizationToken(token)
                
                // Also update translation config
                instance.translationConfig?.setAuthorizationToken(token)
                
                // Update the active recognizer
                if (instance.isTranslationMode) {
                    instance.translationRecognizer?.setAuthorizationToken(token)
                } else {
                    instance.speechRecognizer?.setAuthorizationToken(token)
                }
                
                promise.resolve(true)
            } catch (e: Exception) {
                // Failures while setting tokens are only logged and the promise still resolves, so
                // JavaScript cannot tell a partial update from success.
                Log.w(TAG, "Error setting authorizationToken property: ${e.message}")
                // Resolve anyway
                promise.resolve(true)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update token", e)
            promise.reject("UPDATE_TOKEN_ERROR", "Failed to update token: ${e.message}", e)
        }
    }
    
    // ============================================
    // Helper methods
    // ============================================
    
    /**
     * Send event via RCTDeviceEventEmitter (React Native Bridge)
     */
    private fun sendEvent(eventName: String, params: WritableMap) {
        // The event names are shared by all recognizers, so listeners in JavaScript tell sessions
        // apart by the recognizerId in the payload.
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }
    
    /**
     * Builds the partial-result payload; translatedText is added only when non-null, so
     * plain-recognition slices omit the key.
     */
    private fun createSliceResult(
        recognizerId: String,
        text: String,
        sliceType: Int,
        translatedText: String? = null
    ): WritableMap {
        val map = Arguments.createMap().apply {
            putString("recognizerId", recognizerId)
            putString("text", text)
            putInt("sliceType", sliceType) // 1 = partial
            // Epoch milliseconds are passed as a Double; current values stay far below 2^53, so no
            // precision is lost.
            putDouble("timestamp", System.currentTimeMillis().toDouble())
            if (translatedText != null) {
                putString("translatedText", translatedText)
            }
        }
        return map
    }
    
    /**
     * Builds the final-segment payload in the same shape as a slice but without sliceType.
     */
    private fun createSegmentResult(
        recognizerId: String,
        text: String,
        translatedText: String? = null
    ): WritableMap {
        val map = Arguments.createMap().apply {
            putString("recognizerId", recognizerId)
            putString("text", text)
            putDouble("timestamp", System.currentTimeMillis().toDouble())
            if (translatedText != null) {
                putString("translatedText", translatedText)
            }
        }
        return map
    }
    
    /**
     * Builds the onError payload, sent from the canceled listeners of both recognizer kinds.
     */
    private fun createErrorResult(recognizerId: String, message: String): WritableMap {
        val map = Arguments.createMap().apply {
            putString("recognizerId", recognizerId)
            putString("message", message)
            putDouble("timestamp", System.currentTimeMillis().toDouble())
        }
        return map
    }
}
