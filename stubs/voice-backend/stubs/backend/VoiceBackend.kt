// Stand-in for the voice backend server, on loopback only (127.0.0.1, a port it binds itself),
// served by okhttp's mockwebserver. It speaks the call protocol: "ready" on open; "user_partial"
// while the uplink carries sound; once the user falls silent, an assistant turn that answers with
// the user's own audio resampled from 16 to 24 kHz (binary frames led by the turn id, 4 bytes
// little-endian) and "assistant_done"; "interrupted" for the turn in progress on "interrupt"; and
// it closes on "end". It records what each call sends it.
package stubs.backend

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/** [doneFirst] sends each turn's "assistant_done" ahead of its audio. */
class VoiceBackend(private val doneFirst: Boolean = false) : AutoCloseable {
  private val server = MockWebServer()
  /** Every call made to this backend, oldest first. */
  val calls = CopyOnWriteArrayList<Call>()

  init {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Call().also { calls += it })
    }
    server.start(InetAddress.getByName("127.0.0.1"), 0)
  }

  val url: String get() = "ws://127.0.0.1:${server.port}/call"

  override fun close() = server.shutdown()

  inner class Call : WebSocketListener() {
    val uplinkBytes = AtomicLong()
    /** Every text the call sent, in order. */
    val received = CopyOnWriteArrayList<JSONObject>()
    /** The length of each answer sent, in ms. */
    val answersMs = CopyOnWriteArrayList<Long>()
    @Volatile var closed = false
      private set
    private lateinit var socket: WebSocket
    private val speech = ByteArrayOutputStream()
    private var voicedFrames = 0
    private var silentFrames = 0
    private var turn = 0
    private val finished = HashSet<Int>()

    override fun onOpen(webSocket: WebSocket, response: Response) {
      socket = webSocket
      webSocket.send("""{"type":"ready"}""")
    }

    @Synchronized
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
      uplinkBytes.addAndGet(bytes.size.toLong())
      val pcm = bytes.toByteArray()
      if (rms(pcm) > 500) {
        if (voicedFrames++ % 5 == 0) webSocket.send("""{"type":"user_partial"}""")
        silentFrames = 0
        speech.write(pcm)
      } else if (speech.size() > 0 && ++silentFrames >= 8) {
        answer(webSocket, speech.toByteArray())
        speech.reset()
        voicedFrames = 0
      }
    }

    @Synchronized
    override fun onMessage(webSocket: WebSocket, text: String) {
      val message = JSONObject(text)
      received += message
      when (message.optString("type")) {
        "played" -> if (message.optBoolean("done")) finished += message.getInt("turn_id")
        "interrupt" -> if (turn > 0 && turn !in finished) {
          finished += turn
          webSocket.send("""{"type":"interrupted","turn_id":$turn}""")
        }
        "end" -> webSocket.close(1000, "end")
      }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      webSocket.close(1000, null)
      closed = true
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
      closed = true
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
      closed = true
    }

    /** The texts of one type. */
    fun received(type: String) = received.filter { it.optString("type") == type }

    private fun answer(webSocket: WebSocket, pcm16k: ByteArray) {
      val id = ++turn
      val done = """{"type":"assistant_done","turn_id":$id}"""
      if (doneFirst) webSocket.send(done)
      val pcm = resample(pcm16k)
      answersMs += pcm.size / 2 * 1000L / 24000
      // 40 ms frames of 960 samples, each led by the turn id.
      for (start in pcm.indices step 1920) {
        val end = minOf(pcm.size, start + 1920)
        val frame = ByteArray(4 + end - start)
        for (i in 0 until 4) frame[i] = (id shr (8 * i)).toByte()
        System.arraycopy(pcm, start, frame, 4, end - start)
        webSocket.send(frame.toByteString())
      }
      if (!doneFirst) webSocket.send(done)
    }
  }
}

private fun sample(pcm: ByteArray, i: Int) = ((pcm[2 * i].toInt() and 0xFF) or (pcm[2 * i + 1].toInt() shl 8)).toShort()

private fun rms(pcm: ByteArray): Double {
  val n = pcm.size / 2
  if (n == 0) return 0.0
  var sum = 0.0
  for (i in 0 until n) sum += sample(pcm, i).toDouble() * sample(pcm, i)
  return sqrt(sum / n)
}

/** 16 kHz to 24 kHz s16le, by linear interpolation. */
private fun resample(pcm: ByteArray): ByteArray {
  val n = pcm.size / 2
  val out = ByteArray(n * 3 / 2 * 2)
  for (j in 0 until out.size / 2) {
    val x = j * 2.0 / 3
    val i = x.toInt()
    val a = sample(pcm, i)
    val b = sample(pcm, minOf(n - 1, i + 1))
    val v = (a + (b - a) * (x - i)).toInt()
    out[2 * j] = v.toByte()
    out[2 * j + 1] = (v shr 8).toByte()
  }
  return out
}
