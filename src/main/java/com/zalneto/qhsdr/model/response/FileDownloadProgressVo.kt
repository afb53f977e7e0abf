/*
 * Tracks a download's read progress and its callback and saved data lengths.
 */
package com.zalneto.qhsdr.model.response

data class FileDownloadProgressVo(
    var process: Float = 0f,//接收读取进度
    var dataLen: Long = 0,  //回调数据长度
    var saveDataLen: Long = 0, //已保存数据长度
)
