package com.zalneto.qhsdr.model.response

/**
 * @描述： WifiConstant.WIFI_SYS_ROUTER_QUERY_RESP  泰凌微查询配置软件返回状态
 */
data class WifiRouterQueryResponse(
    val ssn: String,
    //1成功  2 失败
    val status: Int
)
