/*
 * Holds one nullable language value, which defaults to null when omitted.
 */
package com.fenrivia.chinawisdom.userdata

data class DBAppLanguage(
    val app_language: String? = null
)
