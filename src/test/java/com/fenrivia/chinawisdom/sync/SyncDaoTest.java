/*
 * Exercises SyncDao's two pieces of bookkeeping: sync tasks, which move from audio to photo
 * uploads to a backend confirmation, and a per-device queue of files to delete. It also checks
 * SyncDbHelper's table rule directly. Each test gets a fresh Robolectric app, so the DAO opened in
 * setUp starts empty. The DAO is closed in tearDown.
 */
package com.fenrivia.chinawisdom.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrivia.chinawisdom.cache.RecordStatusCache;
import com.syvivel.common.utils.SystemUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The sync pipeline's bookkeeping: tasks with their photos, and the device delete queue. */
@RunWith(RobolectricTestRunner.class)
public class SyncDaoTest {
    private SyncDao dao;

    @Before
    public void setUp() {
        SystemUtils.init(RuntimeEnvironment.getApplication());
        // SystemUtils is initialised first, before the DAO is built; the DAO is opened for the
        // alias "alias/1".
        dao = new SyncDao(RuntimeEnvironment.getApplication(), "alias/1");
    }

    @After
    public void tearDown() {
        dao.close();
    }

    private long pendingPhoto(long taskId) {
        // Asks for at most one pending photo; column 0 of the cursor is its id.
        try (Cursor c = dao.queryPendingPhotosWithMeta(taskId, 1)) {
            // Returns -1 when no photo is pending, which the test uses to show that a failed photo
            // leaves the pending set.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    @Test
    public void taskGoesThroughThePipelineWithItsPhotos() {
        RecordStatusCache.setSaveName("SN1", "12", "Standup");
        RecordStatusCache.addImage("SN1", "12", "/img/a.jpg", 5, 100);
        long task = dao.upsertTask("SN1", 12, 1, "rec12.ogg");
        // Upserting the same device and file again, through the overload without a file name,
        // returns the existing task id instead of adding a row.
        assertEquals(task, dao.upsertTask("SN1", 12, 1));
        dao.setLocalSynced(task, "/data/rec12.ogg");
        // The photos come from RecordStatusCache, where the image was added under the same serial
        // and file id, 12.
        dao.addPhotos(task, RecordStatusCache.getDeviceRecordStatus("SN1", "12").getImgList());

        long photo = pendingPhoto(task);
        dao.markPhotoFailed(task, photo, "timeout");
        assertEquals(-1, pendingPhoto(task));
        // Resetting the task's failed photos makes the photo pending again, so pendingPhoto finds
        // it once more for the upload step.
        dao.resetFailedPhotos(task);
        dao.markPhotoUploaded(task, pendingPhoto(task), "https://cos/a.jpg");
        dao.markAudioUploaded(task, "https://cos/rec12.ogg");
        assertEquals(Collections.singletonList("https://cos/a.jpg"), dao.listUploadedPhotoUrls(task));

        // After markAudioUploaded the task is listed under AUDIO_UPLOADED. Its record name comes
        // from the save name set in RecordStatusCache, not from the file name.
        SyncDao.TaskItem item = dao.listTaskItemsByStatuses(new String[]{SyncDao.TaskStatus.AUDIO_UPLOADED}).get(0);
        assertEquals("Standup", item.recordName);
        assertTrue(item.hasPhotos);
        assertEquals("rec12.ogg", item.fileName);
        assertEquals("https://cos/rec12.ogg", item.audioUrl);

        dao.markBackendOk(task);
        // Deleting by BACKEND_OK removes the task, so looking it up by device and file id then
        // gives null.
        dao.deleteTasksByStatus(SyncDao.TaskStatus.BACKEND_OK);
        assertNull(dao.queryTaskId("SN1", 12));
    }

    @Test
    public void deleteQueueHandsOutThePendingInOrder() {
        // Each entry's id is returned. Column 1 of the next pending cursor is the file id as an
        // int, although it was inserted as a string.
        long first = dao.insertDeleteQueue("SN1", "7");
        dao.insertDeleteQueue("SN1", "8");
        dao.insertDeleteQueue("SN2", "9");
        // Only the SN1 queue is asked for, so SN2's entry never appears; the oldest pending entry
        // comes first.
        try (Cursor c = dao.queryNextPendingDelete("SN1")) {
            assertTrue(c.moveToFirst());
            assertEquals(first, c.getLong(0));
            assertEquals(7, c.getInt(1));
        }
        // Once the first entry is marked deleted, the next pending one for SN1 is the second
        // insert.
        dao.markDeleted(first);
        try (Cursor c = dao.queryNextPendingDelete("SN1")) {
            assertTrue(c.moveToFirst());
            assertEquals(8, c.getInt(1));
        }
    }

    @Test
    public void syncDbHelperKeepsOneTaskPerDeviceFile() {
        // Opens the helper's database directly, so the sync_task table is tested without going
        // through the DAO.
        SQLiteDatabase db = new SyncDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("device_sn", "SN1");
        cv.put("file_id", 3);
        cv.put("status", "INIT");
        cv.put("created_at", 1);
        cv.put("updated_at", 1);
        assertTrue(db.insert("sync_task", null, cv) > 0);
        // SQLiteDatabase.insert returns -1 on failure: a second task for the same device_sn and
        // file_id is refused.
        assertEquals(-1, db.insert("sync_task", null, cv));
        cv.put("file_id", 4);
        // The same device with another file_id is accepted.
        assertFalse(db.insert("sync_task", null, cv) < 0);
        db.close();
    }
}
