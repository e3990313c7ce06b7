/*
 * Drives GnjVoiceCallModule through JsRuntime against VoiceBackend servers, with the Microphone
 * and Speaker shadows supplying audio. Each test opens calls through start, which awaits the JS
 * promise, keeps its resolved map in started and waits until the backend sees a new call.
 * MainThread then lets time pass so audio, playback reports and events move on, and the assertions
 * read both the events the module emitted and the messages each backend call received. tearDown
 * destroys the module and closes every backend made for the test.
 */
package io.prinonex.voicecall

import android.Manifest
import android.app.Activity
import android.app.Application
import android.view.WindowManager
import expo.modules.kotlin.JsRuntime
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.VoiceBackend
import stubs.devices.MainThread
import stubs.devices.Microphone
import stubs.devices.Speaker

@RunWith(RobolectricTestRunner::class)
class GnjVoiceCallModuleTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val backends = ArrayList<VoiceBackend>()
  private val js = JsRuntime(GnjVoiceCallModule(), app)
  /**
   * A copy-on-write list lets the assertions iterate it while listeners keep appending.
   */
  private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  private val started = ArrayList<Map<*, *>>()

  @Before
  fun setUp() {
    Speaker.tracks.clear()
    // With everyMs at its default, the voice is heard once, for the first 600 ms, then silence.
    Microphone.install(speakMs = 600)
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    js.addListener { name, body -> events += name to body }
  }

  @After
  fun tearDown() {
    js.destroy()
    backends.forEach { it.close() }
  }

  /**
   * The count is taken first so a backend that already has calls still waits for a new one; the
   * newest call is returned.
   */
  private fun start(backend: VoiceBackend = VoiceBackend().also { backends += it }): VoiceBackend.Call {
    val count = backend.calls.size
    val result = js.callAsync("start", backend.url, emptyMap<String, Any?>()).await()
    assertEquals(null, result.code)
    started += result.value as Map<*, *>
    assertTrue(MainThread.runUntil { backend.calls.size > count })
    return backend.calls.last()
  }

  /**
   * The onStatus "closed" event for the call id from a start result, or null if that call has not
   * closed.
   */
  private fun closed(call: Any?) = events.firstOrNull { it.first == "onStatus" && it.second["status"] == "closed" && it.second["call"] == call }?.second

  /**
   * The backend's played reports for one turn id, in the order received.
   */
  private fun played(call: VoiceBackend.Call, turn: Int) = call.received("played").filter { it.getInt("turn_id") == turn }

  /** canRunInBackground in an app whose manifest leaves out [permission]. */
  private fun canRunInBackgroundWithout(permission: String): Any? {
    val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    val declared = info.requestedPermissions!!
    // The permission's entry is swapped for an unknown name and restored right after the call, so
    // later assertions see the full manifest.
    info.requestedPermissions = declared.map { if (it == permission) "undeclared" else it }.toTypedArray()
    return js.call("canRunInBackground").also { info.requestedPermissions = declared }
  }

  @Test
  fun startStreamsTheMicrophoneAndPlaysATurnToItsDoneReport() {
    val call = start()
    // The start result carries exactly these three keys.
    assertEquals(setOf("call", "voiceProcessing", "background"), started[0].keys)

    assertTrue(MainThread.runUntil(6000) { played(call, 1).any { it.optBoolean("done") } })
    val reports = played(call, 1)
    // Progress reports grow, and the last one, done, covers the whole answer.
    assertTrue(reports.zipWithNext().all { (a, b) -> a.getLong("ms") <= b.getLong("ms") })
    // The done report's ms must be within 5 ms of the answer's length.
    assertEquals(call.answersMs[0].toDouble(), reports.last().getLong("ms").toDouble(), 5.0)
    assertTrue(call.uplinkBytes.get() > 0)
    // Each event is paired with its status, or with its text when there is no status.
    val names = events.map { it.first to (it.second["status"] ?: it.second["text"]) }
    assertTrue(names.contains("onStatus" to "open"))
    assertTrue(names.contains("onMessage" to """{"type":"ready"}"""))
    assertTrue(events.any { it.first == "onLevel" && (it.second["mic"] as Double) > 0 })
    assertTrue(events.any { it.first == "onLevel" && it.second["playing"] == true })
  }

  @Test
  fun sendMuteAndInterruptReachTheBackend() {
    // A longer answer, still playing when it is interrupted.
    Microphone.install(speakMs = 1500)
    val call = start()
    assertTrue(MainThread.runUntil(6000) { played(call, 1).isNotEmpty() })
    // send returns true once the text is handed over.
    assertEquals(true, js.call("send", """{"type":"text","text":"hi"}"""))
    js.call("setMuted", true)
    js.call("setMuted", false)
    js.call("interrupt")
    assertTrue(MainThread.runUntil { events.any { it.second["text"] == """{"type":"interrupted","turn_id":1}""" } })
    MainThread.pass(300)

    val texts = call.received.map { it.optString("type") }
    // Messages before the text are skipped; after it come the two mutes, a single played report
    // and then the interrupt.
    assertEquals(listOf("text", "mute", "mute", "played", "interrupt"), texts.dropWhile { it != "text" })
    assertEquals(listOf(true, false), call.received("mute").map { it.getBoolean("muted") })
    // What was heard is reported, the rest of the turn is dropped and never reported done.
    assertTrue(played(call, 1).last().getLong("ms") > 0)
    assertFalse(played(call, 1).any { it.optBoolean("done") })
    // The first track flushed samples it had not played, and the newest track has been given none.
    assertTrue(Speaker.tracks[0].dropped > 0)
    assertEquals(0L, Speaker.tracks.last().written())
  }

  @Test
  fun stopFromJsSendsEndClosesAndStopsTheService() {
    val call = start()
    // The service start is checked before stop so nextStoppedService below is the one this call
    // caused.
    assertEquals(VoiceCallService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    js.call("stop")
    MainThread.runUntil { call.closed }
    // The extra 50 ms lets work after the close run before the service stop is checked.
    MainThread.pass(50)

    assertEquals("local", closed(started[0]["call"])!!["reason"])
    assertEquals(listOf("end"), call.received.map { it.optString("type") }.filter { it == "end" })
    assertEquals(VoiceCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun theNotificationsStopActionEndsTheCall() {
    val call = start()
    // Robolectric does not run started services itself, so the test builds the service from the
    // started intent, delivers it as command 1, and later delivers the stop action's intent as
    // command 2.
    val service = Robolectric.buildService(VoiceCallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    val notification = shadowOf(service.get()).lastForegroundNotification
    // start passed no notificationTitle, so the title is the app's label.
    assertEquals("Gnj", notification.extras.getCharSequence("android.title").toString())
    notification.actions[0].actionIntent.send()
    service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    MainThread.runUntil { call.closed }
    MainThread.pass(50)

    assertEquals("notification", closed(started[0]["call"])!!["reason"])
    assertTrue(call.received("end").isNotEmpty())
    assertEquals(VoiceCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun canRunInBackgroundFollowsTheForegroundServicePermissions() {
    assertEquals(true, js.call("isSupported"))
    assertEquals(true, js.call("canRunInBackground"))
    // Leaving out either foreground-service permission makes canRunInBackground false.
    assertEquals(false, canRunInBackgroundWithout(Manifest.permission.FOREGROUND_SERVICE))
    assertEquals(false, canRunInBackgroundWithout(Manifest.permission.FOREGROUND_SERVICE_MICROPHONE))
  }

  @Test
  fun startWithoutMicrophonePermissionRejects() {
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    val backend = VoiceBackend().also { backends += it }
    val result = js.callAsync("start", backend.url, emptyMap<String, Any?>()).await()
    // Without RECORD_AUDIO the promise rejects and, 200 ms later, the backend still has no call.
    assertEquals("ERR_VOICE_CALL_AUDIO", result.code)
    MainThread.pass(200)
    assertTrue(backend.calls.isEmpty())
  }

  @Test
  fun anAssistantDoneBeforeTheAudioStillFinishesTheTurn() {
    // This backend sends its done message before the turn's audio.
    val call = start(VoiceBackend(doneFirst = true).also { backends += it })
    assertTrue(MainThread.runUntil(6000) { played(call, 1).any { it.optBoolean("done") } })
  }

  @Test
  fun aSecondStartReplacesTheFirstCall() {
    // A current activity gives the screen-on flag checked below a window to be set on.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    js.module.appContext.currentActivity = activity
    val first = start()
    // The second start uses a new backend, so the first call's closing can be told apart.
    val second = start()
    assertTrue(MainThread.runUntil { first.closed })
    assertEquals("local", closed(started[0]["call"])!!["reason"])
    // The replaced call is closed with reason local but receives no "end" message.
    assertTrue(first.received("end").isEmpty())
    // The first call's late end leaves the second call's service and screen flag alone.
    MainThread.pass(50)
    // No service stop follows the first call's close, since the second call still runs.
    assertNull(shadowOf(app).nextStoppedService)
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

    js.call("send", """{"type":"text","text":"hi"}""")
    assertTrue(MainThread.runUntil { second.received("text").isNotEmpty() })
    assertTrue(first.received("text").isEmpty())
    // The second call is still open, and texts go to it alone.
    assertEquals(null, closed(started[1]["call"]))
  }
}
