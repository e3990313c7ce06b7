// Stand-in for the phone's main thread as time passes. Robolectric's main looper is paused and its
// clock stands still until it is moved; this moves it along with real time and runs what falls due.
package stubs.devices

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

object MainThread {
  /** Lets time pass until [condition] holds, or [timeoutMs] has gone by; tells which. */
  fun runUntil(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
      if (System.currentTimeMillis() > end) return false
      pass(10)
    }
    return true
  }

  fun pass(millis: Long) {
    Thread.sleep(millis)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
  }
}
