/*
 * Binds each list adapter in a real RecyclerView and checks what its rows show: state text and
 * colour, titles, times, durations, sizes, and which buttons are visible. It also checks that a
 * button click reaches the listener with the right item. Every row is laid out by giving the list
 * a tall enough size, and the main looper is run so that submitted lists are applied. The
 * listeners in every test add to the shared list heard, so its contents show the order and the
 * type of what was passed.
 */
package com.fenrivia.chinawisdom.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrivia.chinawisdom.R;
import com.fenrivia.chinawisdom.ble3.Ble3Info;
import com.fenrivia.chinawisdom.cache.RecordStatusCache;
import com.fenrivia.chinawisdom.core.room.entity.TaskRecordEntity;
import com.fenrivia.chinawisdom.ui.model.SyncFileInfo;
import com.syvivel.common.utils.SystemUtils;
import com.zalneto.qhsdr.model.response.FileInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The adapters bound in a RecyclerView: the texts and colours of their rows, and their buttons. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private Activity activity;
    /**
     * Holds what the listeners received: TaskRecordEntity ids as longs, session ids as ints,
     * delete labels as strings, or whole entities.
     */
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void setUp() {
        SystemUtils.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Shows the adapter's list tall enough for every row to be bound. */
    private RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // 30000 px is enough height for every row in these tests to be laid out and bound.
        activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 30000));
        // Runs posted main-thread work for 100 ms so the submitted list is applied and laid out
        // before rows are read.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // Gives null for a position that has no bound view holder, so this throws if the list was
        // not tall enough.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int color(View row, int id) {
        return ((TextView) row.findViewById(id)).getCurrentTextColor();
    }

    /**
     * Only the serial, step and step status are set; the other fields keep their defaults.
     */
    private static TaskRecordEntity task(int step, int status, String sn) {
        TaskRecordEntity e = new TaskRecordEntity();
        e.deviceSn = sn;
        e.currentStep = step;
        e.stepStatus = status;
        return e;
    }

    @Test
    public void taskRecordRowsShowTheirStepAndStatus() {
        // A static field naming the connected device. Tasks for other serials, such as SN2 below,
        // show the state asking for a device connection.
        Ble3Info.deviceSn = "SN1";
        TaskRecordEntity syncing = task(1, 1, "SN1");
        syncing.fileName = "20240102_030405.asr";
        syncing.fileDuration = 3725;
        // currentLen 30 of totalLen 60 gives the 50% in the syncing row's state.
        syncing.currentLen = 30;
        syncing.totalLen = 60;
        Object[][] cases = {
                {syncing, "文件同步中...50%", R.color.blue_5fd2},
                {task(6, 2, "SN1"), "文件不存在", R.color.red_4040},
                {task(1, 2, "SN2"), "请连接设备后同步", R.color.red_4040},
                {task(1, 3, "SN1"), "待同步", R.color.orange_9202},
                {task(2, 2, "SN1"), "待上传", R.color.orange_9202},
                {task(2, 3, "SN1"), "上传失败，请检查网络", R.color.red_4040},
                {task(3, 2, "SN1"), "图片上传中", R.color.blue_5fd2},
                {task(4, 1, "SN1"), "提交任务中", R.color.blue_5fd2},
                {task(5, 0, "SN1"), "删除文件成功", R.color.blue_5fd2},
                {task(5, 3, "SN1"), "删除文件失败，请重试", R.color.red_4040},
                {task(2, 9, "SN1"), "未知状态", R.color.orange_9202},
        };
        List<TaskRecordEntity> items = new ArrayList<>();
        for (int i = 0; i < cases.length; i++) {
            TaskRecordEntity e = (TaskRecordEntity) cases[i][0];
            // Ids start at 1, so the row at index 5 has id 6.
            e.id = i + 1;
            items.add(e);
        }
        TaskRecordAdapter adapter = new TaskRecordAdapter(new TaskRecordAdapter.Listener() {
            @Override
            public void onRetryUpload(TaskRecordEntity e) {
                heard.add(e.id);
            }
        });
        adapter.submitList(items);
        RecyclerView list = show(adapter);

        for (int i = 0; i < cases.length; i++) {
            View row = row(list, i);
            assertEquals(cases[i][1], text(row, R.id.tv_state));
            assertEquals(activity.getColor((int) cases[i][2]), color(row, R.id.tv_state));
            // Upload can be retried only where an upload step failed.
            assertEquals(i == 5 ? View.VISIBLE : View.GONE, row.findViewById(R.id.btn_upload).getVisibility());
        }
        View first = row(list, 0);
        assertEquals("2024-01-02 03:04:05", text(first, R.id.tv_title));
        assertEquals("2024-01-02 03:04:05", text(first, R.id.tv_start_time));
        // fileDuration 3725 seconds is 1 hour (3600), 2 minutes (120) and 5 seconds.
        assertEquals("1小时 2分 5秒", text(first, R.id.tv_duration));
        assertEquals(activity.getString(R.string.device_brand_name), text(first, R.id.tv_device_name));
        // The syncing row has no long-press listener.
        assertFalse("no deleting a file while it syncs", first.hasOnLongClickListeners());
        // The second task has no fileDuration set, so its duration view is hidden.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.tv_duration).getVisibility());

        row(list, 5).findViewById(R.id.btn_upload).performClick();
        // Clicking retry on index 5 passes the entity whose id is 6; the long 6L matters because
        // heard compares by equals.
        assertEquals(List.of(6L), heard);
    }

    private static SyncFileInfo file(int sessionId) {
        // Every file uses serial SN1 and the same size and duration, 3725, so the rows differ only
        // in session id and state.
        return new SyncFileInfo(new FileInfo("SN1", sessionId, 1000, 0, "REC" + sessionId + ".wav", 3725));
    }

    @Test
    public void syncFileRowsShowTheirStageStatus() {
        SyncFileInfo syncing = file(1704164645);
        syncing.syncState.isDoing = true;
        // Progress 100 is expected to show as 99% while isDoing is set, so the shown figure is not
        // the raw progress.
        syncing.syncState.progress = 100;
        SyncFileInfo uploadFailed = file(2);
        uploadFailed.uploadState.error = "timeout";
        // The test only requires these counters (4, 1, 50, true) to produce the 37% in the
        // expected state.
        SyncFileInfo photos = file(3).setPhotoCounters(4, 1, 50, true);
        SyncFileInfo done = file(4);
        done.reportState.hasBeenDone = true;
        RecordStatusCache.RecordFileStatus saved = new RecordStatusCache.RecordFileStatus();
        saved.setSaveName("周会");
        // A save name stored for SN1 and session 4 replaces that row's title.
        RecordStatusCache.setDeviceRecordStatus("SN1", "4", saved);
        SyncFileInfo waiting = file(5);

        SyncFile1Adapter adapter = new SyncFile1Adapter(new SyncFile1Adapter.Listener() {
            @Override
            public void onRetry(SyncFileInfo item) {
                heard.add(item.fileInfo.getSessionId());
            }

            @Override
            public void onDelete(SyncFileInfo item) {
                heard.add("delete " + item.fileInfo.getSessionId());
            }
        });
        adapter.submitList(List.of(syncing, uploadFailed, photos, done, waiting));
        RecyclerView list = show(adapter);

        Object[][] expected = {
                {"音频文件同步中 99%", R.color.status_working},
                {"文件上传失败", R.color.status_error},
                {"图片上传中 37%", R.color.status_working},
                {"已完成", R.color.status_done},
                {"待同步", R.color.status_pending},
        };
        for (int i = 0; i < expected.length; i++) {
            View row = row(list, i);
            assertEquals(expected[i][0], text(row, R.id.tv_state));
            assertEquals(activity.getColor((int) expected[i][1]), color(row, R.id.tv_state));
            // Delete shows only on the done row and upload only on the row whose upload failed.
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, row.findViewById(R.id.btn_delete).getVisibility());
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, row.findViewById(R.id.btn_upload).getVisibility());
        }
        View first = row(list, 0);
        assertEquals("REC1704164645", text(first, R.id.tv_title));
        assertEquals("2024-01-02 03:04:05", text(first, R.id.tv_start_time));
        // The same 3725 seconds as the task rows, written here as hours, minutes and seconds with
        // two digits each.
        assertEquals("01:02:05", text(first, R.id.tv_duration));
        assertEquals("周会", text(row(list, 3), R.id.tv_title));

        row(list, 1).findViewById(R.id.btn_upload).performClick();
        row(list, 3).findViewById(R.id.btn_delete).performClick();
        // The retry listener records the session id as an Integer, and the delete listener records
        // a string.
        assertEquals(List.of(2, "delete 4"), heard);
    }

    @Test
    public void syncFileRowWithoutFileInfoIsShown() {
        RecyclerView list = show(new SyncFile1Adapter());
        ((SyncFile1Adapter) list.getAdapter()).submitList(List.of(new SyncFileInfo((FileInfo) null)));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        // With no FileInfo, the row still binds and shows the pending state.
        assertEquals("待同步", text(row(list, 0), R.id.tv_state));
    }

    @Test
    public void deviceRecordFileRowsShowNameDateAndSize() {
        TaskRecordEntity named = task(1, 2, "SN1");
        named.fileName = "REC001.wav";
        named.createTime = 1704196800000L; // 2024-01-02 12:00 UTC
        // 1536 bytes is 1536 / 1024 = 1.5 KB, shown with two decimals as 1.50KB.
        named.fileLen = 1536;
        TaskRecordEntity unnamed = task(1, 2, "SN1");
        unnamed.createTime = 1704196800000L;
        // 3 * 1024 * 1024 bytes is exactly 3 MB, shown as 3.00MB.
        unnamed.fileLen = 3 * 1024 * 1024;

        DeviceRecordFileAdapter adapter = new DeviceRecordFileAdapter(activity);
        adapter.setOnDownloadClickListener(heard::add);
        adapter.setData(List.of(named, unnamed));
        RecyclerView list = show(adapter);

        assertEquals("REC001.wav", text(row(list, 0), R.id.tv_file_name));
        assertEquals("2024-01-02  |  1.50KB", text(row(list, 0), R.id.tv_file_info));
        // An entity without a fileName shows the adapter's fallback name.
        assertEquals("未知文件", text(row(list, 1), R.id.tv_file_name));
        assertEquals("2024-01-02  |  3.00MB", text(row(list, 1), R.id.tv_file_info));
        row(list, 1).findViewById(R.id.btn_download).performClick();
        // The download listener gets the row's entity itself.
        assertEquals(List.of(unnamed), heard);
    }
}
