/*
 * Turns one base address into the full URL of every backend call by appending a relative path to
 * it, so all endpoints move together when the base changes. The base is chosen while the class
 * initializes and is not read again, so each constant holds a complete URL from then on. Callers
 * either use a constant as it is or append an id or a configured path to it.
 */
package com.fenrivia.chinawisdom.core.http.config;

import com.fenrivia.chinawisdom.core.config.AppEnv;

/**
 * Backend endpoints, each relative to the base URL: AppEnv's address, unless the system property
 * {@code chinawisdom.baseUrl} names another (the local backend stand-in for runs and tests; it is
 * read once, when this class loads). DEVICE_INFO and API_MEETING_DELETE are followed directly by an
 * id, so they end with "/"; UNBIND_DEVICE gets "/" + the id from its caller and
 * API_GET_COS_TEMP_TOKEN a path that brings its own leading "/".
 */
public class ApiConfig {

    /**
     * System.getProperty returns AppEnv.getBaseUrl() when the property is unset;
     * AppEnv.getBaseUrl() is called in both cases, because the default argument is evaluated
     * first. The joins below add no separator, so the base must end in "/": a base ending "/api/"
     * gives ".../api/device/list".
     */
    private static final String BASE_URL = System.getProperty("chinawisdom.baseUrl", AppEnv.getBaseUrl());

    /** COS 临时密钥（后接配置的路径） */
    public static String API_GET_COS_TEMP_TOKEN = BASE_URL + "cos/temp-token";
    /** 固件最新版本 */
    public static String API_OTA_VERSION = BASE_URL + "ota/version";

    /** 设备令牌 */
    public static String FETCH_DEVICE_TOKEN = BASE_URL + "device/token";
    /** 设备绑定状态 */
    public static String QUERY_DEVICE_BIND_STATE = BASE_URL + "device/bind-state";
    /** 设备信息（后接设备序列号） */
    public static String DEVICE_INFO = BASE_URL + "device/info/";
    /** 绑定设备 */
    public static String BIND_DEVICE = BASE_URL + "device/bind";
    /** 解绑设备（后接 "/" 与设备编号） */
    public static String UNBIND_DEVICE = BASE_URL + "device/unbind";
    /** 设备列表 */
    public static String DEVICE_LIST = BASE_URL + "device/list";
    /** 设备重命名 */
    public static String RENAME_DEVICE = BASE_URL + "device/rename";

    /** 会议记录列表 */
    public static String MEETING_LIST = BASE_URL + "meeting/list";
    /** 新建会议记录 */
    public static String API_MEETING_CREATE = BASE_URL + "meeting/create";
    /** 更新会议标题与地址 */
    public static String API_MEETING_UPDATE_INFO = BASE_URL + "meeting/update";
    /** 启动识别与总结 */
    public static String API_MEETING_TRANSFER = BASE_URL + "meeting/transfer";
    /** 删除会议记录（后接会议编号） */
    public static String API_MEETING_DELETE = BASE_URL + "meeting/delete/";
    /** 批量彻底删除 */
    public static String API_MEETING_BATCH_DESTROY = BASE_URL + "meeting/batch/destroy";
    /** 批量从回收站恢复 */
    public static String API_MEETING_BATCH_RESTORE = BASE_URL + "meeting/batch/restore";
    /** 批量删除（进入回收站） */
    public static String API_MEETING_BATCH_DELETE = BASE_URL + "meeting/batch/delete";
    /** 批量移动到目录 */
    public static String API_FOLDER_MOVE = BASE_URL + "folder/move";
}
