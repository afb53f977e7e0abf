package com.fenrivia.chinawisdom.ble3;

import static com.fenrivia.chinawisdom.testing.Wait.forResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.fenrivia.chinawisdom.core.room.TaskRecordConstants.Status;
import com.fenrivia.chinawisdom.core.room.TaskRecordConstants.Step;
import com.fenrivia.chinawisdom.core.room.TaskRecordRepository;
import com.fenrivia.chinawisdom.core.room.entity.TaskRecordEntity;
import com.fenrivia.chinawisdom.testing.Stores;
import com.fenrivia.chinawisdom.testing.Wait;
import com.syvivel.common.utils.SystemUtils;
import com.zalneto.qhsdr.airecorderk.sdk.RecordState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ble3's jobs on the task records: BleManager puts failed tasks back to waiting, and BleMsgManager
 * stores the recorder's button tags on the current recording's record. (Its record-state events
 * come through a DeviceSession, which needs the recorder stand-in.)
 */
@RunWith(RobolectricTestRunner.class)
public class BleTasksTest {
    private TaskRecordRepository repo;

    @Before
    public void setUp() {
        SystemUtils.init(RuntimeEnvironment.getApplication());
        Stores.login("tok-1", "corp", "s1", "alias-1");
        repo = new TaskRecordRepository(RuntimeEnvironment.getApplication());
        BleManager.init(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        repo.shutdown();
        Stores.reset();
    }

    private long save(String file, int step, int status) {
        TaskRecordEntity e = new TaskRecordEntity();
        e.userStaff = "s1";
        e.deviceSn = "SN1";
        e.fileName = file;
        e.currentStep = step;
        e.stepStatus = status;
        return forResult(cb -> repo.insert(e, cb::accept));
    }

    private int status(long id) {
        return ((TaskRecordEntity) forResult(cb -> repo.getById(id, cb::accept))).stepStatus;
    }

    @Test
    public void startPutsFailedTasksBackToWaitingAtMostOnceInFiveSeconds() {
        long failed = save("a.asr", Step.FILE_UPLOAD, Status.FAILED_RETRY);
        long done = save("b.asr", Step.FILE_UPLOAD, Status.COMPLETED);
        Ble3Info.isBleSyncing = true;

        BleManager.start();
        assertFalse(Ble3Info.isBleSyncing);
        Wait.until(() -> status(failed) == Status.WAITING);
        assertEquals(Status.COMPLETED, status(done));

        long failedAgain = save("c.asr", Step.SUBMIT_TASK, Status.FAILED_RETRY);
        BleManager.start();
        assertEquals(Status.FAILED_RETRY, status(failedAgain));
    }

    @Test
    public void buttonTagsGoOnTheCurrentRecordingsTaskRecord() {
        String file = "20240102_030405.asr";
        Ble3Info.deviceSn = "SN1";
        Ble3Info.setRecord(file, RecordState.RECORDING, 0, System.currentTimeMillis());

        BleMsgManager.testButtonTagReport(150, 1760753150L, 149);
        TaskRecordEntity created = Wait.until(repo.getByFileNameAndDeviceSnLive(file, "SN1"), e -> e != null);
        assertEquals("[149]", created.tagInfo);
        assertEquals("s1", created.userStaff);

        // A report whose value is not above 0 is no tag; the next one is added to the list.
        BleMsgManager.testButtonTagReport(151, 1760753160L, 0);
        BleMsgManager.testButtonTagReport(152, 1760753170L, 7);
        Wait.until(repo.getByFileNameAndDeviceSnLive(file, "SN1"), e -> "[149,7]".equals(e.tagInfo));
    }
}
