/*
 * Converts a file of Opus packets into raw 16-bit little-endian PCM with a shared 16 kHz mono
 * decoder, and wraps raw PCM in a 44-byte canonical WAV header. opus2PCM and pcm2WAV are separate
 * steps: the PCM file written by the first is the input of the second. writeWavHeader takes the
 * PCM byte count up front, so the header is written before the data it describes.
 */
package com.zalneto.qhsdr.core

import com.aiview.sound_record.recorder.opus.OpusManager

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Opus2WAV {
    /**
     * Created once when the object is first accessed and reused by every opus2PCM call, so decoder
     * state carries across files.
     */
    val decoder = OpusManager.createDecoder(16000, 1)
    fun opus2PCM(filePth:String,pcmPath:String){
        try {
            FileInputStream(filePth).use { fileInputStream ->
                val buffer = ByteArray(160)
                // Each 160-byte read is passed to decode as one packet; up to 960 decoded samples
                // fit here.
                val pcmBuffer = ShortArray(4 * 240)
                val outFile = File(pcmPath)
                if (outFile.exists()) outFile.delete()
                // Any earlier output at pcmPath is removed so the file starts empty.
                outFile.createNewFile()

                FileOutputStream(outFile).use { fileOutputStream ->
                    var len = fileInputStream.read(buffer)
                    var i = 0;
                    var count = 0
                    while (len != -1) {
                        i = 0
                        count = OpusManager.decode(decoder, buffer, pcmBuffer)

                        // 将 ShortArray 转成 ByteArray 写入文件
                        val byteBuffer = ByteBuffer.allocate(1920).order(ByteOrder.LITTLE_ENDIAN)
                        while (i < count){
                            byteBuffer.putShort(pcmBuffer[i])
                            i++
                        }
                        fileOutputStream.write(byteBuffer.array(), 0, count * 2)

                        len = fileInputStream.read(buffer)
                    }
                }
            }
        }catch (e:Exception){
            // Failures are printed and not rethrown, so the caller cannot tell a partial
            // conversion from success.
            e.printStackTrace()
        }

    }


    fun pcm2WAV(pcmFile: File, outputWavFile: File, sampleRate: Int = 16000, numChannels: Int = 1) {
        // The header's sizes come from pcmFile.length() before copying, so the PCM file must not
        // grow during the copy.
        FileInputStream(pcmFile).use { pcmInputStream ->
            FileOutputStream(outputWavFile).use { wavOutputStream ->

                // 1. 写入 WAV 文件头
                writeWavHeader(wavOutputStream, pcmFile.length(), sampleRate, numChannels)

                // 2. 写入 PCM 数据
                val buffer = ByteArray(4096)
                var bytesRead: Int
                while (pcmInputStream.read(buffer).also { bytesRead = it } != -1) {
                    wavOutputStream.write(buffer, 0, bytesRead)
                }
                println("WAV 文件已生成: ${outputWavFile.absolutePath}")
            }
        }
    }

    fun writeWavHeader(outputStream: FileOutputStream, pcmSize: Long, sampleRate: Int, numChannels: Int) {
        val header = ByteArray(44)
        // Bytes per second for 16-bit samples: 16000 Hz mono gives 16000 * 1 * 2 = 32000.
        val byteRate = sampleRate * numChannels * 16 / 8

        // "RIFF" 标识
        header[0] = 'R'.toByte()
        header[1] = 'I'.toByte()
        header[2] = 'F'.toByte()
        header[3] = 'F'.toByte()

        // RIFF 块大小（36 + PCM 数据长度）
        ByteBuffer.wrap(header, 4, 4).order(ByteOrder.LITTLE_ENDIAN).putInt((36 + pcmSize).toInt())

        // "WAVE" 标识
        header[8] = 'W'.toByte()
        header[9] = 'A'.toByte()
        header[10] = 'V'.toByte()
        header[11] = 'E'.toByte()

        // "fmt " 块
        header[12] = 'f'.toByte()
        header[13] = 'm'.toByte()
        header[14] = 't'.toByte()
        header[15] = ' '.toByte()

        // PCM 格式块大小 (16)
        ByteBuffer.wrap(header, 16, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(16)

        // 音频格式 (PCM = 1)
        ByteBuffer.wrap(header, 20, 2).order(ByteOrder.LITTLE_ENDIAN).putShort(1)

        // 通道数
        ByteBuffer.wrap(header, 22, 2).order(ByteOrder.LITTLE_ENDIAN).putShort(numChannels.toShort())

        // 采样率
        ByteBuffer.wrap(header, 24, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(sampleRate)

        // 字节率
        ByteBuffer.wrap(header, 28, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(byteRate)

        // 块对齐
        ByteBuffer.wrap(header, 32, 2).order(ByteOrder.LITTLE_ENDIAN).putShort((numChannels * 16 / 8).toShort())

        // 位深度 (16位)
        ByteBuffer.wrap(header, 34, 2).order(ByteOrder.LITTLE_ENDIAN).putShort(16)

        // "data" 块
        header[36] = 'd'.toByte()
        header[37] = 'a'.toByte()
        header[38] = 't'.toByte()
        header[39] = 'a'.toByte()

        // PCM 数据大小
        ByteBuffer.wrap(header, 40, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(pcmSize.toInt())

        // The header is written first, so the PCM data must follow it directly on the same stream.
        outputStream.write(header)
    }
}
