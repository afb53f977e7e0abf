/*
 * Wraps the version bytes from a version reply; equals and hashCode use the array content, so two
 * replies carrying the same bytes are equal.
 */
package com.zalneto.qhsdr.model.response

/**
 * @描述： ZhiyinConstant.VERSION_ZHIYIN_MODEL_RESP    返回APP请求的Zhiyin版本
 */
data class ZhiyinVersionResponse(
    var version: ByteArray = byteArrayOf()
) {
    // 按内容比较字节数组
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ZhiyinVersionResponse

        return version.contentEquals(other.version)
    }

    override fun hashCode(): Int {
        return version.contentHashCode()
    }
}
