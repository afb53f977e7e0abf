/*
 * Launch screen that sets up the logging and system utilities, then routes by stored privacy
 * consent. With consent it opens MainActivity; without it, PrivacyConsentActivity. It then
 * finishes itself, so Back never returns to it.
 */
package com.fenrivia.chinawisdom

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.syvivel.common.utils.ALog
import com.syvivel.common.utils.SystemUtils
import com.fenrivia.chinawisdom.cache.PrivacyPolicyCache
import com.fenrivia.chinawisdom.ui.other.PrivacyConsentActivity
import com.fenrivia.chinawisdom.utils.LocaleHelper

class SplashActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: android.content.Context) {
        super.attachBaseContext(LocaleHelper.attachBaseContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both utilities are initialized before PrivacyPolicyCache is read.
        SystemUtils.init(this)
        ALog.init(this)

        // 检查隐私协议同意状态
        if (PrivacyPolicyCache.getPrivacyConsent()) {
            // 已同意：进入主页
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            // 未同意：显示隐私协议页面
            startActivity(Intent(this, PrivacyConsentActivity::class.java))
        }

        // Finishes right after starting the next screen, so the splash never stays on the back
        // stack.
        finish()
    }
}
