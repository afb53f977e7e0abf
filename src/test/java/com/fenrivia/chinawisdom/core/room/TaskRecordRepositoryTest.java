/*
 * Checks TaskRecordRepository's queries and updates over task records: each record is a file on a
 * device, belongs to a staff member and moves through steps, each with a status. Rows are saved
 * with a chosen staff, serial, file name, step, status and creation time, so filters and ordering
 * are checked by joining file names. Most calls are asynchronous and go through forResult, and one
 * test reads LiveData from the DAO directly through AppDatabase. The repository is shut down and
 * the stored session reset after each test.
 */
package com.fenrivia.chinawisdom.core.room;

import static com.fenrivia.chinawisdom.testing.Wait.forResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenrivia.chinawisdom.core.room.TaskRecordConstants.Status;
import com.fenrivia.chinawisdom.core.room.TaskRecordConstants.Step;
import com.fenrivia.chinawisdom.core.room.dao.TaskRecordDao;
import com.fenrivia.chinawisdom.core.room.entity.TaskRecordEntity;
import com.fenrivia.chinawisdom.testing.Stores;
import com.fenrivia.chinawisdom.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

/** Task records through TaskRecordRepository (and the DAO queries the bridges observe). */
@RunWith(RobolectricTestRunner.class)
public class TaskRecordRepositoryTest {
    private TaskRecordRepository repo;

    @Before
    public void setUp() {
        repo = new TaskRecordRepository(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        repo.shutdown();
        Stores.reset();
    }

    /**
     * Returns the id that insert assigns, for the later getById calls.
     */
    private long save(String staff, String sn, String file, int step, int status, long created) {
        TaskRecordEntity e = new TaskRecordEntity();
        e.userStaff = staff;
        e.deviceSn = sn;
        e.fileName = file;
        e.currentStep = step;
        e.stepStatus = status;
        e.createTime = created;
        return forResult(cb -> repo.insert(e, cb::accept));
    }

    /**
     * Joins file names in list order, so one assertion checks both content and order.
     */
    private String files(List<TaskRecordEntity> list) {
        return list.stream().map(t -> t.fileName).collect(Collectors.joining(","));
    }

    @Test
    public void savedRecordsAreListedNewestFirstWithATitleFromTheFileName() {
        save("s1", "SN1", "20240102_030405.asr", Step.FILE_SYNC, Status.WAITING, 100);
        save("s1", "SN1", "memo.wav", Step.FILE_SYNC, Status.WAITING, 200);

        List<TaskRecordEntity> all = forResult(cb -> repo.getAll(cb::accept));
        // getAll orders by creation time, newest first, so memo.wav at 200 comes before the .asr
        // file at 100.
        assertEquals("memo.wav,20240102_030405.asr", files(all));
        // A file name of the form yyyyMMdd_HHmmss.asr gets a formatted date-time title, while any
        // other name is used as the title unchanged.
        assertEquals("2024-01-02 03:04:05", all.get(1).title);
        assertEquals("memo.wav", all.get(0).title);
    }

    @Test
    public void syncTasksOfAUserAreObservedAndFollowChanges() {
        // The live query comes from the DAO through AppDatabase.getInstance on the same
        // application.
        TaskRecordDao dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).taskRecordDao();
        save("s1", "SN1", "a", Step.FILE_SYNC, Status.WAITING, 1);
        save("s1", "SN1", "b", Step.SUBMIT_TASK, Status.FAILED_RETRY, 2);
        // done is completed and other belongs to s2, so neither counts among s1's sync tasks.
        save("s1", "SN1", "done", Step.DELETE_FILE, Status.COMPLETED, 3);
        save("s2", "SN1", "other", Step.FILE_SYNC, Status.WAITING, 4);

        List<TaskRecordEntity> seen = Wait.until(dao.getSyncTasksWithSubmitByUserLive("s1"), l -> l != null);
        // Only the waiting and failed-retry rows of s1 are observed.
        assertEquals("a,b", files(seen));

        save("s1", "SN1", "c", Step.FILE_UPLOAD, Status.EXECUTING, 5);
        // Waits for the emission that includes the new row, since an earlier emission can still
        // hold two.
        seen = Wait.until(dao.getSyncTasksWithSubmitByUserLive("s1"), l -> l != null && l.size() == 3);
        // The order is not creation time alone: c, created last, lands between a and b.
        assertEquals("a,c,b", files(seen));
    }

    @Test
    public void progressIsWrittenToCurrentAndTotalLength() {
        long id = save("s1", "SN1", "a", Step.FILE_UPLOAD, Status.EXECUTING, 1);
        // Both lengths are written at once, and one changed row is reported.
        assertEquals(1, (int) forResult(cb -> repo.updateProgressWithoutThrottle(id, 40, 200, cb::accept)));
        TaskRecordEntity read = forResult(cb -> repo.getById(id, cb::accept));
        assertEquals(40, read.currentLen);
        assertEquals(200, read.totalLen);
    }

    @Test
    public void progressIsThrottledBelowNinetyFivePercentAndForcedAbove() {
        long id = save("s1", "SN1", "a", Step.FILE_UPLOAD, Status.EXECUTING, 1);
        forResult(cb -> repo.updateProgress(id, 10, 100, cb::accept));
        // The first update is stored, but this one, at 20 of 100, is throttled, so 10 remains.
        forResult(cb -> repo.updateProgress(id, 20, 100, cb::accept));
        assertEquals(10, ((TaskRecordEntity) forResult(cb -> repo.getById(id, cb::accept))).currentLen);
        // 96 of 100 is above 95 percent, so it is written despite the throttle.
        forResult(cb -> repo.updateProgress(id, 96, 100, cb::accept));
        assertEquals(96, ((TaskRecordEntity) forResult(cb -> repo.getById(id, cb::accept))).currentLen);
    }

    @Test
    public void failedAndSyncingTasksAreResetToWaiting() {
        long failed = save("s1", "SN1", "failed", Step.FILE_UPLOAD, Status.FAILED_RETRY, 1);
        long syncing = save("s1", "SN1", "syncing", Step.FILE_UPLOAD, Status.EXECUTING, 2);
        long done = save("s1", "SN1", "done", Step.FILE_UPLOAD, Status.COMPLETED, 3);
        // Retry tasks are the FAILED_RETRY rows and running tasks the EXECUTING rows, and the
        // COMPLETED row is in neither list.
        assertEquals("failed", files(forResult(cb -> repo.getRetryTasks(cb::accept))));
        assertEquals("syncing", files(forResult(cb -> repo.getRunningTasks(cb::accept))));

        // Each reset reports one changed row and sets its status to WAITING.
        assertEquals(1, (int) forResult(cb -> repo.resetFailedTasksToWaiting(cb::accept)));
        assertEquals(1, (int) forResult(cb -> repo.resetSyncingTasksToWaiting(cb::accept)));

        assertEquals(Status.WAITING, ((TaskRecordEntity) forResult(cb -> repo.getById(failed, cb::accept))).stepStatus);
        assertEquals(Status.WAITING, ((TaskRecordEntity) forResult(cb -> repo.getById(syncing, cb::accept))).stepStatus);
        assertEquals(Status.COMPLETED, ((TaskRecordEntity) forResult(cb -> repo.getById(done, cb::accept))).stepStatus);
        // Both reset rows are now active FILE_UPLOAD tasks and come back newest first, while the
        // completed row is left out.
        assertEquals("syncing,failed",
                files(forResult(cb -> repo.getByCurrentStepAndActiveStatus(Step.FILE_UPLOAD, cb::accept))));
    }

    @Test
    public void completedQueriesTakeStatusZeroAndOldOnesOnlyFinishedDeletes() {
        save("s1", "SN1", "uploaded", Step.FILE_UPLOAD, Status.COMPLETED, 10);
        save("s1", "SN1", "deleted", Step.DELETE_FILE, Status.COMPLETED, 20);
        save("s1", "SN1", "recent", Step.DELETE_FILE, Status.COMPLETED, 40);
        save("s1", "SN1", "waiting", Step.DELETE_FILE, Status.WAITING, 5);

        // All COMPLETED rows come back newest first, whatever their step, and the WAITING row is
        // excluded.
        assertEquals("recent,deleted,uploaded", files(forResult(cb -> repo.getCompletedTasks(cb::accept))));
        // With 30 as the cutoff, only completed DELETE_FILE rows created earlier qualify: uploaded
        // is at another step and recent, created at 40, is too new.
        assertEquals("deleted", files(forResult(cb -> repo.getOldCompletedTasks(30, cb::accept))));
    }

    @Test
    public void deletingByDeviceLeavesOtherDevices() {
        save("s1", "SN1", "a", Step.FILE_SYNC, Status.WAITING, 1);
        save("s1", "SN1", "b", Step.FILE_SYNC, Status.WAITING, 2);
        long kept = save("s1", "SN2", "c", Step.FILE_SYNC, Status.WAITING, 3);

        // Deletes both SN1 rows and reports the count.
        assertEquals(2, (int) forResult(cb -> repo.deleteByDeviceSn("SN1", cb::accept)));
        assertEquals("c", files(forResult(cb -> repo.getAll(cb::accept))));
        assertNull(forResult(cb -> repo.getByFileNameAndDeviceSn("a", "SN1", cb::accept)));
        // Only c is left, so the latest task is the row whose id was kept.
        assertEquals(kept, ((TaskRecordEntity) forResult(cb -> repo.getLatestTask(cb::accept))).id);
    }
}
