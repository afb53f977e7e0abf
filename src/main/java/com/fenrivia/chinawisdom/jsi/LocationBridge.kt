/*
 * Exposes device coordinates, and optionally an address, to React Native callers through
 * promise-based methods, plus permission checks and requests. A location call claims the single
 * locationPromise slot, arms a main-thread timeout and asks the Tencent SDK for one fresh fix; the
 * listener then settles that promise through handleLocationSuccess or handleError. Calls that
 * arrive while the slot is taken wait in pendingPromises and receive the same outcome, while
 * address calls queued behind a coordinates-only request are started again once it ends. A second
 * path tries the fused provider's cached and current fix, falls back to the platform
 * LocationManager, and settles through handleGoogleLocationSuccess with a Geocoder lookup.
 */
package com.fenrivia.chinawisdom.jsi

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest
import java.util.Locale

/**
 * Location Bridge 模块 - 腾讯地图定位 SDK + Google FusedLocationProvider + 原生 LocationManager 封装
 */
class LocationBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * LOCATION_PERMISSION_REQUEST_CODE links the ActivityCompat.requestPermissions call to the
     * check in onRequestPermissionsResult; results that carry any other code are ignored there.
     */
    companion object {
        private const val TAG = "LocationBridge"
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1001
    }

    /**
     * React Native registers the module under this name, so JavaScript sees it as LocationBridge;
     * changing TAG renames the JavaScript module as well as the log tag.
     */
    override fun getName(): String = TAG

    /**
     * Null when SDK initialisation throws in init; both request methods then reject with
     * LOCATION_UNAVAILABLE instead of calling into the SDK.
     */
    private var locationManager: TencentLocationManager? = null
    /**
     * When null, requestGoogleLocation skips the fused provider and goes straight to the platform
     * LocationManager.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * A new source is created for each fused getCurrentLocation call, so the watchdog cancels
     * exactly the request it guards.
     */
    private var cancellationTokenSource: CancellationTokenSource? = null
    /**
     * Both timeout runnables are posted here, and removeCallbacks must go through this same
     * handler to cancel them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Promise 保存，用于异步回调
    private var locationPromise: Promise? = null
    /**
     * Callers that share the outcome of the request in flight; each receives its own copy of the
     * result map, or the same rejection code and message.
     */
    private val pendingPromises = mutableListOf<Promise>()
    // 坐标请求进行中时排队的地址请求（超时, Promise），待其结束后再发起
    private val pendingAddressRequests = mutableListOf<Pair<Double, Promise>>()
    /**
     * True while the request in flight must return address fields. The public entry points set it,
     * every settle path resets it to false, and getLocationWithAddress reads it to decide whether
     * a new address call can share the current request.
     */
    private var needsGeocoding = false

    /**
     * Trims a provider field and maps null or the literal "unknown" in any case to an empty
     * string, so JavaScript always gets a string; for example " Unknown " becomes "" and " Main St
     * " becomes "Main St".
     */
    private fun normalizeAddressPart(value: String?): String {
        val normalized = value?.trim().orEmpty()
        return if (normalized.equals("unknown", ignoreCase = true)) "" else normalized
    }

    // 超时处理
    private var timeoutRunnable: Runnable? = null

    // Google 定位专用超时 runnable
    private var googleTimeoutRunnable: Runnable? = null

    /**
     * The privacy flag is set only after getInstance returns; if getInstance throws, the catch
     * logs the error, the flag is not set and locationManager stays null.
     */
    init {
        // 初始化腾讯定位 SDK
        try {
            locationManager = TencentLocationManager.getInstance(reactContext)
            // 设置隐私协议已同意（腾讯定位 SDK 要求）
            TencentLocationManager.setUserAgreePrivacy(true)
            Log.d(TAG, "腾讯定位SDK初始化成功")
        } catch (e: Exception) {
            Log.e(TAG, "腾讯定位SDK初始化失败", e)
        }
    }

    // 腾讯定位监听器
    private val locationListener = object : TencentLocationListener {
        // A success requires error 0 and a non-null location; every other combination, including
        // error 0 with a null location, is turned into a rejection through handleError.
        override fun onLocationChanged(tencentLocation: TencentLocation?, error: Int, reason: String?) {
            Log.d(TAG, "onLocationChanged: error=$error, reason=$reason")

            if (error == 0 && tencentLocation != null) {
                // 定位成功
                handleLocationSuccess(tencentLocation)
            } else {
                // 定位失败
                val errorCode = when (error) {
                    // Only the listed codes get specific strings; any other code, including 0
                    // paired with a null location, falls through to LOCATION_UNAVAILABLE.
                    1 -> "NETWORK_ERROR"
                    2 -> "LOCATION_UNAVAILABLE"
                    4 -> "LOCATION_UNAVAILABLE"
                    5 -> "LOCATION_UNAVAILABLE"
                    404 -> "UNKNOWN_ERROR"
                    else -> "LOCATION_UNAVAILABLE"
                }
                // A null reason is replaced with a generic message, so reject always receives
                // text.
                handleError(errorCode, reason ?: "Location request failed")
            }
        }

        // Status updates are only logged and never settle a promise.
        override fun onStatusUpdate(name: String?, status: Int, desc: String?) {
            Log.d(TAG, "onStatusUpdate: name=$name, status=$status, desc=$desc")
        }
    }

    /**
     * 获取当前位置
     * @param timeout 超时时间 (毫秒)
     */
    @ReactMethod
    fun getCurrentLocation(timeout: Double, promise: Promise) {
        // The timeout is a JavaScript number in milliseconds; setupTimeout truncates it to Long,
        // so 1500.9 waits 1500 ms.
        Log.d(TAG, "getCurrentLocation called, timeout: ${timeout}ms")

        // 防重入：如果已有进行中的请求，加入队列等待
        if (locationPromise != null) {
            Log.d(TAG, "已有定位请求进行中，排队等待结果")
            // A coordinates-only caller can share any request in flight, because every result
            // carries latitude and longitude; it is queued before the permission check runs.
            pendingPromises.add(promise)
            return
        }

        if (!checkLocationPermissionInternal()) {
            promise.reject("PERMISSION_DENIED", "Location permission denied")
            return
        }

        // A non-null locationPromise marks a request in flight and is the re-entrancy guard. Later
        // calls queue in pendingPromises and settle with the same outcome, except an address call
        // behind this one, which asks again once it ends. The permission check comes first, so a
        // denied caller never claims the slot.
        this.locationPromise = promise
        this.needsGeocoding = false

        // 设置超时
        setupTimeout(timeout)

        // 开始定位
        requestSingleLocation()
    }

    /**
     * 获取当前位置及地址信息
     * @param timeout 超时时间 (毫秒)
     */
    @ReactMethod
    fun getLocationWithAddress(timeout: Double, promise: Promise) {
        Log.d(TAG, "getLocationWithAddress called, timeout: ${timeout}ms")

        // 防重入：如果已有进行中的请求，加入队列等待
        if (locationPromise != null) {
            Log.d(TAG, "已有定位请求进行中，排队等待结果")
            // A coordinates-only request in flight gives no address: this caller asks once it ends.
            if (needsGeocoding) pendingPromises.add(promise) else pendingAddressRequests.add(timeout to promise)
            return
        }

        if (!checkLocationPermissionInternal()) {
            promise.reject("PERMISSION_DENIED", "Location permission denied")
            return
        }

        this.locationPromise = promise
        // Set before the request starts so the success handler fills the address fields, and so
        // later address calls can join pendingPromises instead of waiting for a restart.
        this.needsGeocoding = true

        // 设置超时
        setupTimeout(timeout)

        // 开始定位（带地址）
        requestSingleLocationWithAddress()
    }

    /**
     * 检查定位权限
     */
    @ReactMethod
    fun checkPermission(promise: Promise) {
        Log.d(TAG, "checkPermission called")

        // The value is one of granted, denied or not_determined, as computed by
        // getPermissionStatus.
        val status = getPermissionStatus()
        Log.d(TAG, "Permission status: $status")

        promise.resolve(status)
    }

    /**
     * 请求定位权限
     */
    @ReactMethod
    fun requestPermission(promise: Promise) {
        Log.d(TAG, "requestPermission called")

        val activity: Activity? = currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No current activity found")
            return
        }

        val currentStatus = getPermissionStatus()

        if (currentStatus == "granted") {
            promise.resolve("granted")
            return
        }

        // Only not_determined shows the system dialog; the promise is held in permissionPromise
        // until the activity result is passed to onRequestPermissionsResult.
        if (currentStatus == "not_determined") {
            // 保存 promise 等待权限回调
            this.permissionPromise = promise
            // Fine and coarse are requested together; the result handler reads only
            // grantResults[0], which matches the first entry, ACCESS_FINE_LOCATION.
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                LOCATION_PERMISSION_REQUEST_CODE
            )
        } else {
            // denied - 用户需要去系统设置中开启
            promise.resolve("denied")
        }
    }

    /**
     * Holds the caller of requestPermission while the system dialog is open;
     * onRequestPermissionsResult resolves it and sets it back to null.
     */
    private var permissionPromise: Promise? = null

    /**
     * 处理权限请求结果
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        grantResults: IntArray
    ) {
        // This method has no ReactMethod annotation, so JavaScript cannot call it; native code
        // must forward the activity result with the same request code.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            val promise = permissionPromise
            if (promise != null) {
                // Cleared before resolving, so a repeated callback finds null and does nothing.
                permissionPromise = null
                // An empty grantResults array counts as denied.
                val granted = grantResults.isNotEmpty() &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED
                promise.resolve(if (granted) "granted" else "denied")
            }
        }
    }

    /**
     * Holding either the fine or the coarse permission is enough to start a location request.
     */
    private fun checkLocationPermissionInternal(): Boolean {
        val context: Context = reactApplicationContext
        val fineLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val coarseLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        return fineLocation == PackageManager.PERMISSION_GRANTED ||
               coarseLocation == PackageManager.PERMISSION_GRANTED
    }

    private fun getPermissionStatus(): String {
        val context = reactApplicationContext
        val fineLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val coarseLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // Without an activity the rationale cannot be checked, so a missing permission is reported
        // as not_determined rather than denied.
        val activity = currentActivity ?: return when {
            fineLocation == PackageManager.PERMISSION_GRANTED ||
            coarseLocation == PackageManager.PERMISSION_GRANTED -> "granted"
            else -> "not_determined"
        }

        return when {
            fineLocation == PackageManager.PERMISSION_GRANTED ||
            coarseLocation == PackageManager.PERMISSION_GRANTED -> "granted"
            // shouldShowRequestPermissionRationale returns true after an earlier refusal, which is
            // reported as denied; otherwise not_determined, which lets requestPermission show the
            // dialog.
            ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) -> "denied"
            else -> "not_determined"
        }
    }

    /**
     * Removes any earlier timer before arming a new one, so only one request timer is live at a
     * time. When it fires, handleError rejects the caller and every queued caller with TIMEOUT.
     */
    private fun setupTimeout(timeout: Double) {
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        timeoutRunnable = Runnable {
            Log.d(TAG, "Location request timed out")
            handleError("TIMEOUT", "Location request timed out")
        }
        // toLong truncates the fraction, and a zero delay runs the runnable on the next main-loop
        // pass.
        mainHandler.postDelayed(timeoutRunnable!!, timeout.toLong())
    }

    private fun clearTimeout() {
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        timeoutRunnable = null
    }

    /**
     * If the SDK manager is missing, the request is rejected at once, and that rejection also
     * clears the timer the caller just armed. Otherwise one fresh fix is delivered to
     * locationListener on the main looper.
     */
    private fun requestSingleLocation() {
        val manager = locationManager
        if (manager == null) {
            handleError("LOCATION_UNAVAILABLE", "Location manager not initialized")
            return
        }

        val request = TencentLocationRequest.create()
        request.setGpsFirst(true)

        // 请求一次新鲜定位
        manager.requestSingleFreshLocation(request, locationListener, Looper.getMainLooper())
    }

    /**
     * Same flow and failure handling as requestSingleLocation; only the request level differs.
     */
    private fun requestSingleLocationWithAddress() {
        val manager = locationManager
        if (manager == null) {
            handleError("LOCATION_UNAVAILABLE", "Location manager not initialized")
            return
        }

        val request = TencentLocationRequest.create()
        request.setGpsFirst(true)
        // getLocationWithAddress 需要地址信息
        request.setRequestLevel(3)
        manager.requestSingleFreshLocation(request, locationListener, Looper.getMainLooper())
    }

    /**
     * Clearing the timer first means it cannot fire after resolution, and a late SDK callback
     * after a timeout finds locationPromise null and changes nothing.
     */
    private fun handleLocationSuccess(location: TencentLocation) {
        clearTimeout()

        val promise = locationPromise
        if (promise != null) {
            // The slot is freed before any promise is resolved, so a call made during resolution,
            // or by startQueuedAddressRequests, starts a new request instead of joining this one.
            locationPromise = null

            val result = Arguments.createMap()
            // Coordinates are sent as strings made by Double.toString, so 39.9 is sent as "39.9".
            result.putString("latitude", location.latitude.toString())
            result.putString("longitude", location.longitude.toString())

            if (needsGeocoding) {
                val cleanedStreet = normalizeAddressPart(location.street)
                val rawName = normalizeAddressPart(location.name)
                // name 与街道重复时清空
                val cleanedName = when {
                    cleanedStreet.isNotEmpty() && cleanedStreet.equals(rawName, ignoreCase = true) -> ""
                    else -> rawName
                }

                result.putString("country", normalizeAddressPart(location.nation))
                result.putString("province", normalizeAddressPart(location.province))
                result.putString("city", normalizeAddressPart(location.city))
                result.putString("district", normalizeAddressPart(location.district))
                result.putString("street", cleanedStreet)
                result.putString("name", cleanedName)
                Log.d(TAG, "Location with address: lat=${location.latitude}, lng=${location.longitude}, city=${location.city}, district=${location.district}")
            } else {
                Log.d(TAG, "Location: lat=${location.latitude}, lng=${location.longitude}")
            }
            // Reset before startQueuedAddressRequests runs, because that call may set it again for
            // the next request.
            needsGeocoding = false

            // 排队中的 Promise 也 resolve 同一结果
            val pending = pendingPromises.toList()
            pendingPromises.clear()
            pending.forEach { p ->
                try {
                    // Each queued promise gets its own fresh map because result can be passed to
                    // promise.resolve only once. Address keys are copied only when result has
                    // "country", that is, when address fields were filled.
                    val r = Arguments.createMap()
                    r.putString("latitude", location.latitude.toString())
                    r.putString("longitude", location.longitude.toString())
                    if (result.hasKey("country")) {
                        r.putString("country", result.getString("country") ?: "")
                        r.putString("province", result.getString("province") ?: "")
                        r.putString("city", result.getString("city") ?: "")
                        r.putString("district", result.getString("district") ?: "")
                        r.putString("street", result.getString("street") ?: "")
                        r.putString("name", result.getString("name") ?: "")
                    }
                    p.resolve(r)
                } catch (e: Exception) {
                    Log.w(TAG, "排队请求结果分发失败", e)
                }
            }
            // The primary promise is resolved after the queued ones.
            promise.resolve(result)
            // Runs last, after the slot and needsGeocoding are reset. Each queued address call
            // then goes through getLocationWithAddress again: the first one that passes the
            // permission check starts a new request, and the rest join it in pendingPromises
            // because needsGeocoding is now true.
            startQueuedAddressRequests()
        }
    }

    /** Address callers that queued behind a coordinates-only request ask again once it has ended. */
    private fun startQueuedAddressRequests() {
        // Copied and cleared before any call is restarted, so the list is empty while
        // getLocationWithAddress runs for each entry.
        val queued = pendingAddressRequests.toList()
        pendingAddressRequests.clear()
        queued.forEach { (timeout, promise) -> getLocationWithAddress(timeout, promise) }
    }

    /**
     * Both timers are cleared whether or not a request is open. If the slot is already empty, for
     * example after a timeout has rejected it, the call does nothing more.
     */
    private fun handleError(code: String, message: String) {
        clearTimeout()
        clearGoogleTimeout()

        val promise = locationPromise
        if (promise != null) {
            locationPromise = null
            needsGeocoding = false
            Log.e(TAG, "Location error: $code - $message")
            promise.reject(code, message)

            // 排队中的 Promise 也 reject 同一错误
            val pending = pendingPromises.toList() + pendingAddressRequests.map { it.second }
            pendingPromises.clear()
            pendingAddressRequests.clear()
            pending.forEach { p -> p.reject(code, message) }
        }
    }

    /**
     * Cancels the fused-provider watchdog; it is called by every settle path so that the watchdog
     * cannot start a native fallback afterwards.
     */
    private fun clearGoogleTimeout() {
        googleTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        googleTimeoutRunnable = null
    }

    /**
     * 使用 Google FusedLocationProviderClient 获取位置：
     * 先尝试 lastLocation 缓存，为空或失败时再调用 getCurrentLocation()。
     * client 为空时直接使用原生 LocationManager。
     */
    private fun requestGoogleLocation() {
        val client = fusedLocationClient
        if (client == null) {
            Log.w(TAG, "FusedLocationClient 为空，直接使用原生 LocationManager")
            requestNativeLocation()
            return
        }

        // 第一步：尝试 lastLocation 缓存
        Log.d(TAG, "[Google] 第一步: 尝试 lastLocation 缓存...")
        // A cached fix is accepted as it is, without an age check; only a null value or a failure
        // leads on to a current-location request.
        client.lastLocation
            .addOnSuccessListener { lastLocation ->
                if (lastLocation != null) {
                    Log.d(TAG, "[Google] lastLocation 命中: lat=${lastLocation.latitude}, lng=${lastLocation.longitude}")
                    handleGoogleLocationSuccess(lastLocation)
                } else {
                    // lastLocation 为空，发起正式定位请求
                    Log.d(TAG, "[Google] lastLocation 为空，第二步: getCurrentLocation(BALANCED)")
                    requestGoogleCurrentLocation(client)
                }
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "[Google] lastLocation 失败: ${e.message}，第二步: getCurrentLocation")
                requestGoogleCurrentLocation(client)
            }
    }

    /**
     * 使用 getCurrentLocation() 发起正式定位，带 10s 超时看门狗。
     * 失败/超时均回退到原生 LocationManager。
     */
    private fun requestGoogleCurrentLocation(client: FusedLocationProviderClient) {
        // Created before the watchdog is posted, so a watchdog firing later can cancel this
        // request through the token.
        cancellationTokenSource = CancellationTokenSource()

        // 10s 超时看门狗：取消请求并回退到原生 LocationManager
        googleTimeoutRunnable = Runnable {
            Log.w(TAG, "[Google] getCurrentLocation 10s内无结果，取消并回退到原生 LocationManager")
            cancellationTokenSource?.cancel()
            // Falls back only if the request is still open; after a success or the caller's
            // timeout the slot is null and nothing starts.
            if (locationPromise != null) {
                requestNativeLocation()
            }
        }
        // This 10 s watchdog is separate from the caller's timeout. If the caller's timeout is
        // shorter, handleError rejects first and its clearGoogleTimeout call removes this
        // runnable.
        mainHandler.postDelayed(googleTimeoutRunnable!!, 10000L)

        // Each listener clears the watchdog and then checks the slot, so a result that arrives
        // after the request has settled is dropped.
        client.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cancellationTokenSource!!.token)
            .addOnSuccessListener { location ->
                clearGoogleTimeout()
                // 请求已结束则跳过
                if (locationPromise == null) return@addOnSuccessListener
                if (location != null) {
                    Log.d(TAG, "[Google] getCurrentLocation 成功: lat=${location.latitude}, lng=${location.longitude}")
                    handleGoogleLocationSuccess(location)
                } else {
                    Log.w(TAG, "[Google] getCurrentLocation 返回 null，回退到原生 LocationManager")
                    requestNativeLocation()
                }
            }
            .addOnFailureListener { e ->
                clearGoogleTimeout()
                // 同上：请求已结束则跳过
                if (locationPromise == null) return@addOnFailureListener
                Log.w(TAG, "[Google] getCurrentLocation 失败: ${e.message}，回退到原生 LocationManager")
                requestNativeLocation()
            }
    }

    /**
     * 使用 Android 原生 LocationManager 定位。
     *
     * 优先读 getLastKnownLocation() 缓存，缓存缺失时用 requestSingleUpdate() 一次定位。
     */
    private fun requestNativeLocation() {
        Log.d(TAG, "使用原生 LocationManager 获取定位...")
        val locationManager = reactApplicationContext
            .getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (locationManager == null) {
            handleError("LOCATION_UNAVAILABLE", "Native LocationManager not available")
            return
        }

        // 第一步：读缓存，取最新的一条
        val candidates = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )
        // Keeps the newest cached fix across enabled providers by its time field; for example, a
        // GPS fix at time 1000 and a network fix at 2000 leaves the network fix.
        var bestLocation: Location? = null
        for (provider in candidates) {
            // A provider that throws while being checked or read is logged and skipped, and the
            // loop goes on to the next provider.
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    val cached = locationManager.getLastKnownLocation(provider)
                    if (cached != null && (bestLocation == null || cached.time > bestLocation!!.time)) {
                        bestLocation = cached
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "获取 $provider 缓存位置失败: ${e.message}")
            }
        }
        if (bestLocation != null) {
            Log.d(TAG, "原生 LocationManager 缓存命中: lat=${bestLocation.latitude}, lng=${bestLocation.longitude}, provider=${bestLocation.provider}")
            handleGoogleLocationSuccess(bestLocation)
            return
        }

        // 第二步：一次性定位，优先 GPS，其次 NETWORK
        Log.d(TAG, "原生 LocationManager 无缓存，请求一次新定位...")
        // GPS is preferred over network; with neither enabled the request is rejected at once, and
        // no listener is registered.
        val activeProvider = when {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> {
                handleError("LOCATION_UNAVAILABLE", "No location provider available")
                return
            }
        }

        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                Log.d(TAG, "原生 LocationManager 定位成功: lat=${location.latitude}, lng=${location.longitude}")
                // The listener unregisters itself on the first fix, so at most one result comes
                // from this request.
                locationManager.removeUpdates(this)
                // Success handling is posted to the main handler and runs as a separate message.
                mainHandler.post { handleGoogleLocationSuccess(location) }
            }
            @Deprecated("Deprecated in API")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            // A disabled provider is only logged; the caller's timeout is what ends the wait.
            override fun onProviderDisabled(provider: String) {
                Log.w(TAG, "定位 Provider 被禁用: $provider")
            }
        }
        try {
            locationManager.requestSingleUpdate(activeProvider, listener, Looper.getMainLooper())
        } catch (e: Exception) {
            Log.e(TAG, "原生 LocationManager requestSingleUpdate 失败", e)
            handleError("LOCATION_UNAVAILABLE", "Native location request failed: ${e.message}")
        }
    }

    /**
     * 统一处理 Google/原生 LocationManager 定位成功（含可选地址解析）
     */
    internal fun handleGoogleLocationSuccess(location: Location) {
        // Mirrors handleLocationSuccess, but the address comes from the platform Geocoder and may
        // be missing.
        clearTimeout()
        clearGoogleTimeout()

        val promise = locationPromise
        if (promise != null) {
            locationPromise = null

            val result = Arguments.createMap()
            result.putString("latitude", location.latitude.toString())
            result.putString("longitude", location.longitude.toString())

            if (needsGeocoding) {
                // 使用 Android Geocoder 逆地理编码
                try {
                    // getFromLocation is the blocking variant and runs on the calling thread; the
                    // English locale asks for place names in English where the geocoder has them.
                    val geocoder = Geocoder(reactApplicationContext, Locale.ENGLISH)
                    @Suppress("DEPRECATION")
                    val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                    // With no address found, or if the geocoder throws, result holds only
                    // coordinates, so queued callers also get no address keys because country is
                    // absent.
                    if (!addresses.isNullOrEmpty()) {
                        val address: Address = addresses[0]
                        val cleanedStreet = normalizeAddressPart(address.thoroughfare)
                        val rawName = normalizeAddressPart(address.featureName)
                        val cleanedName = when {
                            cleanedStreet.isNotEmpty() && cleanedStreet.equals(rawName, ignoreCase = true) -> ""
                            else -> rawName
                        }
                        result.putString("country", normalizeAddressPart(address.countryName))
                        result.putString("province", normalizeAddressPart(address.adminArea))           // 省/州
                        result.putString("city", normalizeAddressPart(address.locality))               // 市
                        result.putString("district", normalizeAddressPart(address.subLocality))        // 区
                        result.putString("street", cleanedStreet)                      // 道路
                        result.putString("name", cleanedName)                          // 门牌号/场所名称
                        Log.d(TAG, "Google Geocoder: lat=${location.latitude}, lng=${location.longitude}, city=${address.locality}")
                    } else {
                        Log.d(TAG, "Google Geocoder: No address found")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Google Geocoder failed", e)
                }
            } else {
                Log.d(TAG, "Google Location: lat=${location.latitude}, lng=${location.longitude}")
            }

            needsGeocoding = false

            // 排队中的 Promise 也 resolve 同一结果
            val pending = pendingPromises.toList()
            pendingPromises.clear()
            pending.forEach { p ->
                try {
                    val r = Arguments.createMap()
                    r.putString("latitude", location.latitude.toString())
                    r.putString("longitude", location.longitude.toString())
                    if (result.hasKey("country")) {
                        r.putString("country", result.getString("country") ?: "")
                        r.putString("province", result.getString("province") ?: "")
                        r.putString("city", result.getString("city") ?: "")
                        r.putString("district", result.getString("district") ?: "")
                        r.putString("street", result.getString("street") ?: "")
                        r.putString("name", result.getString("name") ?: "")
                    }
                    p.resolve(r)
                } catch (e: Exception) {
                    Log.w(TAG, "排队请求结果分发失败", e)
                }
            }
            promise.resolve(result)
            // Restarts the address callers that queued behind a coordinates-only request, the same
            // way as in handleLocationSuccess.
            startQueuedAddressRequests()
        }
    }
}
