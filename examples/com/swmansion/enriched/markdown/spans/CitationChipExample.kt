/*
 * Renders a sentence with two citation chips through StaticLayout onto a bitmap, saves it as a PNG
 * and prints the rectangle of each chip's fill. The anonymous Canvas subclass records each filled
 * round rect and then draws it as usual, so the printed list shows where CitationChipSpan placed
 * its backgrounds; the second chip also lies under a superscript BaselineShiftSpan, so its rect
 * shows that lift.
 */
package com.swmansion.enriched.markdown.spans

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Citation chips drawn by Android's text layout into a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CitationChipExample {
  @Test
  fun draw() {
    val density = 2f
    // Each chip's span takes a space beside its citation; the superscript's space is shifted too.
    val text = SpannableString("See [1] and [2] here")
    // In "See [1] and [2] here", offsets 3..7 cover " [1]" with its leading space, and 11..16
    // cover " [2] " with both spaces.
    text.setSpan(CitationChipSpan(density), 3, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    text.setSpan(CitationChipSpan(density), 11, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    // The superscript covers 11..15, " [2]", so the trailing space at 15 is inside the chip but
    // not shifted.
    text.setSpan(BaselineShiftSpan(0.7f, 0.35f, BaselineShiftSpan.SpanType.SUPERSCRIPT), 11, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 40f; color = Color.rgb(20, 60, 160) }
    val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, 600).build()

    // The layout is 600 wide and is drawn after translate(20, 20), so 640 by height+40 leaves a 20
    // px margin on every side.
    val bitmap = Bitmap.createBitmap(640, layout.height + 40, Bitmap.Config.ARGB_8888)
    val chips = ArrayList<RectF>()
    val canvas = object : Canvas(bitmap) {
      override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) {
        // Only FILL rects are kept, so each chip is listed once even if an outline is stroked too;
        // the rect is copied so later changes to the passed object leave the record alone.
        if (paint.style == Paint.Style.FILL) chips += RectF(rect)
        super.drawRoundRect(rect, rx, ry, paint)
      }
    }
    canvas.drawColor(Color.WHITE)
    canvas.translate(20f, 20f)
    layout.draw(canvas)

    // The path is relative to the working directory, and the output stream throws if the target
    // directory does not exist.
    val file = File("target/citation-chips.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("saved ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    chips.forEachIndexed { i, chip -> println("chip ${i + 1}: $chip") }
  }
}
