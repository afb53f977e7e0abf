/*
 * Reads and writes a little-endian frame made of a 3-byte total length, a 1-byte version, a 2-byte
 * command code, a 2-byte JSON length, the JSON text, and then a binary payload. init parses a
 * received frame into the fields. toWriteData builds a frame from the fields. equals and hashCode
 * treat the nullable byte array by content.
 */
package com.zalneto.qhsdr.model.response

import java.io.ByteArrayOutputStream

/**
 * @描述： wifi 专用 data 结构
 */
data class WifiDataVo(
    //版本号
    var version: Int = 1,
    //协议码
    var cmder: Int = 0,
    //json控制协议
    var jsonStr: String? = null,
    //二进制数据
    var binData: ByteArray? = null
) {

    fun init(data: ByteArray) {
        // Input shorter than the 8-byte header leaves every field unchanged.
        if (data.size < 8) return
        //总包长度
        val packetLen = (data[2].toInt() and 0xFF shl 16) + (0xFF and data[1].toInt() shl 8) + (0xFF and data[0].toInt())
        //版本号
        version = data[3].toInt()
        //协议码
        cmder = (0xFF and data[5].toInt() shl 8) + (0xFF and data[4].toInt())
        //json长度
        val jsonLen = (0xFF and data[7].toInt() shl 8) + (0xFF and data[6].toInt())
        //json数据
        if (jsonLen > 0 && jsonLen <= data.size - 8) {
            // JSON is copied only when its length is positive and fits after the header; otherwise
            // jsonStr keeps its previous value.
            val jsonData = ByteArray(jsonLen)
            System.arraycopy(data, 8, jsonData, 0, jsonLen)
            // String(ByteArray) decodes with the platform default charset.
            jsonStr = String(jsonData)
        }
        //bin数据
        val binLen = minOf(packetLen, data.size) - 8 - jsonLen
        // The binary length is min(packetLen, data.size) - 8 - jsonLen. For example, packetLen 20,
        // a 20-byte array and jsonLen 5 give 7 bytes copied from offset 13. Bytes past the
        // declared length are ignored, and a zero or negative result skips the copy.
        if (binLen > 0) {
            binData = ByteArray(binLen)
            System.arraycopy(data, jsonLen + 8, binData!!, 0, binLen)
        }
    }

    /**
     * The body goes to a stream first, so that its size is known before the length prefix is
     * written in front of it.
     */
    fun toWriteData(): ByteArray {
        val buffOut = ByteArrayOutputStream()
        //1个byte version ==01
        buffOut.write(1)
        //2个byte 协议码 cmder
        buffOut.write(0xff and cmder) //低位
        // The command code goes out low byte first, as init reads it.
        buffOut.write(cmder shr 8 and 0xff) //高位
        if (!jsonStr.isNullOrBlank()) {
            val jsonData = jsonStr!!.toByteArray()
            //2个byte json数据长度 jsonLen
            buffOut.write(jsonData.size and 0xff)
            buffOut.write(jsonData.size shr 8 and 0xff)
            //json数据
            buffOut.write(jsonData)
        }
        binData?.let {
            if (it.isNotEmpty()) {
                //bin数据
                buffOut.write(it)
            }
        }
        //组装 head总包长 3个数组
        val dataBuf = buffOut.toByteArray()
        // The total counts the three length bytes themselves, so a 10-byte body gives 13, written
        // as 0x0D, 0x00, 0x00.
        val sizeWh = dataBuf.size + 3
        val outBuf = ByteArray(sizeWh)
        //head总包长 3个数组
        outBuf[0] = (0xff and sizeWh).toByte()
        outBuf[1] = (sizeWh shr 8 and 0xff).toByte()
        outBuf[2] = (sizeWh shr 16 and 0xff).toByte()
        //拷贝数据
        System.arraycopy(dataBuf, 0, outBuf, 3, dataBuf.size)
        return outBuf
    }

    // 按内容比较字节数组
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as WifiDataVo

        if (version != other.version) return false
        if (cmder != other.cmder) return false
        if (jsonStr != other.jsonStr) return false
        if (binData != null) {
            if (other.binData == null) return false
            // The null checks above ensure that contentEquals compares two non-null arrays here.
            if (!binData.contentEquals(other.binData)) return false
        } else if (other.binData != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = version
        result = 31 * result + cmder
        result = 31 * result + (jsonStr?.hashCode() ?: 0)
        result = 31 * result + (binData?.contentHashCode() ?: 0)
        return result
    }
}
