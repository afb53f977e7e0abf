/*
 * Buffers the right channel of interleaved stereo 16-bit samples and denoises it in fixed
 * 1600-sample frames through native code. init must run before process, which otherwise returns
 * null. release frees native state and clears the buffer, after which init can run again. Each
 * process call appends samples, drains every complete frame through an RMS stage and then a filter
 * stage, and returns the concatenated output, keeping any remainder for the next call. process and
 * release are synchronized on the instance; init and reset are not.
 */
package com.zalneto.qhsdr.core

import android.util.Log
import kotlin.math.abs

class AilyDenoiser {
    companion object {
        private const val TAG = "AilyDenoiser"
        const val FRAME_SIZE = 1600

        init {
            // The native library loads when the companion is first initialized, before any
            // external method can run.
            System.loadLibrary("opusrecord-lib")
        }
    }

    // JNI方法
    private external fun nativeInitKissfft()
    private external fun nativeInitFilter()
    private external fun nativeKissfftRms(
        leftIn: ShortArray, leftOut: ShortArray,
        rightIn: ShortArray, rightOut: ShortArray
    ): Int
    private external fun nativeProcessFilter(input: ShortArray, output: ShortArray, channel: Int)
    private external fun nativeFree()

    // 状态变量
    private var isInitialized = false
    /**
     * Holds right-channel samples that have not yet filled a frame; they carry over between
     * process calls.
     */
    private val rightBuffer = mutableListOf<Short>()  // 右声道缓冲区

    // 统计
    private var processedFrameCount = 0

    fun init() {
        if (isInitialized) {
            Log.w(TAG, "降噪器已初始化，跳过")
            return
        }

        nativeInitKissfft()
        nativeInitFilter()
        isInitialized = true

        Log.i(TAG, "✅ 降噪器初始化完成 (环境录音模式 - 只处理右声道)")
    }

    @Synchronized
    fun release() {
        if (isInitialized) {
            nativeFree()
            isInitialized = false
            rightBuffer.clear()
            processedFrameCount = 0

            Log.i(TAG, "降噪器已释放")
        }
    }

    /**
     * 处理立体声数据
     * @param stereoSamples 立体声数据 (L0,R0,L1,R1,...)
     * @return 只包含右声道的降噪后数据
     */
    @Synchronized
    fun process(stereoSamples: List<Short>): List<Short>? {
        if (!isInitialized) {
            Log.w(TAG, "⚠️ 降噪器未初始化")
            return null
        }

        // 提取右声道
        for (i in stereoSamples.indices step 2) {
            // When the input has an odd length, its final left sample has no partner and is
            // skipped.
            if (i + 1 < stereoSamples.size) {
                rightBuffer.add(stereoSamples[i + 1])  // 只要右声道
            }
        }

        // 检查是否有完整帧
        if (rightBuffer.size < FRAME_SIZE) {
            return null  // 数据不足，等待更多数据
        }

        // 处理完整帧（一次可能返回多个帧的数据）
        val result = mutableListOf<Short>()

        // For example, 4000 stereo samples add 2000 right samples; one frame of 1600 is processed
        // and 400 stay buffered.
        while (rightBuffer.size >= FRAME_SIZE) {
            // 提取一帧右声道数据
            val rightFrame = ShortArray(FRAME_SIZE)
            for (i in 0 until FRAME_SIZE) {
                rightFrame[i] = rightBuffer[i]
            }

            // 移除已处理的数据
            rightBuffer.subList(0, FRAME_SIZE).clear()

            // 处理这一帧
            val processed = processFrame(rightFrame)
            if (processed != null) {
                result.addAll(processed.toList())
            }
        }

        return if (result.isNotEmpty()) result else null
    }

    /**
     * 处理单帧右声道数据
     */
    private fun processFrame(rightChannel: ShortArray): ShortArray? {
        if (rightChannel.size != FRAME_SIZE) {
            Log.w(TAG, "⚠️ 帧大小不正确: ${rightChannel.size} != $FRAME_SIZE")
            return null
        }

        processedFrameCount++

        // 准备临时缓冲区
        val vad = ShortArray(FRAME_SIZE) { 0 }
        val ans = ShortArray(FRAME_SIZE) { 0 }

        // KISSFFT RMS - 处理右声道
        val rightIn = rightChannel.copyOf()
        val rightOut = ShortArray(FRAME_SIZE)
        // The left input and output slots get zero-filled arrays, so only the right pair carries
        // this frame's audio.
        nativeKissfftRms(vad, ans, rightIn, rightOut)

        // 滤波
        val filtered = ShortArray(FRAME_SIZE)
        nativeProcessFilter(rightOut, filtered, 1)

        // Logs the peak of frames 1 to 3 and then of every 50th frame.
        if (processedFrameCount % 50 == 0 || processedFrameCount <= 3) {
            // 取绝对值最大的采样
            var peak: Short = 0
            for (sample in filtered) {
                if (abs(sample.toInt()) > abs(peak.toInt())) {
                    peak = sample
                }
            }
            Log.d(TAG, "📊 帧#$processedFrameCount: 降噪处理完成, 最大振幅=${peak.toInt()}")
        }

        return filtered
    }

    /**
     * 获取缓冲区大小
     */
    fun getBufferedSampleCount(): Int = rightBuffer.size

    /**
     * 清空缓冲区
     */
    fun reset() {
        // Native state stays initialized, so process keeps working after this.
        rightBuffer.clear()
        processedFrameCount = 0
        Log.i(TAG, "缓冲区已清空")
    }
}
