/*
 * Persists the state of one recording (status, file name, duration and start time) as JSON under a
 * single preference key. setVoiceRecord overwrites the previous entry, and getVoiceRecord returns
 * null when nothing is stored.
 */
package com.fenrivia.chinawisdom.core.cache;

import com.google.gson.Gson;
import com.syvivel.common.base.db.BaseSharedPreferences;
import com.syvivel.common.utils.SystemUtils;
import com.syvivel.common.utils.xy.XyObjUtils;
import com.zalneto.qhsdr.airecorderk.sdk.RecordState;

/**
 * 录音缓存
 */
public class VoiceRecordCache extends BaseSharedPreferences {
    // 状态 key
    public final static String KEY_VOICE_RECORD = "KEY_VOICE_RECORD";

    /**
     * 设置
     *
     */
    public static void setVoiceRecord(VoiceRecordEntity entity) {
        String str = new Gson().toJson(entity);
        setString(SystemUtils.context, KEY_VOICE_RECORD, str);
    }

    /**
     * 获取
     */
    public static VoiceRecordEntity getVoiceRecord() {
        String str = getString(SystemUtils.context, KEY_VOICE_RECORD, "");
        // The empty default parses to null. Fields absent from stored JSON keep the defaults set
        // in the entity's field initialisers.
        VoiceRecordEntity entity = new Gson().fromJson(str, VoiceRecordEntity.class);
        return XyObjUtils.isNotEmpty(entity) ? entity : null;
    }

    public static class VoiceRecordEntity {
        /**
         * New entities start as IDLE with zero duration and start time.
         */
        public RecordState status = RecordState.IDLE; // 状态
        public String fileName; // 文件名
        public long duration = 0; // 时长
        public long startTime = 0; // 时间
    }
}
