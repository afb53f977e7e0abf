/*
 * Holds one reply to an uploaded voice-package chunk: session id, status, chunk index, chunk
 * count, data length, start offset and the raw bytes. equals and hashCode are overridden so that
 * the byte array is compared by content, which the generated data class members would not do.
 */
package com.zalneto.qhsdr.model.response

/**
 * @描述： ZhiyinConstant.SWITCH_ZHIYIN_MODEL_RESP   上传语言包
 */
data class VoicePackageResponse(
    // 会话id	UINT16
    var sessionId: Int = 0,

    // 0文件接收成功，1接收的包有问题，需要重新发送 UINT8
    var status: Int = 0,

    // 返回包的序号，和请求一致 UINT32
    var index: Int = 0,

    // 包的总数量，当status为1时，此字段无效 UINT32
    var total: Int = 0,

    //文件数据长度 UINT32
    var len: Int = 0,

    //文件数据在系列文件中的起始位置 UINT32
    var start: Int = 0,

    //文件数据
    var data: ByteArray = byteArrayOf()
) {
    // 按内容比较字节数组
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VoicePackageResponse

        if (sessionId != other.sessionId) return false
        if (status != other.status) return false
        if (index != other.index) return false
        if (total != other.total) return false
        if (len != other.len) return false
        if (start != other.start) return false
        // contentEquals checks the bytes element by element, while == on arrays compares identity
        // only.
        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sessionId
        result = 31 * result + status
        result = 31 * result + index
        result = 31 * result + total
        result = 31 * result + len
        result = 31 * result + start
        // contentHashCode keeps equal contents hashing alike, matching equals.
        result = 31 * result + data.contentHashCode()
        return result
    }
}
