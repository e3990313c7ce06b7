// Stand-in for the phone's speaker under Robolectric. Robolectric's own AudioTrack shadow takes
// only byte and ByteBuffer writes; this one also takes the short writes that a call uses, keeps
// every sample it is given, and plays them out in real time at the track's sample rate, so that
// the playback head moves as a device's would. flush drops what has not been played yet.
package stubs.devices

import android.media.AudioTrack
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class Speaker : ShadowAudioTrack() {
  companion object {
    /** Every track made since the last reset, oldest first. */
    val tracks = CopyOnWriteArrayList<Speaker>()
  }

  @RealObject private lateinit var track: AudioTrack
  private var written = 0L
  /** The samples that flush dropped before they were played. */
  @Volatile var dropped = 0L
    private set
  private var playedBefore = 0L
  private var playingSince = -1L

  init {
    tracks += this
  }

  /** The samples played out so far. */
  @Synchronized
  fun played(): Long {
    val running = if (playingSince < 0) 0L else (System.nanoTime() - playingSince) * track.sampleRate / 1_000_000_000L
    return minOf(written, playedBefore + running)
  }

  /** The samples given to the track, played or not. */
  @Synchronized
  fun written() = written

  @Implementation
  @Synchronized
  protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
    // A track that has run dry starts again from where its head stands.
    if (playingSince >= 0 && played() == written) {
      playedBefore = written
      playingSince = System.nanoTime()
    }
    written += size
    return size
  }

  @Implementation
  @Synchronized
  override fun getPlaybackHeadPosition(): Int = played().toInt()

  @Implementation
  @Synchronized
  override fun play() {
    super.play()
    if (playingSince < 0) playingSince = System.nanoTime()
  }

  @Implementation
  @Synchronized
  protected fun pause() {
    playedBefore = played()
    playingSince = -1
  }

  @Implementation
  @Synchronized
  override fun flush() {
    super.flush()
    dropped += written - played()
    written = played()
  }
}
