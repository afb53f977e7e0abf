/*
 * Defines a Room table row for one task record, together with two plain nested value holders,
 * FileInfo and Img; Lombok generates the accessors and both constructors.
 */
package com.fenrivia.chinawisdom.core.room.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Entity
public class TaskRecordEntity {
    /**
     * Inserting with id 0 lets Room assign a new key.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String userStaff;
    public String deviceSn;
    public String fileName;
    public String title;
    public int currentStep;
    public int stepStatus;
    public String fileInfo;
    public String recordAddress;
    public String imageInfo;
    public String tagInfo;
    public String taskInfo;
    public long createTime;
    public int currentLen;
    public int totalLen;
    public long fileLen;
    public int fileDuration;
    public String conNo;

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
