/*
 * Tracks one recording's movement through four stages (sync from the device, audio upload, data
 * report and photo upload) and turns that state into what the list shows: a category, a colour, a
 * delete flag and a localized status line. Each stage is its own FileMovementState. The update
 * methods shown here write only syncState and the photo counters. Every change goes through
 * bumpVersion, and isSameContents compares nothing but version, so callers can detect a change by
 * taking a copy with the copy constructor and comparing it later.
 */
package com.fenrivia.chinawisdom.ui.model;

import android.content.Context;

import com.syvivel.common.utils.ALog;
import com.fenrivia.chinawisdom.R;
import com.zalneto.qhsdr.device.SyncFileStatus;
import com.zalneto.qhsdr.device.SyncTask;
import com.zalneto.qhsdr.model.response.FileInfo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 封装文件同步状态的信息
 */
@Data
public class SyncFileInfo {

    /**
     * One stage's flags. isDoing, hasBeenDone and error are independent fields, so the readers
     * below choose a fixed priority among them. Lombok generates setters such as setDoing and
     * setHasBeenDone, which setPhotoCounters uses.
     */
    @Data
    @NoArgsConstructor
    public static class FileMovementState {

        /**
         * A null source leaves the defaults from the field initializers. The SyncFileInfo copy
         * constructor uses this so that a copy never shares stage objects with its source.
         */
        public FileMovementState(FileMovementState other) {
            if (other == null) return;

            this.isDoing = other.isDoing;
            this.hasBeenDone = other.hasBeenDone;
            this.progress = other.progress;
            this.error = other.error;
        }

        public boolean isDoing = false;
        public boolean hasBeenDone = false;
        public int progress = 0;
        public String error = null;


        /**
         * 重置状态为：未开始（不在执行）、未完成、进度0、无错误信息
         */
        public void reset() {
            // updateSyncStatusWith calls this first, so flags from an earlier update cannot
            // survive alongside the new outcome.
            isDoing = false;
            hasBeenDone = false;
            progress = 0;
            error = null;
        }

    }

    /**
     * The immutable bundle that toStatusStyle returns; text comes from getStatusText.
     */
    @Data
    @AllArgsConstructor
    public static class StatusStyle {
        public final CharSequence text;    // 状态文字
        public final int colorRes;  // 状态颜色资源
        public final boolean showDelete;  // 是否显示删除按钮
    }

    /**
     * getUiCategory picks the category; toStatusStyle maps each one to a colour and to the delete
     * flag.
     */
    public enum UiCategory {
        ERROR,      // 已出错 → 错误色，不显示删除
        WORKING,    // 同步/上传（含照片）中 → working 色，不显示删除
        DONE,       // 同步完成 → done 色 + 显示“删除”
        PENDING     // 未开始/待处理 → pending 色，不显示删除
    }

    public FileInfo fileInfo;                      // 会话文件信息
    public String localFilePath;                   // 本地文件路径

    // —— 分阶段状态 —— //
    public FileMovementState syncState = new FileMovementState();      // 同步文件
    public FileMovementState uploadState = new FileMovementState();    // 上传文件
    public FileMovementState reportState = new FileMovementState();    // 上传数据
    public FileMovementState photosState = new FileMovementState();    // 上传照片

    // —— 上传照片进度（若多张图片分开上传）—— //
    public int photoTotal = 0;             // 需要上传的图片数量
    public int photoDone = 0;              // 已完成传输图片数量
    public int photoCurrentPercent = 0;    // 当前正在传输的图片的进度：0-100

    /**
     * Only bumpVersion and the copy constructor change this value, and it is the sole input to
     * isSameContents.
     */
    public long version = 0;               // 每次变更自增

    /**
     * 判断此录音文件是否有错误出现
     */
    public boolean hasError() {
        // A single failed stage is enough, even when later stages have finished.
        return  syncState.error != null || uploadState.error != null ||
                reportState.error != null || photosState.error != null;
    }

    /**
     * Priority is error, then any running stage, then a finished report. For example, a file whose
     * sync has finished but whose upload has not started is PENDING, because only
     * reportState.hasBeenDone yields DONE.
     */
    public UiCategory getUiCategory() {
        if (hasError()) {
            return UiCategory.ERROR;
        }

        if (reportState.isDoing || photosState.isDoing || uploadState.isDoing || syncState.isDoing) {
            return UiCategory.WORKING;
        }

        if (reportState.hasBeenDone) {
            return UiCategory.DONE;
        }

        return UiCategory.PENDING;
    }

    public StatusStyle toStatusStyle(Context context) {
        final UiCategory uiCategory = getUiCategory();

        final int colorRes;
        // The default label sits before PENDING, so any unmatched value also gets the pending
        // colour.
        switch (uiCategory) {
            case ERROR:
                colorRes = R.color.status_error;
                break;
            case WORKING:
                colorRes = R.color.status_working;
                break;
            case DONE:
                colorRes = R.color.status_done;
                break;
            default:
            case PENDING:
                colorRes = R.color.status_pending;
        }

        // Delete is offered only in the DONE category.
        final boolean showDelete = uiCategory == UiCategory.DONE;

        final String text = getStatusText(context);

        return new StatusStyle(text, colorRes, showDelete);
    }

    /**
     * 获取文件状态文字描述
     */
    public String getStatusText(Context context) {
        // 如果上传数据异常，则给出提示
        if (reportState.error != null) {
            // Checks run from the last stage back to the first, so the most advanced stage decides
            // the text. Within each stage, error comes before done, except for sync, where done is
            // checked before error.
            return context.getString(R.string.sync_upload_data_failed);
        }

        // 如果数据上传完成，则提示完成
        if (reportState.hasBeenDone) {
            return context.getString(R.string.sync_completed);
        }

        // 如果正在上传数据，则提示正在上传
        if (reportState.isDoing) {
            return context.getString(R.string.sync_uploading_data);
        }


        // 如果上传照片异常，给出异常提示
        if (photosState.error != null) {
            return context.getString(R.string.sync_photo_upload_failed);
        }

        // 如果正在上传照片，显示正在上传
        if (photosState.isDoing) {
            // The photo text shows the aggregate computed from the counters, not
            // photosState.progress.
            return context.getString(R.string.sync_uploading_photos, getPhotosProgressPercent());
        }


        // 如果上传异常，则给出提示
        if (uploadState.error != null) {
            return context.getString(R.string.sync_file_upload_failed);
        }

        // 音频文件已上传
        if (uploadState.hasBeenDone) {
            return context.getString(R.string.sync_audio_uploaded);
        }

        // 正在上传音频，显示上传进度
        if (uploadState.isDoing) {
            return context.getString(R.string.sync_uploading_audio, clampPercent(uploadState.progress));
        }


        // 如果同步完成，则显示 “待上传”
        if (syncState.hasBeenDone) {
            // A finished sync outranks a sync error here. The writers in this class clear one
            // whenever they set the other.
            return context.getString(R.string.sync_file_pending_upload);
        }

        // 如果 同步异常，则给出提示
        if (syncState.error != null) {
            return context.getString(R.string.sync_file_sync_failed);
        }

        // 如果 同步正在进行，则显示 “音频文件同步中 0-99%”
        if (syncState.isDoing) {
            final String f = context.getString(R.string.sync_syncing_audio_file, clampPercent(syncState.progress));
            // replaceAll rewrites every "100" in the whole formatted string to "99". The text
            // therefore shows 99% until the sync is marked done.
            return f.replaceAll("100", "99");
        }

        // 否则全部 “等待同步”
        return context.getString(R.string.sync_pending);
    }

    /**
     * 获取照片上传的进度
     *  = （已完成照片数量 + 当前照片百分比 / 100） / 总照片数量 * 100
     * 没有需要上传的照片时视为 100
     */
    public int getPhotosProgressPercent() {
        // With no photos to upload the stage counts as complete, so the result is 100.
        final int total = photoTotal;
        if (total <= 0) {
            return 100;
        }

        final int done = photoDone;
        final int cur = photoCurrentPercent;

        final double scaledPercent = done + cur / 100.0;

        // Example: total 4, done 1 and current 50 give 1.5 / 4 * 100 = 37.5, which is floored to
        // 37 and then clamped to 0..100.
        return clampPercent((int) Math.floor(scaledPercent / (Math.max(1, total)) * 100));
    }

    /**
     * 根据同步文件任务的状态更新同步的进度和状态
     */
    public void updateSyncStatusWith(SyncTask syncTask) {
        // Any Throwable, such as a null task or a null FileInfo, records "sync_exception" in place
        // of the normal outcome. The version is still bumped afterwards.
        try {
            this.fileInfo = syncTask.getFileInfo();

            // 先将同步状态重置
            syncState.reset();

            // 如果出现异常，则直接记录异常信息
            if (syncTask.isError()) {
                syncState.error = syncTask.getErrorMsg();
            }
            // 如果完成，则标记为已完成
            else if (syncTask.isComplete()) {
                syncState.hasBeenDone = true;
            }
            // 没有异常也没有完成，表示正在同步中，并计算其同步进度
            else {
                syncState.isDoing = true;

                // 采用long数字
                final long total = Math.max(1, syncTask.getFileInfo().getFileSize());
                // total is at least 1 to avoid dividing by zero. For example, a file size of 1000
                // with 4 bytes received rounds to 0, which becomes 1 so that visible progress
                // starts.
                final long cur = Math.max(0, syncTask.getCurLength());

                // 计算下载了多少百分比，若有进度但四舍五入为0，则记为1%
                final int value = (int) Math.round((cur * 100.0) / total);
                final int percent = (value == 0 && cur > 0) ? 1 : value;

                // 限制在 0..100
                syncState.progress = clampPercent(percent);
                // getFileInfo returns the fileInfo assigned at the top of this method.
                ALog.d("{}同步进度：{}%, 当前长度：{} / 总长度：{}", this.getFileInfo().getSessionId(), syncState.progress, syncTask.getCurLength(), total);
            }
        } catch (Throwable e) {
            syncState.error = "sync_exception";
            ALog.e("updateSyncStatusWith error: {}", e.getMessage());
        }

        // 版本号自增
        this.bumpVersion();
    }

    /**
     * 应用最新的同步状态，更新当前实例的 syncState，并完成版本号自增
     *
     * 规则
     * - 开始/进行中：isDoing=true, hasBeenDone=false, error=null, 更新进度
     * - 完成态：isDoing=false, hasBeenDone=true, progress=100, error=null（自动清除旧错误）
     * - 异常态：isDoing=false, hasBeenDone=false, 有错误文案时使用新文案，否则保留旧错误，没有旧错误时使用默认文案
     * - 取消态：isDoing=false, hasBeenDone=false, 有错误文案时记录错误
     * - 处理中出现异常：已有错误则保留，否则使用默认文案
     *
     * @param status 最新的同步状态
     */
    public void applySyncStatus(SyncFileStatus status) {
        // A null status is ignored entirely, and the version is not bumped.
        if (status == null) {
            return;
        }

        // 处理异常时保留已有的错误文案
        final boolean hasOldError = !isEmpty(syncState.error);

        // hasOldError is captured before the switch because the ERROR branch and the catch block
        // need to know whether an error existed before this update.
        try {
            // 兜底 total，避免除零
            final long total = Math.max(0, status.getTotal());
            // If the status reports no total, the known file size is used. For example, total 0,
            // file size 2000 and cur 500 give 25%. If both are 0, the previous progress is kept so
            // the bar never moves backwards.
            long safeTotal = total;
            if (safeTotal <= 0 && fileInfo != null) {
                safeTotal = Math.max(safeTotal, fileInfo.getFileSize());
            }
            final long cur = Math.max(0, status.getCurLength());

            int percent;
            if (safeTotal > 0) {
                percent = (int) Math.round((cur * 100.0) / safeTotal);
                // 避免全 0 不刷新：若有进度但四舍五入到 0，则至少展示 1%
                if (percent == 0 && cur > 0) {
                    percent = 1;
                }
            } else {
                // 无 total 时，沿用已有进度值，避免回退
                percent = syncState.progress;
            }

            // Only the START, PROGRESS and ERROR branches use the computed percent. COMPLETE
            // forces 100, and CANCEL leaves progress as it was.
            switch (status.getStatus()) {
                case START:
                case PROGRESS: {
                    syncState.isDoing = true;
                    syncState.hasBeenDone = false;
                    // 进度变化不产生错误
                    syncState.error = null;
                    syncState.progress = clampPercent(percent);
                    break;
                }
                case COMPLETE: {
                    syncState.isDoing = false;
                    syncState.hasBeenDone = true;
                    syncState.progress = 100;
                    // 完成时强制清空错误文案，避免残留
                    syncState.error = null;
                    break;
                }
                // Example: a status with an empty message and no earlier error stores
                // "sync_exception". With an earlier error, that earlier text stays.
                case ERROR: {
                    // 异常
                    syncState.isDoing = false;
                    syncState.hasBeenDone = false;
                    // An empty new message keeps the previous error, or uses the default text when there is none.
                    syncState.error = !isEmpty(status.getErrorMsg())
                            ? status.getErrorMsg()
                            : (hasOldError ? syncState.error : "sync_exception");

                    syncState.progress = clampPercent(percent);
                    break;
                }
                // There is no break here, so control falls into default, which does nothing.
                // Without a message, any earlier error text is kept.
                case CANCEL: {
                    // 停止并标识没有完成，有错误文案时记录
                    syncState.isDoing = false;
                    syncState.hasBeenDone = false;

                    if (!isEmpty(status.getErrorMsg())) {
                        syncState.error = status.getErrorMsg();
                    }
                }
                default:
                    // 忽略其他状态
            }
        } catch (Throwable e) {
            // A failure while handling the status keeps any earlier error text. Otherwise it
            // records the default marker.
            syncState.error = hasOldError ? syncState.error : "sync_exception";
        }

        // 版本号自增
        this.bumpVersion();
    }


    /**
     * 版本号，每次变更自增
     */
    public long getVersion() {
        return version;
    }


    /**
     * 获取录音时长
     */
    public long duration() {
        return fileInfo == null ? 0L : fileInfo.getDurationSeconds();
    }

    /**
     * 判断当前实例是否与预期的实例内容一致
     * @param d null 视为不相等
     */
    public boolean isSameContents(SyncFileInfo d) {
        // Only the version numbers are compared, so two instances built from different files but
        // with equal versions count as the same.
        if (d == null) return false;

        return this.version == d.version;
    }

    /**
     * 增加版本号，会使得 isSameContents 返回结果为不一致
     */
    public SyncFileInfo bumpVersion() {
        // Returns this so that setters such as setPhotoCounters can end with it in a single
        // return.
        this.version += 1;

        return this;
    }

    /**
     * 通过其他已有的实例，重新生成新的实例
     */
    public SyncFileInfo(SyncFileInfo src, boolean bumpVersion) {
        // The source must be non-null. fileInfo is shared by reference, while the four stage
        // states are copied into new objects.
        this.fileInfo            = src.fileInfo;
        this.localFilePath       = src.localFilePath;

        this.syncState    = new FileMovementState(src.syncState);
        this.uploadState    = new FileMovementState(src.uploadState);
        this.reportState    = new FileMovementState(src.reportState);
        this.photosState    = new FileMovementState(src.photosState);

        this.photoTotal          = src.photoTotal;
        this.photoDone           = src.photoDone;
        this.photoCurrentPercent = src.photoCurrentPercent;

        // 可选择是否自增
        this.version             = bumpVersion ? src.version + 1 : src.version;
    }

    /**
     * All stages start at their defaults and the version starts at 0.
     */
    public SyncFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }


    // —— 设置上传照片状态（了解到本次共有多少张需要上传，且上传了几张）——
    public SyncFileInfo setPhotoCounters(int total, int done, int currentPercent, boolean doing) {
        // done is not capped at total, so more completed photos than expected is still accepted.
        this.photoTotal = Math.max(0, total);
        this.photoDone = clampNonNegative(done);
        this.photoCurrentPercent = clampPercent(currentPercent);
        this.photosState.setDoing(doing);

        // Example: total 3, done 3 and doing false mark the photo stage done at 100. With total 0
        // the stage is never marked done here and its progress becomes 100. This method never
        // clears hasBeenDone.
        if (!doing && this.photoDone >= this.photoTotal && this.photoTotal > 0) {
            photosState.setHasBeenDone(true);
            photosState.setProgress(100);
        } else {
            photosState.setProgress(getPhotosProgressPercent());
        }
        return this.bumpVersion();
    }


    // ---- 私有工具 ----
    private static int clampPercent(int v) {
        // Confines every percentage written by this class to 0..100.
        if (v < 0) return 0;
        if (v > 100) return 100;
        return v;
    }

    private static int clampNonNegative(int v) {
        return Math.max(0, v);
    }

    private static boolean isEmpty(String s) {
        // Both null and a zero-length string count as having no error text.
        return s == null || s.length() == 0;
    }
}
