/*
 * Exercises MeetingHttp's record calls against the backend from BackendTest. Records are created,
 * listed and filtered, edited, moved into folders, sent for transcription, deleted to the recycle
 * bin, restored and destroyed. List calls report through an OnXyTListener whose value is either
 * MeetingData or an error string. Write calls hand a boolean, or the new record number, to a
 * callback. Each test builds its own records and joins titles into one string, so filtering and
 * ordering are checked in a single assertion.
 */
package com.fenrivia.chinawisdom.core.http;

import static com.fenrivia.chinawisdom.testing.Wait.forResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenrivia.chinawisdom.testing.BackendTest;
import com.syvivel.xyhttp.impl.OnXyTListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** MeetingHttp's calls against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeetingHttpTest extends BackendTest {
    private final MeetingHttp http = new MeetingHttp();

    /**
     * Passes MeetingData on success or error: plus the message on failure to one callback, so
     * forResult yields either one.
     */
    private static OnXyTListener<MeetingHttp.MeetingData> replyTo(Consumer<Object> cb) {
        return new OnXyTListener<MeetingHttp.MeetingData>(MeetingHttp.MeetingData.class) {
            @Override
            protected void onSuccess(MeetingHttp.MeetingData data) {
                cb.accept(data);
            }

            @Override
            protected void onError(String msg, Exception e) {
                cb.accept("error: " + msg);
            }
        };
    }

    /**
     * Creates a record with fixed start time, address, duration, audio URL and figures, varying
     * only title and label, and returns the new record number.
     */
    private String create(String title, String label) {
        return forResult(cb -> http.createRecord(title, "2024-05-01 10:00", "Room 1", 90, "https://cos.example/a.mp3", null,
                label, 1000, 900, "[5,3,5,1]", "md5", cb::accept));
    }

    private String titles(MeetingHttp.MeetingData data) {
        return data.getRecords().stream().map(MeetingHttp.Record::getTitle).collect(Collectors.joining(","));
    }

    /**
     * Lists page 1 with optional filters: recycle selects deleted records and uncategorized
     * selects records in no folder.
     */
    private MeetingHttp.MeetingData list(String keyword, String folderNo, boolean recycle, boolean uncategorized) {
        return (MeetingHttp.MeetingData) forResult(cb -> http.getList1(1, keyword, null, folderNo, recycle, uncategorized, replyTo(cb)));
    }

    @Test
    public void createdRecordsAreListedNewestFirstAndByTitle() {
        String conNo = create("Weekly", "WisdomNote");
        // A record with an empty title is listed under its start time instead.
        create("", "WisdomNote");
        assertTrue(conNo.startsWith("CN"));
        // With no keyword every record comes back, newest first, so the untitled record leads.
        MeetingHttp.MeetingData all = (MeetingHttp.MeetingData) forResult(cb -> http.getList(0, null, replyTo(cb)));
        assertEquals("2024-05-01 10:00,Weekly", titles(all));
        // The duration of 90 passed to create comes back as the string 90.
        assertEquals("90", all.getRecords().get(1).getConDuration());
        // A keyword matches part of a title, so Week finds Weekly.
        assertEquals("Weekly", titles((MeetingHttp.MeetingData) forResult(cb -> http.getList(1, "Week", replyTo(cb)))));
    }

    @Test
    public void createdRecordKeepsItsLabel() {
        create("A", "Meeting");
        // Filtering by the Meeting label finds the record created with that label.
        assertEquals("A", titles((MeetingHttp.MeetingData) forResult(cb -> http.getList1(1, null, "Meeting", null, false, false, replyTo(cb)))));
    }

    @Test
    public void listFiltersByFolderAndUncategorized() {
        String a = create("A", "WisdomNote");
        create("B", "WisdomNote");
        // Folder F1 exists only once the backend adds it, and F9 is never added, so moving into F9
        // fails below.
        backend.addFolder("F1", "Work", "#ff0000");
        assertTrue(forResult(cb -> http.batchMove("F1", Collections.singletonList(a), cb::accept)));
        MeetingHttp.MeetingData inFolder = list(null, "F1", false, false);
        assertEquals("A", titles(inFolder));
        // Records listed in a folder carry that folder's name.
        assertEquals("Work", inFolder.getRecords().get(0).getFolderName());
        // uncategorized lists only records outside any folder, so B appears and the moved A does
        // not.
        assertEquals("B", titles(list(null, null, false, true)));
        assertFalse("no such folder", forResult(cb -> http.batchMove("F9", Collections.singletonList(a), cb::accept)));
    }

    @Test
    public void updateInfoChangesTitleAndAddress() {
        String conNo = create("A", "WisdomNote");
        // An empty address leaves the stored one unchanged, as the Room 1 check below shows.
        assertTrue(forResult(cb -> http.updateInfo(conNo, "Planning", "", cb::accept)));
        MeetingHttp.Record r = list(null, null, false, false).getRecords().get(0);
        assertEquals("Planning", r.getTitle());
        assertEquals("Room 1", r.getAddress());
        // Updating an unknown record reports false.
        assertFalse(forResult(cb -> http.updateInfo("CN-unknown", "x", null, cb::accept)));
    }

    @Test
    public void transferStartsRecognition() {
        String conNo = create("A", "WisdomNote");
        assertTrue(forResult(cb -> http.tranfer(conNo, "P1", "zh-CN", cb::accept)));
        // A successful tranfer sets the record's state to 1.
        assertEquals(1, list(null, null, false, false).getRecords().get(0).getState());
    }

    @Test
    public void deleteMovesOneRecordToTheRecycleBin() {
        String conNo = create("A", "WisdomNote");
        create("B", "WisdomNote");
        assertTrue(forResult(cb -> http.delete(conNo, cb::accept)));
        assertEquals("B", titles(list(null, null, false, false)));
        // The deleted record appears only when recycle is set, and the other record stays in the
        // normal list.
        assertEquals("A", titles(list(null, null, true, false)));
    }

    @Test
    public void batchDeleteThenRestore() {
        String a = create("A", "WisdomNote");
        String b = create("B", "WisdomNote");
        assertTrue(forResult(cb -> http.batchDelete(Arrays.asList(a, b), cb::accept)));
        assertEquals(0, list(null, null, false, false).getTotal());
        // Restoring brings back only the listed numbers, so A stays deleted.
        assertTrue(forResult(cb -> http.batchRestore(Collections.singletonList(b), cb::accept)));
        assertEquals("B", titles(list(null, null, false, false)));
    }

    @Test
    public void batchDestroyRemovesForGood() {
        String a = create("A", "WisdomNote");
        assertTrue(forResult(cb -> http.batchDelete(Collections.singletonList(a), cb::accept)));
        // Destroying a record already in the recycle bin removes it from the recycle list too,
        // after which it can't be restored.
        assertTrue(forResult(cb -> http.batchDestory(Collections.singletonList(a), cb::accept)));
        assertEquals(0, list(null, null, true, false).getTotal());
        assertFalse(forResult(cb -> http.batchRestore(Collections.singletonList(a), cb::accept)));
    }
}
