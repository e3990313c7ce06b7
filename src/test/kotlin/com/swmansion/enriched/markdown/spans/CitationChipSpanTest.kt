/*
 * Checks where CitationChipSpan draws its chip and in which colours by laying text out with
 * StaticLayout on a recording canvas. draw attaches the span, lays the text out 800 px wide at
 * text size 40, and keeps copies of every round rect and paint passed to drawRoundRect instead of
 * drawing them. The tests compare the first rect's edges with getPrimaryHorizontal offsets widened
 * by inset, and compare the two paints' styles and colours.
 */
package com.swmansion.enriched.markdown.spans

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CitationChipSpanTest {
  private val density = 2f
  /**
   * At density 2 the inset is 3 px, the distance expected between the chip's edge and its text.
   */
  private val inset = 1.5f * density

  private class Drawn(val rect: RectF, val paint: Paint)

  /** Draws [text] with a chip over [start, end) and returns the layout and the round rects drawn. */
  private fun draw(text: SpannableString, start: Int, end: Int, color: Int = Color.BLACK): Pair<Layout, List<Drawn>> {
    text.setSpan(CitationChipSpan(density), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 40f; this.color = color }
    val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, 800).build()
    val drawn = ArrayList<Drawn>()
    layout.draw(object : Canvas(Bitmap.createBitmap(800, 100, Bitmap.Config.ARGB_8888)) {
      override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) {
        // The paint is copied so the recorded style and colour are the ones in force at that call.
        drawn += Drawn(RectF(rect), Paint(paint))
      }
    })
    return layout to drawn
  }

  @Test
  fun theChipCoversItsTextAndNotTheOuterSpaces() {
    // Span 3..8 of "See [1] here" is " [1] " with both outer spaces, yet the fill is expected to
    // run only from offset 4, the "[", to 7, just after the "]".
    val (layout, drawn) = draw(SpannableString("See [1] here"), 3, 8)
    val fill = drawn.first().rect
    assertEquals(layout.getPrimaryHorizontal(4) - inset, fill.left, 0.5f)
    assertEquals(layout.getPrimaryHorizontal(7) + inset, fill.right, 0.5f)
  }

  @Test
  fun spacesUnderABaselineShiftSpanStayInside() {
    val text = SpannableString("See [1] here")
    // Under a baseline shift over the same 3..8 range, the spaces count as chip content, so the
    // edges are expected at offsets 3 and 8.
    text.setSpan(BaselineShiftSpan(0.7f, 0.35f, BaselineShiftSpan.SpanType.SUPERSCRIPT), 3, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    val (layout, drawn) = draw(text, 3, 8)
    val fill = drawn.first().rect
    assertEquals(layout.getPrimaryHorizontal(3) - inset, fill.left, 0.5f)
    assertEquals(layout.getPrimaryHorizontal(8) + inset, fill.right, 0.5f)
    // The superscript lifts the chip above the line's baseline.
    assertTrue(fill.bottom < layout.getLineBaseline(0))
  }

  @Test
  fun fillAndStrokeTakeTheTextColourAtTheirReducedAlpha() {
    val (_, drawn) = draw(SpannableString("See [1] here"), 4, 7, Color.argb(200, 10, 20, 30))
    // Destructuring relies on the fill being drawn before the stroke.
    val (fill, stroke) = drawn.map { it.paint }
    assertEquals(Paint.Style.FILL, fill.style)
    // Text alpha 200 becomes 20 for the fill and 36 for the stroke, a tenth and 18 percent of it,
    // with the RGB kept.
    assertEquals(Color.argb(20, 10, 20, 30), fill.color)
    assertEquals(Paint.Style.STROKE, stroke.style)
    assertEquals(Color.argb(36, 10, 20, 30), stroke.color)
  }
}
