/*
 * Draws a translucent rounded chip, tinted with the text color, behind the part of each laid-out
 * line that this span covers. drawBackground finds the span's range on the current line, trims
 * spaces at both ends, and styles a copy of the line paint with the character spans at the first
 * kept character. It then measures x positions by laying out the line text again, and fills and
 * strokes one rounded rect. The shared rect is reset on every call because the stroke step shrinks
 * it.
 */
package com.swmansion.enriched.markdown.spans

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.LeadingMarginSpan
import android.text.style.LineBackgroundSpan

class CitationChipSpan(private val density: Float) : LineBackgroundSpan {
  private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
  private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
  private val rect = RectF()

  override fun drawBackground(
    canvas: Canvas,
    p: Paint,
    left: Int,
    right: Int,
    top: Int,
    baseline: Int,
    bottom: Int,
    text: CharSequence,
    start: Int,
    end: Int,
    lineNum: Int,
  ) {
    if (text !is Spanned) {
      return
    }
    val spanStart = text.getSpanStart(this)
    val spanEnd = text.getSpanEnd(this)
    if (spanStart < 0 || spanEnd <= spanStart) {
      return
    }

    var drawStart = maxOf(spanStart, start)
    var drawEnd = minOf(spanEnd, end)
    // Spaces carrying a BaselineShiftSpan count as content, so they stay inside the chip.
    while (drawStart < drawEnd && text.isOuterSpace(drawStart)) {
      drawStart++
    }
    while (drawEnd > drawStart && text.isOuterSpace(drawEnd - 1)) {
      drawEnd--
    }
    if (drawStart >= drawEnd) {
      return
    }

    val paint = TextPaint(p)
    // Only spans at the first drawn character are applied, so their size, color and baseline shift
    // set the chip's height and tint.
    for (characterStyle in text.getSpans(drawStart, drawStart + 1, CharacterStyle::class.java)) {
      characterStyle.updateDrawState(paint)
    }

    val fontMetrics = paint.fontMetrics
    val baseline = baseline + paint.baselineShift
    // A 40 px text size gives 8 px of padding above the ascent and below the descent.
    val inset = paint.textSize * 0.2f
    val horizontalInset = 1.5f * density
    val startX = left + text.horizontalOffset(start, end, drawStart, p)
    val endX = left + text.horizontalOffset(start, end, drawEnd, p)
    rect.set(
      minOf(startX, endX) - horizontalInset,
      baseline + fontMetrics.ascent - inset,
      maxOf(startX, endX) + horizontalInset,
      baseline + fontMetrics.descent + inset,
    )

    // With a 50 px rect and density 2, max(8, 18) gives 18, and min(25, 18) keeps 18; taller rects
    // stay at 36% of their height.
    val radius = minOf(rect.height() / 2f, maxOf(4f * density, rect.height() * 0.36f))
    fill.color = paint.color.withAlpha(0.1f)
    canvas.drawRoundRect(rect, radius, radius, fill)

    stroke.strokeWidth = maxOf(1f, 0.5f * density)
    stroke.color = paint.color.withAlpha(0.18f)
    val strokeInset = stroke.strokeWidth / 2f
    // Pulling the rect in by half the stroke width keeps the outline inside the filled area.
    rect.inset(strokeInset, strokeInset)
    canvas.drawRoundRect(rect, radius, radius, stroke)
  }

  private fun Spanned.horizontalOffset(lineStart: Int, lineEnd: Int, index: Int, paint: Paint): Float {
    // At or before the line start the offset is the sum of the leading margins, not a measured
    // glyph position.
    if (index <= lineStart) {
      return leadingMarginAt(lineStart).toFloat()
    }
    val line = subSequence(lineStart, lineEnd)
    val textPaint = paint as? TextPaint ?: TextPaint(paint)
    val layout = StaticLayout.Builder.obtain(line, 0, line.length, textPaint, 100_000).build()
    val relativeIndex = index - lineStart
    // An index at or past the line end maps to the right edge of the line.
    return if (relativeIndex >= line.length) layout.getLineRight(0) else layout.getPrimaryHorizontal(relativeIndex)
  }

  private fun Spanned.leadingMarginAt(lineStart: Int): Int {
    if (lineStart >= length) return 0
    return getSpans(lineStart, lineStart + 1, LeadingMarginSpan::class.java).sumOf { it.getLeadingMargin(false) }
  }

  private fun Spanned.isOuterSpace(index: Int): Boolean {
    val character = this[index]
    return Character.isSpaceChar(character) &&
      getSpans(index, index + 1, BaselineShiftSpan::class.java).isEmpty()
  }

  /**
   * Scales the existing alpha, so an opaque color at 0.1 becomes alpha 25.
   */
  private fun Int.withAlpha(alpha: Float): Int =
    Color.argb(
      (Color.alpha(this) * alpha).toInt().coerceIn(0, 255),
      Color.red(this),
      Color.green(this),
      Color.blue(this),
    )
}
