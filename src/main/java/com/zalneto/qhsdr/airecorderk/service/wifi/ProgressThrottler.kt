/*
 * Limits how often Progress events for one SyncTask reach emitFn. The first call emits the task's
 * current curLength as the starting point, which lets a resumed download start above zero. Later
 * calls emit only when enough bytes or enough time have passed. flushFinal emits unconditionally
 * at the end. Each emission also writes the reported count back into task.curLength, capped at
 * expectedTotal.
 */
package com.zalneto.qhsdr.airecorderk.service.wifi

import com.zalneto.qhsdr.device.SyncTask

/**
 * 进度节流器：降低高频进度事件对 UI 的压力。
 * 触发条件（满足任一）：
 *  1. 自上次发射后进度增量 >= minBytesStep
 *  2. 距离上次发射时间 >= minTimeGapMs
 *  3. 首次调用时立即发射初始进度
 *  4. 调用 flushFinal 强制发射一次最终状态
 */
class ProgressThrottler(
    private val task: SyncTask,
    private val expectedTotal: Long,
    private val minBytesStep: Long = 64 * 1024, // 64KB
    private val minTimeGapMs: Long = 1000,
    private val emitFn: (WifiFileSyncManager.FileSyncEvent) -> Unit
) {
    /**
     * Byte count and time of the last emission; both thresholds are measured from these.
     */
    private var lastEmittedBytes = 0L
    private var lastEmitTime = 0L
    private var hasEmittedInitial = false

    fun emitInitialProgress() {
        if (hasEmittedInitial) return
        hasEmittedInitial = true
        val bytes = task.curLength
        lastEmittedBytes = bytes
        lastEmitTime = System.currentTimeMillis()
        // An unknown total (≤0) falls back to the current bytes, at least 1, so total is never
        // zero.
        val total = if (expectedTotal > 0) expectedTotal else bytes.coerceAtLeast(1)
        emitFn(WifiFileSyncManager.FileSyncEvent.Progress(task, bytes, total))
    }

    fun onProgress(newBytes: Long) {
        if (!hasEmittedInitial) emitInitialProgress()
        val now = System.currentTimeMillis()
        val delta = newBytes - lastEmittedBytes
        // A count below the last emitted one is dropped without touching any state.
        if (newBytes < lastEmittedBytes) return // 忽略回退
        val timeGap = now - lastEmitTime
        val needByBytes = delta >= minBytesStep
        val needByTime = timeGap >= minTimeGapMs
        // With the defaults, 70000 bytes after 0 emits by size. Reaching 30000 within 500 ms emits
        // nothing.
        if (!needByBytes && !needByTime) {
            // 字节增量与时间间隔都不满足时跳过
            if (newBytes != lastEmittedBytes || timeGap < minTimeGapMs * 2) return
        }
        lastEmittedBytes = newBytes
        lastEmitTime = now
        val total = if (expectedTotal > 0) expectedTotal else newBytes
        // Caps the stored length at the known total. For example, with expectedTotal 1000, 1200
        // bytes stores 1000.
        task.curLength = newBytes.coerceAtMost(if (expectedTotal > 0) expectedTotal else newBytes)
        emitFn(WifiFileSyncManager.FileSyncEvent.Progress(task, task.curLength, total))
    }

    /**
     * Bypasses both thresholds and the initial flag, and leaves lastEmittedBytes unchanged.
     */
    fun flushFinal(finalBytes: Long) {
        val total = if (expectedTotal > 0) expectedTotal else finalBytes
        task.curLength = finalBytes.coerceAtMost(if (expectedTotal > 0) expectedTotal else finalBytes)
        emitFn(WifiFileSyncManager.FileSyncEvent.Progress(task, task.curLength, total))
    }
}
