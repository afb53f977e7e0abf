/*
 * Hosts the React Native root view and turns activity lifecycle callbacks into native device,
 * background-state and file-open events for the JS layer. onStop records the time the app went to
 * the background in seconds, tells JS it is leaving, and arms two main-looper timers: a 60 s event
 * and a 300 s disconnect. onResume cancels both timers and measures the time away from stored
 * preferences. It then reports the return with a reinitialize flag once that time exceeds 300 s,
 * and pushes device info and recording status (then every 10 s) while resetting failed tasks.
 * Permission results fan out to the Bluetooth checker and native modules, and onDestroy
 * disconnects the current device.
 */
package com.fenrivia.chinawisdom

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.Arguments
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.google.gson.Gson
import com.syvivel.common.utils.ALog
import com.qihoo.smartvox.device.DeviceBindManager
import com.fenrivia.chinawisdom.ble.BluetoothPermissionChecker
import com.fenrivia.chinawisdom.ble3.Ble3Info
import com.fenrivia.chinawisdom.ble3.BleManager
import com.fenrivia.chinawisdom.bridge.NativeDataObserver
import com.fenrivia.chinawisdom.bridge.NativePageBridge
import com.fenrivia.chinawisdom.core.http.cache.UserCache
import com.fenrivia.chinawisdom.core.room.DeviceInfoRepository
import com.fenrivia.chinawisdom.core.room.TaskRecordRepository
import com.fenrivia.chinawisdom.core.room.entity.DeviceInfoEntity
import com.fenrivia.chinawisdom.jsi.BackgroundStateModule
import com.fenrivia.chinawisdom.jsi.BluetoothModule
import com.fenrivia.chinawisdom.jsi.LocationBridge
import com.fenrivia.chinawisdom.jsi.MediaFileModule
import com.fenrivia.chinawisdom.utils.LocaleHelper
import com.zalneto.qhsdr.airecorderk.service.wifi.RecorderServiceBridge
import com.zalneto.qhsdr.device.RecordFileManager
import kotlin.jvm.JvmStatic

class MainActivity : ReactActivity() {

  private val recordingStatusHandler = Handler(Looper.getMainLooper()) // 录音状态定时器Handler

  /**
   * The wrapped context has to be supplied here, before super attaches it, because a
   * ContextWrapper's base context can only be set once.
   */
  override fun attachBaseContext(newBase: Context) {
    // 应用语言设置
    super.attachBaseContext(LocaleHelper.attachBaseContext(newBase))
  }

  /**
   * Passed to the delegate below through mainComponentName, so it must match the root component
   * name registered on the JS side.
   */
  override fun getMainComponentName(): String = "domestic"

  private var recordingStatusRunnable: Runnable? = null // 录音状态定时器Runnable

  // 蓝牙权限检查器
  private var bluetoothPermissionChecker: BluetoothPermissionChecker? = null
  private var hasCheckedPermission = false // 是否已检查过权限

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  override fun onStop() {
    // The status timer stops first, so no recording updates are pushed while the activity is
    // hidden; the timestamp below is in seconds since the epoch, the same unit onResume and both
    // background timers subtract from.
    super.onStop()

    // 停止录音状态定时器
    stopRecordingStatusTimer()

    // 记录进入后台的时间
    val backgroundEnterTime = System.currentTimeMillis() / 1000 // 秒级时间戳
    // When BackgroundStateModule has no shared instance, the safe calls skip both recording the
    // time and the leaving event, but the timers are still armed.
    BackgroundStateModule.getSharedInstance()?.setBackgroundEnterTime(backgroundEnterTime)
    ALog.i("[MainActivity] onStop - 记录后台进入时间: $backgroundEnterTime")

    // 立即发送一个将进入后台的事件
    BackgroundStateModule.getSharedInstance()?.sendWillEnterBackgroundEvent()

    // 启动后台1分钟事件定时器（1分钟后发送事件）
    startBackground1MinTimer()

    // 启动后台5分钟断开定时器（5分钟后断开连接并重置状态）
    startBackgroundDisconnectTimer()
  }
  /**
   * Leaving out the super call keeps the framework from writing view and fragment state into
   * outState; onCreate also passes null, so nothing is restored on recreation either.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    // 阻止状态保存
    // 不调用 super.onSaveInstanceState()
  }
  override fun onStart() {
    super.onStart()
    ALog.e("main_onStart")
  }

  override fun onResume() {
    super.onResume()
    ALog.e("main_onResume")

    // 取消后台定时器（用户回到应用）
    cancelBackground1MinTimer()
    // The timers are cancelled before anything else, so coming back within 60 s or 300 s means
    // neither the background event nor the disconnect fires.
    cancelBackgroundDisconnectTimer()

    // 检查并发送从后台返回的事件
    val backgroundStateModule = BackgroundStateModule.getSharedInstance()
    // Without a shared module the whole foreground report is skipped, but the device, recording
    // and task steps further down still run.
    if (backgroundStateModule != null) {
      try {
        // 从 SharedPreferences 读取后台进入时间
        val prefs = getSharedPreferences("background_state_prefs", Context.MODE_PRIVATE)
        // The missing-key default of 0 is what the check below treats as "no recorded time"; the
        // two background timers read the same file and key.
        val enterTime = prefs.getLong("background_enter_time", 0L)

        if (enterTime > 0) {
          val currentTime = System.currentTimeMillis() / 1000
          // Example: entry time 1000 and current time 1400 give 400.0 s, which is at least 60 and
          // so sends the 1-minute event, and is over 300 and so sends the foreground event with
          // true. At exactly 300 the flag stays false because that test is strictly greater.
          val backgroundDuration = (currentTime - enterTime).toDouble()

          ALog.i("[MainActivity] onResume - 后台时长: ${backgroundDuration}秒")

          // 只有当后台时间 >= 1分钟时才发送后台1分钟事件
          if (backgroundDuration >= 60) {
            ALog.i("[MainActivity] ⚠️ 后台超过1分钟，发送后台1分钟事件")
            backgroundStateModule.sendBackground1MinEvent(backgroundDuration)
          }

          // 检查是否超过5分钟，设置需要重新初始化标志
          if (backgroundDuration > 300) {
            // 通知RN层需要重新初始化
            ALog.i("[MainActivity] ⚠️ 后台超过5分钟，通知RN层需要重新初始化")
            backgroundStateModule.sendWillEnterForegroundEvent(backgroundDuration, true)
          } else {
            // 正常进入前台事件
            ALog.i("[MainActivity] 后台未超过5分钟，正常恢复")
            backgroundStateModule.sendWillEnterForegroundEvent(backgroundDuration, false)
          }
        } else {
          // JS still gets a foreground event, with a null duration and no reinitialize request.
          ALog.i("[MainActivity] 未记录后台进入时间，发送正常进入前台事件")
          // 即使没有记录时间，也发送事件
          backgroundStateModule.sendWillEnterForegroundEvent(null, false)
        }

        // 清除记录的时间
        backgroundStateModule.clearBackgroundEnterTime()
      } catch (e: Exception) {
        // Any failure here only logs; the device, recording and task syncs below run regardless.
        ALog.e("[MainActivity] onResume - 检查后台时长异常: ${e.message}")
      }
    }

    // 同步设备信息到RN层（设备绑定信息、电量等）
    syncDeviceInfoToRN()

    // 同步录音时间到RN层
    syncRecordingTimeToRN()

    // 立即更新一次录音状态到RN层
    updateRecordingStatus()

    // 开启定时器，每10秒更新一次录音状态
    startRecordingStatusTimer()

    // 重置处理失败的任务为等待处理
    resetFailedTasksToWaiting()
  }

  /**
   * 检查蓝牙权限并连接设备
   */
  public fun checkBluetoothPermissionAndConnect() {

    // Nothing happens unless a user is logged in. The checker is kept in a field so that
    // onRequestPermissionsResult and onActivityResult can hand it their results, and each call
    // replaces any earlier checker.
    if (!UserCache.isNotLogin()){
      ALog.e("查询到登录了")

      hasCheckedPermission = true

      // 创建蓝牙权限检查器
      bluetoothPermissionChecker = BluetoothPermissionChecker(this)

      // 开始检查权限
      bluetoothPermissionChecker?.startCheck(object : BluetoothPermissionChecker.OnPermissionCheckCompleteListener {
        override fun onPermissionGranted() {
          ALog.i("[MainActivity] 蓝牙权限检查通过，开始连接设备")
          // 权限通过，开始连接设备
          connectBluetoothDevice()
        }

        override fun onPermissionDenied(reason: String) {
          // A denial resets the flag and does not close the activity.
          ALog.i("[MainActivity] 蓝牙权限检查未通过: $reason")
          // 权限被拒绝，但不强制退出应用
          hasCheckedPermission = false
        }
      })
    }else{
      ALog.e("查询到还没登录")

    }


  }

  /**
   * 同步录音数据到RN层
   * 目前仅检查NativePageBridge实例是否存在
   */
  private fun syncRecordingTimeToRN() {
    try {
      // 检查NativePageBridge实例是否存在
      val nativePageBridge = NativePageBridge.getOrNull()
      if (nativePageBridge == null) {
        ALog.w("[MainActivity] NativePageBridge实例不存在，跳过时间同步")
        return
      }

      ALog.i("[MainActivity] 录音时间同步完成")
    } catch (e: Exception) {
      ALog.e("[MainActivity] 同步录音时间到RN层时发生异常: ${e.message}")
    }
  }

  /**
   * 查询设备录音状态
   * 通过设备会话发送设备信息查询请求
   */
  private fun queryDeviceRecordState(deviceSN: String) {
    try {
      // The service and the session can each be missing; either case logs a warning and returns
      // without sending a query.
      ALog.i("[MainActivity] 开始查询设备录音状态，deviceSN: $deviceSN")

      // 直接获取RecorderService实例
      val recorderService = RecorderServiceBridge.currentService()
      if (recorderService == null) {
        ALog.w("[MainActivity] RecorderService不可用，无法查询设备录音状态")
        return
      }

      // 获取设备会话
      val session = recorderService.getSession(deviceSN)
      if (session == null) {
        ALog.w("[MainActivity] 设备会话不存在，deviceSN: $deviceSN")
        return
      }

      // 查询设备录音状态
      session.queryDeviceInfo()
      ALog.i("[MainActivity] 设备录音状态查询请求已发送")

    } catch (e: Exception) {
      ALog.e("[MainActivity] 查询设备录音状态时发生异常: ${e.message}")
    }
  }

  /**
   * 连接并初始化蓝牙设备
   */
  private fun connectBluetoothDevice() {
    // In the code shown, this is reached only from the permission-granted callback in
    // checkBluetoothPermissionAndConnect.
    BleManager.start()

  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // 不恢复状态
    super.onCreate(null)
    // BLE setup runs before the launch intent is inspected, and the same handler also serves later
    // intents through onNewIntent.
    ALog.e("main_onCreate")

    // 初始化BLE3模块
    BleManager.init(this)

    // 处理文件打开 Intent
    handleMediaFileIntent(intent)
  }

  /**
   * 处理 onNewIntent 回调（当应用已经运行，从后台唤起时）
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes later getIntent() calls return this newer intent instead of the one that
    // first created the activity.
    setIntent(intent)
    handleMediaFileIntent(intent)
  }

  /**
   * 处理文件打开 Intent
   */
  private fun handleMediaFileIntent(intent: Intent?) {
    if (intent == null) return

    val action = intent.action
    val data = intent.data
    // Only VIEW intents that carry a Uri count; a plain launcher intent passes through with no
    // event.
    if (Intent.ACTION_VIEW == action && data != null) {
      // The MIME type comes from the intent first, then from the content resolver, and ends as an
      // empty string if both are null.
      val mimeType = intent.type ?: contentResolver.getType(data) ?: ""

      ALog.i("[MainActivity] 收到文件打开 Intent")
      ALog.i("[MainActivity] 文件 Uri: $data")
      ALog.i("[MainActivity] MIME 类型: $mimeType")
      val fileName = getFileNameFromUri(data) ?: "unknown"
      ALog.i("[MainActivity] 文件名: $fileName")

      // 延迟发送事件到 React Native
      window.decorView.postDelayed({
        // The event is posted to the decor view's handler 500 ms later, on both cold starts
        // through onCreate and warm ones through onNewIntent.
        MediaFileModule.sendMediaFileOpenedEvent(data.toString(), mimeType, fileName)
      }, 500)
    }
  }

  /**
   * 从 Uri 获取文件名
   */
  private fun getFileNameFromUri(uri: Uri): String? {
    // Content Uris ask their provider for the DISPLAY_NAME column; other schemes use the last path
    // segment, so a file Uri ending in /notes/a.m4a yields "a.m4a". A null cursor makes the use
    // block return null, which the caller turns into "unknown".
    return try {
      val scheme = uri.scheme
      when (scheme) {
        "content" -> {
          val cursor = contentResolver.query(uri, null, null, null, null)
          cursor?.use {
            if (it.moveToFirst()) {
              val nameIndex = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
              if (nameIndex >= 0) it.getString(nameIndex) else uri.lastPathSegment
            } else {
              uri.lastPathSegment
            }
          }
        }
        else -> uri.lastPathSegment
      }
    } catch (e: Exception) {
      ALog.e("[MainActivity] 获取文件名失败: ${e.message}")
      // Any exception from the query falls back to the last path segment rather than failing the
      // intent.
      uri.lastPathSegment
    }
  }

  override fun onDestroy() {
    // Both timers are stopped and the device is disconnected before super.onDestroy, so cleanup
    // runs while the activity still exists, on the main thread, including the 50 ms sleep inside
    // cleanupOnExit.
    ALog.i("[MainActivity] onDestroy - 开始释放资源")

    // 停止录音状态定时器
    stopRecordingStatusTimer()

    // 取消后台断开定时器
    cancelBackgroundDisconnectTimer()

    // 执行清理操作（即使在定时器执行前退出应用也要清理）
    cleanupOnExit()

    // 清理权限检查器
    bluetoothPermissionChecker = null
    hasCheckedPermission = false

    super.onDestroy()
    ALog.i("[MainActivity] onDestroy - 资源释放完成")
  }

  override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<out String>,
      grantResults: IntArray
  ) {
    // Every permission result goes to three receivers in turn: the Bluetooth checker, then
    // BluetoothModule, then LocationBridge.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    
    // 处理蓝牙权限检查器的权限请求结果
    bluetoothPermissionChecker?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    
    // 同时转发给 BluetoothModule 处理
    try {
      val reactInstanceManager = reactInstanceManager
      val reactContext = reactInstanceManager?.currentReactContext
      // When React has no current context yet, the result is not forwarded to BluetoothModule or LocationBridge.
      if (reactContext != null) {
        val bluetoothModule = reactContext.getNativeModule(BluetoothModule::class.java)
        bluetoothModule?.handlePermissionResult(requestCode, permissions, grantResults)
        // LocationBridge has no @ReactModule, so it is found by its JS name.
        (reactContext.getNativeModule("LocationBridge") as? LocationBridge)?.onRequestPermissionsResult(requestCode, grantResults)
      }
    } catch (e: Exception) {
      // A failure while forwarding to the modules is logged, and the checker has already received
      // the result by then.
      ALog.e("[MainActivity] 转发权限结果给 BluetoothModule 失败: ${e.message}")
    }
  }

  override fun onActivityResult(
      requestCode: Int,
      resultCode: Int,
      data: android.content.Intent?
  ) {
    // Only the Bluetooth checker receives activity results; React native modules are not called
    // from here.
    super.onActivityResult(requestCode, resultCode, data)
    
    // 处理蓝牙权限检查器的 Activity 结果
    bluetoothPermissionChecker?.onActivityResult(requestCode, resultCode, data)
  }

  /**
   * 处理物理返回键
   * 如果正在同步录音文件，交由 RecordFileManager 处理取消同步；否则正常返回
   */
  override fun onBackPressed() {
    // 如果不在同步中，直接退出
    if (!RecordFileManager.isSyncing()) {
      // With no sync running, the default back behaviour runs at once.
      super.onBackPressed()
      return
    }

    // 正在同步中，交由 RecordFileManager 取消同步
    RecordFileManager.cancelSync(
      applicationContext,
      {
        // 确认后执行返回操作
        super.onBackPressed()
      },
      {
        // 取消时不做任何操作
      }
    )
  }

  /**
   * 更新录音状态到RN层
   * 通过NativeDataObserver发送录音状态
   */
  private fun updateRecordingStatus() {
    try {
      // 使用NativeDataObserver发送录音状态
      val nativeDataObserver = NativeDataObserver.getInstance()
      // Exceptions are caught below, so one failed update cannot stop the 10-second timer, which
      // reschedules after this method returns.
      nativeDataObserver.emitRecordingStatusFromBle3Info()
    } catch (e: Exception) {
      ALog.e("[MainActivity] 更新录音状态失败: ${e.message}")
    }
  }

  /**
   * 同步设备信息到RN层
   * 包括设备绑定状态、电量、存储空间等信息
   */
  private fun syncDeviceInfoToRN() {
    try {
      // 从Ble3Info获取设备SN
      val deviceSn = Ble3Info.deviceSn
      
      // With no current device SN, no device events are sent on this resume.
      if (deviceSn.isNullOrEmpty()) {
        ALog.d("[MainActivity] Ble3Info.deviceSn为空，跳过设备信息同步")
        return
      }

      ALog.i("[MainActivity] 开始同步设备信息到RN层，deviceSn: $deviceSn")

      // 在后台线程查询设备信息
      val activity = this
      // The repository lookup blocks, so it runs on a fresh plain thread, and the results are
      // handed back to the UI thread for emitting.
      Thread {
        try {
          val deviceInfoRepository = DeviceInfoRepository(activity)
          val deviceInfo = deviceInfoRepository.getByDeviceSnSync(deviceSn)

          if (deviceInfo == null) {
            ALog.w("[MainActivity] 未找到设备信息，deviceSn: $deviceSn")
            // A device SN with no stored record sends nothing.
            return@Thread
          }

          // 解析设备信息JSON
          var batteryLevel = 0
          // These defaults are what JS receives when the stored JSON is empty or fails to parse:
          // battery 0, empty version, 0 KB of disk, USB off.
          var deviceVersion = ""
          var diskUsedKB = 0L
          var diskTotalKB = 0L
          var usbEnabled = false

          try {
            if (!deviceInfo.deviceInfo.isNullOrEmpty()) {
              val gson = Gson()
              val deviceInfoObj = gson.fromJson(
                deviceInfo.deviceInfo,
                DeviceInfoEntity.DeviceInfo::class.java
              )
              // Each missing field falls back on its own, so a JSON with only a battery value
              // still yields version "" and 0 KB of disk.
              batteryLevel = deviceInfoObj.batteryPercent ?: 0
              deviceVersion = deviceInfoObj.version ?: ""
              diskUsedKB = deviceInfoObj.diskUsedKB ?: 0L
              diskTotalKB = deviceInfoObj.diskTotalKB ?: 0L
              usbEnabled = deviceInfoObj.usbEnabled ?: false
            }
          } catch (e: Exception) {
            ALog.e("[MainActivity] 解析设备信息JSON失败: ${e.message}")
          }

          // 在主线程发送事件
          activity.runOnUiThread {
            // These are captured values from the background thread, so this block only builds maps
            // and emits them.
            try {
              val nativePageBridge = NativePageBridge.getOrNull()
              if (nativePageBridge == null) {
                ALog.w("[MainActivity] NativePageBridge实例不存在，无法发送事件")
                return@runOnUiThread
              }

              // 1. DeviceBindChanged - 设备绑定信息变化
              val deviceBindEvent = Arguments.createMap()
              deviceBindEvent.putBoolean("success", true)
              // The status fields are fixed values whenever a stored record exists; they are not
              // read from a live connection.
              deviceBindEvent.putString("status", "bound")
              deviceBindEvent.putString("deviceSn", deviceSn)
              deviceBindEvent.putString("deviceName", deviceInfo.name ?: "")
              deviceBindEvent.putString("deviceNo", deviceInfo.deviceNo ?: "")
              NativePageBridge.emit("DeviceBindChanged", deviceBindEvent)
              ALog.i("[MainActivity] 已发送DeviceBindChanged事件")

              // 2. BluetoothChanged - 蓝牙设备信息变化（包含电量、存储信息）
              val bluetoothEvent = Arguments.createMap()
              bluetoothEvent.putString("status", "connected")
              bluetoothEvent.putString("description", "已连接")
              bluetoothEvent.putInt("connectState", 1)
              bluetoothEvent.putBoolean("hasCurrentDevice", true)
              bluetoothEvent.putString("deviceName", deviceInfo.name ?: "")
              bluetoothEvent.putString("deviceId", deviceSn)
              // The same level goes out twice: as a string such as "85%" and as the integer 85.
              bluetoothEvent.putString("BatteryPower", "${batteryLevel}%")
              bluetoothEvent.putInt("batteryLevel", batteryLevel)
              bluetoothEvent.putString("romVersion", deviceVersion)
              bluetoothEvent.putBoolean("usbEnabled", usbEnabled)
              
              // 存储空间信息
              if (diskTotalKB > 0) {
                // The storage key is added only when the total is known, so JS sees no storage
                // entry when diskTotalKB is 0.
                val storageMap = Arguments.createMap()
                storageMap.putDouble("usedKb", diskUsedKB.toDouble())
                storageMap.putDouble("totalKb", diskTotalKB.toDouble())
                // Example: 3,000,000 KB used of 8,000,000 KB gives 37.5, which toInt truncates to
                // 37.
                val usedPercent = if (diskTotalKB > 0) {
                  (diskUsedKB.toDouble() / diskTotalKB.toDouble() * 100).toInt()
                } else {
                  0
                }
                storageMap.putInt("usedPercent", usedPercent)
                bluetoothEvent.putMap("storage", storageMap)
              }
              
              NativePageBridge.emit("BluetoothChanged", bluetoothEvent)
              ALog.i("[MainActivity] 已发送BluetoothChanged事件")

              // 3. BatteryStatusChanged - 电量和存储空间变化
              val batteryStorageEvent = Arguments.createMap()
              batteryStorageEvent.putString("deviceSn", deviceSn)
              batteryStorageEvent.putInt("batteryLevel", batteryLevel)
              batteryStorageEvent.putString("batteryPercent", "${batteryLevel}%")
              batteryStorageEvent.putString("version", deviceVersion)
              // KB counts are sent as doubles because WritableMap has no long setter.
              batteryStorageEvent.putDouble("diskUsedKB", diskUsedKB.toDouble())
              batteryStorageEvent.putDouble("diskTotalKB", diskTotalKB.toDouble())
              batteryStorageEvent.putBoolean("usbEnabled", usbEnabled)
              NativePageBridge.emit("BatteryStatusChanged", batteryStorageEvent)
              ALog.i("[MainActivity] 已发送BatteryStatusChanged事件")
            } catch (e: Exception) {
              ALog.e("[MainActivity] 发送事件到RN层失败: ${e.message}")
            }
          }
        } catch (e: Exception) {
          ALog.e("[MainActivity] 查询设备信息失败: ${e.message}")
        }
      }.start()
    } catch (e: Exception) {
      ALog.e("[MainActivity] 同步设备信息到RN层失败: ${e.message}")
    }
  }

  /**
   * 开启录音状态定时器
   * 每10秒更新一次录音状态到RN层
   */
  private fun startRecordingStatusTimer() {
    // 先停止已有的定时器（避免重复创建）
    stopRecordingStatusTimer()

    ALog.i("[MainActivity] 开启录音状态定时器，每10秒更新一次")

    // 立即执行一次
    updateRecordingStatus()

    // 创建定时任务
    recordingStatusRunnable = object : Runnable {
      // Each run posts itself again, so runs come 10 s apart until stopRecordingStatusTimer
      // removes the pending post.
      override fun run() {
        // 更新录音状态
        updateRecordingStatus()

        // 每10秒执行一次
        recordingStatusHandler.postDelayed(this, 10000)
      }
    }

    // 启动定时器
    recordingStatusHandler.postDelayed(recordingStatusRunnable!!, 10000)
  }

  /**
   * 停止录音状态定时器
   */
  private fun stopRecordingStatusTimer() {
    // The let block runs only while a runnable is set, so repeated calls, as from onStop and then
    // onDestroy, do nothing extra.
    recordingStatusRunnable?.let {
      ALog.i("[MainActivity] 停止录音状态定时器")
      recordingStatusHandler.removeCallbacks(it)
      recordingStatusRunnable = null
    }
  }

  /**
   * 重置处理失败的任务为等待处理
   * 在onResume时调用，将所有处理失败的任务状态修改为等待处理状态
   */
  private fun resetFailedTasksToWaiting() {
    val activity = this
    // The repository work runs on a plain thread; only the count passed to the callback is used,
    // and only for logging.
    Thread {
      try {
        ALog.e("正在将处理失败的任务重置为等待处理")

        ALog.i("[MainActivity] 开始将失败的任务状态修改为等待处理状态")
        val taskRecordRepository = TaskRecordRepository(activity)
        taskRecordRepository.resetFailedTasksToWaiting { count ->
          if (count > 0) {
            ALog.i("[MainActivity] 成功将${count}个失败任务的状态修改为等待处理")
          } else {
            ALog.d("[MainActivity] 没有失败的任务需要重置")
          }
        }
      } catch (e: Exception) {
        ALog.e("[MainActivity] 重置失败任务状态时发生异常: ${e.message}")
      }
    }.start()
  }

  companion object {

    /**
     * 启动主页Activity
     * @param context 上下文
     * @param reuseExisting 是否复用已有的主页实例
     */
    @JvmStatic
    @JvmOverloads
    fun startThisActivity(context: Context, reuseExisting: Boolean = true) {
      val intent = Intent(context, MainActivity::class.java).apply {
        // CLEAR_TOP with SINGLE_TOP finishes activities above an existing instance and delivers
        // the intent to its onNewIntent instead of creating a second one; with reuseExisting false
        // a new instance is stacked.
        if (reuseExisting) {
          addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                  Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
      }

      // 如果不是Activity环境，添加NEW_TASK标志
      if (context !is android.app.Activity) {
        // Starting an activity from a non-Activity context requires NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }

      context.startActivity(intent)
    }

    /**
     * 清理栈启动主页Activity
     * @param context 上下文
     */
    @JvmStatic
    fun startCleanActivity(context: Context) {
      val intent = Intent(context, MainActivity::class.java).apply {
        // CLEAR_TASK with NEW_TASK empties the whole task, leaving a new MainActivity as its only
        // activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK)
      }

      context.startActivity(intent)
    }
  }

  private var background1MinRunnable: Runnable? = null
  /**
   * Both background timers share this handler; it runs on the main looper, the same thread as the
   * lifecycle callbacks, so cancelling in onResume cannot overlap a runnable that is running.
   */
  private val backgroundHandler = Handler(Looper.getMainLooper())

  /**
   * 启动后台1分钟事件定时器
   * 在 onStop 时调用，1分钟后发送事件到 RN 层
   */
  private fun startBackground1MinTimer() {
    ALog.i("[MainActivity] 启动后台1分钟事件定时器")

    // The real time away is computed again because postDelayed counts uptime, which pauses in deep
    // sleep, so the wall-clock gap can exceed 60 s.
    background1MinRunnable = Runnable {
      ALog.i("[MainActivity] ⏰ 后台1分钟已到，发送事件到RN层")

      // 计算后台时长（1分钟 = 60秒）
      val prefs = getSharedPreferences("background_state_prefs", Context.MODE_PRIVATE)
      val enterTime = prefs.getLong("background_enter_time", 0L)
      val currentTime = System.currentTimeMillis() / 1000
      val backgroundDuration = if (enterTime > 0) {
        (currentTime - enterTime).toDouble()
      } else {
        // With no stored time, the nominal 60 s is reported.
        60.0 // 如果没有记录时间，使用60秒
      }

      // 发送后台1分钟事件
      BackgroundStateModule.getSharedInstance()?.sendBackground1MinEvent(backgroundDuration)
    }

    backgroundHandler.postDelayed(background1MinRunnable!!, 60000) // 60秒后执行
  }

  /**
   * 取消后台1分钟事件定时器
   * 当用户从后台返回时调用
   */
  private fun cancelBackground1MinTimer() {
    background1MinRunnable?.let {
      ALog.i("[MainActivity] 取消后台1分钟事件定时器")
      backgroundHandler.removeCallbacks(it)
      background1MinRunnable = null
    }
  }

  private var backgroundDisconnectRunnable: Runnable? = null

  /**
   * 启动后台5分钟断开定时器
   * 在 onStop 时调用，5分钟后断开连接并重置状态
   */
  private fun startBackgroundDisconnectTimer() {
    ALog.i("[MainActivity] 启动后台5分钟断开定时器")

    // Like the 1-minute runnable, this measures the real time away and falls back to 300 s when
    // nothing is stored.
    backgroundDisconnectRunnable = Runnable {
      ALog.i("[MainActivity] ⏰ 后台5分钟已到，执行断开和重置")

      // 计算后台时长
      val prefs = getSharedPreferences("background_state_prefs", Context.MODE_PRIVATE)
      val enterTime = prefs.getLong("background_enter_time", 0L)
      val currentTime = System.currentTimeMillis() / 1000
      val backgroundDuration = if (enterTime > 0) {
        (currentTime - enterTime).toDouble()
      } else {
        300.0 // 如果没有记录时间，使用300秒
      }

      // 执行断开和重置逻辑
      disconnectAllConnectionsAndResetState(backgroundDuration)
    }

    // 300000 ms is 300 s, the same limit onResume uses to request reinitialization.
    backgroundHandler.postDelayed(backgroundDisconnectRunnable!!, 300000) // 5分钟 = 300秒
  }

  /**
   * 取消后台5分钟断开定时器
   * 当用户从后台返回时调用，避免在用户使用应用时断开连接
   */
  private fun cancelBackgroundDisconnectTimer() {
    backgroundDisconnectRunnable?.let {
      ALog.i("[MainActivity] 取消后台断开定时器")
      backgroundHandler.removeCallbacks(it)
      backgroundDisconnectRunnable = null
    }
  }

  /**
   * 断开所有连接并重置状态
   * @param backgroundDuration 后台时长（秒）
   */
  private fun disconnectAllConnectionsAndResetState(backgroundDuration: Double) {
    // Reached from backgroundHandler, so this runs on the main thread and the 50 ms sleep blocks
    // it.
    ALog.i("[MainActivity] 开始断开所有连接并重置状态")

    val deviceSn = Ble3Info.deviceSn
    if (!deviceSn.isNullOrEmpty()) {
      try {
        ALog.i("[MainActivity] 向设备 $deviceSn 发送WiFi关闭指令")
        // 短暂等待后再断开
        Thread.sleep(50)

        // 断开蓝牙连接
        ALog.i("[MainActivity] 断开设备 $deviceSn 的蓝牙连接")
        // Any exception from the sleep or the disconnect is logged, and the reset event below is
        // still sent.
        DeviceBindManager.disconnect(deviceSn)
      } catch (e: Exception) {
        ALog.e("[MainActivity] 断开连接异常: ${e.message}")
      }
    } else {
      // The state reset event goes to JS in both branches, even when no device SN is set.
      ALog.i("[MainActivity] 无已连接设备，跳过断开")
    }

    // 发送状态重置事件到RN层
    BackgroundStateModule.getSharedInstance()?.sendStateResetEvent(backgroundDuration)

    ALog.i("[MainActivity] ✅ 所有连接已断开，状态已重置")
  }

  /**
   * 清理操作
   * 在 onDestroy 时调用，断开当前设备的蓝牙连接
   */
  private fun cleanupOnExit() {
    // The start time exists only to log how long cleanup took.
    val startTime = System.currentTimeMillis()
    ALog.i("[MainActivity] 🚨 开始异常退出清理")

    val deviceSn = Ble3Info.deviceSn
    if (!deviceSn.isNullOrEmpty()) {
      try {
        ALog.i("[MainActivity] 向设备 $deviceSn 发送WiFi关闭指令")
        // 短暂等待后再断开
        Thread.sleep(50)
        ALog.i("[MainActivity] 设备 $deviceSn WiFi关闭指令已发送")

        // 然后直接断开蓝牙
        DeviceBindManager.disconnect(deviceSn)
        ALog.i("[MainActivity] 设备 $deviceSn 蓝牙已断开")
      } catch (e: Exception) {
        ALog.e("[MainActivity] 清理过程异常: ${e.message}")
      }
    } else {
      ALog.i("[MainActivity] 无已连接设备，跳过清理")
      // Returning here skips the timing log when no device is set.
      return
    }

    val elapsedTime = System.currentTimeMillis() - startTime
    ALog.i("[MainActivity] ✅ 清理完成，耗时: ${elapsedTime}ms")
  }
}
