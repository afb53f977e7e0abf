package com.zalneto.qhsdr.model.response

/**
 * @描述： WifiConstant.WIFI_SYS_WIFI_CLOSE
 */
data class WifiCloseResponse(
    //0
    var status: Int = 0
)
