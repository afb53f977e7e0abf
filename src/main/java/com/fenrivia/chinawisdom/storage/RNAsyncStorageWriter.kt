/*
 * Writes values into a key/value SQLite table opened through React Native AsyncStorage's
 * ReactDatabaseSupplier, either as raw strings or as Gson-serialized JSON. Each write path gets
 * the database from getDatabase, which also makes sure the table exists. It then runs its
 * statements inside a transaction that commits only when setTransactionSuccessful is reached.
 * Errors are logged and returned as false instead of thrown. set and remove both go through
 * setString, multiSet groups many keys into one transaction, and the suspend variants run the same
 * calls on Dispatchers.IO.
 */
package com.fenrivia.chinawisdom.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.google.gson.Gson
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RNAsyncStorageWriter(private val context: Context, private val tableName: String = DEFAULT_TABLE_NAME) {

    private fun getDatabase(): SQLiteDatabase? = try {
        // React Native's own process-wide helper for this file, as the reader uses. It creates only
        // the default table, so a custom table is created here.
        ReactDatabaseSupplier.getInstance(context).writableDatabase.also {
            // This runs on every write, but IF NOT EXISTS makes it a no-op once the table exists.
            // Because key is the primary key, the INSERT OR REPLACE statements below overwrite
            // rows instead of duplicating them.
            it.execSQL("CREATE TABLE IF NOT EXISTS $tableName (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        }
    } catch (e: Exception) {
        Log.e(TAG, "Failed to get database", e)
        null
    }

    fun setString(key: String, value: String?): Boolean {
        return try {
            // An unavailable database returns false here, since getDatabase has already logged the
            // failure.
            val db = getDatabase() ?: return false
            db.beginTransaction()
            try {
                // A null value means delete, which is why remove can simply call setString with
                // null.
                if (value == null) {
                    db.compileStatement("DELETE FROM $tableName WHERE key=?").use { stmt ->
                        stmt.bindString(1, key)
                        stmt.executeUpdateDelete()
                    }
                } else {
                    // Calling setString("a","1") and then setString("a","2") leaves one row for
                    // key a, holding 2.
                    db.compileStatement("INSERT OR REPLACE INTO $tableName (key, value) VALUES (?, ?)").use { stmt ->
                        stmt.bindString(1, key)
                        stmt.bindString(2, value)
                        stmt.executeInsert()
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                // If setTransactionSuccessful was not reached, endTransaction rolls the change
                // back.
                db.endTransaction()
            }
            true
        } catch (t: Throwable) {
            Log.e(TAG, "setString key=$key failed", t)
            false
        }
    }

    fun <T> set(key: String, value: T?, gson: Gson = defaultGson): Boolean {
        return try {
            // Null is sent to remove, so the JSON text null is never stored.
            if (value == null) return remove(key)
            // Strings get JSON-quoted here, so set("k","hi") stores "hi" with its quotes while
            // setString("k","hi") stores hi without them.
            val json = gson.toJson(value)
            setString(key, json)
        } catch (t: Throwable) {
            Log.e(TAG, "set<T> key=$key failed", t)
            false
        }
    }

    fun <T> multiSet(entries: Map<String, T?>, gson: Gson = defaultGson): Boolean {
        // An empty map succeeds without opening the database.
        if (entries.isEmpty()) return true
        return try {
            val db = getDatabase() ?: return false
            db.beginTransaction()
            try {
                // Both statements are compiled once and reused for every entry; clearBindings
                // resets each one before it is bound again.
                val insertStmt = db.compileStatement("INSERT OR REPLACE INTO $tableName (key, value) VALUES (?, ?)")
                val deleteStmt = db.compileStatement("DELETE FROM $tableName WHERE key=?")
                for ((key, value) in entries) {
                    if (value == null) {
                        deleteStmt.clearBindings()
                        deleteStmt.bindString(1, key)
                        deleteStmt.executeUpdateDelete()
                    } else {
                        insertStmt.clearBindings()
                        insertStmt.bindString(1, key)
                        insertStmt.bindString(2, gson.toJson(value))
                        insertStmt.executeInsert()
                    }
                }
                insertStmt.close()
                deleteStmt.close()
                // One commit covers the whole batch, so if any entry throws, for example in
                // toJson, the earlier entries are rolled back too.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            true
        } catch (t: Throwable) {
            Log.e(TAG, "multiSet<T> failed", t)
            false
        }
    }

    fun remove(key: String): Boolean = setString(key, null)

    fun clear(): Boolean {
        return try {
            val db = getDatabase() ?: return false
            db.beginTransaction()
            try {
                // With a null where-clause, every row is deleted, but the table itself is kept.
                db.delete(tableName, null, null)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            true
        } catch (t: Throwable) {
            Log.e(TAG, "clear failed", t)
            false
        }
    }

    // IO helpers that run on the IO dispatcher
    suspend fun <T> setIO(key: String, value: T?, gson: Gson = defaultGson): Boolean = withContext(Dispatchers.IO) {
        set(key, value, gson)
    }

    suspend fun <T> multiSetIO(entries: Map<String, T?>, gson: Gson = defaultGson): Boolean = withContext(Dispatchers.IO) {
        multiSet(entries, gson)
    }

    companion object {
        const val TAG = "AsyncStorageWriter"
        const val DEFAULT_TABLE_NAME = "catalystLocalStorage"
        val defaultGson: Gson = Gson()
    }
}
