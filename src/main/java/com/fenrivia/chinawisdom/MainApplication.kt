/*
 * Bootstraps the app process: it applies the stored locale, sets up the utility, network and
 * storage config libraries, then starts the SmartVox, WeChat and observer SDKs, and finally hands
 * off to React Native. onCreate runs these steps in a fixed order, and each SDK step catches its
 * own exceptions so a failure is logged and startup continues. Analytics start only once privacy
 * consent exists, either at launch or later through initializeSensorsDataAfterConsent, and a
 * volatile flag keeps it from starting twice. The WeChat API instance is kept in a static field
 * for other code to read.
 */
package com.fenrivia.chinawisdom

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import cl.json.ShareApplication
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.syvivel.common.utils.SystemUtils
import com.syvivel.xyhttp.core.XyHttpUtils
import com.qihoo.smartvox.device.SmartVox
import com.sensorsdata.analytics.android.sdk.SAConfigOptions
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.fenrivia.chinawisdom.bridge.AuthBridgePackage
import com.fenrivia.chinawisdom.bridge.NativeDataObserver
import com.fenrivia.chinawisdom.bridge.NativePageBridgePackage
import com.fenrivia.chinawisdom.bridge.PaymentBridgePackage
import com.fenrivia.chinawisdom.bridge.WechatShareBridgePackage
import com.fenrivia.chinawisdom.cache.PrivacyPolicyCache
import com.fenrivia.chinawisdom.core.config.AppEnv
import com.fenrivia.chinawisdom.core.cos.CosConfigManager
import com.fenrivia.chinawisdom.jsi.JsiModulesPackage
import com.fenrivia.chinawisdom.userdata.UserData
import com.fenrivia.chinawisdom.utils.LocaleHelper
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import timber.log.Timber

class MainApplication : Application(), ReactApplication, ShareApplication {

    /**
     * wxApi can be read from anywhere but is assigned only inside this class. It stays null until
     * initializeWechatSDK runs, and stays null if createWXAPI throws.
     */
    companion object {
        private const val TAG = "MainApplication"
        /**
         * The same ID is passed to both createWXAPI and registerApp, so both calls change
         * together.
         */
        private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID" // 微信 AppID

        // 微信 API 实例
        @Volatile
        @JvmStatic
        var wxApi: IWXAPI? = null
            private set
    }

    // 标记神策数据 SDK 是否已初始化
    @Volatile
    private var isSensorsDataInitialized = false

    /**
     * Supplies the React Native runtime with its native packages, its JS entry module and its
     * engine flags.
     */
    override val reactNativeHost: ReactNativeHost =
        object : DefaultReactNativeHost(this) {
            // The autolinked packages come first, then the five in-app bridge packages. A new
            // native bridge must be added to this list before JS can reach it.
            override fun getPackages(): MutableList<ReactPackage> =
                PackageList(this).packages.apply {
                    // Packages that cannot be autolinked are added manually here
                    add(NativePageBridgePackage())
                    add(AuthBridgePackage())
                    add(PaymentBridgePackage())
                    add(WechatShareBridgePackage())
                    add(JsiModulesPackage())  // 注册 JSI 模块提供者
                }

            override fun getJSMainModuleName(): String = "index"

            // Hard-coded to false, so developer support is off in every build type.
            override fun getUseDeveloperSupport(): Boolean = false

            // Runs on the old architecture with the Hermes JS engine.
            override val isNewArchEnabled: Boolean = false
            override val isHermesEnabled: Boolean = true
        }

    /**
     * Built from reactNativeHost each time the property is read, so both hosts share the same
     * package list and flags.
     */
    override val reactHost: ReactHost
        get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

    /**
     * SystemUtils, XyHttpUtils and CosConfigManager are not wrapped in try, so an exception there
     * aborts onCreate. The later SDK steps only log their failures.
     */
    override fun onCreate() {
        super.onCreate()

        // 设置应用默认语言
        setAppLocaleByPackageName()

        // 初始化工具类与网络库
        SystemUtils.init(this)
        XyHttpUtils.init(this)
        // COS 配置（assets/cos_config.json），环境取自 AppEnv
        CosConfigManager.getInstance().init(this)
        // Must follow init, because it selects which environment block of the loaded config is
        // active.
        CosConfigManager.getInstance().setEnvironment(AppEnv.getCosEnvironmentKey())

        // 初始化 SmartVox SDK
        try {
            SmartVox.init(this)
            Log.d(TAG, "SmartVox SDK 初始化成功")
        } catch (e: Exception) {
            Log.e(TAG, "SmartVox SDK 初始化失败", e)
        }

        // 初始化微信 SDK
        initializeWechatSDK()

        // 初始化 NativeDataObserver
        initializeNativeDataObserver()

        // 检查隐私协议状态，只有用户同意后才初始化神策数据 SDK
        initializeSensorsDataIfConsented()

        // 加载 React Native
        loadReactNative(this)

        // Runs after loadReactNative, and is the last startup step.
        initializeAsyncStorage()
    }

    /**
     * Wraps the base context before onCreate, so the resources resolved by this Application
     * already use the locale chosen by LocaleHelper.
     */
    override protected fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.attachBaseContext(base))
    }

    /**
     * Reapplies the app locale after a system configuration change, so a system language switch
     * does not override it.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)

        // 当系统语言改变时，重新设置应用语言
        setAppLocaleByPackageName()
    }

    /**
     * 更新应用语言
     */
    private fun setAppLocaleByPackageName() {
        LocaleHelper.updateAppLocale(this)
    }

    /**
     * 初始化微信 SDK
     */
    private fun initializeWechatSDK() {
        // Uses createWXAPI with signature checking turned off. wxApi is assigned even when
        // registerApp returns false; that case is only logged.
        try {
            Log.d(TAG, "开始初始化微信SDK，AppID: $WECHAT_APP_ID")

            // 创建微信 API 实例
            wxApi = WXAPIFactory.createWXAPI(applicationContext, WECHAT_APP_ID, false)

            // 注册到微信
            val isRegistered = wxApi?.registerApp(WECHAT_APP_ID) ?: false

            if (isRegistered) {
                Log.d(TAG, "微信SDK初始化成功")
            } else {
                Log.e(TAG, "微信SDK注册失败")
            }
        } catch (e: Exception) {
            Log.e(TAG, "微信SDK初始化异常", e)
        }
    }

    /**
     * 初始化 NativeDataObserver
     */
    private fun initializeNativeDataObserver() {
        try {
            Log.d(TAG, "开始初始化 NativeDataObserver")
            NativeDataObserver.getInstance().initialize(this)
            Log.d(TAG, "NativeDataObserver 初始化成功")
        } catch (e: Exception) {
            Log.e(TAG, "NativeDataObserver 初始化失败", e)
        }
    }

    /**
     * 检查隐私协议状态，如果用户已同意则初始化神策数据 SDK
     * 注意：需要在用户同意隐私协议后才能初始化 SDK
     */
    private fun initializeSensorsDataIfConsented() {
        try {
            // Without consent, the method returns and analytics stay off until
            // initializeSensorsDataAfterConsent is called. An exception while reading consent also
            // leaves them off.
            if (!PrivacyPolicyCache.getPrivacyConsent()) {
                Log.d(TAG, "用户尚未同意隐私协议，跳过神策数据 SDK 初始化")
                return
            }

            doInitializeSensorsData()
        } catch (e: Exception) {
            Log.e(TAG, "检查隐私协议状态失败", e)
        }
    }

    /**
     * 执行神策数据 SDK 初始化
     */
    private fun doInitializeSensorsData() {
        // The flag is set only after startWithConfigOptions returns. A start that threw can
        // therefore be retried, while calls made after a successful start do nothing.
        if (isSensorsDataInitialized) {
            Log.d(TAG, "神策数据 SDK 已初始化，跳过重复初始化")
            return
        }

        try {
            val sageUrl = "https://api.analytics.example/domestic/tracking/api/app/sa"
            // Turns off the analytics SDK's own logging.
            val saConfigOptions = SAConfigOptions(sageUrl).enableLog(false)
            // 全埋点事件类型配置
            saConfigOptions.setAutoTrackEventType(1)
            // 初始化神策数据
            SensorsDataAPI.startWithConfigOptions(this, saConfigOptions)

            isSensorsDataInitialized = true
            Log.d(TAG, "神策数据 SDK 初始化成功")
        } catch (e: Exception) {
            Log.e(TAG, "神策数据 SDK 初始化失败", e)
        }
    }

    /**
     * 在用户同意隐私协议后调用此方法初始化神策数据 SDK
     * 此方法应该由用户同意隐私协议的流程调用
     */
    fun initializeSensorsDataAfterConsent() {
        // Public entry point for the consent flow. It goes straight to the guarded initializer, so
        // calling it after startup has already started analytics does nothing.
        Log.d(TAG, "用户同意隐私协议，开始延迟初始化神策数据 SDK")
        doInitializeSensorsData()
    }


    /**
     * Sets up the UserData singleton with the application context. A failure is logged through
     * Timber and is not rethrown.
     */
    private fun initializeAsyncStorage() {
        try {
            // Initialize the UserData singleton with the application context
            UserData.initialize(this)
            Timber.i("AsyncStorage utilities ready (instance-based)" )
        } catch (e: Exception) {
            Timber.e(e, "Failed to initialize UserData")
        }
    }

    /**
     * The FileProvider authority returned to the share library for building shareable file URIs.
     */
    override fun getFileProviderAuthority(): String {
        return "com.fenrivia.chinawisdom.fileprovider"
    }
}
