/*
 * Stores the state of a device-to-cloud sync pipeline in a per-alias SQLite database with three
 * tables: tasks, their photos, and a per-device delete queue. A task is keyed by device serial
 * plus session id; upsertTask creates or refreshes it from RecordStatusCache, and the mark/set
 * methods then overwrite its text status (INIT, SYNCED_LOCAL, AUDIO_UPLOADED, PHOTOS_UPLOADED,
 * BACKEND_OK/FAIL) without checking the current value. Photos are added per task, then fetched in
 * PENDING batches, and marked UPLOADED or FAILED; FAILED ones can be reset to PENDING.
 * Cursor-returning methods hand ownership to the caller, while list, map and string helpers close
 * their cursors themselves.
 */
package com.fenrivia.chinawisdom.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvivel.common.utils.StrUtils;
import com.fenrivia.chinawisdom.cache.RecordStatusCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncDao {
    /**
     * Serves both as the bare database name in the default databases folder and as the file name
     * inside an alias subfolder, so every alias gets a file with this same name.
     */
    private static final String DB_NAME = "sync_pipeline.db";
    /**
     * Raising this number triggers onUpgrade on existing installs; onUpgrade currently only knows
     * how to bring a database below version 2 forward.
     */
    private static final int DB_VERSION =2;

    /**
     * Task table; the UNIQUE(device_sn, session_id) ON CONFLICT IGNORE constraint in onCreate
     * allows at most one row per device session.
     */
    private static final String T_TASK = "sync_task";
    private static final String C_TASK_ID = "_id";
    private static final String C_TASK_DEVICE_SN = "device_sn";
    private static final String C_TASK_SESSION_ID = "session_id";
    private static final String C_TASK_SCENE = "scene";
    private static final String C_TASK_STATUS = "status";
    private static final String C_TASK_LOCAL_PATH = "local_path";
    private static final String C_TASK_AUDIO_URL = "audio_url";
    /**
     * Stored as INTEGER 0/1 and read back as a boolean by checking for non-zero.
     */
    private static final String C_TASK_HAS_PHOTOS = "has_photos";
    /** 任务的最终文件名 */
    private static final String C_TASK_FILE_NAME = "file_name";

    /**
     * Photo rows point at a task through task_id, but no foreign key is declared, so
     * deleteTasksByStatus removes a task's photos explicitly before deleting the task.
     */
    private static final String T_PHOTO = "sync_photo";
    private static final String C_PHOTO_ID = "_id";
    private static final String C_PHOTO_TASK_ID = "task_id";
    private static final String C_PHOTO_LOCAL_PATH = "local_path";
    private static final String C_PHOTO_URL = "url";
    private static final String C_PHOTO_STATE = "state";
    private static final String C_PHOTO_FAIL_REASON = "fail_reason";
    private static final String C_PHOTO_RETRY_COUNT = "retry_count";
    /**
     * Filled from RecordImg.getCreateTime() in addPhotos, while shoot_seconds comes from
     * getTimeOfRecord().
     */
    private static final String C_PHOTO_SHOOT_TIME = "shoot_time";
    private static final String C_PHOTO_SHOOT_SECS = "shoot_seconds";
    /** 图片在列表中的原始顺序（0-based） */
    private static final String C_PHOTO_SERIAL_NUMBER = "serial_number";

    /**
     * Delete-queue table; it has no unique constraint, so inserting the same device session twice
     * creates two independent rows.
     */
    private static final String T_DELQ = "device_delete_queue";
    private static final String C_DELQ_ID = "_id";
    private static final String C_DELQ_DEVICE_SN = "device_sn";
    private static final String C_DELQ_SESSION_ID = "session_id";
    private static final String C_DELQ_STATE = "state";
    private static final String C_DELQ_FAIL_REASON = "fail_reason";


    private static final String C_TASK_RECORD_NAME = "record_name";

    /**
     * These two timestamp column names are shared by all three tables despite the photo prefix,
     * and every write path refreshes updated_at with System.currentTimeMillis().
     */
    private static final String C_PHOTO_CREATED_AT = "created_at";
    private static final String C_PHOTO_UPDATED_AT = "updated_at";

    /**
     * Must contain every column TaskItem.fromCursor reads, because getColumnIndexOrThrow throws
     * IllegalArgumentException for a column missing from the cursor.
     */
    private static final String[] PROJECTION_TASK = new String[]{
            C_TASK_ID,
            C_TASK_DEVICE_SN,
            C_TASK_SESSION_ID,
            C_TASK_RECORD_NAME,
            C_TASK_SCENE,
            C_TASK_STATUS,
            C_TASK_LOCAL_PATH,
            C_TASK_AUDIO_URL,
            C_TASK_HAS_PHOTOS,
            C_TASK_FILE_NAME,
            C_PHOTO_CREATED_AT,        // 行创建(插入)时间
            C_PHOTO_UPDATED_AT         // 最近更新时间
    };

    /**
     * One helper per SyncDao; the database opens lazily on the first
     * getReadableDatabase/getWritableDatabase call and stays open until close().
     */
    private final DBHelper helper;

    // ===== 行映射/工具 =====
    public interface RowMapper<T> {
        /**
         * Called once per row with the cursor already positioned; an implementation should read
         * the current row only, and should neither move nor close the cursor.
         */
        T map(@NonNull Cursor c);
    }
    /**
     * Turns a cursor into a list and always closes it, even if the mapper throws; a null cursor
     * (as queryTasksByStatuses returns for empty status filters) yields an empty list instead of
     * an exception.
     */
    private static <T> List<T> mapAll(@Nullable Cursor c, @NonNull RowMapper<T> m) {
        if (c == null) return new ArrayList<>();
        List<T> list = new ArrayList<>();
        try {
            while (c.moveToNext()) list.add(m.map(c));
        } finally {
            c.close();
        }
        return list;
    }

    private static final class DBHelper extends SQLiteOpenHelper {
        DBHelper(@NonNull Context ctx, @Nullable String aliasId) {
            // The name argument is either the bare DB_NAME, which Android resolves in its default
            // databases folder, or an absolute path inside an alias subfolder.
            super(ctx, resolveDbPath(ctx, aliasId), null, DB_VERSION);
        }

        @Override
        public void onCreate(@NonNull SQLiteDatabase db) {
            // Runs only when the database file does not exist yet, so schema changes here also
            // need a matching step in onUpgrade for existing files.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + T_TASK + " (" +
                    C_TASK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    C_TASK_DEVICE_SN + " TEXT NOT NULL," +
                    C_TASK_SESSION_ID + " INTEGER NOT NULL," +
                    C_TASK_RECORD_NAME + " TEXT DEFAULT ''," +
                    C_TASK_SCENE + " INTEGER DEFAULT 0," +
                    C_TASK_FILE_NAME + " TEXT," +
                    C_TASK_STATUS + " TEXT," +
                    C_TASK_LOCAL_PATH + " TEXT," +
                    C_TASK_AUDIO_URL + " TEXT," +
                    C_TASK_HAS_PHOTOS + " INTEGER DEFAULT 0," +
                    C_PHOTO_CREATED_AT + " INTEGER," +
                    C_PHOTO_UPDATED_AT + " INTEGER," +
                    "UNIQUE(" + C_TASK_DEVICE_SN + "," + C_TASK_SESSION_ID + ") ON CONFLICT IGNORE)");

            // UNIQUE(task_id, local_path) ON CONFLICT IGNORE makes re-adding the same path to the
            // same task a no-op, keeping the existing row's state, url and serial number.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + T_PHOTO + " (" +
                    C_PHOTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    C_PHOTO_TASK_ID + " INTEGER NOT NULL," +
                    C_PHOTO_LOCAL_PATH + " TEXT NOT NULL," +
                    C_PHOTO_URL + " TEXT," +
                    C_PHOTO_STATE + " INTEGER DEFAULT 0," +
                    C_PHOTO_FAIL_REASON + " TEXT," +
                    C_PHOTO_RETRY_COUNT + " INTEGER DEFAULT 0," +
                    C_PHOTO_SHOOT_TIME + " INTEGER DEFAULT 0," +
                    C_PHOTO_SHOOT_SECS + " INTEGER DEFAULT 0," +
                    C_PHOTO_SERIAL_NUMBER + " INTEGER DEFAULT -1," +
                    C_PHOTO_CREATED_AT + " INTEGER," +
                    C_PHOTO_UPDATED_AT + " INTEGER," +
                    "UNIQUE(" + C_PHOTO_TASK_ID + "," + C_PHOTO_LOCAL_PATH + ") ON CONFLICT IGNORE)");

            // Unlike the task and photo tables, no uniqueness rule is declared here.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + T_DELQ + " (" +
                    C_DELQ_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    C_DELQ_DEVICE_SN + " TEXT NOT NULL," +
                    C_DELQ_SESSION_ID + " INTEGER NOT NULL," +
                    C_DELQ_STATE + " INTEGER DEFAULT 0," +
                    C_DELQ_FAIL_REASON + " TEXT," +
                    C_PHOTO_CREATED_AT + " INTEGER," +
                    C_PHOTO_UPDATED_AT + " INTEGER" +
                    ")");
        }

        @Override
        public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading from below version 2 only adds the file_name column; every other table and
            // column must already come from onCreate.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE " + T_TASK + " ADD COLUMN " + C_TASK_FILE_NAME + " TEXT");
            }
        }
    }

    public SyncDao(@NonNull Context ctx, @Nullable String aliasId) {
        // Uses the application context so the helper does not keep a shorter-lived context alive.
        this.helper = new DBHelper(ctx.getApplicationContext(), aliasId);
    }

    private static String resolveDbPath(@NonNull Context ctx, @Nullable String aliasId) {
        // With a null or empty alias, all data shares the single default database.
        if (StrUtils.isEmpty(aliasId)) {
            return DB_NAME;
        }
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore; for example "user@1/a" becomes "user_1_a", so the alias cannot add extra
        // path levels through slashes.
        String safe = aliasId.replaceAll("[^A-Za-z0-9._-]", "_");
        // The default database path is used only to find the databases folder, under which each
        // alias gets its own subfolder.
        File defaultDb = ctx.getDatabasePath(DB_NAME);
        File parent = defaultDb.getParentFile();
        if (parent == null) parent = ctx.getFilesDir();
        File dir = new File(parent, safe);
        // The folder has to exist before SQLiteOpenHelper opens the file, because SQLite does not
        // create missing parent directories.
        if (!dir.exists()) dir.mkdirs();
        File dbFile = new File(dir, DB_NAME);
        return dbFile.getAbsolutePath();
    }

    public void close() {
        // After this call, the next database access through this SyncDao reopens the database
        // through the helper.
        helper.close();
    }

    /**
     * Status strings stored in the TEXT status column; queryTasksByStatuses and
     * deleteTasksByStatus match them by exact string equality.
     */
    public static final class TaskStatus {
        public static final String INIT = "INIT";
        public static final String SYNCED_LOCAL = "SYNCED_LOCAL";
        public static final String AUDIO_UPLOADED = "AUDIO_UPLOADED";
        public static final String PHOTOS_UPLOADED = "PHOTOS_UPLOADED";
        public static final String BACKEND_OK = "BACKEND_OK";
        public static final String BACKEND_FAIL = "BACKEND_FAIL";
    }

    /**
     * Photo states stored as integers; several queries embed these values directly as SQL
     * literals.
     */
    public static final class PhotoState {
        public static final int PENDING = 0;
        public static final int UPLOADED = 1;
        public static final int FAILED = 2;
    }

    /**
     * Delete-queue states; only PENDING rows are returned by queryNextPendingDelete.
     */
    public static final class DelqState {
        public static final int PENDING = 0;
        public static final int DELETED = 1;
        public static final int FAIL = 2;
    }

    @Nullable
    public Long queryTaskId(@NonNull String deviceSn, int sessionId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        return queryTaskId(db, deviceSn, sessionId);
    }

    /**
     * Same as the four-argument form with no file name, so an existing file_name is left
     * unchanged.
     */
    public long upsertTask(@NonNull String deviceSn, int sessionId, int scene) {
        return upsertTask(deviceSn, sessionId, scene, null);
    }

    /**
     * Insert-or-update keyed by (deviceSn, sessionId); returns the task id. has_photos and
     * record_name are refreshed from RecordStatusCache on every call, status is set to INIT only
     * when inserting, and on an update the status, local path and audio URL stay unchanged.
     */
    public long upsertTask(@NonNull String deviceSn, int sessionId, int scene, @Nullable String fileName) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long now = System.currentTimeMillis();
        // The cache is keyed by the session id as a string, so a session id of 42 is looked up as
        // "42".
        RecordStatusCache.RecordFileStatus recordStatus = RecordStatusCache.getDeviceRecordStatus(deviceSn, String.valueOf(sessionId));
        boolean hasPhotos = recordStatus.getImgList().size() > 0;
        // A null or empty save name is stored as "", the same value as the column default.
        String safeRecordName = StrUtils.isEmpty(recordStatus.getSaveName()) ? "" : recordStatus.getSaveName();
        Long id = queryTaskId(db, deviceSn, sessionId);
        if (id != null) {
            ContentValues cv = new ContentValues();
            cv.put(C_TASK_SCENE, scene);
            cv.put(C_TASK_HAS_PHOTOS, hasPhotos ? 1 : 0);
            cv.put(C_TASK_RECORD_NAME, safeRecordName);
            // An empty or null file name is skipped instead of written, so a name stored earlier
            // is never cleared here.
            if (!TextUtils.isEmpty(fileName)) cv.put(C_TASK_FILE_NAME, fileName);
            cv.put(C_PHOTO_UPDATED_AT, now);
            db.update(T_TASK, cv, C_TASK_ID + "=?", new String[]{String.valueOf(id)});
            return id;
        } else {
            ContentValues cv = new ContentValues();
            cv.put(C_TASK_DEVICE_SN, deviceSn);
            cv.put(C_TASK_SESSION_ID, sessionId);
            cv.put(C_TASK_SCENE, scene);
            cv.put(C_TASK_STATUS, TaskStatus.INIT);
            cv.put(C_TASK_HAS_PHOTOS, hasPhotos ? 1 : 0);
            cv.put(C_TASK_RECORD_NAME, safeRecordName);
            if (!TextUtils.isEmpty(fileName)) cv.put(C_TASK_FILE_NAME, fileName);
            cv.put(C_PHOTO_CREATED_AT, now);
            cv.put(C_PHOTO_UPDATED_AT, now);
            // If the unique constraint ignores this insert, insertWithOnConflict with
            // CONFLICT_IGNORE returns -1 instead of an existing row id.
            return db.insertWithOnConflict(T_TASK, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Overwrites record_name, but the next upsertTask for the same session replaces it again with
     * the save name from RecordStatusCache.
     */
    public void updateTaskName(long taskId, @NonNull String taskName) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(C_TASK_RECORD_NAME, taskName);
        cv.put(C_PHOTO_UPDATED_AT, System.currentTimeMillis());
        db.update(T_TASK, cv, C_TASK_ID + "=?", new String[]{String.valueOf(taskId)});
    }

    public void setLocalSynced(long taskId, @NonNull String localPath) {
        setLocalSynced(taskId, localPath, null);
    }

    /**
     * Records where the file was stored locally and moves the task to SYNCED_LOCAL; a non-empty
     * fileName also replaces the stored file name.
     */
    public void setLocalSynced(long taskId, @NonNull String localPath, @Nullable String fileName) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(C_TASK_LOCAL_PATH, localPath);
        cv.put(C_TASK_STATUS, TaskStatus.SYNCED_LOCAL);
        if (!TextUtils.isEmpty(fileName)) cv.put(C_TASK_FILE_NAME, fileName);
        cv.put(C_PHOTO_UPDATED_AT, System.currentTimeMillis());
        db.update(T_TASK, cv, C_TASK_ID + "=?", new String[]{String.valueOf(taskId)});
    }


    /**
     * Stores the audio URL and moves the task to AUDIO_UPLOADED; no check of the previous status
     * is made.
     */
    public void markAudioUploaded(long taskId, @NonNull String audioUrl) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(C_TASK_AUDIO_URL, audioUrl);
        cv.put(C_TASK_STATUS, TaskStatus.AUDIO_UPLOADED);
        cv.put(C_PHOTO_UPDATED_AT, System.currentTimeMillis());
        db.update(T_TASK, cv, C_TASK_ID + "=?", new String[]{String.valueOf(taskId)});
    }

    /**
     * Only changes the task status; the individual photo rows keep their own states.
     */
    public void markPhotosUploaded(long taskId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(C_TASK_STATUS, TaskStatus.PHOTOS_UPLOADED);
        cv.put(C_PHOTO_UPDATED_AT, System.currentTimeMillis());
        db.update(T_TASK, cv, C_TASK_ID + "=?", new String[]{String.valueOf(taskId)});
    }

    // ====== 支持 limit 的重载 ======
    public Cursor queryTasksByStatuses(@NonNull String[] statuses, int limit) {
        // Returns null, not an empty cursor, when the array is empty or every entry is null or
        // empty; a non-null cursor must be closed by the caller.
        if (statuses.length == 0) return null;
        // 过滤空状态
        List<String> codes = new ArrayList<>(statuses.length);
        for (String s : statuses) {
            if (s != null && !TextUtils.isEmpty(s)) {
                codes.add(s);
            }
        }
        if (codes.isEmpty()) return null;

        SQLiteDatabase db = helper.getReadableDatabase();
        // Builds one placeholder per kept status; three statuses give "?,?,?", bound in order from
        // codes.
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < codes.size(); i++) {
            if (i > 0) in.append(',');
            in.append('?');
        }
        String where = C_TASK_STATUS + " IN (" + in + ")";
        // A limit of zero or below means no LIMIT clause; a limit of 5 becomes "5".
        String lim = (limit > 0) ? String.valueOf(Math.max(1, limit)) : null;
        // Newest updated_at first, so the most recently touched tasks are returned first and kept
        // first when a limit applies.
        return db.query(
                T_TASK,
                PROJECTION_TASK,
                where,
                codes.toArray(new String[0]),
                null, null,
                C_PHOTO_UPDATED_AT + " DESC",
                lim
        );
    }


    /**
     * Unlimited variant, same null result for empty filters.
     */
    public Cursor queryTasksByStatuses(@NonNull String[] statuses) {
        return queryTasksByStatuses(statuses, 0);
    }

    // ====== TaskItem 列表 ======

    /**
     * 轻量任务 DTO，由 queryTasksByStatuses 返回的游标行映射而来。
     */
    public static final class TaskItem {
        public final long id;
        public final String deviceSn;
        public final int sessionId;
        public final String recordName;

        public final int scene;
        public final String status;

        @Nullable
        public final String localPath;
        @Nullable
        public final String audioUrl;

        public final boolean hasPhotos;

        /**
         * 任务的最终文件名
         */
        @Nullable
        public final String fileName;

        public final long createdAt;
        public final long updatedAt;

        public TaskItem(long id, String deviceSn, int sessionId,
                        String recordName,
                        int scene, String status,
                        @Nullable String localPath, @Nullable String audioUrl,
                        boolean hasPhotos,
                        @Nullable String fileName,
                        long createdAt, long updatedAt) {
            this.id = id;
            this.deviceSn = deviceSn;
            this.sessionId = sessionId;
            this.recordName = recordName;
            this.scene = scene;
            this.status = status;
            this.localPath = localPath;
            this.audioUrl = audioUrl;
            this.hasPhotos = hasPhotos;
            this.fileName = fileName;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
        }

        /**
         * Reads one row laid out by PROJECTION_TASK: a null record_name becomes "", while null
         * local_path, audio_url and file_name stay null, and has_photos is true for any non-zero
         * value.
         */
        static TaskItem fromCursor(@NonNull Cursor c) {
            return new TaskItem(
                    c.getLong(c.getColumnIndexOrThrow(C_TASK_ID)),
                    c.getString(c.getColumnIndexOrThrow(C_TASK_DEVICE_SN)),
                    c.getInt(c.getColumnIndexOrThrow(C_TASK_SESSION_ID)),
                    StrUtils.isEmpty(c.getString(c.getColumnIndexOrThrow(C_TASK_RECORD_NAME))) ? "" : c.getString(c.getColumnIndexOrThrow(C_TASK_RECORD_NAME)),
                    c.getInt(c.getColumnIndexOrThrow(C_TASK_SCENE)),
                    c.getString(c.getColumnIndexOrThrow(C_TASK_STATUS)),
                    c.isNull(c.getColumnIndexOrThrow(C_TASK_LOCAL_PATH)) ? null : c.getString(c.getColumnIndexOrThrow(C_TASK_LOCAL_PATH)),
                    c.isNull(c.getColumnIndexOrThrow(C_TASK_AUDIO_URL)) ? null : c.getString(c.getColumnIndexOrThrow(C_TASK_AUDIO_URL)),
                    c.getInt(c.getColumnIndexOrThrow(C_TASK_HAS_PHOTOS)) != 0,
                    !c.isNull(c.getColumnIndexOrThrow(C_TASK_FILE_NAME)) ? c.getString(c.getColumnIndexOrThrow(C_TASK_FILE_NAME)) : null,
                    c.getLong(c.getColumnIndexOrThrow(C_PHOTO_CREATED_AT)),
                    c.getLong(c.getColumnIndexOrThrow(C_PHOTO_UPDATED_AT))
            );
        }
    }

    /**
     * Returns an empty list when the status filter is empty, because mapAll turns the null cursor
     * into an empty list; the cursor is closed inside mapAll.
     */
    @NonNull
    public List<TaskItem> listTaskItemsByStatuses(@NonNull String[] statuses, int limit) {
        // 复用 queryTasksByStatuses(...) 产出游标，再用 mapAll 映射
        return mapAll(queryTasksByStatuses(statuses, limit), TaskItem::fromCursor);
    }

    /**
     * Unlimited variant; same ordering by updated_at descending.
     */
    @NonNull
    public List<TaskItem> listTaskItemsByStatuses(@NonNull String[] statuses) {
        return mapAll(queryTasksByStatuses(statuses, 0), TaskItem::fromCursor);
    }

    /**
     * 返回 TaskItem 数组。
     */
    @NonNull
    public TaskItem[] arrayTaskItemsByStatuses(@NonNull String[] statuses, int limit) {
        // Array form of the list result, in the same order.
        List<TaskItem> list = listTaskItemsByStatuses(statuses, limit);
        return list.toArray(new TaskItem[0]);
    }

    @NonNull
    public TaskItem[] arrayTaskItemsByStatuses(@NonNull String[] statuses) {
        return arrayTaskItemsByStatuses(statuses, 0);
    }

    /**
     * Inserts one PENDING photo row per entry with a non-empty path, all in one transaction; an
     * empty list returns before the database is opened.
     */
    public void addPhotos(long taskId, @NonNull List<RecordStatusCache.RecordImg> imgList) {
        if (imgList.isEmpty()) return;
        SQLiteDatabase db = helper.getWritableDatabase();
        long now = System.currentTimeMillis();
        db.beginTransaction();
        try {
            // The serial number is the index in the input list, counting skipped entries, so [a,
            // "", c] stores a as 0 and c as 2, and a path already stored for this task keeps its
            // earlier row unchanged.
            for (int i = 0; i < imgList.size(); i++) {
                RecordStatusCache.RecordImg img = imgList.get(i);
                if (!TextUtils.isEmpty(img.getImgPath())) {
                    ContentValues cv = new ContentValues();
                    cv.put(C_PHOTO_TASK_ID, taskId);
                    cv.put(C_PHOTO_LOCAL_PATH, img.getImgPath());
                    cv.put(C_PHOTO_STATE, PhotoState.PENDING);
                    cv.put(C_PHOTO_RETRY_COUNT, 0);
                    cv.put(C_PHOTO_CREATED_AT, now);
                    cv.put(C_PHOTO_UPDATED_AT, now);
                    cv.put(C_PHOTO_SERIAL_NUMBER, i);
                    cv.put(C_PHOTO_SHOOT_SECS, img.getTimeOfRecord());
                    cv.put(C_PHOTO_SHOOT_TIME, img.getCreateTime());
                    db.insertWithOnConflict(T_PHOTO, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            // Without this call endTransaction rolls back, so an exception during any insert
            // discards every photo of this batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // --- Photos ---

// 连同基础字段一起返回

    @NonNull
    public Cursor queryPendingPhotosWithMeta(long taskId, int limit) {
        // Returns up to limit PENDING photos of the task in insertion order, with columns _id,
        // local_path, shoot_time, shoot_seconds, serial_number in that order; a limit of 0 or less
        // is raised to 1, and the caller must close the cursor.
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT " +
                C_PHOTO_ID + ", " +
                C_PHOTO_LOCAL_PATH + ", " +
                C_PHOTO_SHOOT_TIME + ", " +
                C_PHOTO_SHOOT_SECS + ", " +
                C_PHOTO_SERIAL_NUMBER +
                " FROM " + T_PHOTO +
                " WHERE " + C_PHOTO_TASK_ID + "=? AND " + C_PHOTO_STATE + "=" + PhotoState.PENDING +
                " ORDER BY _id ASC " +
                " LIMIT " + Math.max(1, limit);
        return db.rawQuery(sql, new String[]{String.valueOf(taskId)});
    }


    /**
     * Both photo id and task id must match; success stores the URL, clears fail_reason and resets
     * retry_count to 0.
     */
    public void markPhotoUploaded(long taskId, long photoId, @NonNull String url) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(C_PHOTO_URL, url);
        cv.put(C_PHOTO_STATE, PhotoState.UPLOADED);
        cv.putNull(C_PHOTO_FAIL_REASON);
        cv.put(C_PHOTO_RETRY_COUNT, 0);
        cv.put(C_PHOTO_UPDATED_AT, System.currentTimeMillis());
        db.update(T_PHOTO, cv, C_PHOTO_ID + "=? AND " + C_PHOTO_TASK_ID + "=?",
                new String[]{String.valueOf(photoId), String.valueOf(taskId)});
    }

    /**
     * Moves the photo to FAILED with its reason; retry_count is left unchanged here, and FAILED
     * rows are no longer returned by queryPendingPhotosWithMeta.
     */
    public void markPhotoFailed(long taskId, long photoId, @NonNull String reason) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(C_PHOTO_STATE, PhotoState.FAILED);
        cv.put(C_PHOTO_FAIL_REASON, reason);
        cv.put(C_PHOTO_UPDATED_AT, System.currentTimeMillis());
        db.update(T_PHOTO, cv, C_PHOTO_ID + "=? AND " + C_PHOTO_TASK_ID + "=?",
                new String[]{String.valueOf(photoId), String.valueOf(taskId)});
    }

    /**
     * Puts every FAILED photo of the task back to PENDING with a cleared reason and zero retry
     * count, so the next pending query picks them up again.
     */
    public void resetFailedPhotos(long taskId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(C_PHOTO_STATE, PhotoState.PENDING);
        cv.putNull(C_PHOTO_FAIL_REASON);
        cv.put(C_PHOTO_RETRY_COUNT, 0);
        cv.put(C_PHOTO_UPDATED_AT, System.currentTimeMillis());
        db.update(T_PHOTO, cv, C_PHOTO_TASK_ID + "=? AND " + C_PHOTO_STATE + "=" + PhotoState.FAILED,
                new String[]{String.valueOf(taskId)});
    }

    /**
     * 按照任务 ID 与图片 ID 获取图片URL
     */
    @Nullable
    public String getPhotoUrl(long taskId, long photoId) {
        // Returns null both when no row matches the two ids and when the row's url is still null.
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT " + C_PHOTO_URL + " FROM " + T_PHOTO +
                " WHERE " + C_PHOTO_ID + "=? AND " + C_PHOTO_TASK_ID + "=?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(photoId), String.valueOf(taskId)});
        try {
            if (c.moveToFirst()) return c.getString(0);
            return null;
        } finally {
            c.close();
        }
    }


    /**
     * Returns url, shoot_time and shoot_seconds of UPLOADED photos in insertion order; the caller
     * must close the cursor.
     */
    public Cursor queryUploadedPhotosWithMeta(long taskId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        return db.rawQuery(
                "SELECT " +
                        C_PHOTO_URL + ", " +
                        C_PHOTO_SHOOT_TIME + ", " +
                        C_PHOTO_SHOOT_SECS + " FROM " + T_PHOTO +
                        " WHERE " + C_PHOTO_TASK_ID + "=? AND " + C_PHOTO_STATE + "=" + PhotoState.UPLOADED +
                        " ORDER BY _id ASC",
                new String[]{String.valueOf(taskId)}
        );
    }

    /**
     * Null or empty URLs are skipped; with no ORDER BY clause, the order of the result is not
     * fixed by this query.
     */
    public List<String> listUploadedPhotoUrls(long taskId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT " + C_PHOTO_URL + " FROM " + T_PHOTO +
                " WHERE " + C_PHOTO_TASK_ID + "=? AND " + C_PHOTO_STATE + "=" + PhotoState.UPLOADED;
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(taskId)});
        List<String> urls = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                String u = c.getString(0);
                if (!TextUtils.isEmpty(u)) urls.add(u);
            }
        } finally {
            c.close();
        }
        return urls;
    }

    /**
     * Maps local path to URL for UPLOADED photos; since a path is unique within one task, each key
     * appears at most once, and pairs with an empty path or URL are skipped.
     */
    public Map<String, String> listUploadedPhotoPathUrlMap(long taskId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT " + C_PHOTO_LOCAL_PATH + ", " + C_PHOTO_URL + " FROM " + T_PHOTO +
                " WHERE " + C_PHOTO_TASK_ID + "=? AND " + C_PHOTO_STATE + "=" + PhotoState.UPLOADED;
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(taskId)});
        Map<String, String> map = new HashMap<>();
        try {
            while (c.moveToNext()) {
                String k = c.getString(0);
                String v = c.getString(1);
                if (!TextUtils.isEmpty(k) && !TextUtils.isEmpty(v)) map.put(k, v);
            }
        } finally {
            c.close();
        }
        return map;
    }

    // --- Backend flags ---
    public void markBackendOk(long taskId) {
        // Final success state for the task; it only updates the status and updated_at.
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(C_TASK_STATUS, TaskStatus.BACKEND_OK);
        cv.put(C_PHOTO_UPDATED_AT, System.currentTimeMillis());
        db.update(T_TASK, cv, C_TASK_ID + "=?", new String[]{String.valueOf(taskId)});
    }


    /**
     * Sets the task to BACKEND_FAIL and refreshes updated_at.
     */
    public void markBackendFail(long taskId, @NonNull String reason) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(C_TASK_STATUS, TaskStatus.BACKEND_FAIL);
        cv.put(C_PHOTO_UPDATED_AT, System.currentTimeMillis());
        db.update(T_TASK, cv, C_TASK_ID + "=?", new String[]{String.valueOf(taskId)});
    }

    /**
     * Deletes each matching task's photos first, one task id at a time while iterating the cursor,
     * then deletes the task rows themselves.
     */
    public void deleteTasksByStatus(@NonNull String status) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.query(T_TASK, new String[]{C_TASK_ID},
                C_TASK_STATUS + "=?", new String[]{status}, null, null, null);
        try {
            while (c != null && c.moveToNext()) {
                db.delete(T_PHOTO, C_PHOTO_TASK_ID + "=?", new String[]{String.valueOf(c.getLong(0))});
            }
        } finally {
            if (c != null) c.close();
        }
        // Runs after the cursor is closed; tasks whose status changed to this value in between are
        // also deleted, without their photos.
        db.delete(T_TASK, C_TASK_STATUS + "=?", new String[]{status});
    }

    // --- 文件名持久化 ---

    /**
     * 查询任务当前的最终文件名
     */
    @Nullable
    public String queryTaskFileName(@NonNull String deviceSn, int sessionId) {
        // Returns null when the session has no task or its file_name has never been set.
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query(T_TASK, new String[]{C_TASK_FILE_NAME},
                C_TASK_DEVICE_SN + "=? AND " + C_TASK_SESSION_ID + "=?",
                new String[]{deviceSn, String.valueOf(sessionId)},
                null, null, null, "1");
        try {
            return (c != null && c.moveToFirst()) ? c.getString(0) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    // --- Device delete queue ---
    public long insertDeleteQueue(@NonNull String deviceSn, @NonNull String sessionIdStr) {
        // A non-numeric or null session string is stored as session 0; for example "12" gives 12
        // and "abc" gives 0.
        int sid;
        try {
            sid = Integer.parseInt(sessionIdStr);
        } catch (NumberFormatException e) {
            sid = 0;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        long now = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        cv.put(C_DELQ_DEVICE_SN, deviceSn);
        cv.put(C_DELQ_SESSION_ID, sid);
        cv.put(C_DELQ_STATE, DelqState.PENDING);
        cv.put(C_PHOTO_CREATED_AT, now);
        cv.put(C_PHOTO_UPDATED_AT, now);
        // db.insert returns the new row id, or -1 on error.
        return db.insert(T_DELQ, null, cv);
    }

    @NonNull
    public Cursor queryNextPendingDelete(@NonNull String deviceSn) {
        // Returns at most one row: the oldest PENDING entry for this device, by ascending id, so
        // deletions are handled first-in, first-out; the caller must close the cursor.
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT " + C_DELQ_ID + ", " + C_DELQ_SESSION_ID + " FROM " + T_DELQ +
                " WHERE " + C_DELQ_DEVICE_SN + "=? AND " + C_DELQ_STATE + "=" + DelqState.PENDING +
                " ORDER BY " + C_DELQ_ID + " ASC LIMIT 1";
        return db.rawQuery(sql, new String[]{deviceSn});
    }

    /**
     * Moves the entry out of PENDING, so queryNextPendingDelete advances to the next one.
     */
    public void markDeleted(long delqId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(C_DELQ_STATE, DelqState.DELETED);
        cv.put(C_PHOTO_UPDATED_AT, System.currentTimeMillis());
        db.update(T_DELQ, cv, C_DELQ_ID + "=?", new String[]{String.valueOf(delqId)});
    }

    /**
     * FAIL entries are also skipped by queryNextPendingDelete; nothing in this class puts them
     * back to PENDING.
     */
    public void markDeleteFail(long delqId, @NonNull String reason) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(C_DELQ_STATE, DelqState.FAIL);
        cv.put(C_DELQ_FAIL_REASON, reason);
        cv.put(C_PHOTO_UPDATED_AT, System.currentTimeMillis());
        db.update(T_DELQ, cv, C_DELQ_ID + "=?", new String[]{String.valueOf(delqId)});
    }


    @Nullable
    private Long queryTaskId(SQLiteDatabase db, String deviceSn, int sessionId) {
        Cursor c = db.rawQuery(
                "SELECT " + C_TASK_ID + " FROM " + T_TASK +
                        " WHERE " + C_TASK_DEVICE_SN + "=? AND " + C_TASK_SESSION_ID + "=? LIMIT 1",
                new String[]{deviceSn, String.valueOf(sessionId)});
        try {
            if (c.moveToFirst()) return c.getLong(0);
            return null;
        } finally {
            c.close();
        }
    }
}
