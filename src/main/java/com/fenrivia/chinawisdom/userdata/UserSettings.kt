package com.fenrivia.chinawisdom.userdata

/**
 * RN 写入的 user_settings，格式为：
 * user_settings = {"token": "..."}
 */
data class UserSettings(
	val token: String? = null,
)
