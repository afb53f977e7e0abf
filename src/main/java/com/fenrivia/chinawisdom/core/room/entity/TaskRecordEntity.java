package com.fenrivia.chinawisdom.core.room.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok's all-args constructor takes fields in declaration order, so reordering or adding fields
 * changes it for every caller.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity(tableName = "task_record")
public class TaskRecordEntity {
    /**
     * Room treats an id of 0 as unset on insert and assigns a new row id.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    @ColumnInfo(name = "user_staff") public String userStaff;
    @ColumnInfo(name = "device_sn") public String deviceSn;
    @ColumnInfo(name = "file_name") public String fileName;
    public String title;
    @ColumnInfo(name = "current_step") public int currentStep;
    @ColumnInfo(name = "step_status") public int stepStatus;
    @ColumnInfo(name = "file_info") public String fileInfo;
    @ColumnInfo(name = "record_address") public String recordAddress;
    @ColumnInfo(name = "image_info") public String imageInfo;
    @ColumnInfo(name = "tag_info") public String tagInfo;
    @ColumnInfo(name = "task_info") public String taskInfo;
    @ColumnInfo(name = "create_time") public long createTime;
    @ColumnInfo(name = "current_len") public int currentLen;
    @ColumnInfo(name = "total_len") public int totalLen;
    @ColumnInfo(name = "file_len") public long fileLen;
    @ColumnInfo(name = "file_duration") public int fileDuration;
    @ColumnInfo(name = "con_no") public String conNo;

    @AllArgsConstructor
    @Data
    @NoArgsConstructor
    public static class FileInfo {
        public String localPath;
        public String fileUrl;
        public String fileMd5;
    }

    @AllArgsConstructor
    @Data
    @NoArgsConstructor
    public static class Img {
        public long createTime;
        public int time;
        public String imgPath;
        public String imgUrl;
    }
}
