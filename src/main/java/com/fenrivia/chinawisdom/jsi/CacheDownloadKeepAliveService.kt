/*
 * Keeps manual cache downloads going by running as a foreground service with an ongoing,
 * low-importance notification. Any start intent whose action is not ACTION_STOP makes sure the
 * channel exists and calls startForeground. A null intent from a sticky restart also takes this
 * path. An ACTION_STOP intent stops the service, and onDestroy removes the notification. Tapping
 * the notification brings MainActivity forward.
 */
package com.fenrivia.chinawisdom.jsi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import com.fenrivia.chinawisdom.MainActivity
import com.fenrivia.chinawisdom.R

class CacheDownloadKeepAliveService : Service() {
  /**
   * Under START_STICKY, a restart after the process is killed delivers a null intent. Its action
   * is then null, so the service goes back into the foreground instead of stopping.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId)
    // An explicit stop returns START_NOT_STICKY, so the system does not recreate the service after
    // it has been told to stop.
    if (intent?.action == ACTION_STOP) {
      stopSelf()
      return START_NOT_STICKY
    }
    // On Android 8+ the channel must exist before a notification is posted under CHANNEL_ID. Each
    // start reposts the same NOTIFICATION_ID, so repeated starts replace one notification instead
    // of adding more.
    createNotificationChannel()
    startForeground(NOTIFICATION_ID, createNotification())
    return START_STICKY
  }

  override fun onDestroy() {
    // STOP_FOREGROUND_REMOVE takes the ongoing notification down together with the service.
    stopForegroundCompat()
    super.onDestroy()
  }

  /**
   * Binding is not supported, so the service is driven only by start intents.
   */
  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  private fun createNotificationChannel() {
    // Notification channels only exist from API 26, so older devices skip this step.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // The channel is created once, and later starts reuse the existing one.
    if (manager.getNotificationChannel(CHANNEL_ID) != null) {
      return
    }
    // IMPORTANCE_LOW shows the notification without sound.
    val channel =
      NotificationChannel(
        CHANNEL_ID,
        CHANNEL_NAME,
        NotificationManager.IMPORTANCE_LOW
      )
    channel.description = "Keeps manual cache downloads running in background"
    channel.setShowBadge(false)
    manager.createNotificationChannel(channel)
  }

  private fun createNotification(): Notification {
    val openIntent = Intent(this, MainActivity::class.java).apply {
      // These flags reuse an existing MainActivity and clear the activities above it, instead of
      // launching a second copy.
      flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    PushAutoTrackHelper.hookIntentGetActivity(
      this,
      0,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // Request code 0 with FLAG_UPDATE_CURRENT updates the same PendingIntent on every rebuild.
    // Android 12+ requires an explicit mutability flag such as FLAG_IMMUTABLE.
    val pendingIntent =
      PendingIntent.getActivity(
        this,
        0,
        openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    PushAutoTrackHelper.hookPendingIntentGetActivity(
      pendingIntent,
      this,
      0,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // Before API 26 the builder takes no channel ID.
    val builder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder(this, CHANNEL_ID)
      } else {
        @Suppress("DEPRECATION")
        Notification.Builder(this)
      }
    // setOngoing keeps the user from swiping the notification away while the service runs.
    return builder
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("正在缓存数据")
      .setContentText("缓存任务正在后台进行")
      .setContentIntent(pendingIntent)
      .setOngoing(true)
      .setShowWhen(false)
      .build()
  }

  private fun stopForegroundCompat() {
    stopForeground(STOP_FOREGROUND_REMOVE)
  }

  companion object {
    const val ACTION_START = "com.fenrivia.chinawisdom.cache_download.START"
    const val ACTION_STOP = "com.fenrivia.chinawisdom.cache_download.STOP"

    private const val CHANNEL_ID = "cache_download_keep_alive"
    private const val CHANNEL_NAME = "Cache Download"
    private const val NOTIFICATION_ID = 4102
  }
}
