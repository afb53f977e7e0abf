/*
 * Defines integer codes for the steps and statuses of a task execution record, and turns each code
 * into a Chinese display label. The nested Step and Status classes hold the values, and the two
 * lookup methods switch on them. Both ranges start at 0, so codes 0 to 3 exist in both; a bare int
 * does not say which kind it is.
 */
package com.fenrivia.chinawisdom.core.room;

/**
 * 任务执行记录常量定义
 * 定义任务执行过程中各个步骤的常量
 */
public class TaskRecordConstants {
    
    /**
     * 任务执行步骤常量
     */
    public static class Step {
        /** 录音中 */
        public static final int RECORDING = 0;
        /** 文件同步 */
        public static final int FILE_SYNC = 1;
        /** 文件上传 */
        public static final int FILE_UPLOAD = 2;
        /** 图片上传 */
        public static final int IMAGE_UPLOAD = 3;
        /** 提交任务 */
        public static final int SUBMIT_TASK = 4;
        /** 删除文件 */
        public static final int DELETE_FILE = 5;
        /** 文件丢失 */
        public static final int FILE_MISSING = 6;
    }
    
    /**
     * 任务执行状态常量
     */
    public static class Status {
        /** 已完成 */
        public static final int COMPLETED = 0;
        /** 正在执行 */
        public static final int EXECUTING = 1;
        /** 等待处理 */
        public static final int WAITING = 2;
        /** 已失败待重试 */
        public static final int FAILED_RETRY = 3;
    }
    
    /**
     * 获取步骤名称
     */
    public static String getStepName(int step) {
        // Step codes run from 0 to 6; for example, 2 returns the file-upload label.
        switch (step) {
            case Step.RECORDING:
                return "录音中";
            case Step.FILE_SYNC:
                return "文件同步";
            case Step.FILE_UPLOAD:
                return "文件上传";
            case Step.IMAGE_UPLOAD:
                return "图片上传";
            case Step.SUBMIT_TASK:
                return "提交任务";
            case Step.DELETE_FILE:
                return "删除文件";
            case Step.FILE_MISSING:
                return "文件丢失";
            // Any value outside 0 to 6, such as 7 or -1, gets the unknown-step label instead of an
            // exception.
            default:
                return "未知步骤";
        }
    }
    
    /**
     * 获取状态名称
     */
    public static String getStatusName(int status) {
        // Status codes run from 0 to 3, and 0 means completed. A status of 0 is therefore shown as
        // finished, not as unknown.
        switch (status) {
            case Status.COMPLETED:
                return "已完成";
            case Status.EXECUTING:
                return "正在执行";
            case Status.WAITING:
                return "等待处理";
            case Status.FAILED_RETRY:
                return "已失败待重试";
            // Any value outside 0 to 3, such as 4, gets the unknown-status label.
            default:
                return "未知状态";
        }
    }
}
