/*
 * Holds a status code and two privacy setting values as plain integers.
 */
package com.zalneto.qhsdr.model.response

data class PrivacySettingsResponse(
        var status: Int = 0,       // 状态码
        var privacy: Int = 0,      // 隐私设置
        var privacy1: Int = 0      // 隐私设置1
)
