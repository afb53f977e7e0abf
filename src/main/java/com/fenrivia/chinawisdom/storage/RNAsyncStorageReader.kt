/*
 * Reads values that React Native AsyncStorage keeps in its SQLite table, opening that database
 * through ReactDatabaseSupplier. getString and getMultipleStrings run parameterized raw queries.
 * The object variants parse those strings with Gson into reified types, and the IO variants run
 * the same calls inside withContext(Dispatchers.IO). Database and parse failures are logged and
 * turned into null rather than thrown, so a missing key and a failed read look the same to
 * callers.
 */
package com.fenrivia.chinawisdom.storage

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 读取 React Native AsyncStorage（底层 SQLite）中的数据。
 */
class RNAsyncStorageReader(
    private val context: Context,
    private val tableName: String = DEFAULT_TABLE_NAME,
) {
    /**
     * TAG and defaultGson stay public because the public inline functions below use them, and
     * Kotlin forbids those from touching private members.
     */
    companion object {
        const val TAG = "AsyncStorageReader"
        const val DEFAULT_TABLE_NAME = "catalystLocalStorage"
        val defaultGson: Gson = Gson()
    }

    fun getString(key: String): String? {
        return try {
            val db = ReactDatabaseSupplier.getInstance(context).readableDatabase
            // The key is bound as a parameter, but the table name is spliced into the SQL, so it
            // must be a valid table identifier.
            val cursor = db.rawQuery(
                "SELECT value FROM $tableName WHERE key = ?",
                arrayOf(key),
            )
            // The use block closes the cursor even when reading throws. Only the first row's value
            // column is returned.
            cursor.use {
                if (it.moveToFirst()) {
                    it.getString(0)
                } else {
                    null
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "read key=$key from table=$tableName failed", e)
            null
        }
    }

    inline fun <reified T> getObject(key: String, gson: Gson = defaultGson): T? {
        val json = getString(key) ?: return null
        return try {
            // The reified T lets the anonymous TypeToken keep generic arguments, so List<Foo>
            // parses as List<Foo> rather than a raw list.
            gson.fromJson(json, object : TypeToken<T>() {}.type)
        } catch (e: Throwable) {
            Log.e(TAG, "parse json for key=$key failed", e)
            null
        }
    }

    fun getMultipleStrings(keys: List<String>): Map<String, String?> {
        if (keys.isEmpty()) return emptyMap()
        return try {
            val db = ReactDatabaseSupplier.getInstance(context).readableDatabase
            // One placeholder per key, so three keys give "?,?,?".
            val placeholders = keys.joinToString(",") { "?" }
            val cursor = db.rawQuery(
                "SELECT key, value FROM $tableName WHERE key IN ($placeholders)",
                keys.toTypedArray(),
            )
            // Rows are inserted in cursor order, not request order, so found keys come first.
            val result = LinkedHashMap<String, String?>()
            cursor.use { c ->
                while (c.moveToNext()) {
                    result[c.getString(0)] = c.getString(1)
                }
            }
            // Unfound keys are appended as null so every requested key appears. Duplicate
            // requested keys collapse into a single entry.
            for (key in keys) {
                if (!result.containsKey(key)) {
                    result[key] = null
                }
            }
            result
        } catch (e: Throwable) {
            Log.e(TAG, "read multiple keys from table=$tableName failed", e)
            // On any database failure, every requested key maps to null.
            keys.associateWith { null }
        }
    }

    inline fun <reified T> getMultipleObjects(keys: List<String>, gson: Gson = defaultGson): Map<String, T?> {
        val map = getMultipleStrings(keys)
        val result = LinkedHashMap<String, T?>(map.size)
        for ((key, json) in map) {
            // A parse failure nulls only that entry, and the other keys still decode.
            result[key] = if (json == null) {
                null
            } else {
                try {
                    gson.fromJson(json, object : TypeToken<T>() {}.type)
                } catch (e: Throwable) {
                    Log.e(TAG, "parse json for key=$key failed", e)
                    null
                }
            }
        }
        return result
    }

    /**
     * Moves the blocking query off the caller's thread. The result is the same as getString.
     */
    suspend fun getStringIO(key: String): String? = withContext(Dispatchers.IO) { getString(key) }

    suspend inline fun <reified T> getObjectIO(key: String, gson: Gson = defaultGson): T? =
        withContext(Dispatchers.IO) { getObject<T>(key, gson) }

    suspend fun getMultipleStringsIO(keys: List<String>): Map<String, String?> =
        withContext(Dispatchers.IO) { getMultipleStrings(keys) }

    suspend inline fun <reified T> getMultipleObjectsIO(keys: List<String>, gson: Gson = defaultGson): Map<String, T?> =
        withContext(Dispatchers.IO) { getMultipleObjects<T>(keys, gson) }
}
