/*
 * Exposes the system language to React Native both as module constants and through a promise
 * method that rereads the locale on every call.
 */
package com.fenrivia.chinawisdom.jsi

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.fenrivia.chinawisdom.utils.LocaleHelper

/**
 * 从 Android 系统读取当前语言。
 */
class SystemLocaleModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "SystemLocale"

  override fun getConstants(): Map<String, Any> {
    val locale = LocaleHelper.getSystemLocale()
    val language = locale.language ?: ""
    val country = locale.country ?: ""
    // Adds the country after a hyphen only when it is present: language zh with country CN gives
    // zh-CN, and language en with no country gives en.
    val languageTag = if (country.isNotEmpty()) "$language-$country" else language
    return mapOf(
      "languageTag" to languageTag,
      "language" to language,
      "country" to country,
    )
  }

  @ReactMethod
  fun getSystemLanguageTag(promise: Promise) {
    try {
      val locale = LocaleHelper.getSystemLocale()
      val language = locale.language ?: ""
      val country = locale.country ?: ""
      val languageTag = if (country.isNotEmpty()) "$language-$country" else language
      promise.resolve(languageTag)
    } catch (e: Exception) {
      // Any exception while reading the locale rejects the promise with this code.
      promise.reject("GET_SYSTEM_LOCALE_ERROR", e.message, e)
    }
  }
}
