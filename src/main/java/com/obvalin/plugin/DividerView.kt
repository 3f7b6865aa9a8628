package com.obvalin.plugin

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A dashed line along the view's longer side, e.g. the connector between linked tasks.
 */
class DividerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        val density = resources.displayMetrics.density
        style = Paint.Style.STROKE
        strokeWidth = density
        color = Color.GRAY
        pathEffect = DashPathEffect(floatArrayOf(3 * density, 3 * density), 0f)
    }

    /** The colour of the line (TasksAsListAdapter draws each route's connector in its colour). */
    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (height > width) {
            canvas.drawLine(width / 2f, 0f, width / 2f, height.toFloat(), paint)
        } else {
            canvas.drawLine(0f, height / 2f, width.toFloat(), height / 2f, paint)
        }
    }
}
