/*
 * Creates the SQLite schema for the sync pipeline when the database file is first opened: one task
 * row per device serial number and file id, photo rows and local-list rows that point back to a
 * task, and a separate queue of device-side file deletions. Each table and index is created with
 * IF NOT EXISTS, so running the statements against tables that already exist does no harm.
 */
package com.fenrivia.chinawisdom.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SyncDbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "sync_pipeline.db";
    /**
     * SQLiteOpenHelper compares this value with the version stored in the database file to decide
     * whether to call onCreate or onUpgrade.
     */
    private static final int DB_VER = 1;

    public SyncDbHelper(Context ctx) {
        // The application context is used so the helper does not hold on to a short-lived Activity
        // context.
        super(ctx.getApplicationContext(), DB_NAME, null, DB_VER);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Status is stored as free text, and created_at and updated_at are NOT NULL with no
        // default, so every insert must supply both timestamps.
        db.execSQL("CREATE TABLE IF NOT EXISTS sync_task (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "device_sn TEXT NOT NULL," +
                "file_id   INTEGER NOT NULL," +
                "local_path TEXT," +
                "scene INTEGER NOT NULL DEFAULT 0," +
                "status TEXT NOT NULL," +
                "audio_url TEXT," +
                "error  TEXT," +
                "created_at INTEGER NOT NULL," +
                "updated_at INTEGER NOT NULL)");
        // The (device_sn, file_id) pair identifies one task, so a plain second insert for the same
        // device file fails with a constraint error.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_sync_task_unique ON sync_task(device_sn, file_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sync_task_status ON sync_task(status)");

        db.execSQL("CREATE TABLE IF NOT EXISTS sync_photo (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "task_id INTEGER NOT NULL," +
                "local_path TEXT," +
                "url TEXT," +
                "status TEXT NOT NULL," +
                "error TEXT," +
                "FOREIGN KEY(task_id) REFERENCES sync_task(id) ON DELETE CASCADE)");

        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sync_photo_task ON sync_photo(task_id)");

        db.execSQL("CREATE TABLE IF NOT EXISTS local_list (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "task_id INTEGER NOT NULL," +
                "local_path TEXT," +
                "created_at INTEGER NOT NULL," +
                "FOREIGN KEY(task_id) REFERENCES sync_task(id) ON DELETE CASCADE)");

        // This table has no unique constraint, so the same device file can be queued more than
        // once.
        db.execSQL("CREATE TABLE IF NOT EXISTS device_delete_queue (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "device_sn TEXT NOT NULL," +
                "file_id   INTEGER NOT NULL," +
                "status TEXT NOT NULL," +
                "error TEXT," +
                "created_at INTEGER NOT NULL," +
                "updated_at INTEGER NOT NULL)");
        // The index puts status first, so it serves queries on status alone as well as on status
        // with device_sn.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_delete_pending ON device_delete_queue(status, device_sn)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
