/*
 * Shows how to store and read values by pairing an RNAsyncStorageWriter with an
 * RNAsyncStorageReader built from the same context and, where given, the same table name. Each
 * example writes first, then reads the same key back and prints the result. Two examples read only
 * when the write returns true. The rest cover a coroutine variant, map-based batch writes with
 * list-based batch reads, a custom table, and two tables used side by side.
 */
package com.fenrivia.chinawisdom.storage

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * AsyncStorage工具类使用示例
 */
object AsyncStorageExample {
    
    /**
     * 用户信息数据类
     */
    data class UserInfo(
        val id: String,
        val name: String,
        val email: String
    )
    
    /**
     * 基本使用示例
     */
    fun saveAndReadUserInfo(context: Context) {
        val writer = RNAsyncStorageWriter(context)
        val reader = RNAsyncStorageReader(context)
        
        // 创建用户信息
        val userInfo = UserInfo(
            id = "123",
            name = "张三",
            email = "zhangsan@example.com"
        )
        
        // 保存用户信息
        val saved = writer.set("user_info", userInfo)
        
        /**
         * When set returns false, the read and print are skipped, so a failed save prints nothing.
         */
        if (saved) {
            // 读取用户信息
            val savedUserInfo: UserInfo? = reader.getObject<UserInfo>("user_info")
            println("保存的用户信息: $savedUserInfo")
        }
    }
    
    /**
     * 使用协程的示例
     */
    fun saveAndReadWithCoroutines(context: Context) {
        // The coroutine starts on the main dispatcher, and setIO and getObjectIO are called from
        // inside it. The scope is built inline and not kept, so no caller holds this job.
        CoroutineScope(Dispatchers.Main).launch {
            val writer = RNAsyncStorageWriter(context)
            val reader = RNAsyncStorageReader(context)
            
            // 异步保存
            val userInfo = UserInfo("456", "李四", "lisi@example.com")
            val saved = writer.setIO("user_info_async", userInfo)
            
            if (saved) {
                // 异步读取
                val savedInfo: UserInfo? = reader.getObjectIO<UserInfo>("user_info_async")
                println("异步保存的用户信息: $savedInfo")
            }
        }
    }
    
    /**
     * 批量操作示例
     */
    fun batchOperations(context: Context) {
        val writer = RNAsyncStorageWriter(context)
        val reader = RNAsyncStorageReader(context)
        
        // 批量保存
        val batchData = mapOf<String, Any?>(
            "user_1" to UserInfo("1", "用户1", "user1@example.com"),
            "user_2" to UserInfo("2", "用户2", "user2@example.com"),
            "user_3" to null
        )
        
        // user_3 is mapped to null here and is requested again below, so the printout shows what
        // the reader returns for a key written with a null value.
        writer.multiSet(batchData)
        
        // 批量获取
        val keys = listOf("user_1", "user_2", "user_3")
        // The keys are listed in the order they were written, and the results are destructured
        // into key/value pairs when printed.
        val batchResults = reader.getMultipleObjects<UserInfo>(keys)
        
        batchResults.forEach { (key, value) ->
            println("$key: $value")
        }
    }
    
    /**
     * 使用自定义表名的示例
     */
    fun customTableExample(context: Context) {
        val customTableName = "customUserStorage"
        // Both objects take the same table name, so the read at the end targets the table the
        // writer uses.
        val reader = RNAsyncStorageReader(context, customTableName)
        val writer = RNAsyncStorageWriter(context, customTableName)
        
        val userInfo = UserInfo("custom_001", "自定义用户", "custom@example.com")
        writer.set("custom_user", userInfo)
        
        val retrievedInfo: UserInfo? = reader.getObject<UserInfo>("custom_user")
        println("自定义表中的用户: $retrievedInfo")
    }
    
    /**
     * 多个表同时使用的示例
     */
    fun multiTableExample(context: Context) {
        // Each table gets its own reader and writer, and a reader is only ever used on the table
        // its writer wrote to.
        val userReader = RNAsyncStorageReader(context, "userTable")
        val userWriter = RNAsyncStorageWriter(context, "userTable")
        
        val settingsReader = RNAsyncStorageReader(context, "settingsTable")
        val settingsWriter = RNAsyncStorageWriter(context, "settingsTable")
        
        // 保存到不同的表
        userWriter.set("profile", UserInfo("multi_001", "多表用户", "multi@example.com"))
        // Settings are written with setString and read back with getString, while the profile goes
        // through set and getObject.
        settingsWriter.setString("theme", "dark")
        settingsWriter.setString("language", "zh-CN")
        
        // 从不同的表读取
        val profile: UserInfo? = userReader.getObject<UserInfo>("profile")
        val theme = settingsReader.getString("theme")
        val language = settingsReader.getString("language")
        
        println("用户资料: $profile")
        println("主题: $theme, 语言: $language")
    }
}
