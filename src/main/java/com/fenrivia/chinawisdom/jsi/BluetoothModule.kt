/*
 * Bridges a Bluetooth recorder SDK to React Native. JavaScript calls the @ReactMethod functions;
 * simple results settle the passed Promise, and anything that happens later arrives as named
 * events sent through sendEvent. Permission and adapter checks come before scan, connect, bind and
 * file sync. Each connect path caches the DeviceSession, mirrors it into Ble3Info and routes SDK
 * events through forwardEventToRN. Recording chunks go to JavaScript as base64 Opus; between
 * startASR and stopASR they are instead decoded, denoised to mono, cut into 1280-byte PCM frames
 * and sent to the chosen recognizer module. Pending promises, progress throttling and the ASR
 * fields are shared mutable state on this one instance.
 */
package com.fenrivia.chinawisdom.jsi

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.aiview.sound_record.recorder.opus.OpusManager
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.syvivel.common.utils.ToastUtils
import com.fenrivia.chinawisdom.ble3.Ble3Info
import com.qihoo.smartvox.device.DeviceBindManager
import com.qihoo.smartvox.device.OnDeviceScanListener
import com.zalneto.qhsdr.airecorderk.manager.BleWriteFileManager
import com.zalneto.qhsdr.airecorderk.service.device.DeviceEvent
import com.zalneto.qhsdr.airecorderk.service.scan.ScanDevice
import com.zalneto.qhsdr.airecorderk.service.wifi.RecorderServiceBridge
import com.zalneto.qhsdr.core.AilyDenoiser
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Bluetooth Module for React Native
 *
 * Exposes SDK device features to JavaScript via ReactMethod:
 * 1. Scan devices (startScan)
 * 2. Stop scan (stopScan)
 * 3. Connect device (connect by device serial number)
 * 4. Bind device (bindDevice after connection)
 * 5. Request sync file (requestFileTransfer)
 * 6. Monitor device events (startEventListener/stopEventListener)
 * 7. Get partial file info (getBlePartialFilePath) - Retrieve saved partial file from BleWriteFileManager
 */
@ReactModule(name = "BluetoothModule")
class BluetoothModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    ActivityEventListener {

    /**
     * Request codes that tag the two system flows this module starts. REQUEST_ENABLE_BT is matched
     * in onActivityResult and REQUEST_BLUETOOTH_PERMISSIONS in handlePermissionResult, so each
     * must stay distinct from any other request code the host Activity uses.
     */
    companion object {
        private const val REQUEST_ENABLE_BT = 1001
        private const val REQUEST_BLUETOOTH_PERMISSIONS = 1009
    }

    override fun getName(): String = "BluetoothModule"

    /**
     * Registering at construction is what lets onActivityResult receive the result of the
     * enable-Bluetooth dialog that requestEnableBluetooth starts later; without it the parked
     * promise would never settle.
     */
    init {
        //注册Activity事件监听器
        reactContext.addActivityEventListener(this)
    }

    /**
     * 等待系统蓝牙开启弹窗结果的 promise
     */
    private var pendingEnableBluetoothPromise: Promise? = null

    /**
     * 等待系统权限请求结果的 promise
     */
    private var pendingPermissionPromise: Promise? = null

    // ==================== ActivityEventListener ====================

    override fun onNewIntent(intent: Intent) {
    }

    /**
     * requestEnableBluetooth() 系统弹窗回调
     * 将用户的选择结果返回给前端
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the enable-Bluetooth request is handled, and only while a promise is waiting, so
        // other request codes and repeated callbacks are ignored. success is always true here,
        // even when the user declines; the choice is carried in userEnabled. For example,
        // RESULT_CANCELED gives userEnabled=false.
        if (requestCode == REQUEST_ENABLE_BT && pendingEnableBluetoothPromise != null) {
            val userAllowed = resultCode == Activity.RESULT_OK
            android.util.Log.d("BluetoothModule", "[BT] 用户响应蓝牙弹窗: ${if (userAllowed) "同意" else "拒绝"}")

            // 立即 resolve promise，通知前端结果
            pendingEnableBluetoothPromise?.let { promise ->
                val responseData = Arguments.createMap().apply {
                    putBoolean("success", true)
                    putBoolean("alreadyEnabled", false)
                    putBoolean("userEnabled", userAllowed)
                }
                promise.resolve(responseData)
            }
            // Cleared after resolving so that a later result with the same code cannot touch an
            // already settled promise, and so that requestEnableBluetooth can start a fresh wait.
            pendingEnableBluetoothPromise = null
        }
    }

    @ReactMethod
    fun isBluetoothEnabled(promise: Promise) {
        try {
            // Prefers the adapter from the system BluetoothManager and falls back to
            // BluetoothAdapter.getDefaultAdapter(). A device without Bluetooth yields a null
            // adapter, which the null-safe comparison turns into enabled=false.
            val bluetoothManager = reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager
            val bluetoothAdapter = bluetoothManager?.adapter ?: android.bluetooth.BluetoothAdapter.getDefaultAdapter()
            val enabled = bluetoothAdapter?.isEnabled == true
            android.util.Log.d("BluetoothModule", "[BT] isBluetoothEnabled: $enabled (adapter=${bluetoothAdapter != null})")
            promise.resolve(Arguments.createMap().apply {
                putBoolean("enabled", enabled)
            })
        } catch (e: Exception) {
            // Errors are reported as enabled=false through resolve, never through reject, so
            // JavaScript callers only ever read one field.
            android.util.Log.e("BluetoothModule", "[BT] isBluetoothEnabled error: ${e.message}", e)
            promise.resolve(Arguments.createMap().apply {
                putBoolean("enabled", false)
            })
        }
    }

    /**
     * 获取蓝牙适配器状态（用于诊断蓝牙开关状态）
     * @return 状态值
     *   - 2 (无蓝牙适配器)
     *   - 4 (蓝牙已关闭)
     *   - 5 (蓝牙已开启)
     *   - 0 (获取状态出错)
     */
    @ReactMethod
    fun getBluetoothState(promise: Promise) {
        try {
            val bluetoothManager = reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager
            val bluetoothAdapter = bluetoothManager?.adapter ?: android.bluetooth.BluetoothAdapter.getDefaultAdapter()

            // Maps the adapter to a state code, checked in order: no adapter gives 2, an adapter
            // that is not on gives 4, otherwise 5; the catch below reports 0. A radio that is
            // still turning on reports isEnabled false and therefore 4.
            val state = when {
                bluetoothAdapter == null -> 2
                !bluetoothAdapter.isEnabled -> 4
                else -> 5
            }

            android.util.Log.d("BluetoothModule", "[BT] getBluetoothState: $state")
            promise.resolve(Arguments.createMap().apply {
                putInt("state", state)
            })
        } catch (e: Exception) {
            android.util.Log.e("BluetoothModule", "[BT] getBluetoothState error: ${e.message}", e)
            promise.resolve(Arguments.createMap().apply {
                putInt("state", 0)
            })
        }
    }

    /**
     * 打开蓝牙设置页面
     */
    @ReactMethod
    fun openBluetoothSettings(promise: Promise) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because the settings activity is started from the
            // application context rather than from an Activity.
            val intent = Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(intent)
            android.util.Log.d("BluetoothModule", "[BT] openBluetoothSettings: success")
            promise.resolve(Arguments.createMap().apply {
                putBoolean("success", true)
            })
        } catch (e: Exception) {
            android.util.Log.e("BluetoothModule", "[BT] openBluetoothSettings error: ${e.message}", e)
            // 尝试打开通用设置
            try {
                // Fallback when the Bluetooth settings screen cannot be started, for example when
                // no activity handles that intent. The general settings page is opened instead,
                // and only when both attempts fail does the promise report success=false.
                val intent = Intent(android.provider.Settings.ACTION_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                reactContext.startActivity(intent)
                promise.resolve(Arguments.createMap().apply {
                    putBoolean("success", true)
                })
            } catch (e2: Exception) {
                promise.resolve(Arguments.createMap().apply {
                    putBoolean("success", false)
                })
            }
        }
    }

    /**
     * 请求开启系统蓝牙
     * 
     * 【显式调用】主动发起系统蓝牙开启请求
     * - 如果蓝牙已开启，立即返回成功
     * - 如果蓝牙已关闭，弹出系统授权弹窗
     * - 无需依赖 BroadcastReceiver 触发
     * 
     * 【返回参数】
     * - userEnabled: true=用户同意开启蓝牙, false=用户拒绝
     */
    @ReactMethod
    fun requestEnableBluetooth(promise: Promise) {
        android.util.Log.d("BluetoothModule", "[BT] requestEnableBluetooth 开始")

        try {
            val bluetoothManager = reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager
            val bluetoothAdapter = bluetoothManager?.adapter ?: android.bluetooth.BluetoothAdapter.getDefaultAdapter()

            // There are three outcomes. No adapter resolves success=false with an error string. An
            // adapter that is already on resolves at once with alreadyEnabled=true. Otherwise the
            // system dialog, or the settings page, is shown.
            if (bluetoothAdapter == null) {
                android.util.Log.e("BluetoothModule", "[BT] requestEnableBluetooth: BluetoothAdapter 不可用")
                promise.resolve(Arguments.createMap().apply {
                    putBoolean("success", false)
                    putString("error", "Bluetooth not supported")
                })
                return
            }

            if (bluetoothAdapter.isEnabled) {
                android.util.Log.d("BluetoothModule", "[BT] requestEnableBluetooth: 蓝牙已开启")
                promise.resolve(Arguments.createMap().apply {
                    putBoolean("success", true)
                    putBoolean("alreadyEnabled", true)
                })
                return
            }

            // ✅ 直接弹出系统蓝牙开启弹窗
            // 获取当前 Activity，如果不存在则打开蓝牙设置页面
            val currentActivity = reactContext.currentActivity
            // The enable dialog needs an Activity for startActivityForResult. The promise is
            // parked in pendingEnableBluetoothPromise before the intent starts and is settled
            // later by onActivityResult. Only one request is tracked, so a second call while the
            // dialog is open replaces the stored promise.
            if (currentActivity != null) {
                pendingEnableBluetoothPromise = promise

                val enableBtIntent = Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE)
                currentActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)

                android.util.Log.d("BluetoothModule", "[BT] requestEnableBluetooth: 已发起系统蓝牙开启请求，等待用户响应...")
            } else {
                // Without a foreground Activity no result can come back, so the settings page is
                // opened and the promise resolves immediately with openedSettings=true. JavaScript
                // has to query the adapter again afterwards to learn whether Bluetooth was turned
                // on.
                android.util.Log.w("BluetoothModule", "[BT] requestEnableBluetooth: Activity 不可用，回退到设置页面")
                val intent = Intent("android.settings.BLUETOOTH_SETTINGS").apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                reactContext.startActivity(intent)

                promise.resolve(Arguments.createMap().apply {
                    putBoolean("success", true)
                    putBoolean("alreadyEnabled", false)
                    putBoolean("openedSettings", true)
                })
            }

        } catch (e: Exception) {
            android.util.Log.e("BluetoothModule", "[BT] requestEnableBluetooth error: ${e.message}", e)
            // Failures resolve with success=false and the exception message instead of rejecting,
            // matching the other adapter helpers in this module.
            promise.resolve(Arguments.createMap().apply {
                putBoolean("success", false)
                putString("error", e.message)
            })
        }
    }

    /**
     * 检查蓝牙权限状态（用于开机自检，不触发系统弹窗）
     * 返回权限是否已授予
     */
    @ReactMethod
    fun checkBluetoothPermissions(promise: Promise) {
        android.util.Log.d("BluetoothModule", "[BT] checkBluetoothPermissions 开始")

        try {
            // Only reads permission state, so no dialog ever appears. needsRequest is simply the
            // negation of hasPermission, and a failure answers as if permission were missing.
            val hasPermissions = hasBluetoothPermissions()
            android.util.Log.d("BluetoothModule", "[BT] checkBluetoothPermissions: hasPermissions=$hasPermissions")

            promise.resolve(Arguments.createMap().apply {
                putBoolean("hasPermission", hasPermissions)
                putBoolean("needsRequest", !hasPermissions)
            })
        } catch (e: Exception) {
            android.util.Log.e("BluetoothModule", "[BT] checkBluetoothPermissions error: ${e.message}", e)
            promise.resolve(Arguments.createMap().apply {
                putBoolean("hasPermission", false)
                putBoolean("needsRequest", true)
            })
        }
    }

    /**
     * 请求蓝牙权限（无自定义弹框，直接调用系统权限请求）
     * 用于用户主动点击"开启蓝牙"按钮
     */
    @ReactMethod
    fun requestBluetoothPermissionsWithDialog(promise: Promise) {
        android.util.Log.d("BluetoothModule", "[BT] requestBluetoothPermissionsWithDialog 开始（无自定义弹窗）")

        try {
            // Permissions that are already granted resolve immediately with alreadyGranted=true,
            // so the system dialog is not shown.
            if (hasBluetoothPermissions()) {
                android.util.Log.d("BluetoothModule", "[BT] 蓝牙权限已授予")
                promise.resolve(Arguments.createMap().apply {
                    putBoolean("success", true)
                    putBoolean("alreadyGranted", true)
                })
                return
            }

            // ✅ 权限未授予，直接请求系统权限（无自定义弹框）
            val currentActivity = reactContext.currentActivity
            // ActivityCompat.requestPermissions needs an Activity, so without one the call
            // resolves with an error instead of waiting.
            if (currentActivity == null) {
                android.util.Log.e("BluetoothModule", "[BT] Activity 不可用")
                promise.resolve(Arguments.createMap().apply {
                    putBoolean("success", false)
                    putString("error", "Activity not available")
                })
                return
            }

            // The promise is stored before the request so that handlePermissionResult can settle
            // it. The system answer reaches this module only if the host Activity passes its
            // permission result on to that method.
            pendingPermissionPromise = promise
            android.util.Log.d("BluetoothModule", "[BT] 直接请求系统权限")
            requestBluetoothPermissionsInternal(currentActivity)

        } catch (e: Exception) {
            android.util.Log.e("BluetoothModule", "[BT] requestBluetoothPermissionsWithDialog error: ${e.message}", e)
            promise.resolve(Arguments.createMap().apply {
                putBoolean("success", false)
                putString("error", e.message)
            })
        }
    }

    /**
     * 检查蓝牙权限是否已授予
     */
    private fun hasBluetoothPermissions(): Boolean {
        // Runtime Bluetooth permissions exist from API 31 (Build.VERSION_CODES.S). On older
        // releases the Bluetooth permissions are granted at install time, so this part counts as
        // granted there.
        val hasBluetooth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+
            ContextCompat.checkSelfPermission(reactContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(reactContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        } else {
            // Android 12 以下：蓝牙权限在安装时自动授予，无需动态申请
            true
        }

        // Android 12+ 只检查蓝牙权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 the answer depends on BLUETOOTH_CONNECT and BLUETOOTH_SCAN alone;
            // location is not consulted.
            return hasBluetooth
        }

        // 定位权限（Android 12 以下需要）
        val hasLocation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 使用 ACCESS_FINE_LOCATION
            ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        } else {
            // Android 10 以下使用 ACCESS_COARSE_LOCATION
            ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }

        // Below API 31 both parts must hold. Since hasBluetooth is always true there, the answer
        // equals the location check: fine location on API 29 and 30, coarse location below API 29.
        // For example, an API 30 phone with only coarse location granted returns false.
        return hasBluetooth && hasLocation
    }

    /**
     * 请求蓝牙权限（通过系统弹窗）
     */
    private fun requestBluetoothPermissionsInternal(activity: Activity) {
        // Builds the same permission set that hasBluetoothPermissions checks, so granting it makes
        // that check pass: two Bluetooth permissions from API 31, otherwise one location
        // permission chosen by API level.
        val permissions = mutableListOf<String>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            permissions.add(Manifest.permission.BLUETOOTH_SCAN)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10-11：需要 ACCESS_FINE_LOCATION
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            // Android 10 以下
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        if (permissions.isEmpty()) {
            // 不需要动态请求权限
            android.util.Log.d("BluetoothModule", "[BT] 不需要动态请求权限")
            pendingPermissionPromise?.resolve(Arguments.createMap().apply {
                putBoolean("success", true)
                putBoolean("alreadyGranted", true)
            })
            pendingPermissionPromise = null
            return
        }

        // The dialog result goes to the Activity under REQUEST_BLUETOOTH_PERMISSIONS and must be
        // passed on to handlePermissionResult; nothing else in this module resolves the pending
        // promise.
        ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), REQUEST_BLUETOOTH_PERMISSIONS)
    }

    /**
     * 处理权限请求结果（由外部 Activity 调用）
     */
    fun handlePermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results for other request codes are ignored, as are results that arrive when no request
        // from this module is waiting.
        if (requestCode == REQUEST_BLUETOOTH_PERMISSIONS && pendingPermissionPromise != null) {
            // An empty grantResults array, which the system delivers when the request is
            // interrupted, counts as denied; otherwise every entry must be PERMISSION_GRANTED. For
            // example, CONNECT granted and SCAN denied gives [0, -1], so allGranted is false.
            val allGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

            android.util.Log.d("BluetoothModule", "[BT] 权限请求结果: allGranted=$allGranted")

            if (allGranted) {
                //权限授予成功，直接 resolve
                pendingPermissionPromise?.resolve(Arguments.createMap().apply {
                    putBoolean("success", true)
                    putBoolean("userGranted", true)
                })
            } else {
                //权限拒绝，显示 Toast
                reactContext.currentActivity?.let { activity ->
                    activity.runOnUiThread {
                        // The toast is posted through runOnUiThread on the current Activity. With
                        // no current Activity no toast appears, but the promise below is still
                        // resolved with permissionDenied=true.
                        ToastUtils.showToast(
                            activity,
                            activity.getString(com.fenrivia.chinawisdom.R.string.bluetooth_checker_permission_denied_toast)
                        )
                    }
                }
                //权限拒绝，resolve false
                pendingPermissionPromise?.resolve(Arguments.createMap().apply {
                    putBoolean("success", false)
                    putBoolean("permissionDenied", true)
                })
            }

            // Reset in both branches so the next requestBluetoothPermissionsWithDialog call starts
            // a fresh wait.
            pendingPermissionPromise = null
        }
    }

    // ==================== 功能一：扫描设备 ====================

    /**
     * 开始扫描设备
     * 使用 SDK DeviceBindManager.scanDevice() 进行蓝牙扫描
     *
     * @param timeoutMs 扫描超时时间（毫秒）
     *                   onDeviceFound: 发现设备时回调
     *                   onTimeout: 扫描超时时回调
     */
    @ReactMethod
    fun startScan(timeoutMs: Double, promise: Promise) {
        android.util.Log.d("BluetoothModule", "[BT] ========== startScan 开始 ==========")
        android.util.Log.d("BluetoothModule", "[BT] timeoutMs: $timeoutMs")

        try {
            android.util.Log.d("BluetoothModule", "[BT] 调用 DeviceBindManager.scanDevice...")

            // scanDevice only starts the scan, and the promise resolves as soon as the call
            // returns; results reach JavaScript later as events. Each onDeviceFound delivers a
            // whole list and becomes one BluetoothDeviceFound event holding a devices array.
            // onTimeout sends BluetoothScanTimeout with no body. The JavaScript number arrives as
            // a Double and toLong truncates it, so 5000.7 becomes 5000 ms.
            DeviceBindManager.scanDevice(
                object : OnDeviceScanListener {
                    /**
                     * 扫描到一个可绑定设备时回调
                     */
                    override fun onDeviceFound(devices: List<ScanDevice>) {
                        android.util.Log.d("BluetoothModule", "[BT] ✅ onDeviceFound 回调, 设备数量: ${devices.size}")

                        // Built fresh in each callback, so each event carries only the devices
                        // reported by that callback.
                        val deviceArray = Arguments.createArray()

                        devices.forEach { device ->
                            android.util.Log.d("BluetoothModule", "[BT] 发现设备: sn=${device.descriptor.serialNumber}, name=${device.descriptor.name}, rssi=${device.rssi}")

                            // Missing values get fallbacks so JavaScript always sees every key:
                            // the name falls back to the serial number, the address to an empty
                            // string and rssi to -100. For example, a device reporting a null name
                            // and null rssi is sent with deviceName equal to its deviceSn and rssi
                            // -100.
                            val deviceMap = Arguments.createMap().apply {
                                putString("deviceSn", device.descriptor.serialNumber)
                                putString("deviceName", device.descriptor.name ?: device.descriptor.serialNumber)
                                putString("macAddress", device.descriptor.address ?: "") // MAC 地址
                                putInt("rssi", device.rssi ?: -100)
                                putInt("color", device.descriptor.color)
                            }
                            deviceArray.pushMap(deviceMap)
                        }

                        android.util.Log.d("BluetoothModule", "[BT] 发送 BluetoothDeviceFound 事件")
                        // 通过事件发送到 JS 层
                        sendEvent("BluetoothDeviceFound", Arguments.createMap().apply {
                            putArray("devices", deviceArray)
                        })
                    }

                    /**
                     * 扫描超时时回调
                     */
                    override fun onTimeout() {
                        android.util.Log.d("BluetoothModule", "[BT] ⏱️ onTimeout 回调 - 扫描超时")
                        sendEvent("BluetoothScanTimeout", null)
                    }
                },
                timeoutMs.toLong()
            )

            android.util.Log.d("BluetoothModule", "[BT] DeviceBindManager.scanDevice 调用成功")

            promise.resolve(Arguments.createMap().apply {
                putBoolean("success", true)
            })

            android.util.Log.d("BluetoothModule", "[BT] ========== startScan 完成 ==========")
        } catch (e: Exception) {
            android.util.Log.e("BluetoothModule", "[BT] ❌ startScan 异常: ${e.message}", e)
            e.printStackTrace()
            // A rejection happens only when scanDevice throws synchronously; it uses the code
            // SCAN_ERROR.
            promise.reject("SCAN_ERROR", e.message, e)
        }
    }

    /**
     * 停止扫描
     */
    @ReactMethod
    fun stopScan(promise: Promise) {
        try {
            // 这里不做额外操作
            promise.resolve(Arguments.createMap().apply {
                putBoolean("success", true)
            })
        } catch (e: Exception) {
            promise.reject("STOP_SCAN_ERROR", e.message, e)
        }
    }

    // ==================== 功能二：连接设备 ====================

    /**
     * 连接设备（蓝牙连接）
     * 调用 DeviceBindManager.connectDevice() 发起蓝牙连接
     *
     * @param deviceSn 设备序列号
     * @param token 用户 token（绑定设备需要）
     */
    @ReactMethod
    fun connect(deviceSn: String, token: String?, promise: Promise) {
        android.util.Log.d("BluetoothModule", "[BT] ========== connect 开始 ==========")
        android.util.Log.d("BluetoothModule", "[BT] deviceSn: $deviceSn")
        // Only whether a token was given is logged, never the token itself.
        android.util.Log.d("BluetoothModule", "[BT] token: ${if (!token.isNullOrEmpty()) "已提供" else "空"}")

        try {
            // ✅ 检查缓存的设备连接
            val cachedSession = findCachedSession(deviceSn)
            // findCachedSession looks in the recorder service first and then in the local map. As
            // a side effect it re-caches the session and may write it into DeviceBindManager's
            // connectedSession field. The fast path needs a session and
            // DeviceBindManager.isConnected true; that flag takes no serial number, so it
            // describes the SDK's single connection.
            if (cachedSession != null && DeviceBindManager.isConnected) {
                android.util.Log.d("BluetoothModule", "[BT] ⚡ 设备已在缓存中，快速重连: $deviceSn")

                // ✅ 重要：确保 session 被设置到 SDK 内部
                // 使用反射确保 connectedSession 被设置
                try {
                    // Reflection writes the private connectedSession field, with the
                    // DeviceBindManager object itself as the receiver. A renamed field throws
                    // NoSuchFieldException, which the catch below turns into a fallback to a full
                    // connect.
                    if (DeviceBindManager.connectedSession() == null) {
                        android.util.Log.d("BluetoothModule", "[BT] ⚠️ connectedSession 为 null，重新设置")
                        // 如果 session 为 null，尝试重新设置
                        val connectedSessionField = DeviceBindManager::class.java.getDeclaredField("connectedSession")
                        connectedSessionField.isAccessible = true
                        connectedSessionField.set(DeviceBindManager, cachedSession)
                    }

                    // 重新启动事件监听（确保 SDK 内部 session 正确）
                    DeviceBindManager.startListeningToEvents(cachedSession) { event ->
                        forwardEventToRN(event, cachedSession.serialNumber)
                    }

                    // 发送连接成功事件
                    val connectEventData = Arguments.createMap().apply {
                        // The fast path emits a synthetic CONNECTION_STATE_CHANGED device event
                        // with state 2 as well as BluetoothConnectionChanged, so listeners on
                        // either event see the reconnect. The full path below emits
                        // BluetoothConnectionChanged and the initial record state instead.
                        putString("eventType", "CONNECTION_STATE_CHANGED")
                        putString("deviceSn", cachedSession.serialNumber)
                        putInt("state", 2)  // CONNECTED
                    }

                    sendEvent("BluetoothDeviceEvent", connectEventData)

                    sendEvent("BluetoothConnectionChanged", Arguments.createMap().apply {
                        putString("status", "connected")
                        putString("deviceSn", cachedSession.serialNumber)
                    })

                    promise.resolve(Arguments.createMap().apply {
                        putBoolean("success", true)
                        putString("deviceSn", cachedSession.serialNumber)
                        putString("macAddress", cachedSession.device.address)
                    })

                    android.util.Log.d("BluetoothModule", "[BT] ⚡ 快速重连成功 ==========")
                    return
                } catch (e: Exception) {
                    // Any failure in the fast path drops the cached entry and falls through to the
                    // normal connectDevice call, which then settles the promise.
                    android.util.Log.w("BluetoothModule", "[BT] ⚠️ 缓存重连失败，回退到 SDK 重连: ${e.message}")
                    // 清除无效缓存，继续正常流程
                    clearDeviceCache(deviceSn)
                }
            } else if (cachedSession != null) {
                // 缓存存在但设备未连接，清除缓存
                android.util.Log.d("BluetoothModule", "[BT] 缓存存在但设备未连接，清除缓存")
                // A cached session is dropped from connectedDevices and deviceCacheTimestamps
                // while DeviceBindManager reports no connection, and a normal connect follows.
                // Ble3Info keeps what findCachedSession wrote.
                clearDeviceCache(deviceSn)
            }

            // ✅ 缓存的 session 不存在或连接失败，调用 SDK 连接新设备
            android.util.Log.d("BluetoothModule", "[BT] 调用 DeviceBindManager.connectDevice...")

            // 调用同步调用 + 回调的方式
            DeviceBindManager.connectDevice(deviceSn, token ?: "", { session ->
                android.util.Log.d("BluetoothModule", "[BT] ✅ onSuccess 回调触发")
                android.util.Log.d("BluetoothModule", "[BT] session.serialNumber: ${session.serialNumber}")

                // ✅ 缓存 session
                cacheDeviceSession(session)

                // ✅ 立即启动事件监听器（确保不遗漏任何事件）
                android.util.Log.d("BluetoothModule", "[BT] 📡 立即启动事件监听器...")
                // The listener is registered right after caching, before the record-state query
                // and before the promise resolves, so events raised during setup reach
                // forwardEventToRN tagged with this serial number.
                DeviceBindManager.startListeningToEvents(session) { event ->
                    forwardEventToRN(event, session.serialNumber)
                }

                // 查询设备当前录音状态，发送给前端
                try {
                    // Replays the SDK's last known record state as a NotifyRecordState event, so
                    // JavaScript can show the current state without waiting for a device report.
                    // Names map to codes with the same table forwardEventToRN uses: RECORDING 1,
                    // PAUSED 2, anything else 0. A failure here is logged and does not stop the
                    // connect.
                    val lastState = session.lastRecordState()
                    if (lastState != null && lastState.state != null) {
                        val stateName = lastState.state?.name ?: "UNKNOWN"
                        val stateCode = when (stateName) {
                            "RECORDING" -> 1
                            "PAUSED" -> 2
                            else -> 0
                        }
                        val lastFileName = lastState.fileName ?: ""
                        android.util.Log.d("BluetoothModule", "[BT] 📥📥📥 从 SDK 缓存获取初始录音状态: state=$stateName, duration=${lastState.duration}, fileName=$lastFileName")
                        sendEvent("BluetoothDeviceEvent", Arguments.createMap().apply {
                            putString("eventType", "NotifyRecordState")
                            putString("deviceSn", session.serialNumber)
                            putString("recordState", stateName)
                            putInt("recordStateCode", stateCode)
                            putString("fileName", lastFileName)
                            putInt("duration", lastState.duration)
                        })
                    } else {
                        android.util.Log.d("BluetoothModule", "[BT] 📥 没有缓存的录音状态")
                    }
                } catch (e: Exception) {
                    android.util.Log.e("BluetoothModule", "[BT] ❌ 获取 lastRecordState 失败: ${e.message}", e)
                }

                // 发送连接成功事件到 JS 层
                sendEvent("BluetoothConnectionChanged", Arguments.createMap().apply {
                    putString("status", "connected")
                    putString("deviceSn", session.serialNumber)
                })

                // The promise resolves inside the SDK success callback, so the JavaScript await
                // ends only after the listener is running and both events have been sent.
                promise.resolve(Arguments.createMap().apply {
                    putBoolean("success", true)
                    putString("deviceSn", session.serialNumber)
                    putString("macAddress", session.device.address)
                })
                android.util.Log.d("BluetoothModule", "[BT] ========== connect 完成 ==========")
            }, { code, message ->
                android.util.Log.e("BluetoothModule", "[BT] ❌ onError 回调触发")
                android.util.Log.e("BluetoothModule", "[BT] code: $code, message: $message")

                // 发送连接失败事件到 JS 层
                sendEvent("BluetoothConnectionChanged", Arguments.createMap().apply {
                    putString("status", "error")
                    putString("deviceSn", deviceSn)
                    putString("error", message)
                })

                // The failure reaches JavaScript twice: as a BluetoothConnectionChanged event with
                // status error, and as a CONNECT_ERROR rejection whose message embeds the SDK
                // code. For example, code 5 with message msg becomes "[5] msg".
                promise.reject("CONNECT_ERROR", "[$code] $message")
                android.util.Log.d("BluetoothModule", "[BT] ========== connect 完成 ==========")
            })

            // connectDevice returns before either callback runs; the promise stays pending until
            // one of them fires.
            android.util.Log.d("BluetoothModule", "[BT] DeviceBindManager.connectDevice 调用已返回，等待回调...")

        } catch (e: Exception) {
            android.util.Log.e("BluetoothModule", "[BT] ❌ connect 异常: ${e.message}", e)
            // Only exceptions thrown synchronously by the code above land here; callback outcomes
            // are handled inside the lambdas.
            promise.reject("CONNECT_ERROR", e.message, e)
        }
    }

    /**
     * 通过 MAC 地址直接连接设备（无需扫描）
     *
     * 直接通过 MAC 地址连接，跳过扫描步骤
     *
     * @param deviceSn 设备序列号
     * @param macAddress 设备 MAC 地址
     * @param token 用户 token（绑定设备需要）
     */
    @ReactMethod
    fun connectByAddress(deviceSn: String, macAddress: String, token: String?, promise: Promise) {
        android.util.Log.d("BluetoothModule", "[BT] ========== connectByAddress 开始 ==========")
        android.util.Log.d("BluetoothModule", "[BT] deviceSn: $deviceSn, macAddress: $macAddress")

        try {
            // 验证 MAC 地址格式
            if (!android.bluetooth.BluetoothAdapter.checkBluetoothAddress(macAddress)) {
                // checkBluetoothAddress accepts only the upper-case colon-separated form, such as
                // 00:11:22:AA:BB:CC. Lower-case letters fail and are rejected with INVALID_ADDRESS
                // before any Bluetooth work starts.
                android.util.Log.e("BluetoothModule", "[BT] ❌ 无效的 MAC 地址格式: $macAddress")
                promise.reject("INVALID_ADDRESS", "Invalid MAC address format: $macAddress")
                return
            }

            // Only the default adapter is used here, unlike the BluetoothManager lookup in the
            // helpers above. A null adapter rejects with BT_UNAVAILABLE and returns from
            // connectByAddress through the run block.
            val adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter()
                ?: run {
                    android.util.Log.e("BluetoothModule", "[BT] ❌ BluetoothAdapter 不可用")
                    promise.reject("BT_UNAVAILABLE", "BluetoothAdapter not available")
                    return
                }

            android.util.Log.d("BluetoothModule", "[BT] ⚡ 使用 MAC 直连: $macAddress")

            // 创建设备描述符
            val device = adapter.getRemoteDevice(macAddress)
            // The descriptor is built locally instead of coming from a scan. Its arguments are the
            // address, the system-cached name or else the serial number, the serial number, then
            // an empty string, null and 0. Reading device.name can throw SecurityException when
            // BLUETOOTH_CONNECT is missing on API 31 and above; that surfaces as CONNECT_ERROR.
            val deviceDescriptor = com.zalneto.qhsdr.airecorderk.service.device.DeviceDescriptor(
                macAddress,
                device.name ?: deviceSn,
                deviceSn,
                "",
                null,
                0
            )

            // ✅ 获取或创建 DeviceSession
            val recorderService = com.zalneto.qhsdr.airecorderk.service.wifi.RecorderServiceBridge.currentService()
            // Sessions belong to the recorder service reached through RecorderServiceBridge. When
            // it is not running the call rejects with SERVICE_UNAVAILABLE and nothing is cached.
            if (recorderService == null) {
                android.util.Log.e("BluetoothModule", "[BT] ❌ RecorderService 不可用")
                promise.reject("SERVICE_UNAVAILABLE", "RecorderService not available")
                return
            }

            // 获取或创建 session
            val session = recorderService.getOrCreateSession(deviceDescriptor)
            // The session from getOrCreateSession is cached and its event listener registered
            // before session.connect() is called, so events raised while connecting are already
            // forwarded to JavaScript.
            android.util.Log.d("BluetoothModule", "[BT] ✅ Session 已创建: ${session.serialNumber}")

            // ✅ 缓存 session
            cacheDeviceSession(session)

            // ✅ 立即启动事件监听器（确保不遗漏任何事件）
            DeviceBindManager.startListeningToEvents(session) { event ->
                forwardEventToRN(event, session.serialNumber)
            }

            // ✅ 直接调用 DeviceSession.connect() 通过 MAC 地址连接
            session.connect()
            // session.connect() only sends the request. Completion is observed through the
            // session's connectionState flow in the coroutine below, so connectByAddress itself
            // returns before the device is ready.
            android.util.Log.d("BluetoothModule", "[BT] 📡 连接请求已发送，等待回调...")

            // ✅ 异步等待连接成功并返回结果
            scope.launch {
                // first suspends until connectionState emits READY or DISCONNECTED and takes that
                // value, skipping any other states. The coroutine runs in scope on the main
                // dispatcher, and the promise stays pending until one of the two states is seen.
                val state = session.connectionState.first {
                    it == com.zalneto.qhsdr.airecorderk.service.device.ConnectionState.READY ||
                        it == com.zalneto.qhsdr.airecorderk.service.device.ConnectionState.DISCONNECTED
                }
                // DISCONNECTED rejects with CONNECT_FAILED. READY sends BluetoothConnectionChanged
                // and resolves with the same fields connect returns, so callers can treat both
                // connect paths alike.
                if (state == com.zalneto.qhsdr.airecorderk.service.device.ConnectionState.DISCONNECTED) {
                    promise.reject("CONNECT_FAILED", "Connection failed or disconnected")
                    return@launch
                }

                sendEvent("BluetoothConnectionChanged", Arguments.createMap().apply {
                    putString("status", "connected")
                    putString("deviceSn", session.serialNumber)
                })

                promise.resolve(Arguments.createMap().apply {
                    putBoolean("success", true)
                    putString("deviceSn", session.serialNumber)
                    putString("macAddress", session.device.address)
                })
            }

            android.util.Log.d("BluetoothModule", "[BT] ========== connectByAddress 完成 ==========")

        } catch (e: Exception) {
            android.util.Log.e("BluetoothModule", "[BT] ❌ connectByAddress 异常: ${e.message}", e)
            promise.reject("CONNECT_ERROR", e.message, e)
        }
    }

    /**
     * 协程作用域（用于异步操作）
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * 断开设备连接
     */
    @ReactMethod
    fun disconnect(deviceSn: String, promise: Promise) {
        try {
            // DeviceBindManager.disconnect reports success as a Boolean. The cache is cleared and
            // the disconnected event sent only when it is true, while the promise always resolves
            // and passes that Boolean through as success.
            val success = DeviceBindManager.disconnect(deviceSn)
            if (success) {
                // ✅ 清除连接缓存
                clearDeviceCache(deviceSn)
                sendEvent("BluetoothConnectionChanged", Arguments.createMap().apply {
                    putString("status", "disconnected")
                    putString("deviceSn", deviceSn)
                })
            }
            promise.resolve(Arguments.createMap().apply {
                putBoolean("success", success)
            })
        } catch (e: Exception) {
            promise.reject("DISCONNECT_ERROR", e.message, e)
        }
    }

    // ==================== 功能三：绑定设备 ====================

    /**
     * 绑定设备
     * 调用 bindDevice，发送命令 0x0B data：0x01
     *
     * 【鉴权流程】
     * 1. 已绑定且已连接的设备：直接发送绑定指令
     * 2. 未绑定或未连接的设备：走 DeviceBindManager.bind 完整鉴权绑定流程
     *
     * @param deviceSn 设备序列号
     * @param token 用户 token
     */
    @ReactMethod
    fun bindDevice(deviceSn: String, token: String?, promise: Promise) {
        android.util.Log.d("BluetoothModule", "[BT] ========== bindDevice 开始 ==========")
        android.util.Log.d("BluetoothModule", "[BT] deviceSn: $deviceSn")
        android.util.Log.d("BluetoothModule", "[BT] token: ${if (!token.isNullOrEmpty()) "已提供" else "空"}")

        try {
            // ✅ 首先检查设备的连接和绑定状态
            val service = com.zalneto.qhsdr.airecorderk.service.wifi.RecorderServiceBridge.currentService()
            // The fast path needs a session the recorder service already holds, isConnected true
            // and bind state BOUND. Any other combination, including no service or no session,
            // falls through to the full DeviceBindManager.bind flow.
            val session = service?.getSession(deviceSn)

            android.util.Log.d("BluetoothModule", "[BT] 当前设备会话: ${session != null}")
            if (session != null) {
                val bindState = session.deviceBindState.value
                val isConnected = session.isConnected
                android.util.Log.d("BluetoothModule", "[BT] 会话绑定状态: $bindState, 是否已连接: $isConnected")

                // ✅ 如果设备已绑定且已连接，说明是重连场景
                // 只发送绑定指令 0x0B 0x01，不需要鉴权
                if (isConnected && bindState == com.zalneto.qhsdr.airecorderk.service.device.DeviceBindState.BOUND) {
                    android.util.Log.d("BluetoothModule", "[BT] ✅ 设备已绑定，发送绑定指令 0x0B 0x01")
                    // bindDevice(true) is sent on the existing session, and the promise resolves
                    // right after the call, without waiting for any device reply.
                    session.bindDevice(true)

                    sendEvent("BluetoothBindChanged", Arguments.createMap().apply {
                        putString("status", "bound")
                        putString("deviceSn", session.serialNumber)
                    })

                    promise.resolve(Arguments.createMap().apply {
                        putBoolean("success", true)
                        putString("deviceSn", session.serialNumber)
                    })
                    return
                } else {
                    android.util.Log.d("BluetoothModule", "[BT] 设备未绑定或未连接，走完整绑定流程")
                }
            }

            // ✅ 未绑定或未连接的设备，走完整鉴权绑定流程
            android.util.Log.d("BluetoothModule", "[BT] 开始调用 DeviceBindManager.bind...")
            // The full flow hands the token to DeviceBindManager.bind, with null turned into an
            // empty string. The success callback reports the serial number of the bound session,
            // which JavaScript receives in both the BluetoothBindChanged event and the resolved
            // map.
            DeviceBindManager.bind(deviceSn, token ?: "", { boundSession ->
                android.util.Log.d("BluetoothModule", "[BT] ✅ bindDevice 成功")
                sendEvent("BluetoothBindChanged", Arguments.createMap().apply {
                    putString("status", "bound")
                    putString("deviceSn", boundSession.serialNumber)
                })
                promise.resolve(Arguments.createMap().apply {
                    putBoolean("success", true)
                    putString("deviceSn", boundSession.serialNumber)
                })
            }, { code, message ->
                android.util.Log.e("BluetoothModule", "[BT] ❌ bindDevice 失败: [$code] $message")
                sendEvent("BluetoothBindChanged", Arguments.createMap().apply {
                    putString("status", "error")
                    putString("deviceSn", deviceSn)
                    putString("error", message)
                })
                // Failures reach JavaScript twice: as a BluetoothBindChanged error event for
                // listeners, and as a BIND_ERROR rejection with the SDK code in brackets.
                promise.reject("BIND_ERROR", "[$code] $message")
            })
            android.util.Log.d("BluetoothModule", "[BT] DeviceBindManager.bind 已调用，等待回调...")

        } catch (e: Exception) {
            android.util.Log.e("BluetoothModule", "[BT] ❌ bindDevice 异常: ${e.message}", e)
            promise.reject("BIND_ERROR", e.message, e)
        }
    }

    /**
     * 解绑设备
     * @param cleanType 清理类型
     */
    @ReactMethod
    fun unbindDevice(deviceSn: String, cleanType: Int, promise: Promise) {
        try {
            // cleanType is passed to DeviceBindManager.unbind unchanged. The success callback
            // removes the session from the recorder service and then notifies JavaScript. The
            // error callback carries only a code, so the rejection message holds no SDK text.
            DeviceBindManager.unbind(deviceSn, cleanType, {
                android.util.Log.d("BluetoothModule", "[BT] ✅ 解绑成功，清理设备会话: $deviceSn")

                // ✅ 解绑时删除设备会话
                // 这会从 RecorderService 中移除此 session
                try {
                    val service = com.zalneto.qhsdr.airecorderk.service.wifi.RecorderServiceBridge.currentService()
                    // Removal from the recorder service is best effort: a failure is logged and
                    // the unbind still resolves successfully.
                    service?.remove(deviceSn)
                    android.util.Log.d("BluetoothModule", "[BT] 🗑️ 已清除 RecorderService 会话: $deviceSn")
                } catch (e: Exception) {
                    android.util.Log.w("BluetoothModule", "[BT] ⚠️ 清除会话失败: ${e.message}")
                }

                sendEvent("BluetoothBindChanged", Arguments.createMap().apply {
                    putString("status", "unbound")
                    putString("deviceSn", deviceSn)
                })
                promise.resolve(Arguments.createMap().apply {
                    putBoolean("success", true)
                })
            }, { code ->
                promise.reject("UNBIND_ERROR", "Failed to unbind: $code")
            })
        } catch (e: Exception) {
            promise.reject("UNBIND_ERROR", e.message, e)
        }
    }

    // ==================== 查询连接状态 ====================

    @ReactMethod
    fun getConnectionState(promise: Promise) {
        try {
            // 同时检查 SDK 的 connectedSession 和 RecorderService 的已连接 session
            // SDK 的 connectedSession 为 null 时，用已缓存设备中已连接的 session 补上
            if (DeviceBindManager.connectedSession() == null) {
                // When the SDK has no connectedSession, the serial numbers held in
                // connectedDevices are looked up in the recorder service, and the first connected
                // session is written back by reflection so the reads below reflect it.
                // mutableMapOf keeps insertion order, so the earliest cached connected device wins
                // when several qualify.
                val service = com.zalneto.qhsdr.airecorderk.service.wifi.RecorderServiceBridge.currentService()
                if (service != null) {
                    // 遍历所有设备 session，找到已连接的 session 并设置回 SDK
                    val connectedSessionsList = mutableListOf<com.zalneto.qhsdr.airecorderk.service.device.DeviceSession>()
                    for (sn in connectedDevices.keys) {
                        val session = service.getSession(sn)
                        if (session != null && session.isConnected) {
                            connectedSessionsList.add(session)
                        }
                    }
                    if (connectedSessionsList.isNotEmpty()) {
                        // 找到已连接的 session，尝试设置回 SDK
                        val foundSession = connectedSessionsList.first()
                        android.util.Log.d("BluetoothModule", "[BT] ⚠️ 修复connectedSession: ${foundSession.serialNumber}")
                        // 通过反射设置 SDK 的 connectedSession
                        try {
                            val connectedSessionField = DeviceBindManager::class.java.getDeclaredField("connectedSession")
                            connectedSessionField.isAccessible = true
                            connectedSessionField.set(DeviceBindManager, foundSession)
                        } catch (e: Exception) {
                            android.util.Log.w("BluetoothModule", "[BT] ⚠️ 设置connectedSession失败: ${e.message}")
                        }
                    }
                }
            }

            // The three values are read after the repair attempt. state is the numeric value of
            // the SDK connection state, and a missing serial number is sent as an empty string
            // rather than null.
            val state = DeviceBindManager.connectionState
            val isConnected = DeviceBindManager.isConnected
            val deviceSn = DeviceBindManager.sn()

            promise.resolve(Arguments.createMap().apply {
                putBoolean("isConnected", isConnected)
                putInt("state", state.state.value)
                putString("deviceSn", deviceSn ?: "")
            })
        } catch (e: Exception) {
            promise.reject("STATE_ERROR", e.message, e)
        }
    }

    // ==================== 功能四：发送命令 ====================

    /**
     * 发送原始命令给设备
     * @param deviceSn 设备序列号
     * @param command 命令字节数组（hex 字符串格式，首字节为 OP_CODE）
     */
    @ReactMethod
    fun sendCommand(deviceSn: String, command: String, promise: Promise) {
        android.util.Log.d("BluetoothModule", "[BT] sendCommand: deviceSn=$deviceSn, command=$command")

        try {
            // Commands go to the session the recorder service holds for deviceSn, not to the local
            // cache, so a device known only to connectedDevices is rejected with SESSION_ERROR.
            val session = getDeviceSession(deviceSn)
            if (session == null) {
                android.util.Log.e("BluetoothModule", "[BT] ❌ Device session not found")
                promise.reject("SESSION_ERROR", "Device session not found")
                return
            }

            // 将 hex 字符串转换为字节数组
            val bytes = command.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            // The command string above is read as hexadecimal, two characters per byte, in either
            // case, with no 0x prefix or spaces. For example, "0b01" becomes bytes 0x0B 0x01 with
            // OpCode 0x0B; an odd length like "0b1" turns the trailing "1" into 0x01; a pair like
            // "zz" throws NumberFormatException and rejects with COMMAND_ERROR.
            android.util.Log.d("BluetoothModule", "[BT] Sending ${bytes.size} bytes: ${bytes.joinToString(" ") { "%02X".format(it) }}")

            // 打印 OP_CODE
            val opCode = if (bytes.isNotEmpty()) bytes[0].toInt() and 0xFF else 0
            // The opcode is masked with 0xFF, so a byte like 0xB0, stored as -80, logs as B0
            // rather than a negative number. An empty command logs 00 and is still sent as zero
            // bytes.
            android.util.Log.d("BluetoothModule", "[BT] OpCode: 0x${"%02X".format(opCode)}")

            // The promise resolves once sendCommand returns, without waiting for any answer from
            // the device.
            session.sendCommand(bytes)

            promise.resolve(Arguments.createMap().apply {
                putBoolean("success", true)
                putString("command", command)
            })
        } catch (e: Exception) {
            android.util.Log.e("BluetoothModule", "[BT] ❌ sendCommand error: ${e.message}", e)
            promise.reject("COMMAND_ERROR", e.message, e)
        }
    }

    // ==================== 功能五：请求同步文件 ====================

    /**
     * 请求同步文件（文件传输）
     * @param fileName 文件名
     * @param fileSize 文件大小（字节）
     */
    @ReactMethod
    fun requestFileTransfer(deviceSn: String, fileName: String, fileSize: Double, promise: Promise) {
        android.util.Log.d("BluetoothModule", "[BT] requestFileTransfer: deviceSn=$deviceSn, fileName=$fileName, fileSize=$fileSize")

        try {
            val session = getDeviceSession(deviceSn)
            if (session == null) {
                android.util.Log.e("BluetoothModule", "[BT] ❌ Device session not found")
                promise.reject("SESSION_ERROR", "Device session not found")
                return
            }

            // 创建缓存目录
            val cacheDir = reactContext.cacheDir
            // Transfers land in cacheDir/sync_files/<fileName>. The folder is created on demand,
            // and an existing file with that name is deleted first, so each transfer starts from
            // an empty target.
            val syncDir = File(cacheDir, "sync_files")
            if (!syncDir.exists()) {
                syncDir.mkdirs()
            }

            // 构建本地文件路径
            val localFilePath = File(syncDir, fileName).absolutePath
            android.util.Log.d("BluetoothModule", "[BT] 文件保存路径: $localFilePath")

            // 若目标文件已存在则先删除
            val targetFile = File(localFilePath)
            if (targetFile.exists()) {
                targetFile.delete()
            }

            // 重置进度变量，避免使用旧文件的进度
            lastReportedProgress = 0.0
            // Both throttle fields live on the module rather than in the listener, so they must be
            // reset before every transfer. Left alone, a new file would stay silent until it
            // passed the previous file's last reported percentage.
            lastProgressUpdateTime = 0L
            android.util.Log.d("BluetoothModule", "[BT] 重置进度变量: lastReportedProgress=0, lastProgressUpdateTime=0")

            // startSync takes the session, the remote name, the local path and the expected size
            // (the JavaScript Double truncated to Long), and reports through this listener. Later
            // outcomes arrive as BluetoothFileSyncProgress events whose syncStatus is 1 while
            // running, 2 on success and 3 on failure.
            BleWriteFileManager.startSync(session, fileName, localFilePath, fileSize.toLong(), object : BleWriteFileManager.OnFileSyncListener {
                override fun onInit() {
                }

                override fun onProgress(currentProgress: Long, totalProgress: Long) {
                    // Callbacks with zero current or total bytes are ignored, which also keeps the
                    // division below from dividing by zero.
                    if (currentProgress > 0 && totalProgress > 0) {
                        val progress = (currentProgress * 100.0) / totalProgress
                        val progressDiff = progress - lastReportedProgress
                        val currentTime = System.currentTimeMillis()
                        val timeDiff = currentTime - lastProgressUpdateTime

                        // 进度更新条件：
                        // 1. 进度增加超过 0.2%
                        // 2. 或者距离上次更新已超过 1 秒且有增加
                        val shouldUpdate = progressDiff >= 0.2 ||
                                (timeDiff > 1000 && progressDiff > 0)

                        // For example, with totalProgress 1,000,000, a callback at 2,000 bytes
                        // gives 0.2 percent and is sent at once. A later callback at 2,500 gives
                        // 0.25, only 0.05 more, so it is sent only if more than 1000 ms have
                        // passed since the last event; otherwise it is dropped and the next one is
                        // again compared with 0.2.
                        if (shouldUpdate) {
                            lastReportedProgress = progress
                            lastProgressUpdateTime = currentTime
                            sendEvent("BluetoothFileSyncProgress", Arguments.createMap().apply {
                                putString("fileName", fileName)
                                putDouble("progress", progress)
                                putDouble("currentSize", currentProgress.toDouble())
                                putDouble("totalSize", totalProgress.toDouble())
                                putInt("syncStatus", 1) // 传输中
                                putInt("syncComplete", 0) // 未完成
                                // 附带 localFilePath，便于保存进度
                                putString("localFilePath", localFilePath)
                            })
                        }
                    }
                }

                fun syncPause(fileName: String)  {
                    android.util.Log.d("BluetoothModule", "[BT] syncPause 回调触发（连接断开）：$fileName")
                    sendEvent("BluetoothFileSyncProgress", Arguments.createMap().apply {
                        putString("fileName", fileName)
                        putInt("syncStatus", 3) // 暂停传输
                        putInt("syncComplete", 0) // 未完成
                        // 附带 localFilePath，便于保存进度
                        putString("localFilePath", localFilePath)
                    })
                }

                // Both terminal callbacks go through syncFinished. The onError message is not
                // forwarded; JavaScript sees the fixed text "File sync failed".
                override fun onFinish() = syncFinished(fileName, true)
                override fun onError(error: String) = syncFinished(fileName, false)
                fun syncFinished(fileName: String, isSucceed: Boolean)  {
                    if (isSucceed) {
                        // 优先使用原始文件名（originalFileName），与同步任务的 ID 保持一致
                        // 通过反射读取 originalFileName
                        var actualFileName = fileName
                        try {
                            // On success the reported name prefers BleWriteFileManager's private
                            // originalFileName, read by reflection as a static field (receiver
                            // null), then getSyncingFileName(), then the name passed to
                            // requestFileTransfer. A missing field, or a field that needs an
                            // instance, throws and drops to the getSyncingFileName() fallback.
                            val field = BleWriteFileManager::class.java.getDeclaredField("originalFileName")
                            field.isAccessible = true
                            val originalFileName = field.get(null) as? String
                            if (originalFileName != null) {
                                actualFileName = originalFileName
                            } else {
                                val currentFileName = BleWriteFileManager.getSyncingFileName()
                                if (currentFileName != null) {
                                    actualFileName = currentFileName
                                }
                            }
                        } catch (e: Exception) {
                            android.util.Log.w("BluetoothModule", "[BT] ⚠️ 无法通过反射获取 originalFileName: ${e.message}")
                            // 回退方案：尝试使用 getSyncingFileName()
                            val currentFileName = BleWriteFileManager.getSyncingFileName()
                            if (currentFileName != null) {
                                actualFileName = currentFileName
                            }
                        }

                        val successEvent = Arguments.createMap().apply {
                            // 发送原始文件名
                            putString("fileName", actualFileName)
                            putDouble("progress", 100.0)
                            putInt("syncStatus", 2) // 传输成功
                            putInt("syncComplete", 2) // 成功
                            // On success the sizes come from the final local file on disk, so
                            // currentSize, totalSize and fileSize are equal. A file that does not
                            // exist reports 0, because File.length returns 0 then.
                            java.io.File(localFilePath).let {
                                putDouble("currentSize", it.length().toDouble())
                                putDouble("totalSize", it.length().toDouble())
                            }
                            java.io.File(localFilePath).let {
                                putDouble("fileSize", it.length().toDouble())
                            }
                            putString("localFilePath", localFilePath)
                        }
                        sendEvent("BluetoothFileSyncProgress", successEvent)
                    } else {
                        val failureEvent = Arguments.createMap().apply {
                            putString("fileName", fileName)
                            putInt("syncStatus", 3) // 传输失败
                            putInt("syncComplete", 3) // 失败
                            putString("error", "File sync failed")
                            putString("localFilePath", localFilePath) //  失败时也返回路径
                            // 失败时也传递已下载的实际大小
                            try {
                                // On failure currentSize tells how much data survived, checked in
                                // order: the .part file next to the target, then the target file
                                // itself, then 0. For example, a transfer that wrote 40,960 bytes
                                // to the .part file reports currentSize 40960.
                                val tempFile = java.io.File("${localFilePath}.part")
                                if (tempFile.exists()) {
                                    putDouble("currentSize", tempFile.length().toDouble())
                                } else if (java.io.File(localFilePath).exists()) {
                                    val completed = java.io.File(localFilePath)
                                    putDouble("currentSize", completed.length().toDouble())
                                } else {
                                    putDouble("currentSize", 0.0)
                                }
                            } catch (e: Exception) {
                                putDouble("currentSize", 0.0)
                            }
                        }
                        android.util.Log.d("BluetoothModule", "[BT] Sync failed: $fileName")
                        sendEvent("BluetoothFileSyncProgress", failureEvent)
                    }
                }
            })
            // Resolving here only confirms that startSync was called; localPath is where the file
            // appears once the sync succeeds.
            promise.resolve(Arguments.createMap().apply {
                putBoolean("success", true)
                putString("fileName", fileName)
                putString("localPath", localFilePath)
            })
        } catch (e: Exception) {
            android.util.Log.e("BluetoothModule", "[BT] ❌ requestFileTransfer error: ${e.message}", e)
            promise.reject("FILE_TRANSFER_ERROR", e.message, e)
        }
    }

    // ==================== 功能六：监听数据（事件监听） ====================

    /**
     * 获取当前 BLE 文件传输进度
     * 没有正在进行的传输时，回退到最近一次记录的进度
     */
    @ReactMethod
    fun getBleTransferProgress(promise: Promise) {
        try {
            // ✅ 优先获取当前传输进度
            var fileName = BleWriteFileManager.getSyncingFileName()
            // The live transfer is preferred. If either its name or its progress is null, both
            // values are replaced by the last known pair, so the name and the numbers always come
            // from the same source.
            var progress = BleWriteFileManager.getCurrentProgress()

            // 如果没有当前进度，尝试从 lastKnownFileName 和 lastKnownProgress 获取
            if (fileName == null || progress == null) {
                android.util.Log.d("BluetoothModule", "[BT] getBleTransferProgress: no active transfer, trying lastKnown...")
                fileName = BleWriteFileManager.getLastKnownFileName()
                progress = BleWriteFileManager.getLastKnownProgress()
            }

            if (fileName != null && progress != null) {
                // progress holds received bytes at index 0 and total bytes at index 1. Both are
                // sent as Doubles because the bridge has no Long type. With no live or remembered
                // transfer the promise resolves null instead of rejecting.
                val currentSize = progress[0]
                val totalSize = progress[1]

                android.util.Log.d("BluetoothModule", "[BT] getBleTransferProgress: fileName=$fileName, received=$currentSize, total=$totalSize")

                promise.resolve(Arguments.createMap().apply {
                    putString("fileName", fileName)
                    putDouble("receivedBytes", currentSize.toDouble())
                    putDouble("totalBytes", totalSize.toDouble())
                })
            } else {
                android.util.Log.d("BluetoothModule", "[BT] getBleTransferProgress: no progress available")
                promise.resolve(null)
            }
        } catch (e: Exception) {
            android.util.Log.e("BluetoothModule", "[BT] getBleTransferProgress error: ${e.message}", e)
            promise.reject("GET_PROGRESS_ERROR", e.message, e)
        }
    }

    /**
     * 开始监听设备事件
     * @param deviceSn 设备序列号
     */
    @ReactMethod
    fun startEventListener(deviceSn: String, promise: Promise) {
        android.util.Log.d("BluetoothModule", "[BT] startEventListener: deviceSn=$deviceSn")
        try {
            // Registers a listener only for a session the recorder service already holds; events
            // are tagged with the deviceSn that JavaScript passed in.
            val session = getDeviceSession(deviceSn)
            if (session == null) {
                promise.reject("SESSION_ERROR", "Device session not found")
                return
            }

            DeviceBindManager.startListeningToEvents(session) { event ->
                forwardEventToRN(event, deviceSn)
            }
            promise.resolve(Arguments.createMap().apply {
                putBoolean("success", true)
            })
        } catch (e: Exception) {
            android.util.Log.e("BluetoothModule", "[BT] ❌ startEventListener error: ${e.message}", e)
            promise.reject("LISTENER_ERROR", e.message, e)
        }
    }

    /**
     * 停止监听设备事件
     */
    @ReactMethod
    fun stopEventListener(promise: Promise) {
        android.util.Log.d("BluetoothModule", "[BT] stopEventListener")
        try {
            // No serial number is passed: the call goes to DeviceBindManager as a whole, and the
            // promise resolves once it returns.
            DeviceBindManager.stopListeningToEvents()
            promise.resolve(Arguments.createMap().apply {
                putBoolean("success", true)
            })
        } catch (e: Exception) {
            promise.reject("LISTENER_ERROR", e.message, e)
        }
    }

    /**
     * 获取 BLE 传输的部分文件路径
     *
     * 当 BLE 文件传输中断后，
     * 可以通过此方法获取已保存的部分文件路径
     */
    @ReactMethod
    fun getBlePartialFilePath(fileName: String, promise: Promise) {
        android.util.Log.d("BluetoothModule", "[BT] getBlePartialFilePath: $fileName")
        try {
            // ✅优先从 BleWriteFileManager 获取当前文件路径
            val currentFilePath = BleWriteFileManager.getFilePath()
            // Three places are searched in order. First, the file BleWriteFileManager is writing,
            // if it has received bytes and the file on disk is non-empty. Second, <fileName>.part
            // in RecordFileManager's document folder. Third, the complete <fileName> there,
            // flagged isComplete=true. If none is found, the promise resolves null.
            val receivedBytes = BleWriteFileManager.getReceivedBytes()

            android.util.Log.d("BluetoothModule", "[BT] BleWriteFileManager: path=$currentFilePath, bytes=$receivedBytes")

            // 如果 BleWriteFileManager 有当前文件路径，优先返回
            if (currentFilePath != null && receivedBytes > 0) {
                val file = java.io.File(currentFilePath)
                // ✅关键检查：文件必须存在且有数据
                if (file.exists() && file.length() > 0) {
                    android.util.Log.d("BluetoothModule", "[BT] BLE 文件存在: ${file.absolutePath}, size=${file.length()}")
                    promise.resolve(Arguments.createMap().apply {
                        putString("path", file.absolutePath)
                        putDouble("size", file.length().toDouble())
                    })
                    return
                }

                // 备选方案：检查 RecordFileManager 的 docDir
                android.util.Log.d("BluetoothModule", "[BT] BLE 文件不存在或为空: $currentFilePath (磁盘上)")
            }

            // 检查 RecordFileManager 中是否有对应的部分文件
            val docDir = com.zalneto.qhsdr.device.RecordFileManager.docDirFile()
            // A .part file is accepted even when it is empty, unlike the first step, which
            // requires a non-zero length.
            val partFile = java.io.File(docDir, "$fileName.part")
            if (partFile.exists()) {
                android.util.Log.d("BluetoothModule", "[BT] BLE 部分文件存在 (docDir): ${partFile.absolutePath}, size=${partFile.length()}")
                promise.resolve(Arguments.createMap().apply {
                    putString("path", partFile.absolutePath)
                    putDouble("size", partFile.length().toDouble())
                })
                return
            }

            // 检查完整文件
            val completeFile = java.io.File(docDir, fileName)
            if (completeFile.exists()) {
                android.util.Log.d("BluetoothModule", "[BT] BLE 完成文件存在: ${completeFile.absolutePath}, size=${completeFile.length()}")
                promise.resolve(Arguments.createMap().apply {
                    putString("path", completeFile.absolutePath)
                    putDouble("size", completeFile.length().toDouble())
                    putBoolean("isComplete", true)
                })
                return
            }

            // 都找不到，返回 null
            android.util.Log.d("BluetoothModule", "[BT] BLE 文件均不存在: $fileName")
            promise.resolve(null)
        } catch (e: Exception) {
            android.util.Log.e("BluetoothModule", "[BT] getBlePartialFilePath error: ${e.message}", e)
            promise.reject("BLE_FILE_ERROR", e.message, e)
        }
    }

    /**
     * 获取BLE文件的实际大小
     */
    @ReactMethod
    fun getBleFileSize(fileName: String, promise: Promise) {
        android.util.Log.d("BluetoothModule", "[BT] getBleFileSize: $fileName")
        try {
            // Looks only in cacheDir/sync_files, the folder requestFileTransfer writes to, and
            // resolves a bare number instead of a map. A missing file and any error both give 0.
            val cacheDir = reactContext.cacheDir
            val syncDir = File(cacheDir, "sync_files")
            val targetFile = File(syncDir, fileName)

            if (targetFile.exists()) {
                val size = targetFile.length()
                android.util.Log.d("BluetoothModule", "[BT] ✅ BLE 文件存在: ${targetFile.absolutePath}, size=$size")
                promise.resolve(size.toDouble())
            } else {
                android.util.Log.d("BluetoothModule", "[BT] BLE 文件不存在: $fileName, 返回0")
                promise.resolve(0.0)
            }
        } catch (e: Exception) {
            android.util.Log.e("BluetoothModule", "[BT] getBleFileSize error: ${e.message}", e)
            promise.resolve(0.0)
        }
    }

    // ==================== 私有辅助方法 ====================

    /** 同步进度最后上报的进度值（用于节流计算，0.2%节流） */
    internal var lastReportedProgress: Double = 0.0

    /** 上次进度更新的时间戳（用于时间节流计算，毫秒） */
    internal var lastProgressUpdateTime: Long = 0L

    /** 当前传输的文件名 */
    private var currentTransferFileName: String? = null

    /**
     * Resolves a serial number to the session held by the recorder service. A service that is not
     * running gives null, which callers report as SESSION_ERROR or DEVICE_NOT_CONNECTED.
     */
    private fun getDeviceSession(deviceSn: String): com.zalneto.qhsdr.airecorderk.service.device.DeviceSession? {
        val service = RecorderServiceBridge.currentService()
        return service?.getSession(deviceSn)
    }

    // ==================== 蓝牙设备连接缓存管理 ====================

    /**
     * 已连接设备缓存（deviceSn -> DeviceSession）
     */
    private val connectedDevices = mutableMapOf<String, com.zalneto.qhsdr.airecorderk.service.device.DeviceSession>()

    /**
     * 设备缓存时间戳（用于过期检查）
     */
    private val deviceCacheTimestamps = mutableMapOf<String, Long>()

    /**
     * 缓存过期时间（永久缓存）
     */
    private val CACHE_EXPIRY_MS = Long.MAX_VALUE  // 永久缓存，直到主动清理

    /**
     * 缓存已连接的设备会话
     * @param session 设备会话
     */
    private fun cacheDeviceSession(session: com.zalneto.qhsdr.airecorderk.service.device.DeviceSession) {
        // Records the session under its serial number, stamps the current time and publishes it
        // through Ble3Info with connected=true. This runs on every successful connect path and
        // also from findCachedSession, so a lookup alone marks Ble3Info as connected.
        connectedDevices[session.serialNumber] = session
        deviceCacheTimestamps[session.serialNumber] = System.currentTimeMillis()
        // The native screens, NativePageBridge and MainActivity read the live session from Ble3Info.
        Ble3Info.deviceSession = session
        Ble3Info.deviceSn = session.serialNumber
        Ble3Info.setDeviceConnected(true)

        android.util.Log.d("BluetoothModule", "[BT] 📦 缓存设备: ${session.serialNumber}")
    }

    /**
     * 检查缓存是否过期
     * @param deviceSn 设备序列号
     * @return true 表示已过期或不存在
     */
    private fun isCacheExpired(deviceSn: String): Boolean {
        // 永久缓存模式：永不过期
        return false
    }

    /**
     * 清除缓存
     * @param deviceSn 设备序列号
     */
    private fun clearDeviceCache(deviceSn: String) {
        // Removes only this module's map entries; Ble3Info and the recorder service keep their
        // references.
        connectedDevices.remove(deviceSn)
        deviceCacheTimestamps.remove(deviceSn)
        android.util.Log.d("BluetoothModule", "[BT] 🗑️ 清除缓存: $deviceSn")
    }

    /**
     * 查找缓存的设备会话
     * 优先级：
     * 1. RecorderService sessions Map
     * 2. 本地缓存
     * 找到后如果 SDK 的 connectedSession 为 null，则通过反射重新设置
     *
     * @param deviceSn 设备序列号
     * @return 设备会话，不存在返回 null
     */
    private fun findCachedSession(deviceSn: String): com.zalneto.qhsdr.airecorderk.service.device.DeviceSession? {
        // 第一优先级：RecorderService sessions Map
        val service = RecorderServiceBridge.currentService()
        // The recorder service is searched before the local map, so its session wins when both
        // hold one for the serial number. In either case the SDK's connectedSession field is
        // filled by reflection when empty, and reflection failures are logged while the session is
        // still returned.
        val serviceSession = service?.getSession(deviceSn)
        if (serviceSession != null) {
            android.util.Log.d("BluetoothModule", "[BT] ✅ 从SDK获取到活跃会话: $deviceSn")
            cacheDeviceSession(serviceSession)
            try {
                if (DeviceBindManager.connectedSession() == null) {
                    android.util.Log.d("BluetoothModule", "[BT] ⚠️ SDK session存在但connectedSession为null，重新设置")
                    // 使用反射设置 connectedSession（确保 SDK 内部状态正确）
                    val connectedSessionField = DeviceBindManager::class.java.getDeclaredField("connectedSession")
                    connectedSessionField.isAccessible = true
                    connectedSessionField.set(DeviceBindManager, serviceSession)
                }
            } catch (e: Exception) {
                android.util.Log.w("BluetoothModule", "[BT] ⚠️ 设置connectedSession失败: ${e.message}")
            }
            return serviceSession
        }

        // 第二优先级：本地缓存
        val cachedSession = connectedDevices[deviceSn]
        // Reached only when the service has no session for this serial number, for example when
        // the service is not running. The cached object is returned as it is, with no check that
        // it is still connected; connect makes that check itself.
        if (cachedSession != null) {
            android.util.Log.d("BluetoothModule", "[BT] 📦 使用本地缓存会话: $deviceSn")
            // 重新设置到 SDK
            try {
                if (DeviceBindManager.connectedSession() == null) {
                    android.util.Log.d("BluetoothModule", "[BT] ⚠️ 本地缓存存在但connectedSession为null，重新设置")
                    val connectedSessionField = DeviceBindManager::class.java.getDeclaredField("connectedSession")
                    connectedSessionField.isAccessible = true
                    connectedSessionField.set(DeviceBindManager, cachedSession)
                }
            } catch (e: Exception) {
                android.util.Log.w("BluetoothModule", "[BT] ⚠️ 设置connectedSession失败: ${e.message}")
            }
            return cachedSession
        }

        // 都不存在
        android.util.Log.d("BluetoothModule", "[BT] ❌ 未找到设备会话: $deviceSn")
        return null
    }

    /**
     * 事件发送
     */
    fun sendEvent(eventName: String, params: WritableMap?) {
        try {
            // Only the two connection-related event names are logged with their payload, which
            // keeps frequent progress and audio events out of the log.
            if (eventName == "BluetoothDeviceEvent" || eventName == "BluetoothConnectionChanged") {
                android.util.Log.d("BluetoothModule", "[BT] 📤 sendEvent: $eventName, params=$params")
            }
            // JavaScript subscribes to these events by name through RCTDeviceEventEmitter. Any
            // exception from the emit is logged as a warning and the event is dropped, with no
            // retry.
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
        } catch (e: Exception) {
            // ✅ 捕获异常，防止RCTDeviceEventEmitter未注册时崩溃
            android.util.Log.w("BluetoothModule", "[BT] ⚠️ sendEvent failed: $eventName, error=${e.message}")
        }
    }

    /**
     * 转发 SDK 事件到 React Native 层
     */
    private fun forwardEventToRN(event: DeviceEvent, deviceSn: String) {
        // 处理 Opus 数据块
        if (event is DeviceEvent.RecordingStream) {
            // Audio chunks bypass the event map and go to handleRecordingStream, which either
            // feeds ASR or emits BluetoothOpusChunk.
            handleRecordingStream(event.chunk, deviceSn)
            return
        }

        val body = Arguments.createMap().apply {
            // eventType is the SDK class's simple name, such as NotifyRecordState or
            // BatteryPercent, so renaming an SDK event class changes the string JavaScript matches
            // on. Each branch below adds that event's fields; unlisted types are sent with only
            // eventType and deviceSn.
            putString("eventType", event.javaClass.simpleName)
            putString("deviceSn", deviceSn)
            when (event) {
                is DeviceEvent.NotifyRecordState -> {
                    // A null info still produces an event, with state UNKNOWN, code 0, an empty
                    // fileName and duration 0.
                    val info = event.info
                    // 将 RecordState 转为 JS 可读格式：0=STOP, 1=RECORDING, 2=PAUSED
                    val recordStateName = info?.state?.name ?: "UNKNOWN"
                    val recordStateCode = when (recordStateName) {
                        "RECORDING" -> 1
                        "PAUSED" -> 2
                        else -> 0
                    }
                    android.util.Log.d("BluetoothModule", "[BT] 📥 NotifyRecordState: state=$recordStateName, stateCode=$recordStateCode, fileName=${info?.fileName}, duration=${info?.duration}")
                    putString("recordState", recordStateName)
                    putInt("recordStateCode", recordStateCode)
                    putString("fileName", info?.fileName ?: "")
                    putInt("duration", info?.duration ?: 0)
                }
                is DeviceEvent.BatteryPercent -> {
                    putInt("batteryPercent", event.percent)
                }
                is DeviceEvent.Version -> {
                    putString("version", event.version)
                }
                is DeviceEvent.DiskUsage -> {
                    putInt("fileCount", event.fileCount)
                    // Disk sizes are sent as Doubles because the bridge has no Long type; the
                    // values stay in kilobytes, the same unit the DeviceInfo branch uses.
                    putDouble("diskUsedKB", event.diskUsedKB.toDouble())
                    putDouble("diskTotalKB", event.diskTotalKB.toDouble())
                }
                is DeviceEvent.Connected -> {
                    putString("status", "connected")
                }
                is DeviceEvent.RecordingStream -> {
                    // 已在上方处理
                    handleRecordingStream(event.chunk, deviceSn)
                    return
                }
                is DeviceEvent.Disconnected -> {
                    putString("status", "disconnected")
                    putBoolean("fromUser", event.fromUser)
                    // A disconnect marks Ble3Info as disconnected. It clears the stored session
                    // only when it belongs to this serial number, so one device's disconnect
                    // cannot wipe another device's entry. It also resets BleWriteFileManager.
                    // connectedDevices keeps its entry; connect removes it later when
                    // DeviceBindManager reports no connection.
                    Ble3Info.setDeviceConnected(false)
                    // What cacheDeviceSession set for this session, as BleMsgManager.handleDeviceDisconnected clears it
                    if (Ble3Info.deviceSn == deviceSn) {
                        Ble3Info.deviceSession = null
                        Ble3Info.deviceSn = null
                    }

                    android.util.Log.d("BluetoothModule", "[BT] 📥 forwardEventToRN: Disconnected event, status=${event.status}, fromUser=${event.fromUser}")

                    // ✅ 设备断连时清理 BLE 传输状态，避免旧进度信息残留
                    try {
                        com.zalneto.qhsdr.airecorderk.manager.BleWriteFileManager.reset()
                        android.util.Log.d("BluetoothModule", "[BT] 📥 设备断连，已清理 BLE 传输状态")
                    } catch (e: Exception) {
                        android.util.Log.e("BluetoothModule", "[BT] 📥 清理 BLE 传输状态失败: ${e.message}")
                    }
                }
                is DeviceEvent.DeviceInfo -> {
                    val info = event.info
                    if (info != null) {
                        putInt("batteryPercent", info.batteryPercent ?: 0)
                        putInt("chargingState", info.chargingState ?: 0)
                        // 录音状态码：取 SDK RecordState 的 code
                        val rs = info.recordState
                        // The SDK record-state code is a byte masked to 0..255, unlike the 0/1/2
                        // scheme NotifyRecordState uses, so the recordState key carries different
                        // numbers in the two event types.
                        putInt("recordState", if (rs != null) (rs.code.toInt() and 0xFF) else 0)
                        putString("firmwareVersion", info.romVersion ?: "")
                        putBoolean("usbEnabled", info.usbEnabled ?: false)
                        putBoolean("wifiEnabled", info.wifiEnabled ?: false)
                        // Gain and storage keys appear only when the SDK provides those
                        // sub-objects, so JavaScript must treat them as optional.
                        info.micGain?.let {
                            putInt("mainGain", it.mainGain ?: 0)
                            putInt("mcuGain", it.mcuGain ?: 0)
                        }
                        info.storage?.let {
                            // 统一使用 KB 单位
                            putDouble("diskUsedKB", (it.usedKb ?: 0L).toDouble())
                            putDouble("diskTotalKB", (it.totalKb ?: 0L).toDouble())
                        }
                    }
                }
                is DeviceEvent.RawNotification -> {
                    // 将 RawNotification 传递给 React Native 层
                    val opInt = event.op.toInt() and 0xFF
                    // The op byte is masked so values above 0x7F stay positive; for example, a
                    // byte of -1 becomes 255. The payload is sent as a hex string.
                    putInt("op", opInt)
                    putString("payload", com.qihoo.smartvox.device.util.toHexString(event.payload))

                    if (opInt == 0x00) {
                        android.util.Log.d("BluetoothModule", "[BT] 📥📥📥 RawNotification op=0x00 收到! payload长度=${event.payload.size}")
                    }
                }
                is DeviceEvent.CommandWrite -> {
                    putString("data", event.data?.let { com.qihoo.smartvox.device.util.toHexString(it) } ?: "")
                    putBoolean("success", event.success)
                }
                is DeviceEvent.Error -> {
                    putString("message", event.message)
                    putString("data", event.data?.let { com.qihoo.smartvox.device.util.toHexString(it) } ?: "")
                }
                is DeviceEvent.WifiSwitchResult -> {
                    // Missing values are sent as -1 for onOff and false for success, so the map
                    // always has both keys.
                    putInt("onOff", event.onOffOrNull?.toInt() ?: -1)
                    putBoolean("success", event.successOrNull ?: false)
                }
                is DeviceEvent.WifiInfo -> {
                    putString("wifiInfo", event.info)
                }
                is DeviceEvent.UdiskResult -> {
                    putBoolean("success", event.success)
                    putBoolean("on", event.on)
                }
                is DeviceEvent.RecordModeQueryResult -> {
                    putBoolean("success", event.success)
                    putInt("mode", event.mode.toInt() and 0xFF)
                }
                is DeviceEvent.RecordModeSwitchResult -> {
                    putBoolean("success", event.success)
                    putInt("mode", event.mode.toInt() and 0xFF)
                }
                is DeviceEvent.GainQueryResult -> {
                    // Mode and channel bytes elsewhere in this when are masked to 0..255. The gain
                    // values here are converted without a mask, so a byte above 0x7F arrives as a
                    // negative number.
                    putInt("mainGain", event.mainGain.toInt())
                    putInt("mcuGain", event.mcuGain.toInt())
                }
                is DeviceEvent.ChannelSwitchResult -> {
                    putBoolean("success", event.success)
                    putInt("channel", event.channel.toInt() and 0xFF)
                }
                is DeviceEvent.WorkModeResult -> {
                    putBoolean("success", event.success)
                    putInt("mode", event.mode.toInt() and 0xFF)
                }
                is DeviceEvent.ButtonTagReport -> {
                    putString("content", event.content)
                    putString("raw", com.qihoo.smartvox.device.util.toHexString(event.raw))
                }
                is DeviceEvent.OtaPrepareResult -> {
                    putBoolean("ready", event.ready)
                }
                is DeviceEvent.OtaFileCheckResult -> {
                    putBoolean("ok", event.ok)
                }
                is DeviceEvent.RtcSynced -> {
                    putBoolean("synced", true)
                }
                is DeviceEvent.SoftRebootAck -> {
                    putBoolean("acked", true)
                }
                else -> {
                    // 未知事件类型
                }
            }
        }

        // Every non-audio event, unknown types included, is sent under the one name
        // BluetoothDeviceEvent; JavaScript tells them apart by eventType.
        sendEvent("BluetoothDeviceEvent", body)
    }

    // ==================== ASR ====================

    /**
     * ASR识别器ID（用于标识当前录音会话）
     */
    private var asrRecognizerId: String? = null

    /**
     * Aily音频降噪器
     * 在 startASR 中初始化，在 stopASR 中释放
     */
    private var ailyDenoiser: AilyDenoiser? = null

    /**
     * 当前ASR使用的设备标识（用于matching）
     */
    private var asrDeviceSn: String? = null

    /**
     * ASR是否已启用
     */
    private var asrEnabled: Boolean = false

    /**
     * ASR是否暂停（静音保活模式）
     * 暂停时不停止硬件推流，而是持续发送静音PCM帧给ASR服务
     */
    private var asrPaused: Boolean = false

    /**
     * 静音保活协程任务（用于在暂停时持续发送静音数据）
     */
    private var silenceKeepaliveJob: Job? = null

    /**
     * 当前ASR提供商："tencent" 或 "azure"
     */
    private var asrProvider: String? = null
    
    /**
     * 腾讯云ASR模块实例（仅用于腾讯云识别）
     */
    private var tencentAsrModule: TencentASRModule? = null

    /**
     * Azure ASR模块实例（仅用于Azure识别）
     */
    private var azureAsrModule: AzureASRModule? = null

    /**
     * Opus解码器句柄（用于解码设备发送的Opus音频数据）
     */
    private var opusDecoderHandle: Long = 0L

    /**
     * 音频流缓存文件（用于保存原始Opus音频数据）
     */
    private var streamCacheFile: File? = null

    /**
     * 音频流缓存输出流
     */
    private var streamCacheOutputStream: FileOutputStream? = null

    /**
     * 是否启用音频流缓存
     */
    private var streamCacheEnabled: Boolean = false

    /**
     * 静音帧（用于暂停时保活，1280字节）
     */
    private val SILENCE_FRAME = ByteArray(1280)

    /**
     * Opus解码缓冲区（重用以提高性能）
     */
    private val pcmOutputBuffer = ShortArray(2560)  // 80ms立体声@16kHz

    /**
     * Opus帧大小（设备发送的固定大小）
     */
    private val OPUS_FRAME_SIZE = 80

    /**
     * PCM对齐缓冲区（用于将解码后的PCM对齐为1280字节的帧）
     */
    private val pcmAlignBuffer = mutableListOf<Short>()

    /**
     * 目标PCM帧采样点数（640个样本点）
     */
    private val TARGET_FRAME_SAMPLES = 640

    /**
     * 目标PCM帧字节数（640个样本点 * 2字节 = 1280字节）
     */
    private val TARGET_FRAME_BYTES = TARGET_FRAME_SAMPLES * 2

    /**
     * 已发送PCM帧数量（用于统计）
     */
    private var totalPcmFramesSent: Int = 0

    /**
     * 累计发送PCM字节数（用于统计）
     */
    private var totalPcmBytesSent: Long = 0

    /**
     * 已处理Opus数据包数量（用于统计）
     */
    private var totalOpusFramesProcessed: Int = 0

    /**
     * 启动 ASR 语音识别
     *
     * @param deviceSn 设备序列号
     * @param config ASR配置
     *   - provider: "azure" 或 "tencent"（默认）
     *   - region: Azure区域
     *   - enableStreamCache: 是否缓存原始Opus音频流
     */
    @ReactMethod
    fun startASR(deviceSn: String, config: ReadableMap, keepHardwareStreaming: Boolean, promise: Promise) {
        // 读取ASR提供商（默认tencent）
        val asrProviderValue = config.getString("provider") ?: "tencent"
        android.util.Log.d("BluetoothModule", "[BT-ASR] 🚀 启动ASR: deviceSn=$deviceSn, provider=$asrProviderValue")

        try {
            // 获取设备会话
            val session = getDeviceSession(deviceSn)
            // The session is checked before any resources are created, so a missing device rejects
            // with DEVICE_NOT_CONNECTED and leaves no decoder behind.
            if (session == null) {
                android.util.Log.e("BluetoothModule", "[BT-ASR] ❌ 设备未连接")
                promise.reject("DEVICE_NOT_CONNECTED", "Device not connected: $deviceSn")
                return
            }

            // 创建Opus解码器（16kHz, 立体声）
            android.util.Log.d("BluetoothModule", "[BT-ASR] 创建Opus解码器 (立体声)...")
            // The decoder is created for 16 kHz and 2 channels, matching the stereo interleaving
            // handleRecordingStream expects; a handle of 0 means creation failed. Every failure
            // path below and stopASR call destroyDecoder and reset the handle to 0, and
            // handleRecordingStream requires a non-zero handle before it decodes.
            opusDecoderHandle = OpusManager.createDecoder(16000, 2)
            if (opusDecoderHandle == 0L) {
                android.util.Log.e("BluetoothModule", "[BT-ASR] ❌ 创建Opus解码器失败")
                promise.reject("DECODER_CREATE_FAILED", "Failed to create Opus decoder")
                return
            }
            android.util.Log.d("BluetoothModule", "[BT-ASR] ✅ Opus解码器创建成功")

            // 初始化 Aily 降噪器（每次 ASR 会话独立创建）
            android.util.Log.d("BluetoothModule", "[BT-ASR] 初始化Aily降噪器...")
            // A new denoiser is created for each ASR session and released and nulled in stopASR.
            // If it is null at stream time, handleRecordingStream falls back to the right channel.
            ailyDenoiser = AilyDenoiser().also { it.init() }
            android.util.Log.d("BluetoothModule", "[BT-ASR] ✅ Aily降噪器初始化成功")

            // 初始化音频流缓存文件
            streamCacheEnabled = if (config.hasKey("enableStreamCache")) {
                // The flag is read only when the key exists and defaults to false. When it is on,
                // raw Opus chunks are appended to cacheDir/opus_stream_<sn>_<millis>.opus, but
                // only once recognition has started, because handleRecordingStream compares
                // against asrDeviceSn, which is set in the start callback.
                config.getBoolean("enableStreamCache")
            } else {
                false
            }
            if (streamCacheEnabled) {
                try {
                    val cacheFileName = "opus_stream_${deviceSn}_${System.currentTimeMillis()}.opus"
                    streamCacheFile = File(reactContext.cacheDir, cacheFileName)
                    streamCacheOutputStream = FileOutputStream(streamCacheFile)
                    android.util.Log.d("BluetoothModule", "[BT-ASR] 📦 音频流缓存已启用: ${streamCacheFile?.absolutePath}")
                } catch (e: Exception) {
                    android.util.Log.e("BluetoothModule", "[BT-ASR] ⚠️ 创建缓存文件失败: ${e.message}")
                    // If the file cannot be opened, caching is switched off and ASR continues
                    // without it.
                    streamCacheEnabled = false
                    streamCacheFile = null
                    streamCacheOutputStream = null
                }
            }

            // 生成唯一的识别器ID
            val recognizerId = "asr_$deviceSn"
            asrProvider = asrProviderValue

            // 根据提供商创建对应的ASR模块
            if (asrProviderValue == "azure") {
                // 获取共享的 AzureASRModule 实例
                val azureModule = reactContext.getNativeModule(AzureASRModule::class.java)
                    ?: throw IllegalStateException("无法获取AzureASRModule共享实例")
                // The recognizer id is fixed per device as asr_<deviceSn>, so a second startASR
                // for the same device reuses the id. Any provider value other than "azure" takes
                // the other branch. This branch uses the shared module instance registered with
                // React Native; the other branch builds a new module on each call.
                azureAsrModule = azureModule

                // 初始化Azure ASR模块
                val tempAzureToken = config.getString("token") ?: ""
                // Token and region come from config: an empty token and a default region are used
                // when the keys are absent. Values are not checked here, so a bad one fails inside
                // initialize and rejects through its onReject.
                val tempAzureRegion = config.getString("region") ?: "southeastasia"

                android.util.Log.d("BluetoothModule", "[BT-ASR] 初始化Azure ASR识别器...")
                // Startup is chained: initialize, then start inside its success callback, then the
                // optional 0x30 command and the state flags inside start's success callback.
                // Because asrEnabled and asrDeviceSn are set only at that last step,
                // handleRecordingStream keeps forwarding chunks to JavaScript until recognition
                // has actually started.
                azureModule.initialize(
                    recognizerId,
                    tempAzureToken,
                    tempAzureRegion,
                    BasePromise(
                        onResolve = {
                            android.util.Log.d("BluetoothModule", "[BT-ASR] ✅ Azure ASR识别器初始化成功")

                            // 启动识别
                            azureModule.start(
                                recognizerId,
                                config,
                            BasePromise(
                                onResolve = {
                                    android.util.Log.d("BluetoothModule", "[BT-ASR] ✅ Azure ASR识别已启动")

                                    // 通知设备开始上传录音数据
                                    // keepHardwareStreaming=true: 硬件持续推流，跳过发送 0x30
                                    // keepHardwareStreaming=false: 发送 0x30 让硬件开始推流
                                    if (!keepHardwareStreaming) {
                                        android.util.Log.d("BluetoothModule", "[BT-ASR] 发送录音数据实时上传开始指令 0x30...")
                                        // 0x30 is sent only after the recognizer has started, so
                                        // the first streamed audio already has a recognizer to go
                                        // to.
                                        session.sendCommand(byteArrayOf(0x30))
                                    } else {
                                        android.util.Log.d("BluetoothModule", "[BT-ASR] 保持硬件推流，跳过发送 0x30")
                                    }

                                    asrEnabled = true
                                    asrDeviceSn = deviceSn
                                    asrRecognizerId = recognizerId

                                    promise.resolve(Arguments.createMap().apply {
                                        putBoolean("success", true)
                                    })
                                },
                                onReject = { code, message, throwable ->
                                    android.util.Log.e("BluetoothModule", "[BT-ASR] ❌ Azure ASR识别启动失败: $message")

                                    // 清理资源
                                    if (opusDecoderHandle != 0L) {
                                        // On a start or init failure only the decoder is released
                                        // here. The promise then rejects with the module's code,
                                        // or with ASR_START_FAILED or ASR_INIT_FAILED when that
                                        // code is null.
                                        OpusManager.destroyDecoder(opusDecoderHandle)
                                        opusDecoderHandle = 0L
                                    }

                                    promise.reject(code ?: "ASR_START_FAILED", message, throwable)
                                }
                            ))
                        },
                        onReject = { code, message, throwable ->
                            android.util.Log.e("BluetoothModule", "[BT-ASR] ❌ Azure ASR识别器初始化失败: $message")

                            // 清理资源
                            if (opusDecoderHandle != 0L) {
                                OpusManager.destroyDecoder(opusDecoderHandle)
                                opusDecoderHandle = 0L
                            }

                            promise.reject(code ?: "ASR_INIT_FAILED", message, throwable)
                        }
                    ))
            } else {
                // 使用腾讯云ASR模块
                val tencentModule = TencentASRModule(reactContext)
                // The reference is kept in tencentAsrModule so that sendPCM, stop and release
                // later reach this same instance.
                tencentAsrModule = tencentModule

                // 初始化腾讯云ASR模块
                val tencentAppId = config.getString("appId") ?: ""
                val tencentSecretId = config.getString("secretId") ?: ""
                val tencentSecretKey = config.getString("secretKey") ?: ""
                // The token is passed on as possibly null, unlike the three other values, which
                // default to empty strings.
                val tencentToken = config.getString("token")  // 可选的Token

                android.util.Log.d("BluetoothModule", "[BT-ASR] 初始化Tencent ASR识别器...")
                tencentModule.initialize(
                    recognizerId,
                    tencentAppId,
                    tencentSecretId,
                    tencentSecretKey,
                    tencentToken,
                    BasePromise(
                        onResolve = {
                            android.util.Log.d("BluetoothModule", "[BT-ASR] ✅ Tencent ASR识别器初始化成功")

                            // 启动识别
                            tencentModule.start(
                                recognizerId,
                                config,
                            BasePromise(
                                onResolve = {
                                    android.util.Log.d("BluetoothModule", "[BT-ASR] ✅ Tencent ASR识别已启动")

                                    // 通知设备开始上传录音数据
                                    // keepHardwareStreaming=true: 硬件持续推流，跳过发送 0x30
                                    // keepHardwareStreaming=false: 发送 0x30 让硬件开始推流
                                    if (!keepHardwareStreaming) {
                                        android.util.Log.d("BluetoothModule", "[BT-ASR] 发送录音数据实时上传开始指令 0x30...")
                                        session.sendCommand(byteArrayOf(0x30))
                                    } else {
                                        android.util.Log.d("BluetoothModule", "[BT-ASR] 保持硬件推流，跳过发送 0x30")
                                    }

                                    asrEnabled = true
                                    asrDeviceSn = deviceSn
                                    asrRecognizerId = recognizerId

                                    promise.resolve(Arguments.createMap().apply {
                                        putBoolean("success", true)
                                    })
                                },
                                onReject = { code, message, throwable ->
                                    android.util.Log.e("BluetoothModule", "[BT-ASR] ❌ Tencent ASR识别启动失败: $message")

                                    // 清理资源
                                    if (opusDecoderHandle != 0L) {
                                        OpusManager.destroyDecoder(opusDecoderHandle)
                                        opusDecoderHandle = 0L
                                    }

                                    promise.reject(code ?: "ASR_START_FAILED", message, throwable)
                                }
                            ))
                        },
                        onReject = { code, message, throwable ->
                            android.util.Log.e("BluetoothModule", "[BT-ASR] ❌ Tencent ASR识别器初始化失败: $message")

                            // 清理资源
                            if (opusDecoderHandle != 0L) {
                                OpusManager.destroyDecoder(opusDecoderHandle)
                                opusDecoderHandle = 0L
                            }

                            promise.reject(code ?: "ASR_INIT_FAILED", message, throwable)
                        }
                    ))
            }

        } catch (e: Exception) {
            // Synchronous failures land here, for example getNativeModule returning null, which
            // throws IllegalStateException. The decoder is released and the promise rejects with
            // ASR_ERROR.
            val errorMsg = "[BT-ASR] ❌ startASR异常: ${e.message}"
            android.util.Log.e("BluetoothModule", errorMsg, e)

            // 清理资源
            if (opusDecoderHandle != 0L) {
                OpusManager.destroyDecoder(opusDecoderHandle)
                opusDecoderHandle = 0L
            }

            promise.reject("ASR_ERROR", e.message, e)
        }
    }

    /**
     * 暂停 ASR 语音识别（静音保活模式）
     *
     * 工作原理：
     * 1. 不停止硬件推流
     * 2. 启动静音保活协程，持续发送静音PCM帧给ASR服务
     */
    @ReactMethod
    fun pauseASR(deviceSn: String, promise: Promise) {
        android.util.Log.d("BluetoothModule", "[BT-ASR] ⏸️ 暂停ASR: deviceSn=$deviceSn")

        // Pausing applies only to the active ASR device. Any other call, or one made while ASR is
        // off, still resolves success=true, so JavaScript need not check the state first.
        if (!asrEnabled || deviceSn != asrDeviceSn) {
            android.util.Log.w("BluetoothModule", "[BT-ASR] ASR未启用或设备不匹配，跳过暂停")
            promise.resolve(Arguments.createMap().apply {
                putBoolean("success", true)
            })
            return
        }

        // 设置暂停标志
        asrPaused = true

        // 取消之前的静音保活任务（如果存在）
        silenceKeepaliveJob?.cancel()
        
        // Any earlier keepalive is cancelled above, so only one loop runs. The loop runs on the IO
        // dispatcher and sends the 1280-byte zero frame (640 silent 16-bit samples) every 500 ms
        // while asrPaused and asrEnabled both hold; clearing either flag or cancelling the job
        // ends it. For example, a 12-second pause sends about 24 frames and logs at frames 10 and
        // 20.
        silenceKeepaliveJob = scope.launch(Dispatchers.IO) {
            android.util.Log.d("BluetoothModule", "[BT-ASR] 🔇 开始发送静音保活...")
            var frameCount = 0

            try {
                // 每隔500ms发送一帧静音数据
                while (asrPaused && asrEnabled) {
                    // 将静音帧编码为Base64
                    val silenceBase64 = android.util.Base64.encodeToString(SILENCE_FRAME, android.util.Base64.NO_WRAP)

                    // 发送静音帧给对应的ASR识别器
                    if (asrProvider == "azure") {
                        // 使用 Azure ASR
                        azureAsrModule?.let { azureModule ->
                            val recognizerId = asrRecognizerId!!
                            // Silence goes to the same recognizer id as real audio, through the
                            // module stored at start time. A failed send is only logged, so one
                            // lost frame does not end the keepalive.
                            azureModule.sendPCM(recognizerId, silenceBase64, BasePromise(
                                onResolve = {},  // 静音帧成功时不打印日志
                                onReject = { code, message, _ ->
                                    android.util.Log.w("BluetoothModule", "[BT-ASR] 静音帧发送失败: $message")
                                }
                            ))
                        }
                    } else {
                        // 使用 Tencent ASR
                        tencentAsrModule?.let { tencentModule ->
                            val recognizerId = asrRecognizerId!!
                            tencentModule.sendPCM(recognizerId, silenceBase64, BasePromise(
                                onResolve = {},  // 静音帧成功时不打印日志
                                onReject = { code, message, _ ->
                                    android.util.Log.w("BluetoothModule", "[BT-ASR] 静音帧发送失败: $message")
                                }
                            ))
                        }
                    }

                    frameCount++

                    // 每10帧（约5秒）打印一次日志
                    if (frameCount % 10 == 0) {
                        android.util.Log.d("BluetoothModule", "[BT-ASR] 🔇 已发送 $frameCount 帧静音保活")
                    }

                    // 等待500ms后发送下一帧
                    delay(500)
                }
            } catch (e: Exception) {
                android.util.Log.e("BluetoothModule", "[BT-ASR] 静音保活异常: ${e.message}")
            }

            android.util.Log.d("BluetoothModule", "[BT-ASR] 🔇 静音保活结束，共发送 $frameCount 帧")
        }

        promise.resolve(Arguments.createMap().apply {
            putBoolean("success", true)
        })
    }

    /**
     * 恢复 ASR 语音识别
     * 只需取消静音保活任务，后续 handleRecordingStream 将恢复真实音频数据
     */
    @ReactMethod
    fun resumeASR(deviceSn: String, promise: Promise) {
        android.util.Log.d("BluetoothModule", "[BT-ASR] ▶️ 恢复ASR: deviceSn=$deviceSn")

        // Same guard as pauseASR: the call does nothing but still resolves success when ASR is off
        // or deviceSn is not the active device.
        if (!asrEnabled || deviceSn != asrDeviceSn) {
            android.util.Log.w("BluetoothModule", "[BT-ASR] ASR未启用或设备不匹配，跳过恢复")
            promise.resolve(Arguments.createMap().apply {
                putBoolean("success", true)
            })
            return
        }

        // 取消静音保活任务
        silenceKeepaliveJob?.cancel()
        // Once the job is cancelled and asrPaused is cleared, handleRecordingStream no longer
        // returns early, so the next real chunk reaches the recognizer. Audio that arrived during
        // the pause was dropped, not buffered.
        silenceKeepaliveJob = null
        asrPaused = false

        android.util.Log.d("BluetoothModule", "[BT-ASR] ✅ ASR已恢复，等待真实音频数据")

        promise.resolve(Arguments.createMap().apply {
            putBoolean("success", true)
        })
    }

    /**
     * 更新Azure ASR Token
     *
     * @param token 新的Azure Token
     */
    @ReactMethod
    fun updateASRToken(token: String, promise: Promise) {
        android.util.Log.d("BluetoothModule", "[BT-ASR] 🔄 更新ASR Token...")

        // Only the azure provider gets token updates here. When ASR is off or another provider is
        // active, the call resolves success=false instead of rejecting, and the same happens when
        // no recognizer id is set.
        if (!asrEnabled || asrProvider != "azure") {
            android.util.Log.w("BluetoothModule", "[BT-ASR] ASR未启用或非Azure模式，跳过Token更新")
            promise.resolve(Arguments.createMap().apply {
                putBoolean("success", false)
            })
            return
        }

        val recognizerId = asrRecognizerId
        if (recognizerId == null) {
            android.util.Log.w("BluetoothModule", "[BT-ASR] ASR未启用或非Azure模式，跳过Token更新")
            promise.resolve(Arguments.createMap().apply {
                putBoolean("success", false)
            })
            return
        }

        // 使用已持有的 AzureASRModule 实例直接更新 Token
        val azureModule = azureAsrModule
        // A missing module instance while azure is the recorded provider counts as an error and
        // rejects with UPDATE_TOKEN_ERROR.
        if (azureModule == null) {
            android.util.Log.e("BluetoothModule", "[BT-ASR] ❌ AzureASRModule实例不存在")
            promise.reject("UPDATE_TOKEN_ERROR", "AzureASRModule instance not found")
            return
        }

        // The promise settles only when updateToken calls back, so JavaScript sees the module's
        // own outcome.
        azureModule.updateToken(recognizerId, token, BasePromise(
            onResolve = {
                android.util.Log.d("BluetoothModule", "[BT-ASR] ✅ Azure Token已更新")
                promise.resolve(Arguments.createMap().apply {
                    putBoolean("success", true)
                })
            },
            onReject = { code, message, throwable ->
                android.util.Log.e("BluetoothModule", "[BT-ASR] ❌ 更新Azure Token失败: $message")
                promise.reject(code ?: "UPDATE_TOKEN_ERROR", message, throwable)
            }
        ))
    }

    /**
     * 停止 ASR 语音识别
     *
     * @param deviceSn 设备序列号
     */
    @ReactMethod
    fun stopASR(deviceSn: String, keepHardwareStreaming: Boolean, promise: Promise) {
        android.util.Log.d("BluetoothModule", "[BT-ASR] ⏹️ 停止ASR: deviceSn=$deviceSn")

        // 停止静音保活协程（如果ASR处于暂停状态）
        silenceKeepaliveJob?.cancel()
        // The keepalive is stopped before the recognizer is torn down, so this loop sends no
        // silence to a released recognizer. stopASR does not compare deviceSn with asrDeviceSn: it
        // stops whatever session is active and uses deviceSn only to address the 0x31 command.
        silenceKeepaliveJob = null
        asrPaused = false

        try {
            // 停止并销毁ASR识别器
            if (asrRecognizerId != null) {
                // stop and release are issued back to back without waiting for their callbacks.
                // Their results are only logged, and the promise of stopASR does not depend on
                // them.
                if (asrProvider == "azure") {
                    // 停止Azure ASR识别
                    azureAsrModule?.stop(asrRecognizerId!!, BasePromise(
                        onResolve = {
                            android.util.Log.d("BluetoothModule", "[BT-ASR] ✅ Azure ASR识别已停止")
                        },
                        onReject = { code, message, throwable ->
                            android.util.Log.e("BluetoothModule", "[BT-ASR] ⚠️ Azure ASR识别停止失败: $message")
                        }
                    ))

                    // 释放Azure ASR资源
                    azureAsrModule?.release(asrRecognizerId!!, BasePromise(
                        onResolve = {},
                        onReject = { _, _, _ -> }
                    ))
                } else {
                    // 停止腾讯云ASR识别
                    tencentAsrModule?.stop(asrRecognizerId!!, BasePromise(
                        onResolve = {
                            android.util.Log.d("BluetoothModule", "[BT-ASR] ✅ Tencent ASR识别已停止")
                        },
                        onReject = { code, message, throwable ->
                            android.util.Log.e("BluetoothModule", "[BT-ASR] ⚠️ Tencent ASR识别停止失败: $message")
                        }
                    ))

                    // 释放腾讯云ASR资源
                    tencentAsrModule?.release(asrRecognizerId!!, BasePromise(
                        onResolve = {},
                        onReject = { _, _, _ -> }
                    ))
                }
            }

            // 销毁Opus解码器
            if (opusDecoderHandle != 0L) {
                // The decoder and the denoiser are released on every stop, whether or not a
                // recognizer was running, because startASR creates both before the provider chain
                // begins.
                OpusManager.destroyDecoder(opusDecoderHandle)
                opusDecoderHandle = 0L
                android.util.Log.d("BluetoothModule", "[BT-ASR] ✅ Opus解码器已销毁")
            }

            // 释放 Aily 降噪器（本次 ASR 会话独立，用完即释放）
            ailyDenoiser?.release()
            ailyDenoiser = null
            android.util.Log.d("BluetoothModule", "[BT-ASR] ✅ Aily降噪器已销毁")

            // 通知设备停止上传录音数据
            // keepHardwareStreaming=true: 跳过发送 0x31，保持硬件推流
            // keepHardwareStreaming=false: 发送 0x31 让硬件停止推流
            if (!keepHardwareStreaming) {
                // With keepHardwareStreaming false, 0x31 goes to the session for deviceSn if the
                // service still holds one; a missing session is skipped silently.
                val session = getDeviceSession(deviceSn)
                if (session != null) {
                    android.util.Log.d("BluetoothModule", "[BT-ASR] 发送录音数据实时上传结束指令 0x31...")
                    session.sendCommand(byteArrayOf(0x31.toByte()))
                }
            } else {
                android.util.Log.d("BluetoothModule", "[BT-ASR] 保持硬件推流，跳过发送 0x31")
            }

            // 清除状态
            asrEnabled = false
            // Resetting the ASR fields puts handleRecordingStream back to forwarding raw Opus to
            // JavaScript. Clearing pcmAlignBuffer discards any partial frame, up to 639 samples,
            // so it cannot leak into the next session.
            asrDeviceSn = null
            asrRecognizerId = null
            asrProvider = null
            tencentAsrModule = null
            azureAsrModule = null
            pcmAlignBuffer.clear()
            totalPcmFramesSent = 0
            totalPcmBytesSent = 0

            // 重置Opus帧统计
            totalOpusFramesProcessed = 0

            // 关闭音频流缓存文件
            var cacheFilePath: String? = null
            // The cache stream is flushed and closed only when caching was on. Its path is
            // returned as streamCachePath, and the file stays in cacheDir for the caller.
            if (streamCacheEnabled) {
                streamCacheOutputStream?.let { out: FileOutputStream ->
                    try {
                        out.flush()
                        out.close()
                        val cacheFile = streamCacheFile
                        cacheFilePath = cacheFile?.absolutePath
                        val fileSize = cacheFile?.length() ?: 0L
                        android.util.Log.d("BluetoothModule", "[BT-ASR] 📦 缓存文件已保存: $cacheFilePath (${fileSize}字节)")
                    } catch (e: Exception) {
                        android.util.Log.e("BluetoothModule", "[BT-ASR] ⚠️ 关闭缓存文件失败: ${e.message}")
                    }
                    streamCacheOutputStream = null
                    streamCacheFile = null
                    streamCacheEnabled = false
                }
            }

            val successMap = Arguments.createMap().apply {
                putBoolean("success", true)
                if (cacheFilePath != null) {
                    putString("streamCachePath", cacheFilePath)
                }
            }
            promise.resolve(successMap)
        } catch (e: Exception) {
            val errorMsg = "[BT-ASR] ❌ stopASR异常: ${e.message}"
            android.util.Log.e("BluetoothModule", errorMsg, e)
            promise.reject("ASR_ERROR", e.message, e)
        }
    }

    /**
     * 处理录音数据流
     * ASR启用时：将Opus解码为PCM，对齐为1280字节帧，然后发送给识别器
     * ASR未启用时：将原始Opus音频发送给JavaScript层
     * 同时保存原始Opus音频到缓存文件
     */
    private fun handleRecordingStream(opusChunk: ByteArray, deviceSn: String) {
        // Called for every RecordingStream event. When caching is on for this device, raw Opus is
        // appended to the cache file first. With ASR active for this device, the chunk is then
        // decoded and fed to the recognizer, or dropped while paused. Otherwise it is sent to
        // JavaScript as a BluetoothOpusChunk event.
        try {
            // 保存原始Opus音频到缓存文件
            if (streamCacheEnabled && streamCacheOutputStream != null && deviceSn == asrDeviceSn) {
                try {
                    // Cache writes happen before the pause check, so the cache file holds the full
                    // device stream, not only what reached the recognizer.
                    streamCacheOutputStream?.write(opusChunk)
                } catch (e: Exception) {
                    android.util.Log.e("BluetoothModule", "[BT-ASR] ⚠️ 写入缓存文件失败: ${e.message}")
                }
            }

            // 只有ASR启用且设备匹配时才解码并发送给识别器
            if (asrEnabled && deviceSn == asrDeviceSn && asrRecognizerId != null &&
                opusDecoderHandle != 0L && (tencentAsrModule != null || azureAsrModule != null)) {

                // 暂停期间只由静音保活发送数据，真实音频不送给识别器
                if (asrPaused) return

                // 解码原始立体声音频（16kHz），降噪后得到单声道发送给识别器

                val opusFrames = opusChunk.size / OPUS_FRAME_SIZE
                // The chunk is split into fixed 80-byte Opus packets, each decoded into the shared
                // pcmOutputBuffer and collected as interleaved stereo. For example, a 250-byte
                // chunk gives opusFrames = 3, covering 240 bytes, and the last 10 bytes are
                // decoded below as a separate short packet.
                val decodedStereoSamples = mutableListOf<Short>()

                // 将Opus数据包按OPUS_FRAME_SIZE大小对齐并解码
                val opusFrameBuffer = ByteArray(OPUS_FRAME_SIZE)
                for (i in 0 until opusFrames) {
                    val offset = i * OPUS_FRAME_SIZE

                    // 复制单个Opus数据包
                    System.arraycopy(opusChunk, offset, opusFrameBuffer, 0, OPUS_FRAME_SIZE)

                    // 解码该数据包
                    val decodedSamples = OpusManager.decode(opusDecoderHandle, opusFrameBuffer, pcmOutputBuffer)

                    // Results of 0 or less are skipped, so a bad packet drops only its own audio.
                    // For example, a packet decoding to 640 samples per channel copies 1280
                    // interleaved shorts (L, R, L, R...) out of the 2560-short buffer, which holds
                    // up to 1280 samples per channel.
                    if (decodedSamples > 0) {
                        // 解码返回的是每声道采样数，总共需要 samples * channels 个样本点
                        val totalSamples = decodedSamples * 2  // 立体声，samples * 2 channels
                        for (j in 0 until totalSamples) {
                            decodedStereoSamples.add(pcmOutputBuffer[j])
                        }
                    }
                }

                // 处理剩余未处理的数据
                val remainingBytes = opusChunk.size % OPUS_FRAME_SIZE
                // The tail shorter than 80 bytes is decoded as a packet of its own rather than
                // carried into the next chunk.
                if (remainingBytes > 0) {
                    val buffer = ByteArray(remainingBytes)
                    System.arraycopy(opusChunk, opusFrames * OPUS_FRAME_SIZE, buffer, 0, remainingBytes)

                    val decodedSamples = OpusManager.decode(opusDecoderHandle, buffer, pcmOutputBuffer)

                    if (decodedSamples > 0) {
                        val totalSamples = decodedSamples * 2
                        for (j in 0 until totalSamples) {
                            decodedStereoSamples.add(pcmOutputBuffer[j])
                        }
                    }
                }

                // The counter grows once per chunk, not once per packet, so the every-10 log lines
                // below appear once every 10 chunks.
                totalOpusFramesProcessed++

                // Aily 降噪
                val mPcmList = decodedStereoSamples
                val denoiser = ailyDenoiser
                // The denoiser takes the interleaved stereo list and returns mono samples, which
                // are appended to the alignment buffer; a null result adds nothing for this chunk.
                if (denoiser != null && mPcmList.isNotEmpty()) {
                    // denoiser.process() 返回降噪后的单声道 PCM
                    val monoPcm = denoiser.process(mPcmList)
                    if (monoPcm != null) {
                        if (totalOpusFramesProcessed % 10 == 0) {
                            android.util.Log.d("BluetoothModule", "[BT-ASR] 📊 降噪统计: 立体声${mPcmList.size} samples -> 降噪后单声道${monoPcm.size} samples")
                        }
                        pcmAlignBuffer.addAll(monoPcm)
                    }
                } else if (mPcmList.isNotEmpty()) {
                    // 降噪器不可用，降级：直接取右声道
                    android.util.Log.w("BluetoothModule", "[BT-ASR] ⚠️ 降噪器不可用，直接使用右声道")
                    // The fallback takes the odd indices, the second sample of each stereo pair.
                    // For example, 1280 interleaved shorts give 640 mono samples, exactly one
                    // target frame.
                    for (i in 1 until mPcmList.size step 2) {
                        pcmAlignBuffer.add(mPcmList[i])
                    }
                }

                // 每处理10个Opus数据包打印一次统计
                if (totalOpusFramesProcessed % 10 == 0) {
                    android.util.Log.d("BluetoothModule", "[BT-ASR] 📊 统计: 已处理${totalOpusFramesProcessed}个Opus数据包, PCM缓冲区${pcmAlignBuffer.size} samples")
                }

                // 当缓冲区有足够数据时，发送1280字节的对齐帧
                while (pcmAlignBuffer.size >= TARGET_FRAME_SAMPLES) {
                    // 取出640个样本点（1280字节）
                    val frameSamples = pcmAlignBuffer.subList(0, TARGET_FRAME_SAMPLES).toList()

                    // 转换为字节数组（小端序）
                    val frameBytes = ByteArray(TARGET_FRAME_BYTES)
                    // Frames of exactly 640 samples are cut while enough remain, and leftovers
                    // wait for the next chunk. The subList is copied with toList before the
                    // removals because a subList is a view that becomes invalid once the backing
                    // list changes. Samples are written little-endian, so 0x1234 becomes bytes 34
                    // 12. For example, 1000 buffered samples send one frame and keep 360.
                    val byteBuffer = java.nio.ByteBuffer.wrap(frameBytes).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                    for (sample in frameSamples) {
                        byteBuffer.putShort(sample)
                    }

                    // 移除已处理的数据
                    repeat(TARGET_FRAME_SAMPLES) {
                        // Removes the sent samples from the front one at a time, so the leftover
                        // samples become the start of the next frame.
                        pcmAlignBuffer.removeAt(0)
                    }

                    // 编码为Base64
                    val audioBase64 = android.util.Base64.encodeToString(frameBytes, android.util.Base64.NO_WRAP)

                    // 统计信息
                    totalPcmFramesSent++
                    totalPcmBytesSent += TARGET_FRAME_BYTES

                    // 发送PCM帧到对应的ASR识别器
                    if (asrProvider == "azure") {
                        // 使用 Azure ASR
                        azureAsrModule?.sendPCM(asrRecognizerId!!, audioBase64, BasePromise(
                            onResolve = {},
                            onReject = { code, message, _ ->
                                android.util.Log.e("BluetoothModule", "[BT-ASR] ❌ 发送PCM到Azure失败: $message")
                            }
                        ))
                    } else {
                        // 使用 Tencent ASR
                        tencentAsrModule?.sendPCM(asrRecognizerId!!, audioBase64, BasePromise(
                            onResolve = {
                            },
                            onReject = { code, message, _ ->
                                android.util.Log.e("BluetoothModule", "[BT-ASR] ❌ 发送PCM到Tencent失败: $message")
                            }
                        ))
                    }
                }
                // Returning here keeps decoded chunks from also reaching JavaScript as Opus.
                // Frames are sent without waiting for a reply, and a failed send is only logged.
                return
            }

            // ASR 未启用时，将原始Opus音频发送给JavaScript层
            val audioBase64 = android.util.Base64.encodeToString(opusChunk, android.util.Base64.NO_WRAP)

            // Without active ASR for this device, the whole chunk goes to JavaScript as base64
            // with its byte length; the deviceSn field carries the literal "unknown".
            val body = Arguments.createMap().apply {
                putString("deviceSn", "unknown")
                putString("opus", audioBase64)
                putInt("length", opusChunk.size)
            }

            sendEvent("BluetoothOpusChunk", body)

        } catch (e: Exception) {
            // Errors from decoding, the denoiser or sending are logged and swallowed, so the
            // exception does not propagate back into forwardEventToRN and the SDK callback that
            // called it.
            android.util.Log.e("BluetoothModule", "[BT] ❌ handleRecordingStream error: ${e.message}", e)
        }
    }

}
