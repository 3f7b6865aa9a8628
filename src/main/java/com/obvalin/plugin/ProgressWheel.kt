/*
 * Draws a 270-degree arc whose start angle follows the time since spin() and asks for a redraw
 * every frame. Nothing turns spinning off. A view that is not VISIBLE returns before drawing and
 * before asking for the next frame.
 */
package com.obvalin.plugin

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

/**
 * An indeterminate loader: after spin() an arc turns round the view's centre, once a second, while
 * the view is shown.
 */
class ProgressWheel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 3 * resources.displayMetrics.density
        color = Color.DKGRAY
    }
    private val arc = RectF()
    private var spinning = false
    private var startTime = 0L

    fun spin() {
        spinning = true
        startTime = SystemClock.uptimeMillis()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!spinning || visibility != VISIBLE) return
        // Insetting by the stroke width keeps the round-capped stroke inside the view.
        val inset = paint.strokeWidth
        // The side of the square the arc sits in: for a 100x60 view at density 2 the inset is 6,
        // so size is 48.
        val size = minOf(width, height) - 2 * inset
        arc.set((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2)
        // The angle runs from 0 to 360 once a second: 250 ms after spin() it is 90. Subtracting 90
        // on the next line moves the start of the sweep to the top.
        val angle = (SystemClock.uptimeMillis() - startTime) % 1000 * 360f / 1000
        canvas.drawArc(arc, angle - 90, 270f, false, paint)
        // Asking for the next frame here keeps the animation running as long as onDraw gets past
        // the early return.
        postInvalidateOnAnimation()
    }
}
