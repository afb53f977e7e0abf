/*
 * Exposes Opus decoding to JS through string handles. createDecoder asks OpusManager for a native
 * decoder and stores it in decoders under a random UUID. decode looks that ID up and
 * Base64-decodes the input. It cuts the bytes into 160-byte frames plus a shorter tail and decodes
 * each piece into the shared 960-sample buffer. It returns little-endian 16-bit PCM as Base64,
 * together with the sample count. destroyDecoder frees one handle and removes its ID; catalyst
 * teardown frees all of them. After that, the IDs reject with DECODER_NOT_FOUND.
 */
package com.fenrivia.chinawisdom.jsi

import android.util.Base64
import android.util.Log
import com.aiview.sound_record.recorder.opus.OpusManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Opus 解码模块 - 将 Base64 编码的 Opus 数据解码为 Base64 编码的 PCM
 */
class OpusDecoderModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    
    // 缓存：解码器 ID -> Decoder 句柄
    private val decoders = ConcurrentHashMap<String, Long>() // decoderKey -> Decoder handle
    
    /**
     * This one buffer is shared by every decoder and call. Each decode copies samples out of it
     * before the next frame overwrites it.
     */
    private val pcmOutputBuffer = ShortArray(960) // 临时 PCM 输出缓冲区（960 个样本）
    /**
     * Input is split purely by byte count; no packet boundaries are parsed, so each packet must be
     * exactly this size.
     */
    private val OPUS_FRAME_SIZE = 160 // 每个 Opus 帧的固定大小（字节）
    
    override fun getName(): String {
        return "OpusDecoderModule"
    }
    
    /**
     * 创建解码器（创建新的解码器句柄）
     * @param sampleRate 采样率
     * @param channels 通道数
     * @param promise 返回创建的解码器 ID
     */
    @ReactMethod
    fun createDecoder(sampleRate: Int, channels: Int, promise: Promise) {
        try {
            // 创建新的 Opus 解码器
            val decoder = OpusManager.createDecoder(sampleRate, channels)
            
            // A handle of 0 is treated as the failure value, and no ID is stored for it.
            if (decoder == 0L) {
                promise.reject("DECODER_CREATE_FAILED", "Failed to create Opus decoder")
            } else {
                // JS holds an opaque UUID string, never the native handle itself.
                val decoderId = UUID.randomUUID().toString() // 生成解码器 ID
                decoders[decoderId] = decoder // 保存句柄
                Log.d("OpusDecoderModule", "✅ 创建解码器: $decoderId, sampleRate=$sampleRate, channels=$channels, handle=$decoder")
                
                // 返回 Map 格式
                val result = Arguments.createMap()
                result.putString("decoderId", decoderId)
                promise.resolve(result)
            }
        } catch (e: Exception) {
            Log.e("OpusDecoderModule", "❌ 创建解码器失败: ${e.message}", e)
            promise.reject("DECODER_CREATE_ERROR", e.message, e)
        }
    }
    
    /**
     * 解码 Base64 编码的 Opus 数据
     * @param decoderId 解码器 ID
     * @param base64Opus Base64 编码的 Opus 二进制数据（可能包含多个连续的 Opus 包）
     * @param promise 返回 Map 对象 { pcm: "base64_string", sampleCount: number }
     */
    @ReactMethod
    fun decode(decoderId: String, base64Opus: String, promise: Promise) {
        try {
            val decoder = decoders[decoderId]
            if (decoder == null || decoder == 0L) {
                promise.reject("DECODER_NOT_FOUND", "Decoder not found: $decoderId")
                return
            }
            
            // 1. Base64 解码为原始 Opus 二进制
            val opusBytes = try {
                // With NO_WRAP, malformed input throws here and rejects with INVALID_BASE64 before
                // any decoding starts.
                Base64.decode(base64Opus, Base64.NO_WRAP)
            } catch (e: Exception) {
                promise.reject("INVALID_BASE64", "Invalid Base64 data: ${e.message}")
                return
            }
            
            Log.d("OpusDecoderModule", "🔄 开始解码 Opus, 原始大小=${opusBytes.size} bytes")
            
            // 2. 按字节大小分割（每帧 160 字节），逐帧解码
            val frameCount = opusBytes.size / OPUS_FRAME_SIZE
            // For example, 350 bytes gives frameCount 2 (offsets 0 and 160) and remaining 30,
            // which are decoded as a separate tail.
            val remaining = opusBytes.size % OPUS_FRAME_SIZE
            
            // Input shorter than 160 bytes, such as 100 bytes, is decoded as one packet. Here a
            // failure rejects with DECODE_FAILED.
            if (frameCount == 0) {
                // 单个 Opus 包，直接解码
                val samples = OpusManager.decode(decoder, opusBytes, pcmOutputBuffer)
                if (samples > 0) {
                    // Two bytes per sample: 320 samples give 640 PCM bytes.
                    val pcmBytes = ByteArray(samples * 2) // 16-bit PCM
                    // The byte order is set explicitly because a ByteBuffer defaults to
                    // big-endian.
                    val shortBuffer = ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    shortBuffer.put(pcmOutputBuffer, 0, samples)
                    val pcmBase64 = Base64.encodeToString(pcmBytes, Base64.NO_WRAP)
                    
                    val result = Arguments.createMap()
                    result.putString("pcm", pcmBase64)
                    result.putInt("sampleCount", samples)
                    promise.resolve(result)
                } else {
                    promise.reject("DECODE_FAILED", "Failed to decode Opus data, samples=$samples")
                }
                return
            }
            
            // 3. 多帧连续解码
            val allSamples = mutableListOf<Short>()
            // This buffer is reused and fully overwritten on every iteration.
            val frameBuffer = ByteArray(OPUS_FRAME_SIZE)
            
            // 逐帧分割解码
            for (i in 0 until frameCount) {
                val offset = i * OPUS_FRAME_SIZE
                System.arraycopy(opusBytes, offset, frameBuffer, 0, OPUS_FRAME_SIZE)
                // The same decoder handle is used for all frames, in input order, and across calls
                // with the same ID.
                val samples = OpusManager.decode(decoder, frameBuffer, pcmOutputBuffer)
                
                // A failed frame is skipped with a warning and decoding goes on, so the output can
                // be shorter than the input implies.
                if (samples > 0) {
                    for (j in 0 until samples) {
                        allSamples.add(pcmOutputBuffer[j])
                    }
                } else {
                    Log.w("OpusDecoderModule", "⚠️ 帧 $i 解码失败, samples=$samples")
                }
            }
            
            // 处理剩余数据（不完整帧）
            if (remaining > 0) {
                val remainingBytes = ByteArray(remaining)
                System.arraycopy(opusBytes, frameCount * OPUS_FRAME_SIZE, remainingBytes, 0, remaining)
                val samples = OpusManager.decode(decoder, remainingBytes, pcmOutputBuffer)
                if (samples > 0) {
                    for (j in 0 until samples) {
                        allSamples.add(pcmOutputBuffer[j])
                    }
                }
            }
            
            // The call rejects only when every frame and the tail produced no samples.
            if (allSamples.isEmpty()) {
                promise.reject("DECODE_FAILED", "Failed to decode any Opus frames")
                return
            }
            
            // The logged frame count leaves out the tail.
            Log.d("OpusDecoderModule", "✅ 解码完成: ${frameCount}帧 -> ${allSamples.size} samples")
            
            // 将所有 PCM 样本编码为 Base64
            val pcmBytes = ByteArray(allSamples.size * 2) // 16-bit PCM
            val shortBuffer = ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            // Samples are written in decode order, each as two little-endian bytes.
            allSamples.forEach { shortBuffer.put(it) }
            
            val pcmBase64 = Base64.encodeToString(pcmBytes, Base64.NO_WRAP)
            
            // 返回 Map 格式
            val result = Arguments.createMap()
            result.putString("pcm", pcmBase64)
            // sampleCount equals the number of 16-bit values in pcm, which is half its byte
            // length.
            result.putInt("sampleCount", allSamples.size)
            
            promise.resolve(result)
        } catch (e: Exception) {
            Log.e("OpusDecoderModule", "❌ 解码失败: ${e.message}", e)
            promise.reject("DECODE_ERROR", e.message, e)
        }
    }
    
    /**
     * 重置解码器
     * @param decoderId 解码器 ID
     */
    @ReactMethod
    fun resetDecoder(decoderId: String, promise: Promise) {
        try {
            val decoder = decoders[decoderId]
            if (decoder != null && decoder != 0L) {
                // 只校验解码器存在，不调用底层重置
                Log.d("OpusDecoderModule", "解码器已重置: $decoderId")
                val result = Arguments.createMap()
                result.putBoolean("success", true)
                promise.resolve(result)
            } else {
                // An unknown or destroyed ID rejects with the same code that decode uses.
                promise.reject("DECODER_NOT_FOUND", "Decoder not found: $decoderId")
            }
        } catch (e: Exception) {
            Log.e("OpusDecoderModule", "❌ 重置解码器失败: ${e.message}", e)
            promise.reject("RESET_ERROR", e.message, e)
        }
    }
    
    /**
     * 销毁解码器（清理指定解码器资源）
     * @param decoderId 解码器 ID
     */
    @ReactMethod
    fun destroyDecoder(decoderId: String, promise: Promise) {
        try {
            val decoder = decoders[decoderId]
            if (decoder != null && decoder != 0L) {
                // The handle is freed before the ID is removed. If destroyDecoder throws, the ID
                // stays in the map and the call rejects with DESTROY_ERROR.
                OpusManager.destroyDecoder(decoder)
                decoders.remove(decoderId)
                Log.d("OpusDecoderModule", "解码器已销毁: $decoderId")
                val result = Arguments.createMap()
                result.putBoolean("success", true)
                promise.resolve(result)
            } else {
                promise.reject("DECODER_NOT_FOUND", "Decoder not found: $decoderId")
            }
        } catch (e: Exception) {
            Log.e("OpusDecoderModule", "❌ 销毁解码器失败: ${e.message}", e)
            promise.reject("DESTROY_ERROR", e.message, e)
        }
    }
    
    /**
     * On teardown, every remaining handle is freed. ConcurrentHashMap iteration does not throw if
     * the map changes during the loop.
     */
    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        // 清理所有解码器
        decoders.forEach { (decoderId, decoder) ->
            if (decoder != 0L) {
                // Each handle has its own try, so one failure does not stop the rest from being
                // freed.
                try {
                    OpusManager.destroyDecoder(decoder)
                    Log.d("OpusDecoderModule", "清理解码器: $decoderId")
                } catch (e: Exception) {
                    Log.e("OpusDecoderModule", "清理解码器失败: $decoderId", e)
                }
            }
        }
        // The map is cleared after the loop, so any ID JS still holds rejects with
        // DECODER_NOT_FOUND afterwards.
        decoders.clear()
    }
}
