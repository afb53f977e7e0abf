/*
 * Checks two background jobs against the Room task table. One is BleManager.start putting failed
 * tasks back to waiting. The other is BleMsgManager turning a connected recorder's events into
 * record state, button tags on the recording's task row, and a clear when the link drops. setUp
 * logs in as staff s1, opens the repository and initialises BleManager with an activity. tearDown
 * stops listening, then shuts the repository, then clears the login. save() and status() are
 * blocking helpers over the repository's callbacks, and the recorder test uses recorder() and
 * connect() from RecorderTestBase.
 */
package com.fenrivia.chinawisdom.ble3;

import static com.fenrivia.chinawisdom.testing.Wait.forResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenrivia.chinawisdom.core.room.TaskRecordConstants.Status;
import com.fenrivia.chinawisdom.core.room.TaskRecordConstants.Step;
import com.fenrivia.chinawisdom.core.room.TaskRecordRepository;
import com.fenrivia.chinawisdom.core.room.entity.TaskRecordEntity;
import com.fenrivia.chinawisdom.testing.Stores;
import com.fenrivia.chinawisdom.testing.Wait;
import com.syvivel.common.utils.SystemUtils;
import com.zalneto.qhsdr.airecorderk.sdk.RecordState;
import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession;
import com.zalneto.qhsdr.device.RecorderTestBase;
import com.zalneto.qhsdr.stub.RecorderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * ble3's jobs on the task records: BleManager puts failed tasks back to waiting, and BleMsgManager
 * listens to a connected recorder (the stand-in): its record state, its button tags on the current
 * recording's record, and the clear when the link drops.
 */
public class BleTasksTest extends RecorderTestBase {
    /**
     * One repository per test, shut down in tearDown.
     */
    private TaskRecordRepository repo;

    @Before
    public void setUp() {
        SystemUtils.init(RuntimeEnvironment.getApplication());
        // Staff s1 is the login that saved rows use and that created task rows are checked
        // against.
        Stores.login("tok-1", "corp", "s1", "alias-1");
        repo = new TaskRecordRepository(RuntimeEnvironment.getApplication());
        // BleManager gets an activity here, before any test calls start().
        BleManager.init(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        BleMsgManager.stopListening();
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
        // Blocks until the insert callback fires and returns the new row id.
        return forResult(cb -> repo.insert(e, cb::accept));
    }

    private int status(long id) {
        // Reads the row by id on every call, so a poll always sees the latest status.
        return ((TaskRecordEntity) forResult(cb -> repo.getById(id, cb::accept))).stepStatus;
    }

    @Test
    public void startPutsFailedTasksBackToWaitingAtMostOnceInFiveSeconds() {
        // One failed task and one completed task. isBleSyncing is set so the test can show that
        // start() clears it.
        long failed = save("a.asr", Step.FILE_UPLOAD, Status.FAILED_RETRY);
        long done = save("b.asr", Step.FILE_UPLOAD, Status.COMPLETED);
        Ble3Info.isBleSyncing = true;

        BleManager.start();
        assertFalse(Ble3Info.isBleSyncing);
        // The requeue finishes after start() returns, so the status is polled.
        Wait.until(() -> status(failed) == Status.WAITING);
        // A completed task is left alone.
        assertEquals(Status.COMPLETED, status(done));

        // A start straight after the first leaves a newly failed row untouched, because the
        // requeue is throttled.
        long failedAgain = save("c.asr", Step.SUBMIT_TASK, Status.FAILED_RETRY);
        BleManager.start();
        assertEquals(Status.FAILED_RETRY, status(failedAgain));
    }

    @Test
    public void buttonTagsGoOnTheCurrentRecordingsTaskRecord() {
        String file = "20240102_030405.asr";
        Ble3Info.deviceSn = "SN1";
        // The current recording is set directly, with file, RECORDING state and start time, as if
        // the recorder had reported it.
        Ble3Info.setRecord(file, RecordState.RECORDING, 0, System.currentTimeMillis());

        // No row exists yet for this file and SN1, so the report creates one owned by the
        // logged-in staff, with tag list [149].
        BleMsgManager.testButtonTagReport(150, 1760753150L, 149);
        // Waits on the live query until the row exists.
        TaskRecordEntity created = Wait.until(repo.getByFileNameAndDeviceSnLive(file, "SN1"), e -> e != null);
        assertEquals("[149]", created.tagInfo);
        assertEquals("s1", created.userStaff);

        // A report whose value is not above 0 is no tag; the next one is added to the list.
        BleMsgManager.testButtonTagReport(151, 1760753160L, 0);
        // 7 is appended, giving [149,7]. The report with 0 just before it added nothing.
        BleMsgManager.testButtonTagReport(152, 1760753170L, 7);
        Wait.until(repo.getByFileNameAndDeviceSnLive(file, "SN1"), e -> "[149,7]".equals(e.tagInfo));
    }

    @Test
    public void listeningTracksTheRecordersRecordTagsAndLink() {
        // A recorder and a connected session from RecorderTestBase. The fields below are filled in
        // by hand.
        RecorderStandIn rec = recorder();
        DeviceSession session = connect();
        // What BluetoothModule keeps of the connected recorder.
        Ble3Info.deviceSession = session;
        Ble3Info.deviceSn = session.getSerialNumber();
        Ble3Info.setDeviceConnected(true);
        rec.pressRecordKey();
        // The session must have seen a record state before listening starts, so startListening has
        // a recording to pick up.
        until("recording", 8000, () -> session.lastRecordState() != null);
        int[] changes = {0};
        // Counts calls to the record-state listener. The one-element array lets the lambda change
        // the count.
        BleMsgManager.setRecordStateChangeListener(() -> changes[0]++);

        // startListening copies the recording's file name and RECORDING state into Ble3Info before
        // it returns.
        BleMsgManager.startListening(session);
        String file = rec.getRecName();
        assertEquals(file, Ble3Info.getRecord().fileName);
        assertEquals(RecordState.RECORDING, Ble3Info.getRecord().status);
        // Bound, and Wi-Fi off once more after the connect's.
        until("bind and Wi-Fi off", 8000, () -> rec.getBound() && Collections.frequency(rec.getHeard(), "F3 00") == 2);

        // A tag in the recording's first second (0) is no tag.
        until("a second in", 8000, () -> rec.getRecSeconds() >= 1);
        // pressTagKey returns the recording second it tagged, and the task row's tag list must
        // hold exactly that value.
        int second = rec.pressTagKey();
        TaskRecordEntity tagged = Wait.until(repo.getByFileNameAndDeviceSnLive(file, rec.getSerial()), e -> e != null);
        assertEquals("[" + second + "]", tagged.tagInfo);

        // Stopped on the device: the event keeps the IDLE record, a new start clears it.
        rec.pressRecordKey();
        // Once stopped, the record keeps the same file name with IDLE state.
        until("stopped", 8000, () -> Ble3Info.getRecord().status == RecordState.IDLE);
        assertEquals(file, Ble3Info.getRecord().fileName);
        // The record is stored before the listener is told.
        until("listener told", 8000, () -> changes[0] > 0);
        // Listening again after the stop clears the stored record, leaving fileName null.
        BleMsgManager.startListening(session);
        assertNull(Ble3Info.getRecord().fileName);

        rec.dropLink();
        // Dropping the link clears the serial, the session and the connected flag. The serial is
        // polled as the sign that the clear has run.
        until("link dropped", 8000, () -> Ble3Info.deviceSn == null);
        assertNull(Ble3Info.deviceSession);
        assertFalse(Ble3Info.isDeviceConnected);
    }
}
