/*
 * Reads the user settings, user info and app language that the React Native side stored in
 * AsyncStorage. Each getter builds a new RNAsyncStorageReader from the application context saved
 * by initialize and reads one string by key. For settings and info, that string is parsed with one
 * shared Gson into a data class. The Sync variants wrap the suspend getters in runBlocking for
 * callers that cannot suspend, and turn exceptions into null or a default language. initialize
 * must run before any getter, or getContext throws.
 */
package com.fenrivia.chinawisdom.userdata

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrivia.chinawisdom.storage.RNAsyncStorageReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * RN AsyncStorage（Android）持久化 DBUserInfo/UserSettings 的 key：
 * - user_info：DBUserInfo 的 JSON
 * - user_settings：{"token":""}
 * - app_language：应用语言字符串
 */
object UserData {
    private const val KEY_AUTH_TOKEN = "auth_token"
    private const val KEY_APP_LANGUAGE = "app_language"
    private const val KEY_USER_SETTINGS = "user_settings"
    private const val KEY_USER_INFO = "user_info"

    private val gson = Gson()

    /**
     * Volatile so that a context set by initialize on one thread is seen by getter calls on other
     * threads.
     */
    @Volatile
    private var applicationContext: Context? = null

    /**
     * 初始化方法，必须在应用启动时调用
     * 建议在 Application.onCreate() 中调用
     * @param context 上下文对象，会自动转换为 applicationContext 避免内存泄漏
     */
    @JvmStatic
    fun initialize(context: Context) {
        // 转换为 applicationContext 避免内存泄漏
        applicationContext = context.applicationContext
    }

    /**
     * The IllegalStateException thrown here when initialize has not run is caught in the Sync
     * getters and becomes null or "en-US".
     */
    private fun getContext(): Context {
        return applicationContext ?: throw IllegalStateException(
            "UserData not initialized. Call UserData.initialize(context) in Application.onCreate() first."
        )
    }

    private fun createReader(): RNAsyncStorageReader {
        return RNAsyncStorageReader(getContext())
    }

    /**
     * 获取用户设置
     */
    @JvmStatic
    suspend fun getUserSettings(): UserSettings? {
        // The reader is created on the caller's thread before switching to IO, so a missing
        // initialize fails here rather than inside the IO block.
        val reader = createReader()
        val key = KEY_USER_SETTINGS
        return withContext(Dispatchers.IO) {
            // A missing key returns null without attempting to parse.
            val json = reader.getString(key) ?: return@withContext null
            // 解析失败时记录日志并返回 null
            try {
                gson.fromJson<UserSettings>(json, object : TypeToken<UserSettings>() {}.type)
            } catch (e: Throwable) {
                Log.e("AsyncStorageReader", "parse json for key=$key failed", e)
                null
            }
        }
    }

    /**
     * 获取用户信息
     */
    @JvmStatic
    suspend fun getUserInfo(): DBUserInfo? {
        val reader = createReader()
        val key = KEY_USER_INFO
        return withContext(Dispatchers.IO) {
            val json = reader.getString(key) ?: return@withContext null
            // 解析失败时记录日志并返回 null
            try {
                gson.fromJson<DBUserInfo>(json, object : TypeToken<DBUserInfo>() {}.type)
            } catch (e: Throwable) {
                Log.e("AsyncStorageReader", "parse json for key=$key failed", e)
                null
            }
        }
    }


    /**
     * 获取应用语言
     */
    @JvmStatic
    suspend fun getAppLanguage(): String? {
        // Unlike the other getters, the stored string is returned as is, with no JSON parsing.
        return createReader().getStringIO(KEY_APP_LANGUAGE)
    }


    /**
     * 同步获取用户设置
     */
    @JvmStatic
    fun getUserSettingsSync(): UserSettings? {
        return try {
            // runBlocking blocks the calling thread until the read and parse finish.
            runBlocking { getUserSettings() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 同步获取用户信息
     */
    @JvmStatic
    fun getUserInfoSync(): DBUserInfo? {
        return try {
            runBlocking { getUserInfo() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 同步获取应用语言
     */
    @JvmStatic
    fun getAppLanguageSync(): String {
        return try {
            // "en-US" is used both when no language is stored and when the read throws, so this
            // getter never returns null.
            runBlocking { getAppLanguage() ?: "en-US" }
        } catch (e: Exception) {
            e.printStackTrace()
            "en-US"
        }
    }
}
