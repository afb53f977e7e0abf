/*
 * Holds an integer timestamp, time zone and stat flag, all defaulting to zero.
 */
package com.zalneto.qhsdr.model.response

data class TimeResponse(
    var timeStamp: Int = 0,//时间戳用于设置时间
    var timeZone: Int = 0,//0 时区用于设置时区
    var hasStat: Int = 0//0 上传统计文件动作(暂时关闭)

)
