/*
 * Builds object keys for uploads and turns them into URLs through the manager's current or named
 * config. The typed generateCosPath takes its prefix from the current config by file type, keeps
 * the first two underscore-separated parts of the local name, and adds a date folder, a random
 * six-digit number and a millisecond timestamp. CosConfigManager must be initialized first,
 * because a null current config is dereferenced directly.
 */
package com.fenrivia.chinawisdom.core.cos;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * COS文件路径工具类
 * 用于生成COS云存储上的文件路径
 */
public class CosPathUtils {

    /**
     * COS文件类型枚举
     */
    public enum CosFileType {
        /**
         * Selects the audio or the image prefix in generateCosPath.
         */
        Audio, Photo
    }

    /**
     * 根据本地文件名、文件类型和当前日期，生成COS路径
     * 生成规则：{路径前缀}/{当前日期}/{随机码}_{budgetUniqueId}_{files}_{当前时间}{文件格式}
     *
     * @param localFileName 本地文件名，包含budgetUniqueId_files等部分
     * @param fileType      文件类型
     * @return 生成的COS云存储路径
     */
    public static String generateCosPath(String localFileName, CosFileType fileType) {
        // Null when no config is loaded, which makes the getter call below throw.
        CosConfig currentConfig = CosConfigManager.getInstance().getCurrentConfig();

        // 根据文件类型获取路径前缀
        String pathPrefix = "";
        // A null fileType leaves the prefix empty, which later becomes "upload".
        if (fileType == CosFileType.Audio) {
            pathPrefix = currentConfig.getAudioUploadPathPrefix();
        } else if (fileType == CosFileType.Photo) {
            pathPrefix = currentConfig.getImageUploadPathPrefix();
        }

        // 提取文件格式
        String fileExtension = getFileExtension(localFileName);

        // 去掉文件扩展名，获取文件名主体
        String fileNameWithoutExtension = localFileName;
        // Example: "B1_F2_x.mp3" gives extension ".mp3" and body "B1_F2_x".
        if (!TextUtils.isEmpty(fileExtension)) {
            int lastDotIndex = localFileName.lastIndexOf('.');
            fileNameWithoutExtension = localFileName.substring(0, lastDotIndex);
        }

        // 分割文件名，提取budgetUniqueId和files
        String budgetUniqueId = "";
        String files = "";
        // Parts after the second are dropped; with fewer than two parts both values stay empty, so
        // "abc.mp3" yields the random code, three underscores, the time and ".mp3".
        String[] nameParts = fileNameWithoutExtension.split("_");

        if (nameParts.length >= 2) {
            budgetUniqueId = nameParts[0];
            files = nameParts[1];
        }

        // 获取当前日期
        Date currentDate = new Date();
        // Uses the default locale; date and time come from the same Date, so the folder and the
        // timestamp agree.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String date = dateFormat.format(currentDate);

        // 生成6位随机码
        int randomCode = (int) (Math.random() * 900000) + 100000; // 确保是6位数

        // 获取当前时间
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
        // Gives 17 digits, down to milliseconds.
        String time = timeFormat.format(currentDate);

        // 如果路径前缀为空，使用默认前缀
        String prefix = TextUtils.isEmpty(pathPrefix) ? "upload" : pathPrefix;

        // 构建最终路径：{路径前缀}/{当前日期}/{随机码}_{budgetUniqueId}_{files}_{当前时间}{文件格式}
        return prefix + "/" + date + "/" + randomCode + "_" + budgetUniqueId + "_" + files + "_" + time
                + fileExtension;
    }

    /**
     * 根据本地文件名和当前日期，生成COS路径
     * 生成规则：{路径前缀}/{当前日期}/{文件名称}
     *
     * @param localPathPrefix 本地文件名路径前缀
     * @param localFileName 本地文件名称
     * @return 生成的COS云存储路径
     */
    public static String generateCosPath(String localPathPrefix, String localFileName) {
        // 获取当前日期
        Date currentDate = new Date();
        // Only the date is added here; no random code or timestamp protects against name
        // collisions.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String date = dateFormat.format(currentDate);

        // 如果路径前缀为空，使用默认前缀
        String prefix = TextUtils.isEmpty(localPathPrefix) ? "upload" : localPathPrefix;

        // 构建最终路径：{路径前缀}/{当前日期}/{文件名称}
        return prefix + "/" + date + "/" + localFileName;
    }

    /**
     * 获取文件的扩展名（包括点号）
     *
     * @param fileName 文件名
     * @return 文件扩展名，如果没有则返回空字符串
     */
    public static String getFileExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }

        int lastDotIndex = fileName.lastIndexOf('.');
        // A dot at index 0 or at the end gives no extension: ".bashrc" and "a." both return "",
        // while "a.b.mp3" returns ".mp3".
        if (lastDotIndex <= 0 || lastDotIndex >= fileName.length() - 1) {
            return "";
        }

        return fileName.substring(lastDotIndex);
    }

    /**
     * 获取COS文件访问URL
     *
     * @param cosPath COS对象路径
     * @return 完整的访问URL
     */
    public static String getAccessUrl(String cosPath) {
        // Throws if no config has been loaded, since getCurrentConfig can return null.
        return CosConfigManager.getInstance().getCurrentConfig().getAccessUrl(cosPath);
    }

    /**
     * 获取指定环境下的COS文件访问URL
     *
     * @param environment 环境标识
     * @param cosPath COS对象路径
     * @return 完整的访问URL
     */
    public static String getAccessUrl(String environment, String cosPath) {
        // A null or unknown environment falls back to the current config instead of failing.
        CosConfig config = CosConfigManager.getInstance().getConfig(environment);
        if (config == null) {
            config = CosConfigManager.getInstance().getCurrentConfig();
        }
        return config.getAccessUrl(cosPath);
    }
}
