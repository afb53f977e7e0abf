package com.zalneto.qhsdr.model.response

/**
 * @描述： WifiConstant.WIFI_SYS_ROUTER_CONFIG_RESP  小机连接wifi配置软件返回状态
 */
data class WifiRouterConfigResponse(
    //1成功  2 失败
    var status: Int = 0
)
