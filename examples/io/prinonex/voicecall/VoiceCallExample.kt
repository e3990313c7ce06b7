package io.prinonex.voicecall

import android.Manifest
import android.app.Activity
import expo.modules.kotlin.JsRuntime
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.VoiceBackend
import stubs.devices.MainThread
import stubs.devices.Microphone

/** A call as the app's JavaScript makes it, against the stand-in backend, ended from the notification. */
@RunWith(RobolectricTestRunner::class)
class VoiceCallExample {
  @Test
  fun call() = VoiceBackend().use { backend ->
    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // The user speaks for 800 ms at the start of every 3 s, and has granted the microphone.
    Microphone.install(speakMs = 800, everyMs = 3000)
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    val js = JsRuntime(GnjVoiceCallModule(), app, activity)
    var levels = 0
    js.addListener { name, body -> if (name != "onLevel" || levels++ % 20 == 0) println("event $name $body") }
    println("isSupported -> ${js.call("isSupported")}, canRunInBackground -> ${js.call("canRunInBackground")}")
    println("start -> ${js.callAsync("start", backend.url, emptyMap<String, Any?>()).await()}")
    MainThread.runUntil { backend.calls.isNotEmpty() }
    val call = backend.calls.first()

    // The first answer plays through; the second is interrupted while it plays.
    MainThread.runUntil(8000) { call.received("played").any { it.optBoolean("done") } }
    println("send -> ${js.call("send", """{"type":"text","text":"hello"}""")}")
    js.call("setMuted", true)
    js.call("setMuted", false)
    MainThread.runUntil(8000) { call.received("played").any { it.getInt("turn_id") == 2 } }
    js.call("interrupt")
    MainThread.pass(300)

    // Android runs the foreground service; the user taps its notification's stop action.
    val service = Robolectric.buildService(VoiceCallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    val notification = shadowOf(service.get()).lastForegroundNotification
    println("notification: ${notification.extras.getCharSequence("android.title")} / ${notification.extras.getCharSequence("android.text")}, action ${notification.actions[0].title}")
    notification.actions[0].actionIntent.send()
    service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    MainThread.runUntil { call.closed }
    MainThread.pass(100)
    println("service stopped: ${shadowOf(app).nextStoppedService?.component?.shortClassName}")

    println("backend received ${call.uplinkBytes.get()} bytes of uplink audio and:")
    call.received.forEach { println("  $it") }
  }
}
