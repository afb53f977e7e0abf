/*
 * Answers whether a device file has a finished copy on the phone. It asks RecordFileManager for
 * the file's final path and checks that the file exists.
 */
package com.zalneto.qhsdr.device

import java.io.File

/**
 * Looks up device files already stored on the phone.
 */
object MngMemoFile {

    /**
     * first is true when the finished local copy of the device file [fileName] exists; second is
     * that file, or null.
     */
    fun findMemoByFileName(fileName: String?): Pair<Boolean, File?> {
        if (fileName.isNullOrBlank()) return false to null
        val file = RecordFileManager.finalFileForName(fileName)
        return if (file.exists()) true to file else false to null
    }
}
