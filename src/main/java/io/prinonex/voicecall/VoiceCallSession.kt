/*
 * Runs one two-way voice call. Microphone audio is captured, turned into little-endian bytes and
 * sent over an OkHttp WebSocket, while binary frames from the server are decoded into PCM chunks,
 * queued, and written to an AudioTrack by a play thread. start must run first: it checks the
 * record permission, saves and switches the audio mode, requests focus, opens the recorder and
 * track, then starts the threads, a 50 ms tick and the socket. The tick reads the playback head to
 * report per-turn "played" progress, fills microphone gaps with silence, ducks volume and emits
 * meters. Turn bookkeeping, segments and the sample counter are shared under lock, writeLock
 * serialises every use of the AudioTrack, and only the first of stop or finish runs teardown,
 * guarded by closed.
 */
package io.prinonex.voicecall

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/** One voice call over a WebSocket: 16 kHz s16le mono up, 24 kHz s16le mono down, each
    downlink frame preceded by a 4-byte little-endian turn id. */
class VoiceCallSession(
  private val context: Context,
  private val url: String,
  options: Map<String, Any?>,
  private val emitter: (String, Map<String, Any>) -> Unit,
) {
  companion object {
    private const val IN_RATE = 16000
    private const val OUT_RATE = 24000
    /**
     * At IN_RATE, 640 samples are 40 ms; at OUT_RATE, WRITE_SLICE's 960 samples are also 40 ms.
     */
    private const val FRAME_SAMPLES = 640 // 40 ms per uplink PCM frame
    private const val WRITE_SLICE = 960 // 40 ms AudioTrack write slices
    /**
     * Shared by every session in the process, so each new session takes the next number, starting
     * at 1.
     */
    private val ids = AtomicInteger(0)
  }

  val id = ids.incrementAndGet()
  /**
   * Defaults to true when the option is absent or not a Boolean.
   */
  private val chime = (options["chime"] as? Boolean) ?: true
  private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  /**
   * Device callbacks, focus callbacks, the delayed client shutdown and onEnd all run on this
   * main-looper handler.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * Set once by stop or finish; every loop, handler and public call checks it before acting.
   */
  private val closed = AtomicBoolean(false)

  private var client: OkHttpClient? = null
  @Volatile private var socket: WebSocket? = null
  @Volatile var onEnd: (() -> Unit)? = null
  /** Bytes reserved for a queued picture, by which sendBytes lets the queue pass its bound. */
  @Volatile var pictureRoom = 0L

  @Volatile private var record: AudioRecord? = null
  @Volatile private var track: AudioTrack? = null
  private var echo: AcousticEchoCanceler? = null
  private var noise: NoiseSuppressor? = null
  private var gain: AutomaticGainControl? = null
  private var wakeLock: PowerManager.WakeLock? = null

  // ---- playback bookkeeping shared with the playout clock ----
  // Segments and turns are touched by both the play loop and the 50 ms tick,
  // so they are guarded by lock.
  private val lock = Any()
  /**
   * Guards the track field and every call made on the AudioTrack, so a write, a head read, a
   * volume change and a flush or recreate never overlap.
   */
  private val writeLock = ReentrantLock()
  /**
   * A span [start, end) of written sample positions with its RMS; tick looks up the span holding
   * the playback head to get the output level.
   */
  private class Segment(val start: Long, val end: Long, val rms: Float)
  private class Turn {
    var queued: Int = 0 // chunks enqueued but not yet fully written
    var done: Boolean = false // assistant_done seen
    var startPos: Long = -1 // first sample this turn wrote
    var endPos: Long = -1 // last sample this turn wrote
    var reported: Boolean = false // a final "played" was written back
    var reportedAt: Long = 0
    var heard: Double = 0.0 // last reported playedMs
  }
  /**
   * gen is the interrupt epoch at enqueue time; the play loop drops the chunk once gen moves on.
   * bookkeep is false for the chime, which belongs to no turn.
   */
  private class Chunk(val turn: Long, val gen: Int, val pcm: ShortArray, val bookkeep: Boolean)

  /**
   * Trimmed to at most 400 entries by the play loop and to about one second behind the head by
   * tick.
   */
  private val segments = ArrayDeque<Segment>()
  private val turns = HashMap<Long, Turn>()
  /**
   * Cleared whole once it grows past 256 ids.
   */
  private val dead = HashSet<Long>() // interrupted turn ids; their audio is dropped
  @Volatile private var gen = 0 // interrupt epoch
  /**
   * Reset to 0 whenever a new AudioTrack is built, so these positions line up with that track's
   * playback head, which also starts at 0.
   */
  private var writtenN = 0L // total samples written this AudioTrack generation (lock-guarded)
  /**
   * Unbounded; chunks pile up here until the play loop can write them.
   */
  private val playQueue = LinkedBlockingQueue<Chunk>()
  /**
   * Cleared whole once it grows past 32 ids.
   */
  private val doneEarly = HashSet<Long>() // assistant_done beat the first audio frame

  // ---- duck & meters (read by the 50 ms tick) ----
  @Volatile private var partialAt = 0L // user_partial presence extends ducking
  /**
   * The eased output volume, changed only by tick and applied to each new track unless focus is
   * lost.
   */
  private var volume = 1f
  private var lastMeterAt = 0L // onLevel rate limit
  private var lastModeCheck = 0L

  // ---- mic-gap watchdog (silence guarantee) ----
  @Volatile private var audioDown = false // capture failed; silence fills the gap
  /**
   * Also moved forward by tick's silence fill, so one gap is not filled twice.
   */
  @Volatile private var lastFrameAt = 0L // time of the last frame sent
  /**
   * An RMS-based level from 0 to 1 for onLevel.
   */
  @Volatile private var micLevel = 0f
  @Volatile private var muted = false

  // ---- audio focus ----
  @Volatile private var focusLost = false
  /**
   * Kept so restoreAudioManager can abandon the same request or listener it registered.
   */
  private var focusRequest: AudioFocusRequest? = null
  private var focusListener: AudioManager.OnAudioFocusChangeListener? = null

  // ---- threads, routing, lifecycle ----
  private var captureThread: Thread? = null
  private var playThread: Thread? = null
  private var ticker: ScheduledExecutorService? = null
  private var deviceCallback: AudioDeviceCallback? = null
  /**
   * Filled by start before the mode and speaker are changed.
   */
  private var savedMode = AudioManager.MODE_NORMAL
  private var savedSpeaker = false

  /**
   * Picks a communication device by a fixed priority. Example: with a wired headset and the
   * built-in speaker both available, the headset wins; a BLE headset beats both. Every failure is
   * swallowed, so routing never ends the call.
   */
  @Suppress("DEPRECATION")
  private fun route() {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val devices = audioManager.availableCommunicationDevices
        val priority = intArrayOf(AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
          AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET,
          AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        val device = priority.asSequence().mapNotNull { type -> devices.firstOrNull { it.type == type } }.firstOrNull()
        // Only changes the device when it differs, since device callbacks can call this
        // repeatedly.
        if (device != null && audioManager.communicationDevice?.id != device.id) audioManager.setCommunicationDevice(device)
      } else {
        // Wired vs speaker toggling only.
        val hasWired = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_HEADSET }
        // Below API 31, the speaker is on unless a wired or USB output is present.
        audioManager.isSpeakerphoneOn = !hasWired
      }
    } catch (_: Throwable) {}
  }

  /**
   * Any device added or removed re-runs route on the main looper while the call is open.
   */
  private fun watchDevices() {
    val callback = object : AudioDeviceCallback() {
      override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) { if (!closed.get()) route() }
      override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) { if (!closed.get()) route() }
    }
    deviceCallback = callback
    try { audioManager.registerAudioDeviceCallback(callback, main) } catch (_: Throwable) {}
  }

  /**
   * Undoes start's audio changes. Each step has its own try, so one failure does not skip the
   * rest.
   */
  @Suppress("DEPRECATION")
  private fun restoreAudioManager() {
    try {
      deviceCallback?.let { audioManager.unregisterAudioDeviceCallback(it) }
    } catch (_: Throwable) {}
    deviceCallback = null
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.clearCommunicationDevice()
      else audioManager.isSpeakerphoneOn = savedSpeaker
    } catch (_: Throwable) {}
    // A saved MODE_IN_COMMUNICATION is replaced by MODE_NORMAL rather than restored.
    try { audioManager.mode = if (savedMode == AudioManager.MODE_IN_COMMUNICATION) AudioManager.MODE_NORMAL else savedMode } catch (_: Throwable) {}
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
      else focusListener?.let { audioManager.abandonAudioFocus(it) }
    } catch (_: Throwable) {}
    focusRequest = null
    focusListener = null
  }

  /**
   * After close only onStatus events pass. Every event gets the "call" id added, and emitter
   * exceptions are swallowed.
   */
  private fun emit(name: String, body: Map<String, Any>) {
    if (closed.get() && name != "onStatus") return
    try { emitter(name, body + ("call" to id)) } catch (_: Throwable) {}
  }

  /**
   * Throws SecurityException without RECORD_AUDIO. If the recorder or track cannot open, both are
   * released and the audio manager restored before rethrowing, and no thread, wake lock or socket
   * is started.
   */
  fun start(): Map<String, Any> {
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      throw SecurityException("Microphone permission is not granted")
    }
    savedMode = audioManager.mode
    @Suppress("DEPRECATION") savedSpeaker = audioManager.isSpeakerphoneOn
    requestFocus()
    try { audioManager.mode = AudioManager.MODE_IN_COMMUNICATION } catch (_: Throwable) {}
    route()
    watchDevices()
    try {
      openRecord() // RECORD_STATE_RECORDING already verified in openRecord
      writeLock.withLock { track = newTrack() }
    } catch (e: Throwable) {
      releaseAudio()
      restoreAudioManager()
      throw e
    }
    acquireWakeLock()
    // Without this, the first tick would measure the microphone gap from time zero and send
    // silence at once.
    lastFrameAt = SystemClock.elapsedRealtime()
    startThreads()
    openSocket()
    // "voiceProcessing" is true if the echo canceler was enabled, or merely if the device reports
    // one available.
    return mapOf("call" to id, "voiceProcessing" to ((echo?.enabled == true) || AcousticEchoCanceler.isAvailable()))
  }

  /**
   * Example buffer: a minimum of 1280 bytes gives max(1280, 6400) = 6400 bytes, which is 200 ms of
   * 16 kHz 16-bit mono. A negative error result counts as 0. The echo, noise and gain effects are
   * attached to this recorder's session, and each one is optional.
   */
  @Suppress("DEPRECATION")
  private fun openRecord() {
    val minCapture = AudioRecord.getMinBufferSize(IN_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val bufferBytes = maxOf(if (minCapture > 0) minCapture else 0, FRAME_SAMPLES * 2 * 5) // >= 200 ms
    val created = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, IN_RATE,
      AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes)
    if (created.state != AudioRecord.STATE_INITIALIZED) {
      created.release()
      throw IllegalStateException("The microphone could not be opened")
    }
    val sessionId = created.audioSessionId
    try {
      if (AcousticEchoCanceler.isAvailable()) echo = AcousticEchoCanceler.create(sessionId)?.also { it.enabled = true }
    } catch (_: Throwable) {}
    try {
      if (NoiseSuppressor.isAvailable()) noise = NoiseSuppressor.create(sessionId)?.also { it.enabled = true }
    } catch (_: Throwable) {}
    try {
      if (AutomaticGainControl.isAvailable()) gain = AutomaticGainControl.create(sessionId)?.also { it.enabled = true }
    } catch (_: Throwable) {}
    created.startRecording()
    // record is assigned only after recording has truly started, so the capture loop never reads
    // from a half-opened recorder.
    if (created.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
      releaseRecord(created)
      throw IllegalStateException("The microphone is in use")
    }
    record = created
  }

  /**
   * Effects are released before the recorder. The effect fields are cleared even when rec is null.
   */
  private fun releaseRecord(rec: AudioRecord?) {
    try { echo?.release() } catch (_: Throwable) {}
    try { noise?.release() } catch (_: Throwable) {}
    try { gain?.release() } catch (_: Throwable) {}
    echo = null; noise = null; gain = null
    try { rec?.stop() } catch (_: Throwable) {}
    try { rec?.release() } catch (_: Throwable) {}
  }

  /**
   * The buffer is the larger of twice the minimum and 9600 bytes (200 ms at 24 kHz). Example: a
   * minimum of 3840 gives max(7680, 9600) = 9600. Callers hold writeLock.
   */
  private fun newTrack(): AudioTrack {
    val minTrack = AudioTrack.getMinBufferSize(OUT_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val bufferBytes = maxOf(if (minTrack > 0) minTrack * 2 else 0, OUT_RATE / 5 * 2) // >= 200 ms
    val created = AudioTrack.Builder()
      .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
      .setAudioFormat(AudioFormat.Builder().setSampleRate(OUT_RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
      .setBufferSizeInBytes(bufferBytes).setTransferMode(AudioTrack.MODE_STREAM).build()
    if (created.state != AudioTrack.STATE_INITIALIZED) {
      created.release()
      throw IllegalStateException("The speaker could not be opened")
    }
    // Starts silent while focus is lost, so a track rebuilt during an interruption stays muted.
    created.setVolume(if (focusLost) 0f else volume)
    created.play()
    synchronized(lock) { writtenN = 0L }
    return created
  }

  /** Partial wake lock with a three-hour cap. */
  private fun acquireWakeLock() {
    try {
      val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      // Not reference counted, so the single release in teardown frees it; the timeout is
      // 10,800,000 ms.
      wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "acme:voice-call").apply {
        setReferenceCounted(false)
        acquire(3L * 60L * 60L * 1000L)
      }
    } catch (_: Throwable) {}
  }

  /**
   * Transient or permanent loss mutes the track and emits "interrupted". Gain restores the eased
   * volume only if focus had been lost. Other changes, such as a duck request, are ignored, and
   * the request's result is not checked.
   */
  private fun requestFocus() {
    val listener = AudioManager.OnAudioFocusChangeListener { change ->
      when (change) {
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS -> {
          focusLost = true
          writeLock.withLock { try { track?.setVolume(0f) } catch (_: Throwable) {} }
          emit("onStatus", mapOf("status" to "interrupted"))
        }
        AudioManager.AUDIOFOCUS_GAIN -> if (focusLost) {
          focusLost = false
          writeLock.withLock { try { track?.setVolume(volume) } catch (_: Throwable) {} }
          emit("onStatus", mapOf("status" to "resumed"))
        }
      }
    }
    focusListener = listener
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
          .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
          .setOnAudioFocusChangeListener(listener, main)
          .setAcceptsDelayedFocusGain(false)
          .build()
        focusRequest = request
        audioManager.requestAudioFocus(request)
      } else {
        @Suppress("DEPRECATION")
        audioManager.requestAudioFocus(listener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
      }
    } catch (_: Throwable) {}
  }

  /**
   * The two threads raise their own priority to urgent audio. The tick catches every exception
   * because a scheduleAtFixedRate task that throws is never run again.
   */
  private fun startThreads() {
    captureThread = Thread({ captureLoop() }, "acme-voice-capture").apply {
      priority = Thread.MAX_PRIORITY; start()
    }
    playThread = Thread({ playLoop() }, "acme-voice-play").apply {
      priority = Thread.MAX_PRIORITY; start()
    }
    val scheduler = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "acme-voice-tick") }
    scheduler.scheduleAtFixedRate({ try { tick() } catch (_: Throwable) {} }, 50, 50, TimeUnit.MILLISECONDS)
    ticker = scheduler
  }

  /** Reads 40 ms frames from the microphone and sends them; on a read failure the recorder
      is released and reopened with a growing backoff. */
  private fun captureLoop() {
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
    val frame = ShortArray(FRAME_SAMPLES)
    var failures = 0
    while (!closed.get()) {
      // Re-read each pass, so a reopened recorder is picked up here.
      val rec = record
      if (rec == null) {
        SystemClock.sleep(200)
        reopenRecord()
        continue
      }
      var pos = 0
      var dead = false
      // Keeps reading until the 640-sample frame is full; a zero-length read sleeps 5 ms instead
      // of spinning.
      while (pos < FRAME_SAMPLES && !closed.get()) {
        val read = rec.read(frame, pos, FRAME_SAMPLES - pos)
        if (read < 0) { dead = true; break } // dead object / invalid operation
        if (read == 0) SystemClock.sleep(5)
        pos += read
      }
      if (closed.get()) break
      if (dead) {
        audioDown = true
        failures++
        releaseRecord(rec)
        record = null
        // Backoff grows with consecutive failures: 200 ms after the first, 600 ms after the third,
        // capped at 2000 ms from the tenth. It resets on the next full frame.
        SystemClock.sleep(minOf(2000L, 200L * failures))
        continue
      }
      failures = 0
      audioDown = false
      sendFrame(frame)
    }
  }

  /**
   * On any failure record stays null, so the capture loop waits 200 ms and tries again.
   */
  private fun reopenRecord() {
    if (closed.get()) return
    // A stop while the microphone reopens may have torn down already: the new recorder is released here.
    try { openRecord(); if (closed.get()) releaseAudio(); emit("onStatus", mapOf("status" to "resumed")) } catch (_: Throwable) { record = null }
  }

  /**
   * lastFrameAt is updated before the mute check, so muted frames still count as sent. When muted,
   * the byte array stays all zeros.
   */
  private fun sendFrame(frame: ShortArray) {
    lastFrameAt = SystemClock.elapsedRealtime()
    val bytes = ByteArray(FRAME_SAMPLES * 2)
    if (muted) {
      micLevel = 0f // zeros are sent in place of the microphone audio
    } else {
      var sum = 0.0
      for (i in frame.indices) {
        val v = frame[i].toInt()
        bytes[i * 2] = (v and 0xFF).toByte()
        bytes[i * 2 + 1] = ((v shr 8) and 0xFF).toByte()
        val f = v / 32768.0
        sum += f * f
      }
      // RMS times 6, capped at 1. Example: an RMS of 0.05 gives 0.3, and any RMS above about 0.167
      // gives 1.
      micLevel = minOf(1.0, sqrt(sum / FRAME_SAMPLES) * 6.0).toFloat()
    }
    sendBytes(bytes)
  }

  /**
   * Frames are dropped, never retried, once the socket queue holds more than 65536 bytes plus
   * pictureRoom. Example: with pictureRoom at 200000, sending stops above 265536 queued bytes.
   */
  private fun sendBytes(bytes: ByteArray) {
    val ws = socket ?: return
    if (closed.get()) return
    if (ws.queueSize() > 64 * 1024 + pictureRoom) return // dead-socket backpressure: bound memory, drop
    ws.send(ByteString.of(*bytes))
  }

  private fun playLoop() {
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
    while (!closed.get()) {
      // The 200 ms poll timeout lets the loop notice closed even when nothing arrives.
      val chunk = try { playQueue.poll(200, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { null } ?: continue
      val pcm = chunk.pcm
      var pos = 0
      while (pos < pcm.size && !closed.get()) {
        val written = writeLock.withLock {
          val current = track
          // The generation and track are checked under the same lock that dropTurn holds while
          // flushing, so a slice from an interrupted turn never lands on the new track.
          if (chunk.gen != gen || current == null) return@withLock -1 // interrupted or torn down
          val len = minOf(WRITE_SLICE, pcm.size - pos)
          val n = try { current.write(pcm, pos, len, AudioTrack.WRITE_NON_BLOCKING) } catch (_: Throwable) { -1 }
          if (n > 0) {
            var sum = 0.0
            for (i in pos until pos + n) { val f = pcm[i] / 32768.0; sum += f * f }
            synchronized(lock) {
              // Example: with writtenN at 1000 and 960 samples written, the segment is [1000,
              // 1960) and the turn's endPos becomes 1960; startPos is set only by its first slice.
              val start = writtenN
              writtenN += n
              if (chunk.bookkeep) turns[chunk.turn]?.let {
                if (it.startPos < 0) it.startPos = start
                it.endPos = writtenN
              }
              segments.addLast(Segment(start, writtenN, sqrt(sum / n).toFloat()))
              while (segments.size > 400) segments.removeFirst()
            }
          }
          n
        }
        if (written < 0) break
        // A full buffer makes a non-blocking write return 0, so the 8 ms sleep paces writing to
        // the device.
        if (written == 0) { SystemClock.sleep(8); continue } // full buffer — natural pacing
        pos += written
      }
      // The count drops even when the chunk was abandoned. For a turn removed by dropTurn the
      // lookup finds nothing.
      if (chunk.bookkeep) synchronized(lock) { turns[chunk.turn]?.let { it.queued = maxOf(0, it.queued - 1) } }
    }
  }

  /** Best-effort playback position; null when the AudioTrack is momentarily busy (clear in
      flight) so the countdown just skips this tick instead of blocking playout. */
  private fun head(): Long? {
    // Waits at most 15 ms for the lock. The int head position is read as unsigned 32 bits, so it
    // keeps rising past Int.MAX_VALUE.
    if (!writeLock.tryLock(15, TimeUnit.MILLISECONDS)) return null
    return try { track?.let { it.playbackHeadPosition.toLong() and 0xFFFFFFFFL } } catch (_: Throwable) { null } finally { writeLock.unlock() }
  }

  private fun tick() {
    if (closed.get()) return
    val now = SystemClock.elapsedRealtime()
    // --- mic-gap silence fill ---
    if (audioDown || now - lastFrameAt > 500) {
      // At most 5 frames (200 ms) of silence are sent per tick. Example: a 600 ms gap owes 15
      // frames and sends 5. lastFrameAt keeps the part of a frame not yet owed, so later ticks
      // while audioDown send one 40 ms frame per 40 ms.
      val owed = minOf(5L, (now - lastFrameAt) / 40)
      if (owed > 0) {
        // Example: a 610 ms gap sends 5 frames and sets lastFrameAt to now minus 10 ms, keeping
        // the 10 ms remainder.
        lastFrameAt = now - (now - lastFrameAt) % 40
        micLevel = 0f
        val silence = ByteArray(FRAME_SAMPLES * 2)
        repeat(owed.toInt()) { sendBytes(silence) }
      }
    }
    // --- routing watchdog: restore communication mode and routing if the mode was reset ---
    if (now - lastModeCheck > 1000) {
      lastModeCheck = now
      try { if (!focusLost && audioManager.mode == AudioManager.MODE_NORMAL) { audioManager.mode = AudioManager.MODE_IN_COMMUNICATION; route() } } catch (_: Throwable) {}
    }
    // With no head, reports, ducking and metering all skip this tick.
    val head = head() ?: return
    // --- per-turn "played" reports from the playback head ---
    val playedMessages = ArrayList<JSONObject>()
    var playing = false
    var outLevel = 0f
    synchronized(lock) {
      val it = turns.iterator()
      while (it.hasNext()) {
        val (tid, t) = it.next()
        // Reported turns are kept 30 s, long enough to ignore late chunks, and then removed.
        if (t.reported) {
          if (now - t.reportedAt > 30_000) it.remove()
          continue
        }
        if (t.queued > 0) playing = true
        if (t.startPos < 0) continue
        if (head < t.endPos) playing = true
        // Example: startPos 0, endPos 48000, head 12000 gives 12000 * 1000 / 24000 = 500 ms. A
        // report goes out once 200 ms more is heard than last time, or when the turn finishes.
        val playedMs = maxOf(0L, minOf(head, t.endPos) - t.startPos) * 1000.0 / OUT_RATE
        // A turn finishes only when assistant_done was seen, all its chunks are written, and the
        // head has passed its last sample; that report carries done true.
        val finished = t.done && t.queued == 0 && head >= t.endPos
        if (finished || playedMs - t.heard >= 200.0) {
          t.heard = playedMs
          val msg = JSONObject().put("type", "played").put("turn_id", tid).put("ms", playedMs.roundToLong())
          if (finished) { msg.put("done", true); t.reported = true; t.reportedAt = now }
          playedMessages.add(msg)
        }
      }
      // drop segments that ended more than a second before the playback head
      while (segments.isNotEmpty() && segments.first().end < head - OUT_RATE * 1) segments.removeFirst()
      if (playing) {
        val seg = segments.firstOrNull { head >= it.start && head < it.end }
        // Segment RMS times 5, capped at 1; 0 when no segment covers the head.
        outLevel = if (seg != null) minOf(1f, seg.rms * 5f) else 0f
      }
    }
    // Sent after the lock is released, so socket work never holds up the play loop.
    playedMessages.forEach { socket?.send(it.toString()) }
    // --- duck to 0.35 while the user speaks over playback, easing toward the target ---
    val targetVolume = if (playing && now - partialAt < 900) 0.35f else 1f
    // Moves 45% of the way each tick. From 1 toward 0.35 it goes 0.71, 0.55, 0.46, 0.41, 0.38,
    // 0.37, then snaps to 0.35 on the seventh tick, about 350 ms.
    val next = volume + (targetVolume - volume) * 0.45f
    val newVolume = if (abs(next - targetVolume) < 0.02f) targetVolume else next
    if (newVolume != volume) {
      volume = newVolume
      if (!focusLost) writeLock.withLock { try { track?.setVolume(volume) } catch (_: Throwable) {} }
    }
    // --- metering: at most every 50 ms ---
    if (now - lastMeterAt >= 50) {
      lastMeterAt = now
      // The mic level reads 0 when muted or when capture is down.
      emit("onLevel", mapOf("mic" to (if (muted || audioDown) 0.0 else micLevel.toDouble()), "out" to outLevel.toDouble(), "playing" to playing))
    }
  }

  // ---------------------------------------------------------------- socket

  private fun openSocket() {
    // A read timeout of 0 disables it, so long silences do not close the socket; 15 s pings keep
    // it alive. Listener callbacks run on OkHttp threads, and every close or failure path goes
    // through finish, which proceeds only once.
    val httpClient = OkHttpClient.Builder()
      .pingInterval(15, TimeUnit.SECONDS)
      .readTimeout(0, TimeUnit.MILLISECONDS)
      .connectTimeout(15, TimeUnit.SECONDS)
      .build()
    client = httpClient
    socket = httpClient.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) { emit("onStatus", mapOf("status" to "open")) }
      override fun onMessage(webSocket: WebSocket, text: String) { handleText(text) }
      override fun onMessage(webSocket: WebSocket, bytes: ByteString) { handleAudio(bytes) }
      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        finish(code, reason)
      }
      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { finish(code, reason) }
      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { finish(1006, t.message ?: "") }
    })
  }

  private fun handleText(text: String) {
    if (closed.get()) return
    try {
      val json = JSONObject(text)
      // Without a turn_id, tid is null and the interrupt and done branches do nothing.
      val tid = if (json.has("turn_id")) json.optLong("turn_id") else null
      when (json.optString("type")) {
        "ready" -> if (chime) playChime()
        "interrupted" -> tid?.let { dropTurn(it) }
        "user_partial" -> partialAt = SystemClock.elapsedRealtime()
        "assistant_done" -> tid?.let { synchronized(lock) {
          val t = turns[tid]
          // Covers assistant_done arriving before the turn's first audio frame; handleAudio
          // applies it when that turn is created.
          if (t != null) t.done = true else { if (doneEarly.size > 32) doneEarly.clear(); doneEarly.add(tid) }
        } }
      }
    } catch (_: Throwable) {}
    // Raw text is emitted even when parsing fails or the type is unknown.
    emit("onMessage", mapOf("text" to text))
  }

  private fun handleAudio(bytes: ByteString) {
    // At least 6 bytes: a 4-byte turn id plus one sample.
    if (closed.get() || bytes.size < 6) return
    val data = bytes.toByteArray()
    // Little-endian unsigned 32-bit id. Example: bytes 01 00 00 00 give turn 1.
    val tid = ((data[0].toLong() and 0xFF) or ((data[1].toLong() and 0xFF) shl 8) or
      ((data[2].toLong() and 0xFF) shl 16) or ((data[3].toLong() and 0xFF) shl 24))
    // An odd trailing byte is ignored. Example: 9 bytes give (9 - 4) / 2 = 2 samples.
    val samples = (data.size - 4) / 2
    val pcm = ShortArray(samples)
    var i = 0
    var b = 4
    while (b + 1 < data.size) {
      pcm[i++] = (((data[b].toInt() and 0xFF) or (data[b + 1].toInt() shl 8))).toShort()
      b += 2
    }
    // The dead check and the generation are read in one locked step. A racing dropTurn either
    // marks the turn first, so the frame is dropped here, or bumps gen afterwards, so the play
    // loop skips the chunk.
    val chunkGen = synchronized(lock) {
      if (tid in dead) return
      val t = turns.getOrPut(tid) { Turn().also { if (tid in doneEarly) { doneEarly.remove(tid); it.done = true } } }
      t.queued++
      gen
    }
    playQueue.offer(Chunk(tid, chunkGen, pcm, bookkeep = true))
  }

  /**
   * Marks every other unreported turn as reported too, so they get no further "played" reports and
   * are purged after 30 s. Clearing the queue also drops a pending chime. If the new track cannot
   * be built, track stays null and the play loop discards chunks.
   */
  private fun dropTurn(turnId: Long) {
    // Every pending or future chunk of an interrupted turn is dropped.
    synchronized(lock) {
      if (dead.size > 256) dead.clear()
      dead.add(turnId)
      doneEarly.remove(turnId)
      turns.remove(turnId)
      turns.values.forEach { if (!it.reported) { it.reported = true; it.reportedAt = SystemClock.elapsedRealtime() } }
      segments.clear()
      gen++ // the play loop stops mid-chunk on its next slice
    }
    playQueue.clear()
    // Pause/flush/recreate under the write lock: the play loop re-checks the generation and
    // the track under the same lock, so nothing from the dead turn can land afterwards.
    writeLock.withLock {
      val old = track
      track = null
      try { old?.pause(); old?.flush() } catch (_: Throwable) {}
      try { old?.release() } catch (_: Throwable) {}
      if (!closed.get()) track = try { newTrack() } catch (_: Throwable) { null }
    }
  }

  /** Two short tones (880 and 1318.5 Hz), queued without turn bookkeeping. */
  private fun playChime() {
    // 11040 samples is 0.46 s at 24 kHz. The first tone covers samples 0 to 4319; the second
    // starts at 2880 and runs 8160 samples, ending exactly at 11040. Overlapping tones are summed.
    val total = 11040 // 460 ms
    val samples = DoubleArray(total)
    for ((start, duration, freq) in listOf(Triple(0.0, 0.18, 880.0), Triple(0.12, 0.34, 1318.5))) {
      val from = (start * OUT_RATE).toInt()
      val count = (duration * OUT_RATE).toInt()
      for (s in 0 until count) {
        val idx = from + s
        if (idx >= total) break
        val t = s.toDouble() / OUT_RATE
        // A linear 6 ms attack times a decay of e^(-10t); the 0.16 amplitude keeps the summed
        // tones well below clipping before the clamp to [-1, 1].
        val env = minOf(1.0, t / 0.006) * exp(-t * 10.0)
        samples[idx] += env * 0.16 * sin(2.0 * Math.PI * freq * t)
      }
    }
    playQueue.offer(Chunk(-1, gen, ShortArray(total) { (max(-1.0, min(1.0, samples[it])) * 32767).toInt().toShort() }, bookkeep = false))
  }

  // ---------------------------------------------------------------- API

  fun sendText(text: String): Boolean = !closed.get() && socket?.send(text) == true

  /** The socket's queued bytes; null once the call is closed or has no socket. */
  fun backlog(): Long? = if (closed.get()) null else socket?.queueSize()

  /**
   * Muting takes effect from the next captured frame, which is sent as zeros, and the server is
   * told with a "mute" message.
   */
  fun setMuted(value: Boolean) {
    if (closed.get()) return
    muted = value
    if (value) micLevel = 0f
    socket?.send(JSONObject().put("type", "mute").put("muted", value).toString())
  }

  /** Local cancel: report what was heard, drop the turns, then send an interrupt. */
  fun interruptLocally() {
    if (closed.get()) return
    // With no head available, every turn counts as 0 ms. Example: 18000 samples past startPos
    // gives 18000 * 1000 / 24000 = 750 ms, in integer math.
    val head = head()
    val heard = ArrayList<Pair<Long, Long>>()
    synchronized(lock) {
      for ((tid, t) in turns) {
        if (t.reported) continue
        val ms = if (head != null && t.startPos >= 0) maxOf(0L, minOf(head, t.endPos) - t.startPos) * 1000 / OUT_RATE else 0L
        // Only turns still queued or not yet played out are reported and dropped. "interrupt" is
        // sent even when none are.
        if (t.queued > 0 || (head != null && head < t.endPos)) heard.add(tid to ms)
      }
    }
    heard.forEach { (tid, ms) ->
      socket?.send(JSONObject().put("type", "played").put("turn_id", tid).put("ms", ms).toString())
      // Each dropped turn rebuilds the AudioTrack in turn.
      dropTurn(tid)
    }
    socket?.send(JSONObject().put("type", "interrupt").toString())
  }

  /** End cleanly: signal the backend, close the socket, release everything, report. */
  fun stop(sendEnd: Boolean, reason: String = "local") {
    // Only the first of stop or finish gets past this, so teardown and the closed status run once.
    if (!closed.compareAndSet(false, true)) return
    socket?.let {
      if (sendEnd) it.send("{\"type\":\"end\"}")
      it.close(1000, null)
    }
    teardown()
    emitter("onStatus", mapOf("status" to "closed", "code" to 1000, "reason" to reason, "call" to id))
  }

  /**
   * Reached from socket callbacks. A failure arrives as code 1006 with the exception message.
   */
  private fun finish(code: Int, reason: String) {
    if (!closed.compareAndSet(false, true)) return
    teardown()
    emitter("onStatus", mapOf("status" to "closed", "code" to code, "reason" to reason, "call" to id))
  }

  private fun teardown() {
    // The ticker stops first, so no tick touches the track or socket while they are released. The
    // threads also leave their loops on closed, since interrupt alone does not stop a blocking
    // read.
    ticker?.shutdownNow(); ticker = null
    playQueue.clear()
    releaseAudio()
    restoreAudioManager()
    try { wakeLock?.release() } catch (_: Throwable) {}
    wakeLock = null
    captureThread?.interrupt(); playThread?.interrupt()
    captureThread = null; playThread = null
    socket = null
    // The dispatcher shuts down 3 s later on the main looper, giving the close frame time to go
    // out.
    client?.let { c -> main.postDelayed({ try { c.dispatcher.executorService.shutdown() } catch (_: Throwable) {} }, 3000) }
    client = null
    // onEnd is cleared before it is posted, so it runs at most once, on the main looper.
    onEnd?.let { cb -> onEnd = null; main.post { try { cb() } catch (_: Throwable) {} } }
  }

  private fun releaseAudio() {
    // record is cleared before release, so the capture loop sees null and does not read a released
    // recorder.
    val rec = record; record = null
    releaseRecord(rec)
    writeLock.withLock {
      val atr = track; track = null
      try { atr?.pause(); atr?.flush() } catch (_: Throwable) {}
      try { atr?.release() } catch (_: Throwable) {}
    }
  }
}
