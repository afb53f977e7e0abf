/*
 * Defines app-private folders under the app files directory, a cache folder and a record folder.
 * Every getter calls init first, so the folders are created on demand. The static paths read
 * SystemUtils.context when the class loads, so that context must be set before first use.
 */
package com.fenrivia.chinawisdom.core.config;

import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MyPathConfig {
    // 之后所有的路径都需要放在这里
    private static final String BOX_BASE_PATH = SystemUtils.context.getFilesDir().getPath();
    // 存放缓存的路径
    private static final String BOX_CACHE_PATH = StrUtils.format("{}{}{}", BOX_BASE_PATH, File.separator, "cache1");
    // 存放录音文件的路径
    private static final String BOX_RECORD_PATH = StrUtils.format("{}{}{}", BOX_BASE_PATH, File.separator, "record");

    /**
     * 初始化
     */
    public static void init() {
        // 需要创建的文件夹
        List<String> pathList = new ArrayList<>();
        // The base folder is listed first because mkdir creates only the last path segment, so
        // each parent must exist before its child.
        pathList.add(BOX_BASE_PATH);
        // 准备路径
        pathList.add(BOX_CACHE_PATH);
        pathList.add(BOX_RECORD_PATH);

        // 初始化文件夹
        for (int i = 0; i < pathList.size(); i++) {
            File file = new File(pathList.get(i));
            if (!file.exists()) { // 不存在
                file.mkdir();
            }
        }
    }

    public static String getRecordPath() {
        // init runs on every call, so a folder deleted at runtime is recreated before its path is
        // returned.
        init();
        return BOX_RECORD_PATH;
    }

    public static String getCachePath() {
        init();
        return BOX_CACHE_PATH;
    }

    /**
     * 获取缓存路径 - 传入后缀
     *
     * @param suffix 最后的文件后缀。不带 .
     */
    public static String getCachePathBySuffix(String suffix) {
        // With suffix "mp3", this gives a path like the cache folder, then a separator, then a
        // random UUID plus ".mp3". Only the path is built; no file is created.
        return StrUtils.format("{}{}{}.{}", getCachePath(), File.separator, UUID.randomUUID().toString(), suffix);
    }
}
