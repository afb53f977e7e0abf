/*
 * Drives CosUtils.upload end to end, starting from a list of UploadTask. It fetches a temporary
 * token from the backend and writes each file into a local bucket folder under the app's files
 * directory, reporting through OnUploadListener. Tasks run one after another. On success every
 * task holds its access URL, and on failure the chain stops at the failing task, so later tasks
 * keep a null URL. Every progress callback is recorded so the final report can be checked.
 */
package com.fenrivia.chinawisdom.core.cos;

import static com.fenrivia.chinawisdom.testing.Wait.forResult;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.fenrivia.chinawisdom.testing.BackendTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** CosUtils.upload, as the app's start sets COS up, through the backend's temporary token into the COS stand-in's local bucket. */
@RunWith(RobolectricTestRunner.class)
public class CosUtilsTest extends BackendTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each progress callback's done and total pair, in call order; JUnit makes a fresh instance,
     * and so a fresh list, for each test.
     */
    private final List<long[]> progress = new ArrayList<>();

    /**
     * Fills the file with a byte pattern seeded by the name length, so files with different names
     * differ in content and a byte-for-byte compare catches a mixup.
     */
    private File file(String name, int size) throws IOException {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + name.length());
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * Folds the three listener callbacks into the single value forResult waits for: the task list
     * on success or an error string on failure, while progress is only recorded.
     */
    private void upload(List<CosUtils.UploadTask> tasks, Consumer<Object> cb) {
        CosUtils.upload(tasks, new CosUtils.OnUploadListener() {
            @Override
            public void success(List<CosUtils.UploadTask> taskList) {
                cb.accept(taskList);
            }

            @Override
            public void progress(long done, long total) {
                progress.add(new long[]{done, total});
            }

            @Override
            public void error(String error) {
                cb.accept("error: " + error);
            }
        });
    }

    @Test
    public void severalFilesUploadInTurnEachEndingWithItsAccessUrl() throws IOException {
        // The audio file is over 3 MiB with an uneven 5-byte tail, so progress is reported over a
        // large file, while the photo stays small.
        File audio = file("B1_3_memo.mp3", 3 * 1024 * 1024 + 5);
        File photo = file("B1_3_1.jpg", 2000);
        List<CosUtils.UploadTask> tasks = Arrays.asList(
                new CosUtils.UploadTask(audio.getPath(), CosPathUtils.generateCosPath(audio.getName(), CosPathUtils.CosFileType.Audio), null),
                new CosUtils.UploadTask(photo.getPath(), CosPathUtils.generateCosPath(photo.getName(), CosPathUtils.CosFileType.Photo), null));

        Object done = forResult(cb -> upload(tasks, cb));

        // success hands back a list equal to the one passed in, now with URLs filled in.
        assertEquals(tasks, done);
        for (CosUtils.UploadTask task : tasks) {
            assertEquals("https://chinawisdom-1250000000.cos.ap-guangzhou.myqcloud.com/" + task.getCosPath(), task.getUrl());
            // The local bucket keeps each object at cos-buckets, then the bucket name, then the
            // COS path, so its bytes must match the source file.
            File stored = new File(app.getFilesDir(), "cos-buckets/chinawisdom-1250000000/" + task.getCosPath());
            assertArrayEquals(Files.readAllBytes(new File(task.getPath()).toPath()), Files.readAllBytes(stored.toPath()));
        }
        // The last progress report must show done equal to total.
        long[] last = progress.get(progress.size() - 1);
        assertEquals(last[1], last[0]);
    }

    @Test
    public void aMissingFileEndsTheChainWithAnError() throws IOException {
        File photo = file("B1_3_1.jpg", 10);
        List<CosUtils.UploadTask> tasks = Arrays.asList(
                new CosUtils.UploadTask(new File(app.getCacheDir(), "gone.mp3").getPath(), "audio/gone.mp3", null),
                new CosUtils.UploadTask(photo.getPath(), "image/1.jpg", null));

        assertEquals("error: 上传失败", forResult(cb -> upload(tasks, cb)));
        // The second task never ran, so it has no URL.
        assertNull(tasks.get(1).getUrl());
    }
}
