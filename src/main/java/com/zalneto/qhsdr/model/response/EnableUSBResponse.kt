package com.zalneto.qhsdr.model.response

/**
 * usbmsCtl value 2 means a status query when sent, but "MLC not supported" in a response.
 */
data class EnableUSBResponse(

    /**
     *设备响应情况
     * 0 ：支持
     * 1 ：不支持
     */
    var result: Int = 0,

    var usbConfig: Int = 0,

    /**
     * USB Mass Storage 相关设置
     * 0： disable USBMS
     * 1： enable USBMS
     * 2： 查询USBMS状态
     * 响应代码：
     * 0： disable USBMS
     * 1： enable USBMS
     * 2： MLC 不支持
     */
    var usbmsCtl: Int = 0
)
