/*
 * Keeps a call running as a foreground service with an ongoing notification whose action ends it.
 * start stores the onStop callback in the companion and starts the service, passing the
 * notificationTitle and notificationText options as extras; onStartCommand then builds the
 * notification and enters the foreground, or, for an intent carrying the stop action, runs the
 * stored callback instead. stop clears the callback before stopping the service, so a stop action
 * that arrives afterwards does nothing.
 */
package io.prinonex.voicecall

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service of microphone type that keeps a call running in the background. Its ongoing
 * notification shows the app's name and a stop action, which ends the call through the onStop
 * given to [start]; the call's end stops the service.
 */
class VoiceCallService : Service() {
  companion object {
    private const val CHANNEL_ID = "voice-call"
    private const val NOTIFICATION_ID = 1
    private const val ACTION_STOP = "io.prinonex.voicecall.STOP"
    /**
     * Volatile so a value written by start or stop is visible to onStartCommand on whatever thread
     * runs it; only one callback is held, so a second start replaces the first's.
     */
    @Volatile private var onStop: (() -> Unit)? = null

    fun start(context: Context, options: Map<String, Any?>, onStop: () -> Unit) {
      this.onStop = onStop
      val intent = Intent(context, VoiceCallService::class.java)
        .putExtra("title", options["notificationTitle"] as? String)
        .putExtra("text", options["notificationText"] as? String)
      // From O a service started this way must call startForeground soon, which onStartCommand
      // does for every intent without the stop action.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
    }

    fun stop(context: Context) {
      onStop = null
      context.stopService(Intent(context, VoiceCallService::class.java))
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The stop action runs the callback only; the service stays up until stop is called.
    if (intent?.action == ACTION_STOP) {
      onStop?.invoke()
      return START_NOT_STICKY
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(CHANNEL_ID, "Voice call", NotificationManager.IMPORTANCE_LOW)
      (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts; from Android
    // 12 a PendingIntent must declare its mutability, hence FLAG_IMMUTABLE.
    val stop = PendingIntent.getService(this, 0, Intent(this, VoiceCallService::class.java).setAction(ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    @Suppress("DEPRECATION")
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
    val notification = builder
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentTitle(intent?.getStringExtra("title") ?: applicationInfo.loadLabel(packageManager))
      .setContentText(intent?.getStringExtra("text") ?: "Call in progress")
      .setOngoing(true)
      .addAction(Notification.Action.Builder(null, "End call", stop).build())
      .build()
    // The foreground service type argument exists only from Q; older versions take the plain call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    return START_NOT_STICKY
  }
}
