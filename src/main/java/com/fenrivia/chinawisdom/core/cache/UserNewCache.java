/*
 * Persists a single onboarding-step enum as JSON under one preference key, and reads it back with
 * NOT as the fallback when nothing usable is stored.
 */
package com.fenrivia.chinawisdom.core.cache;

import com.google.gson.Gson;
import com.syvivel.common.base.db.BaseSharedPreferences;
import com.syvivel.common.utils.SystemUtils;
import com.syvivel.common.utils.xy.XyObjUtils;

public class UserNewCache extends BaseSharedPreferences {
    // 状态 key
    public final static String KEY_NICKNAME = "KEY_NICKNAME_1";

    /**
     * Gson writes an enum constant as its name in quotes, so renaming a constant orphans stored
     * values.
     */
    public static void setStatus(UserNewEnum isNew) {
        String str = new Gson().toJson(isNew);
        setString(SystemUtils.context, KEY_NICKNAME, str);
    }

    public static UserNewEnum getStatus() {
        String str = getString(SystemUtils.context, KEY_NICKNAME, "");
        UserNewEnum userNewEnum = new Gson().fromJson(str, UserNewEnum.class);
        // An empty stored string parses to null and falls back to NOT.
        return XyObjUtils.isNotEmpty(userNewEnum) ? userNewEnum : UserNewEnum.NOT;
    }

    /**
     * 枚举
     */
    public enum UserNewEnum {
        ADD_DEVICE, // 添加设备
        ADD_DEVICE_SUCCESS, // 设备添加成功
        RECORD, // 开始录音
        // 取个名字
        NICKNAME,
        // 不做操作，默认值
        NOT
    }
}
