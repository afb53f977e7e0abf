/*
 * Holds one staff record; every field is nullable and defaults to null.
 */
package com.fenrivia.chinawisdom.userdata

data class DBStaff(
    val copeNo: String? = null,
    val staffCode: String? = null,
    val flag: String? = null,
    val corpName: String? = null,
    val logo: String? = null,
    val isNew: Boolean? = null,
    val type: Int? = null,
)
