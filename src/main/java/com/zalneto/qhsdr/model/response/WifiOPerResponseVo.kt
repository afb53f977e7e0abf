package com.zalneto.qhsdr.model.response

/**
 * @描述： WifiConstant.APP_VENDOR_TRAIN_MODEL_INFO 获取离线语言包信息
 */
data class WifiOPerResponseVo(
    //描述信息
    var message: String = "",
    //状态
    var code: Int = 0,
    //路径地址
    var path: String = ""
)
