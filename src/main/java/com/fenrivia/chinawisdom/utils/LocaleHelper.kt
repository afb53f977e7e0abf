/*
 * Forces the app's locale to Simplified Chinese (zh-CN) for new contexts and for the application's
 * resources. Both entry points take the locale from getLocaleByUserSettings, set it as the JVM
 * default, and then copy the current Configuration with that locale. attachBaseContext returns a
 * derived context for the caller to use, while updateAppLocale writes the configuration into the
 * existing Resources.
 */
package com.fenrivia.chinawisdom.utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import android.util.Log
import java.util.Locale

/**
 * 语言设置帮助类
 * 用于在启动时根据用户设置设置应用语言
 */
object LocaleHelper {
    private const val TAG = "LocaleHelper"

    /**
     * 获取应该使用的Locale
     * 大陆版：始终返回简体中文
     */
    fun getLocaleByUserSettings(context: Context): Locale {
        // The context argument is not read. The result is zh-CN on every call, and the system
        // locale serves only as the fallback if building it throws.
        return try {
            Log.d(TAG, "大陆版强制使用简体中文")
            Locale("zh", "CN")
        } catch (e: Exception) {
            Log.e(TAG, "获取用户语言设置失败: ${e.message}", e)
            getSystemLocale()
        }
    }

    /**
     * 获取系统默认语言
     */
    fun getSystemLocale(): Locale {
        // The first entry in the system's preference list wins, e.g. [en-US, zh-CN] gives en-US.
        // An empty list falls back to the JVM default.
        val systemLocales: LocaleList = Resources.getSystem().configuration.locales
        return if (systemLocales.size() > 0) {
            systemLocales.get(0)
        } else {
            Locale.getDefault()
        }
    }

    /**
     * 解析语言代码
     */
    private fun parseLanguageCode(languageCode: String): Locale {
        return try {
            val parts = languageCode.split("-", "_")
            when {
                parts.size == 2 -> Locale(parts[0].lowercase(), parts[1].uppercase())
                parts.size == 1 -> Locale(parts[0].lowercase())
                else -> {
                    Log.w(TAG, "无效的语言代码格式: $languageCode，使用默认英文")
                    Locale.ENGLISH
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "解析语言代码失败: $languageCode", e)
            Locale.ENGLISH
        }
    }

    /**
     * 设置应用语言
     * 在Application或Activity的attachBaseContext中调用
     */
    fun attachBaseContext(context: Context): Context {
        val locale = getLocaleByUserSettings(context)
        return updateContextLocale(context, locale)
    }

    /**
     * 更新Context的语言设置
     */
    private fun updateContextLocale(context: Context, locale: Locale): Context {
        // 设置默认Locale
        Locale.setDefault(locale)
        
        // 创建新的Configuration
        val config = Configuration(context.resources.configuration)
        // Copying the existing configuration first keeps density, orientation and the other
        // fields, so only the locale and its layout direction change.
        config.setLocale(locale)
        
        // 创建新的Context
        return context.createConfigurationContext(config)
    }

    /**
     * 在Application启动时更新语言设置
     */
    fun updateAppLocale(context: Context) {
        val locale = getLocaleByUserSettings(context)
        
        // 设置默认Locale
        Locale.setDefault(locale)
        
        // 更新资源配置
        val resources = context.resources
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        
        // 更新资源
        context.createConfigurationContext(config)
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
