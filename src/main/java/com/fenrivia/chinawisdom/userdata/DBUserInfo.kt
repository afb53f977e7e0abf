/*
 * Holds a user profile together with a nullable list of DBStaff records.
 */
package com.fenrivia.chinawisdom.userdata

data class DBUserInfo(
    val avatar: String? = null,
    val nickname: String? = null,
    val staffs: List<DBStaff>? = null,
    val aliasId: String,
    val account: String? = null,
    val phone: String? = null,
    val copeNo: String? = null,
    val staffCode: String? = null,
    val corpName: String? = null,
    val logo: String? = null,
    val flag: String? = null
)
