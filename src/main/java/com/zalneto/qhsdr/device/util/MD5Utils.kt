/*
 * Computes the MD5 digest of a string, a file, a content Uri or a raw stream and returns it as 32
 * lowercase hex characters. The file and Uri variants open the stream, pass it to the stream
 * variant and close it afterwards. Each catch prints the exception and returns an empty string
 * instead of throwing, so callers cannot tell a failure from blank input.
 */
package com.zalneto.qhsdr.device.util

import android.content.Context
import android.net.Uri

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.math.BigInteger
import java.security.MessageDigest

object MD5Utils {
    fun md5(input: String): String {
        // Blank input, either empty or whitespace only, returns an empty string without hashing.
        return if (input.isBlank()) {
            ""
        } else {
            try {
                // 创建一个MD5实例
                val md = MessageDigest.getInstance("MD5")

                // 将传入的字符串转换为UTF-8的字节码数组
                val digest = md.digest(input.toByteArray())

                // 将字节码数组转换为十六进制字符串形式
                bytesToHex(digest)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }
    }

    fun md5(file: File): String {
        return try {
            FileInputStream(file).use { return md5(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun md5(context: Context, uri: Uri): String {
        return try {
            // openInputStream may return null, and that case maps to an empty string.
            context.contentResolver.openInputStream(uri)?.use {
                return md5(it)
            } ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun md5(inputStream: InputStream): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            val buffer = ByteArray(8192)
            var bytesRead: Int
            // Reads 8 KB chunks until read returns -1; a zero-length read adds nothing. This
            // method leaves the stream open for the caller to close.
            do {
                bytesRead = inputStream.read(buffer)
                if (bytesRead > 0) {
                    md.update(buffer, 0, bytesRead)
                }
            } while (bytesRead != -1)
            val digest = md.digest()
            bytesToHex(digest)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    private fun bytesToHex(bytes: ByteArray): String {
        // 将字节码转换为正数，再转换为十六进制
        var hex = BigInteger(1, bytes).toString(16)

        // 确保十六进制字符串长度为32，不足部分在前面补零
        while (hex.length < 32) {
            // BigInteger drops leading zero bytes, so a digest that starts with 0x0a gives only 31
            // hex digits; zeros are added back to reach 32.
            hex = "0$hex"
        }
        return hex
    }
}
