/*
 * Holds at most one voice-call session behind a lock and lets JavaScript start, message, mute,
 * interrupt and stop it. Start stops any earlier session without an end message and builds a new
 * one that forwards its events to JavaScript. Once started, the new session becomes current, keeps
 * the screen on and, if asked and permitted, starts the foreground service with a callback that
 * stops the call. A session's end callback releases the service and the screen flag only when no
 * session is current. The other calls act on the current session and do nothing when there is
 * none.
 */
package io.prinonex.voicecall

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.WindowManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo module for voice calls. The call itself runs in [VoiceCallSession]; when allowed,
 * [VoiceCallService] keeps it running in the background.
 */
class GnjVoiceCallModule : Module() {
  private val lock = Any()
  private var session: VoiceCallSession? = null

  private val context: Context
    get() = appContext.reactContext?.applicationContext ?: throw Exceptions.ReactContextLost()

  private fun current() = synchronized(lock) { session }
  /**
   * Returns the previous session, which callers then stop outside the lock.
   */
  private fun swap(next: VoiceCallSession?): VoiceCallSession? = synchronized(lock) {
    val old = session
    session = next
    old
  }

  override fun definition() = ModuleDefinition {
    Name("GnjVoiceCall")

    Events("onMessage", "onLevel", "onStatus")

    Function("isSupported") { true }
    Function("canRunInBackground") { canRunInBackground(context) }

    AsyncFunction("start") { prompt: String, options: Map<String, Any?>, promise: Promise ->
      swap(null)?.stop(sendEnd = false)
      val ctx = context
      val next = VoiceCallSession(ctx, prompt, options) { event, params -> sendEvent(event, params) }
      next.onEnd = {
        val idle = synchronized(lock) {
          // Clear only if this session is still current, and stop the service and the screen flag
          // only if no other session has become current, so a replaced session ending late cannot
          // drop its successor.
          if (session === next) session = null
          session == null
        }
        if (idle) {
          VoiceCallService.stop(ctx)
          keepScreenOn(false)
        }
      }
      try {
        val status = next.start()
        // The session becomes current only after start succeeds, so a failed start installs
        // nothing; any session made current meanwhile is stopped here.
        swap(next)?.stop(sendEnd = false)
        keepScreenOn(true)
        // A missing or non-Boolean option counts as true; only an explicit false opts out.
        val wantsBackground = (options["background"] as? Boolean) != false
        val foreground = wantsBackground && canRunInBackground(ctx)
        if (foreground) {
          VoiceCallService.start(ctx, options) { next.stop(sendEnd = true, reason = "notification") }
        }
        promise.resolve(status + ("background" to foreground))
      } catch (e: Throwable) {
        // Detaching onEnd first keeps this failed session's stop from stopping the service or
        // clearing the screen flag.
        next.onEnd = null
        next.stop(sendEnd = false)
        promise.reject("ERR_VOICE_CALL_AUDIO", e.message ?: "The call audio could not start", e)
      }
    }

    Function("send") { text: String -> current()?.sendText(text) }
    Function("setMuted") { muted: Boolean -> current()?.setMuted(muted) }
    Function("interrupt") { current()?.interruptLocally() }
    // Unlike replacement in start, an explicit stop sends the end message.
    Function("stop") { swap(null)?.stop(sendEnd = true) }

    OnDestroy {
      swap(null)?.stop(sendEnd = true)
    }
  }

  private fun keepScreenOn(on: Boolean) {
    val activity = appContext.currentActivity ?: return
    activity.runOnUiThread {
      try {
        if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      } catch (_: Throwable) {
      }
    }
  }

  /**
   * Below Android P nothing is checked. From P the foreground-service permission is required, and
   * from Android 14 the microphone one as well.
   */
  private fun canRunInBackground(ctx: Context): Boolean {
    fun granted(permission: String) =
      ctx.packageManager.checkPermission(permission, ctx.packageName) == PackageManager.PERMISSION_GRANTED
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true
    if (!granted(Manifest.permission.FOREGROUND_SERVICE)) return false
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
    return granted(Manifest.permission.FOREGROUND_SERVICE_MICROPHONE)
  }
}
