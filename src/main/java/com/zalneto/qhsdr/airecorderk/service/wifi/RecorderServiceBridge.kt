/*
 * Holds the single RecorderService currently bound, so other code can reach it without its own
 * binding.
 */
package com.zalneto.qhsdr.airecorderk.service.wifi

import com.zalneto.qhsdr.airecorderk.service.record.RecorderService

/**
 * 轻量级桥，用于获取当前绑定的 RecorderService 实例。
 */
object RecorderServiceBridge {
    /**
     * Volatile, so a bind on one thread is seen by readers on others.
     */
    @Volatile
    private var service: RecorderService? = null

    fun bind(service: RecorderService) {
        this.service = service
    }

    fun unbind(service: RecorderService) {
        // Clears only when the same instance unbinds, so a stale unbind cannot drop a newer
        // service.
        if (this.service == service) this.service = null
    }

    fun currentService(): RecorderService? = service
}
