package com.zalneto.qhsdr.model.response

/**
 * @描述： WifiConstant.WIFI_SYS_WIFI_OPEN
 */
data class WifiOpenResponse(
    //1成功  2 失败
    var status: Int = 0
)
