/*
 * Keeps per-recording metadata in shared preferences, one Gson JSON blob for each pair of device
 * serial and file name. Every mutator reads the current status through getDeviceRecordStatus,
 * changes one field or the image list, and writes the whole object back with
 * setDeviceRecordStatus, so the last full write wins. Reads never return null: a missing,
 * unparsable or partial entry yields a status filled in with the requested serial and file name.
 */
package com.fenrivia.chinawisdom.cache;

import com.google.gson.Gson;
import com.syvivel.common.base.db.BaseSharedPreferences;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

public class RecordStatusCache extends BaseSharedPreferences {

    private static final String PREFIX = "cache_device_record_status";
    /**
     * Only triggers a logged warning; an oversize JSON is still written.
     */
    private static final int MAX_JSON_LEN = 921600;
    private static final Gson GSON = new Gson();

    /**
     * Example: serial "A1" and file "r.wav" give the key "cache_device_record_status-A1-r.wav".
     */
    private static String buildKey(String deviceSn, String fileName) {
        return PREFIX + "-" + deviceSn + "-" + fileName;
    }

    public static void setDeviceRecordStatus(String deviceSn, String fileName, RecordFileStatus status) {
        String key = buildKey(deviceSn, fileName);
        String json = GSON.toJson(status);
        if (json.length() > MAX_JSON_LEN) {
            // 超限时记录警告
            ALog.w("RecordStatusCache oversize, key=%s length=%d", key, json.length());
        }
        setString(SystemUtils.context, key, json);
    }

    public static RecordFileStatus getDeviceRecordStatus(String deviceSn, String fileName) {
        String key = buildKey(deviceSn, fileName);
        String val = getString(SystemUtils.context, key, null);
        if (val == null) {
            RecordFileStatus def = new RecordFileStatus();
            def.setDeviceSn(deviceSn);
            def.setFileName(fileName);
            return def;
        }
        try {
            RecordFileStatus status = GSON.fromJson(val, RecordFileStatus.class);
            // Gson yields null for an empty stored string, so a fresh status stands in.
            if (status == null) {
                status = new RecordFileStatus();
            }
            if (status.getDeviceSn() == null) {
                status.setDeviceSn(deviceSn);
            }
            if (status.getFileName() == null) {
                status.setFileName(fileName);
            }
            return status;
        } catch (Exception e) {
            ALog.e("RecordStatusCache parse error: %s", e.getMessage());
            RecordFileStatus def = new RecordFileStatus();
            def.setDeviceSn(deviceSn);
            def.setFileName(fileName);
            return def;
        }
    }

    public static void clear(String deviceSn, String fileName) {
        String key = buildKey(deviceSn, fileName);
        setString(SystemUtils.context, key, null);
    }

    /**
     * Null or empty paths are ignored. A path already in the list only gets its two times updated
     * and keeps its place. A new image is appended and the list is then sorted by createTime
     * ascending, so createTimes 30 and 10 plus a new 20 become 10, 20, 30.
     */
    public static void addImage(String deviceSn, String fileName, String imgPath, long timeOfRecord, long createTime) {
        if (imgPath == null || imgPath.isEmpty()) return;
        RecordFileStatus status = getDeviceRecordStatus(deviceSn, fileName);
        if (status.getImgList() == null) {
            status.setImgList(new ArrayList<>());
        }
        for (RecordImg img : status.getImgList()) {
            if (imgPath.equals(img.getImgPath())) {
                img.setTimeOfRecord(timeOfRecord);
                img.setCreateTime(createTime);
                setDeviceRecordStatus(deviceSn, fileName, status);
                return;
            }
        }
        RecordImg newImg = new RecordImg();
        newImg.setImgPath(imgPath);
        newImg.setTimeOfRecord(timeOfRecord);
        newImg.setCreateTime(createTime);
        status.getImgList().add(newImg);
        // 排序：createTime 升序
        status.getImgList().sort((a,b)-> Long.compare(a.getCreateTime(), b.getCreateTime()));
        setDeviceRecordStatus(deviceSn, fileName, status);
    }

    public static void removeImage(String deviceSn, String fileName, String imgPath) {
        RecordFileStatus status = getDeviceRecordStatus(deviceSn, fileName);
        if (status.getImgList() == null || imgPath == null) return;
        // Drops every image with this path, duplicates included; the status is written back even
        // when nothing matched.
        status.getImgList().removeIf(img -> imgPath.equals(img.getImgPath()));
        setDeviceRecordStatus(deviceSn, fileName, status);
    }

    public static void replaceImages(String deviceSn, String fileName, List<RecordImg> images) {
        RecordFileStatus status = getDeviceRecordStatus(deviceSn, fileName);
        // Null stores an empty list; the given order is kept as is, unlike addImage, which sorts.
        status.setImgList(images == null ? new ArrayList<>() : new ArrayList<>(images));
        setDeviceRecordStatus(deviceSn, fileName, status);
    }

    public static void setDuration(String deviceSn, String fileName, long duration) {
        RecordFileStatus status = getDeviceRecordStatus(deviceSn, fileName);
        status.setDuration(duration);
        setDeviceRecordStatus(deviceSn, fileName, status);
    }

    public static void setSaveName(String deviceSn, String fileName, String saveName) {
        RecordFileStatus status = getDeviceRecordStatus(deviceSn, fileName);
        status.setSaveName(saveName);
        setDeviceRecordStatus(deviceSn, fileName, status);
    }

    @Data
    public static class RecordFileStatus {
        private String deviceSn;
        private String fileName;
        private String saveName;
        private long duration;
        private List<RecordImg> imgList = new ArrayList<>();
    }

    @Data
    public static class RecordImg {
        private String imgPath;
        private long timeOfRecord;
        /**
         * createTime is the sort key in addImage; timeOfRecord is only stored.
         */
        private long createTime;
    }
}
