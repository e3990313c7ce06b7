// Stand-in for the phone's microphone under Robolectric, through ShadowAudioRecord's source: each
// recorder hears a voice-like tone (a 180 Hz buzz with its harmonics, in syllables) for speakMs at
// the start of every everyMs, and silence between, delivered in real time at its sample rate.
package stubs.devices

import android.media.AudioRecord
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord

class Microphone(private val rate: Int, private val speakMs: Long, private val everyMs: Long) : ShadowAudioRecord.AudioRecordSource {
  companion object {
    /** Every recorder opened from now on hears [speakMs] of voice at the start of every [everyMs]. */
    fun install(speakMs: Long, everyMs: Long = Long.MAX_VALUE) {
      // Robolectric asks for the source on every read: each recorder keeps its own.
      val sources = WeakHashMap<AudioRecord, Microphone>()
      ShadowAudioRecord.setSourceProvider { record: AudioRecord ->
        synchronized(sources) { sources.getOrPut(record) { Microphone(record.sampleRate, speakMs, everyMs) } }
      }
    }
  }

  private var position = 0L
  private var startedAt = 0L

  override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
    if (startedAt == 0L) startedAt = System.nanoTime()
    for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = sample(position + i)
    position += sizeInShorts
    // Returns once the samples have been spoken, as a real recorder does.
    val due = startedAt + position * 1_000_000_000L / rate
    val wait = (due - System.nanoTime()) / 1_000_000L
    try {
      if (wait > 0) Thread.sleep(wait)
    } catch (_: InterruptedException) {
      Thread.currentThread().interrupt()
    }
    return sizeInShorts
  }

  private fun sample(n: Long): Short {
    if (n * 1000 / rate % everyMs >= speakMs) return 0
    val t = n.toDouble() / rate
    // Syllables of 250 ms, each swelling and fading.
    val envelope = sin(PI * ((t * 4) % 1.0))
    val voice = sin(2 * PI * 180 * t) + 0.5 * sin(2 * PI * 360 * t) + 0.25 * sin(2 * PI * 540 * t)
    return (voice / 1.75 * envelope * 9000).toInt().toShort()
  }
}
