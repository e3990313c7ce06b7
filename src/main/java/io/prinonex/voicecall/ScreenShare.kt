/*
 * Streams the device screen as a series of compressed pictures, each sent as JSON text over a call
 * session. start creates a capture HandlerThread and a single-threaded scheduled sender, then
 * begin runs on the capture thread to get the MediaProjection, mirror the display into an
 * ImageReader and announce the share. Each new image is copied into a reused byte array and marked
 * dirty. pump runs on the capture thread, throttles frames and hands a Bitmap to the sender, which
 * compresses, Base64-encodes and sends it. The state lock guards the started, stopped and live
 * transitions, and stop may be called from any thread but takes effect only once.
 */
package io.prinonex.voicecall

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Base64
import android.util.DisplayMetrics
import android.view.Display
import java.io.ByteArrayOutputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Shares the screen over the call as a stream of compressed pictures, using
 * MediaProjection, a VirtualDisplay and an ImageReader. Failures stop the
 * share instead of being thrown to the caller.
 */
internal class ScreenShare(
    private val context: Context,
    val call: VoiceCallSession,
    private val emit: (String) -> Unit,
    private val onStopped: (ScreenShare) -> Unit
) {
    /**
     * Tuning values: QUALITY is the compression quality, SIDE caps the long edge in pixels, GAP_MS
     * is the minimum spacing between pictures, KEEP_MS is the silence after which the "on" message
     * is repeated, and BACKLOG_MAX is the backlog above which pictures wait. ON and OFF open and
     * close the share.
     */
    companion object {
        private const val QUALITY = 70
        private const val SIDE = 1024
        private const val GAP_MS = 1000L
        private const val KEEP_MS = 20000L
        private const val BACKLOG_MAX = 16L * 1024
        private const val ON = """{"type":"screen","on":true}"""
        private const val OFF = """{"type":"screen","on":false}"""
    }

    /**
     * Lock for the lifecycle fields: start, begin and stop read and change started, stopped, live
     * and the thread handles only while holding it.
     */
    private val state = Any()

    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var sender: ScheduledExecutorService? = null
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var displayListener: DisplayManager.DisplayListener? = null

    @Volatile private var stopped = false
    // Follows the projection's visibility callback; hidden content is not copied.
    private var visible = true

    // True once capture is running and the other side has been told.
    @Volatile var live = false
        private set
    /**
     * Set once by start, so a second call reports false instead of creating another thread.
     */
    private var started = false
    /**
     * Fitted capture size and dpi, written by fit on the capture thread and checked by copy and
     * pump against image and buffer sizes. density is the display's own dpi, which fit scales into
     * dpi.
     */
    private var width = 0
    private var height = 0
    private var dpi = 0
    private var density = 0
    /**
     * Consecutive failed pictures on the sender thread; reset after any picture that does not
     * throw.
     */
    private var failures = 0

    /**
     * Time of the last sent picture, written by the sender and read by pump on the capture thread.
     * lastOutAt is the time of the last successful message of any kind and drives keepAlive.
     */
    @Volatile private var lastFrameAt = 0L
    private var lastOutAt = 0L

    // A new image marks the pixels dirty; one pump task at a time hands them to the sender.
    private var dirty = false
    /**
     * pumping stays true while a pump task is posted or delayed, so a burst of images schedules
     * only one. encoding is true from the moment a bitmap goes to the sender until picture
     * finishes, and pump backs off while it is set, so the shared bitmap is not overwritten while
     * it is being compressed.
     */
    private var pumping = false
    private val pumpTask = Runnable { pump() }
    private val encoding = AtomicBoolean(false)

    // Buffers reused from frame to frame.
    private var pixels: ByteArray? = null
    private var outgoing: Bitmap? = null
    /**
     * Holds the compressed bytes; picture resets it before each use, and only the sender thread
     * touches it.
     */
    private val out = ByteArrayOutputStream(128 * 1024)

    private val projectionCallback = object : MediaProjection.Callback() {
        // The system ending the projection ends the share exactly as a caller's stop does.
        override fun onStop() = stop()

        override fun onCapturedContentResize(width: Int, height: Int) {
            resize(width, height)
        }

        override fun onCapturedContentVisibilityChanged(isVisible: Boolean) {
            visible = isVisible
        }
    }

    private val displayCallback = object : VirtualDisplay.Callback() {
        override fun onStopped() = stop()
    }

    /** Starts capture on its own thread and reports through [done] whether it began. */
    fun start(resultCode: Int, data: Intent, done: (Boolean) -> Unit) {
        // Threads are reserved under the lock, then begin is posted so all projection work runs on
        // the capture thread. done gets begin's result there, or false here if the share was
        // already started or stopped or the post is refused.
        val own: Handler?
        synchronized(state) {
            if (stopped || started) {
                own = null
            } else {
                started = true
                // Capture and sending run on separate threads.
                val t = HandlerThread("gnj-screen").apply { start() }
                thread = t
                sender = Executors.newSingleThreadScheduledExecutor { runnable ->
                    Thread(runnable, "gnj-screen-send")
                }
                own = Handler(t.looper)
                handler = own
            }
        }
        val posted = own != null && own.post { done(begin(resultCode, data)) }
        if (!posted) done(false)
    }

    fun stop() {
        val t: HandlerThread?
        val h: Handler?
        val s: ScheduledExecutorService?
        synchronized(state) {
            // Only the first call gets past this point; later calls return without calling
            // onStopped again.
            if (stopped) return
            stopped = true
            t = thread
            h = handler
            s = sender
            // OFF and "stopped" go out only if the share went live, so a share that never started
            // ends with just onStopped.
            if (live) {
                live = false
                // The final message goes out on the sender, after anything already queued.
                try {
                    if (s != null) s.execute { goodbye() } else goodbye()
                } catch (_: Throwable) {
                    // The sender refused the task; send it from here instead.
                    goodbye()
                }
                emit("stopped")
            }
        }
        // shutdown still runs tasks already queued, such as goodbye and any picture, but rejects
        // new tasks and ends the periodic keepAlive.
        s?.shutdown()
        // release is posted to the capture thread so it cannot run alongside onImage, resize or
        // pump, and it runs here if the post fails. quitSafely comes after the post, so release
        // runs before the looper exits.
        if (h == null || !h.post { release() }) release()
        t?.quitSafely()
        try { onStopped(this) } catch (_: Throwable) { }
    }

    // ----- Capture thread -----

    private fun begin(resultCode: Int, data: Intent): Boolean {
        // Any exception from capture counts as failure, and stop releases whatever was created
        // before it.
        val captured = try { capture(resultCode, data) } catch (_: Throwable) { false }
        if (!captured) {
            stop()
            return false
        }
        // A stop that raced with capture wins, because live is never set once stopped is true.
        // announce is queued ahead of keepAlive's first run, which comes one second later.
        synchronized(state) {
            if (stopped) return false
            live = true
            try {
                sender?.execute { announce() }
                sender?.scheduleWithFixedDelay(
                    { keepAlive() }, 1L, 1L, TimeUnit.SECONDS)
            } catch (_: Throwable) {
            }
            emit("started")
        }
        return true
    }

    private fun capture(resultCode: Int, data: Intent): Boolean {
        val own = handler ?: return false
        if (stopped) return false
        val mp = (context.getSystemService(Context.MEDIA_PROJECTION_SERVICE)
            as MediaProjectionManager).getMediaProjection(resultCode, data) ?: return false
        projection = mp
        // The callback is registered before the virtual display is created, which recent Android
        // versions require.
        mp.registerCallback(projectionCallback, own)
        val screen = screenSize() ?: return false
        density = screen[2]
        fit(screen[0], screen[1])
        val r = newReader(own)
        val vd = mp.createVirtualDisplay(
            "gnj-screen", width, height, dpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            r.surface, displayCallback, own
        ) ?: return false
        display = vd
        // Older versions do not report content resizes, so rotation is watched directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            watchRotation(own)
        }
        return true
    }

    // Width, height and density of the default display, or null if unavailable.
    private fun screenSize(): IntArray? {
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val disp = dm.getDisplay(Display.DEFAULT_DISPLAY) ?: return null
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        disp.getRealMetrics(metrics)
        if (metrics.widthPixels <= 0 || metrics.heightPixels <= 0) return null
        return intArrayOf(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi)
    }

    // Scales the capture down so the long edge is at most SIDE, keeping the aspect ratio.
    private fun fit(w: Int, h: Int) {
        // Example: a 1080x2400 screen at 420 dpi gives scale 1024/2400, so 461x1024 at 179 dpi. An
        // 800x600 screen keeps scale 1 and is unchanged.
        val scale = (SIDE.toFloat() / maxOf(w, h)).coerceAtMost(1f)
        width = max(1, (w * scale).roundToInt())
        height = max(1, (h * scale).roundToInt())
        dpi = max(1, (density * scale).roundToInt())
    }

    private fun newReader(own: Handler): ImageReader {
        // Up to two images are held. onImage takes only the latest, so a slow consumer skips
        // frames instead of copying old ones.
        val r = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        r.setOnImageAvailableListener({ onImage(it) }, own)
        reader = r
        return r
    }

    private fun watchRotation(own: Handler) {
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(id: Int) {}
            override fun onDisplayRemoved(id: Int) {}
            // onDisplayChanged also fires for changes other than size. resize does nothing when
            // the fitted size is unchanged, so only a real size change, such as a rotation,
            // rebuilds the reader.
            override fun onDisplayChanged(id: Int) {
                if (id != Display.DEFAULT_DISPLAY) return
                val screen = try { screenSize() } catch (_: Throwable) { null } ?: return
                resize(screen[0], screen[1])
            }
        }
        (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
            .registerDisplayListener(listener, own)
        displayListener = listener
    }

    // Rebuilds the reader and display when the fitted size changes.
    private fun resize(w: Int, h: Int) {
        if (stopped || w <= 0 || h <= 0) return
        val vd = display ?: return
        val own = handler ?: return
        val oldW = width
        val oldH = height
        fit(w, h)
        // Example: rotating 1080x2400 to 2400x1080 turns 461x1024 into 1024x461, so a new reader
        // is built.
        if (width == oldW && height == oldH) return
        val old = reader
        try {
            val r = newReader(own)
            vd.resize(width, height, dpi)
            vd.surface = r.surface
            // Once the surface is swapped, images arrive at the new size. Clearing pixels makes
            // copy allocate an array that fits. Images still in the old reader are ignored because
            // it is no longer reader.
            pixels = null
        } catch (_: Throwable) {
            stop()
        } finally {
            // The old reader is closed only after the display has moved to the new one.
            try { old?.close() } catch (_: Throwable) { }
        }
    }

    private fun onImage(source: ImageReader) {
        if (stopped || source != reader) return
        try {
            val image = source.acquireLatestImage() ?: return
            val took = try {
                // Hidden content is still acquired and closed, which frees the reader's slots, but
                // nothing is copied.
                visible && copy(image)
            } finally {
                image.close()
            }
            if (!took) return
            // Images arriving between pumps overwrite pixels, so only the newest copy is encoded.
            dirty = true
            if (!pumping) {
                pumping = true
                handler?.post(pumpTask)
            }
        } catch (_: Throwable) {
        }
    }

    // Copies the image into [pixels], dropping any row padding. Images of another
    // size or with a pixel stride other than 4 are rejected.
    private fun copy(image: Image): Boolean {
        // Around a resize, images of the old size are skipped rather than copied into an array of
        // the wrong size.
        if (image.width != width || image.height != height) return false
        val plane = image.planes[0]
        if (plane.pixelStride != 4) return false
        val row = width * 4
        val stride = plane.rowStride
        val buffer = plane.buffer
        val cursor: Buffer = buffer

        var pixels = pixels
        if (pixels == null || pixels.size != row * height) {
            pixels = ByteArray(row * height)
            this.pixels = pixels
        }
        cursor.position(0)
        // With no row padding, one bulk get copies everything. Otherwise each row starts at y *
        // rowStride and only its first width*4 bytes are kept. For example, width 461 gives 1844
        // bytes per row, and a rowStride of 1856 skips 12 bytes of padding per row.
        if (stride == row && buffer.remaining() >= row * height) {
            buffer.get(pixels, 0, row * height)
        } else {
            for (y in 0 until height) {
                cursor.position(y * stride)
                buffer.get(pixels, y * row, row)
            }
        }
        return true
    }

    // Hands the latest pixels to the sender, at most one picture per GAP_MS and
    // only while the call's backlog is small.
    private fun pump() {
        // Cleared first, so an image arriving during this run can post a fresh pump.
        pumping = false
        if (stopped || !dirty) return
        try {
            val now = SystemClock.elapsedRealtime()
            // While a picture is encoding, pump retries every 100 ms. Otherwise it waits out the
            // rest of the gap: a last frame at 5000 and now at 5300 gives a wait of 700 ms.
            val wait = if (encoding.get()) GAP_MS / 10 else lastFrameAt + GAP_MS - now
            if (wait > 0) return later(wait)

            // No backlog means the call is gone.
            val backlog = call.backlog() ?: return stop()
            // With more than 16 KiB waiting, pump retries in 250 ms instead of adding a picture.
            if (backlog > BACKLOG_MAX) return later(GAP_MS / 4)

            val px = pixels ?: return
            // Skips pixels left over from before a resize that fit has already applied.
            if (px.size != width * height * 4) return
            var bitmap = outgoing
            if (bitmap == null || bitmap.width != width || bitmap.height != height) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                bitmap.setHasAlpha(false)
                outgoing = bitmap
            }
            // ARGB_8888 bitmap memory holds bytes in RGBA order, so the reader's RGBA_8888 rows
            // copy straight in.
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(px))

            val s = sender ?: return
            // dirty is cleared only once a sender exists. encoding marks the shared bitmap as in
            // use until picture's finally block.
            dirty = false
            encoding.set(true)
            try {
                s.execute { picture(bitmap) }
            } catch (_: Throwable) {
                // The sender has been shut down.
                encoding.set(false)
            }
        } catch (t: Throwable) {
            stop()
        }
    }

    private fun later(delay: Long) {
        // Keeps pumping true, so new images do not post a second pump while this delayed one is
        // pending.
        pumping = true
        handler?.postDelayed(pumpTask, delay)
    }

    private fun release() {
        // Each step is guarded, so one failure does not skip the rest. The display is released
        // before its reader is closed, and the projection is stopped last.
        displayListener?.let {
            try { (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
                .unregisterDisplayListener(it) } catch (_: Throwable) { }
        }
        displayListener = null
        try { display?.release() } catch (_: Throwable) { }
        display = null
        try { reader?.close() } catch (_: Throwable) { }
        reader = null
        projection?.let { mp ->
            try { mp.unregisterCallback(projectionCallback) } catch (_: Throwable) { }
            try { mp.stop() } catch (_: Throwable) { }
        }
        projection = null
        pixels = null
        outgoing = null
    }

    // ----- Sender thread -----

    private fun announce() {
        if (stopped) return
        // lastOutAt moves only when sendText reports success, so a failed announce is repeated by
        // keepAlive.
        if (call.sendText(ON)) lastOutAt = SystemClock.elapsedRealtime()
    }

    // Runs every second: clears the picture reservation once the backlog has
    // drained below it, and repeats the "on" message after KEEP_MS of silence.
    private fun keepAlive() {
        try {
            if (stopped) return
            // pictureRoom is set to the length of the last picture. Example: a 60000-character
            // frame sets it to 60000, and once the backlog falls to, say, 12000 it is cleared.
            val room = call.pictureRoom
            if (room > 0) {
                val backlog = call.backlog() ?: return
                if (backlog < room) call.pictureRoom = 0L
            }
            val now = SystemClock.elapsedRealtime()
            // After 20 s without a successful send, ON is repeated.
            if (now - lastOutAt >= KEEP_MS && call.sendText(ON)) lastOutAt = now
        } catch (_: Throwable) {
        }
    }

    // Compresses and sends one picture; three failures in a row stop the share.
    private fun picture(bitmap: Bitmap) {
        try {
            if (stopped) return
            // WebP lossy is used from API 30 and JPEG before that. The "jpeg" field carries either
            // format, and mime tells which one.
            val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.JPEG
            val webp = format != Bitmap.CompressFormat.JPEG
            out.reset()
            check(bitmap.compress(format, QUALITY, out)) { "The screen picture could not be made" }
            val b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            val frame = """{"type":"frame","jpeg":"$b64","mime":"${if (webp) "image/webp" else "image/jpeg"}","source":"screen"}"""

            if (stopped) return
            call.pictureRoom = frame.length.toLong()
            if (call.sendText(frame)) {
                lastFrameAt = SystemClock.elapsedRealtime()
                lastOutAt = lastFrameAt
            }
            // A false return from sendText still resets the count; only exceptions count as
            // failures.
            failures = 0
        } catch (t: Throwable) {
            if (++failures >= 3) stop()
        } finally {
            // Cleared on every path, including the early returns after a stop, so pump is not left
            // waiting in its 100 ms retry.
            encoding.set(false)
        }
    }

    private fun goodbye() {
        // Clears the picture reservation before OFF. This runs on the sender, or on the stopping
        // thread if the sender refuses the task.
        call.pictureRoom = 0L
        call.sendText(OFF)
    }
}
