/*
 * Persists one boolean, whether the user agreed to the privacy policy, in shared preferences under
 * a fixed key, using the app-wide context.
 */
package com.fenrivia.chinawisdom.cache;

import com.syvivel.common.base.db.BaseSharedPreferences;
import com.syvivel.common.utils.SystemUtils;

/**
 * 隐私政策同意状态缓存
 *
 * @description 缓存用户是否已同意隐私政策
 *
 */
public class PrivacyPolicyCache extends BaseSharedPreferences {

    private static final String KEY_PRIVACY_CONSENT = "cache_privacy_policy_consent";

    /**
     * 设置用户已同意隐私政策
     */
    public static void setPrivacyConsent(boolean consented) {
        setBoolean(SystemUtils.context, KEY_PRIVACY_CONSENT, consented);
    }

    /**
     * 获取用户是否已同意隐私政策
     *
     * @return true表示已同意，false表示未同意
     */
    public static boolean getPrivacyConsent() {
        return getBoolean(SystemUtils.context, KEY_PRIVACY_CONSENT, false);
    }

    /**
     * 清除隐私政策同意状态
     */
    public static void clearPrivacyConsent() {
        // Stores false rather than deleting the key; since getPrivacyConsent defaults to false, a
        // cleared state reads the same as one that was never set.
        setBoolean(SystemUtils.context, KEY_PRIVACY_CONSENT, false);
    }
}
