/*
 * Static helpers for naming files: a readable size label, a name without its extension, and a free
 * path that never points at an existing file.
 */
package com.syvivel.common.utils;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;

/**
 * 文件工具
 */
public class MyFileUtils {

    /**
     * 文件大小转为可读文字,例如 1.5 MB
     * Uses the system formatter, so units and decimals follow the device locale. A negative size
     * is shown as 0.
     */
    public static String getFileSizeName(Context context, long size) {
        return Formatter.formatFileSize(context, Math.max(0, size));
    }

    /**
     * 去掉后缀的文件名
     * Drops the last extension: "song.mp3" gives "song", "a.b.txt" gives "a.b". A name whose only
     * dot is the first character, such as ".nomedia", is kept whole. Null stays null.
     */
    public static String getRealFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int index = fileName.lastIndexOf('.');
        // Using index > 0 rather than >= 0 keeps a leading dot as part of the name, and -1 means
        // there is no dot.
        if (index > 0) {
            return fileName.substring(0, index);
        }
        return fileName;
    }

    /**
     * 得到不重复的文件路径
     * Builds dir/name.suffix; while that file exists, tries dir/name(1).suffix, dir/name(2).suffix
     * and so on. A null or empty suffix gives a name without a dot, and a suffix given with its
     * leading dot is accepted. The directory is created when missing. The file itself is not
     * created.
     */
    public static String getNoRepeatPath(String dir, String name, String suffix) {
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        String ext = "";
        if (!StrUtils.isEmpty(suffix)) {
            // Example: the suffixes "mp3" and ".mp3" both give ".mp3".
            ext = suffix.startsWith(".") ? suffix : "." + suffix;
        }
        File file = new File(dirFile, name + ext);
        int i = 1;
        // Trace: with song.mp3 and song(1).mp3 present, the loop checks song(1).mp3 and then
        // song(2).mp3, and returns dir/song(2).mp3.
        while (file.exists()) {
            file = new File(dirFile, name + "(" + i + ")" + ext);
            i++;
        }
        return file.getPath();
    }
}
