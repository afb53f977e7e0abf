/*
 * Splits an incoming stream of Ogg pages into per-page lists of Opus packets and hands each list
 * to the callback. Each list is keyed by the page's stream serial number. decode appends bytes to
 * a shared buffer and discards leading bytes until the first "OggS" capture pattern is found.
 * After that, every later chunk is assumed to continue page-aligned data. decodeAllPages removes
 * complete pages from the front of the buffer and leaves a partial page for the next decode call.
 */
package com.zalneto.qhsdr.device.util

import com.qihoo.smartvox.device.util.logI

/**
 * desc   :解析ogg格式数据，提取出opus数据并回调
 */
class Ogg2Opus(private var opusCallback: ((Map<Int, List<ByteArray>>) -> Unit)? = null) {
    // 缓冲区，用于存储接收到的数据
    private var buffer = mutableListOf<Byte>()

    // 标志位，用于标识是否处于Ogg帧中
    private var isOggPage = false

    /**
     * 解码接收到的数据
     * @param data 接收到的数据
     */
    fun decode(data: ByteArray) {
        // 将接收到的数据添加到缓冲区
        buffer.addAll(data.toList())
        // 如果没有在Ogg帧中，查找Ogg帧
        if (!isOggPage && findOggPacket()) {
            // This flag is never cleared, so the buffer is never searched for a capture pattern
            // again.
            isOggPage = true
            // 解码Opus数据
            decodeAllPages()
        } else if (isOggPage) {
            // 如果在Ogg帧中，直接解码Opus数据
            decodeAllPages()
        }
    }

    private fun decodeAllPages() {
        var before: Int
        // Repeats while a page was removed and bytes remain; it stops when the buffer empties or
        // when the front page is incomplete and nothing was removed.
        do {
            before = buffer.size
            decodeOpus()
        } while (buffer.size in 1 until before)
    }

    /**
     * 解码Opus数据
     */
    private fun decodeOpus() {
        // 27 is the fixed length of an Ogg page header. Byte 26 holds the segment count, and bytes
        // 14 to 17 hold the little-endian serial number.
        if (buffer.size < 27) {
            // 如果缓冲区数据不足，不进行解码
            return
        }
        // 读取流ID
        val streamId = readInt(buffer, 14)
        val segments = buffer[26].toInt() and 0xFF  // 转换为无符号整数
        val headerLength = 27 + segments

        if (headerLength > buffer.size) {
            // 如果缓冲区数据不足，不进行解码
            return
        }

        val segmentTable = buffer.subList(27, headerLength)
        val packetTotalLength = segmentTable.sumOf { it.toInt() and 0xFF }
        // Example: 2 segments with lacing values 100 and 80 give headerLength 29 and totalLength
        // 209.
        val totalLength = headerLength + packetTotalLength

        if (totalLength > buffer.size) {
            // 如果缓冲区数据不足，不进行解码
            return
        }

        // The bytes are copied out, so trimming the buffer later does not change the arrays passed
        // to the callback.
        val packetData = buffer.subList(headerLength, totalLength).toByteArray()
        var start = 0
        var opusData = byteArrayOf()
        val opusMap = mutableMapOf<Int, MutableList<ByteArray>>()

        // Each lacing value becomes its own byte array. A zero value ends the loop, so segments
        // after it in that page are not emitted.
        for (lacing in segmentTable) {
            val size = lacing.toInt() and 0xFF
            val end = start + size
            if (end > packetData.size || size <= 0) {
                break
            }
            // 取出一个opus数据
            opusData += packetData.copyOfRange(start, end)
            // 将opus数据添加到map中
            opusMap.getOrPut(streamId) { mutableListOf() }.add(opusData)
            logI("streamId: $streamId, packet size: ${opusData.size}")
            opusData = byteArrayOf()
            start = end
        }
        // 回调opus数据
        opusCallback?.invoke(opusMap)

        // 更新缓冲区
        if (buffer.size > totalLength) {
            // The callback has already run, with an empty map if the page had no segments. Only
            // after that is the page removed from the front of the buffer.
            buffer.subList(0, totalLength).clear()
        } else {
            buffer.clear()
        }
    }

    /**
     * 释放资源
     */
    fun destroy() {
        // Decoding continues after this call; pages are still removed from the buffer but are not
        // delivered.
        opusCallback = null
    }

    /**
     * 查找Ogg帧，丢弃帧头之前的数据
     * @return 是否找到Ogg帧
     */
    private fun findOggPacket(): Boolean {
        // Drops the first byte only while more than four bytes remain, so a match at index 0 is
        // reported only when at least five bytes are buffered.
        while (0 < buffer.size - 4) {
            if (isOggPage(0)) {
                return true
            }
            buffer.removeAt(0)
        }
        return false
    }

    /**
     * 读取整数
     * @param data 数据
     * @param pos 位置
     * @return 整数
     */
    private fun readInt(data: List<Byte>, pos: Int): Int {
        // Little-endian: the bytes 01 00 00 00 at pos give the result 1.
        return (data[pos].toInt() and 0xFF) or
                ((data[pos + 1].toInt() and 0xFF) shl 8) or
                ((data[pos + 2].toInt() and 0xFF) shl 16) or
                ((data[pos + 3].toInt() and 0xFF) shl 24)
    }

    /**
     * 判断是否为Ogg帧
     * @param pos 位置
     * @return 是否为Ogg帧
     */
    private fun isOggPage(pos: Int): Boolean {
        return pos + 4 <= buffer.size &&
                buffer[pos] == 'O'.code.toByte() &&
                buffer[pos + 1] == 'g'.code.toByte() &&
                buffer[pos + 2] == 'g'.code.toByte() &&
                buffer[pos + 3] == 'S'.code.toByte()
    }
}
