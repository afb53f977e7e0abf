/*
 * Declares what an over-the-air upgrade caller works with: a stage enum, a progress holder with
 * read-only getters, and a callback with progress, error and completion hooks. The entry point
 * startOta reads none of its arguments except cb and performs no download or transfer.
 */
package com.fenrivia.chinawisdom.ble3.utils;

import android.app.Activity;

import androidx.lifecycle.LifecycleOwner;

import com.fenrivia.chinawisdom.core.http.DeviceHttp;
import com.fenrivia.chinawisdom.core.http.VersionHttp;
import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession;

public class OTAUtils {

    public enum Stage {
        CHECKING, DOWNLOADING, PREPARING, TRANSFERRING, FINALIZING, UPGRADE, RECONNECT
    }

    public static class OTAProgress {
        private Stage stage;
        private int percent;
        private int fileIndex;
        private int fileCount;
        private String message;
        public Stage getStage() { return stage; }
        public int getPercent() { return percent; }
        public int getFileIndex() { return fileIndex; }
        public int getFileCount() { return fileCount; }
        public String getMessage() { return message; }
    }

    public interface Callback {
        void onProgress(OTAProgress p);
        void onError(String message, Throwable t);
        void onCompleted();
    }

    public static void startOta(LifecycleOwner owner,
                                Activity activity,
                                DeviceSession session,
                                DeviceHttp.RecordDevice recordDevice,
                                VersionHttp.VersionEntity entity,
                                String currentVersion,
                                Callback cb) {
        // The only outcome is a call to onError with a fixed message and a null throwable, made
        // only when cb is non-null. onProgress and onCompleted are never called, and a null cb
        // makes the whole call a no-op.
        if (cb != null) cb.onError("OTA功能已被移除", null);
    }
}
