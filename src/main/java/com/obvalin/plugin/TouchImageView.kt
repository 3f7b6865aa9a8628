/*
 * Keeps one Matrix that maps the picture onto the view. fitImage resets it to a centred fit when
 * the bitmap or the view size changes, pinches scale it around the fingers, and one-finger drags
 * move it. After each pinch or drag, applyMatrix re-centres or clamps the picture and hands the
 * matrix to the view. scale holds the zoom relative to the fitted size and decides whether a drag
 * moves the picture.
 */
package com.obvalin.plugin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view whose picture fits the view and can be zoomed with two fingers (1x to 4x) and moved
 * with one while zoomed. A tap still reaches the click listener.
 */
class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    private val pictureMatrix = Matrix()
    /**
     * Zoom relative to the fitted picture: onScale keeps it between 1 and 4, and fitImage resets
     * it to 1.
     */
    private var scale = 1f
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Set by a drag or a second finger, so that lifting the last finger is not also taken as a
     * tap.
     */
    private var moved = false
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The clamp applies to the total zoom, not to the step: at scale 3.5 a 1.5 pinch would
            // reach 5.25, which is clamped to 4, so factor is 4 / 3.5, about 1.14.
            val factor = (scale * detector.scaleFactor).coerceIn(1f, 4f) / scale
            scale *= factor
            pictureMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            applyMatrix()
            return true
        }
    })

    init {
        // With MATRIX scale type the view draws through the image matrix set below; any other
        // scale type would lay the picture out by its own rule.
        scaleType = ScaleType.MATRIX
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        // The refit runs after the new bitmap is in place, so it uses that bitmap's intrinsic
        // size.
        fitImage()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitImage()
    }

    private fun fitImage() {
        val picture = drawable ?: return
        // The size is zero before layout; onSizeChanged calls this again once the size is known.
        if (width == 0 || height == 0) return
        // CENTER keeps the aspect ratio: a 2000x1000 picture in a 1000x1000 view is scaled by 0.5
        // and moved down 250.
        pictureMatrix.setRectToRect(RectF(0f, 0f, picture.intrinsicWidth.toFloat(), picture.intrinsicHeight.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        scale = 1f
        setImageMatrix(pictureMatrix)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event reaches the scale detector first, so pinches are tracked even for events the
        // switch below ignores.
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                moved = false
            }
            // A drag moves the picture only with one finger down, no pinch in progress, and zoom
            // above 1.
            MotionEvent.ACTION_MOVE -> if (!scaleDetector.isInProgress && event.pointerCount == 1 && scale > 1f) {
                // While zoomed the drag moves the picture, not an enclosing pager.
                parent?.requestDisallowInterceptTouchEvent(true)
                // Moves the picture by how far the finger went since the last event; applyMatrix
                // then pulls it back if an edge would show.
                pictureMatrix.postTranslate(event.x - lastX, event.y - lastY)
                applyMatrix()
                moved = true
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_POINTER_DOWN -> moved = true
            MotionEvent.ACTION_POINTER_UP -> {
                // When one finger lifts, lastX and lastY jump to the finger that stays, so the
                // next drag step does not jump: index 1 if finger 0 lifted, otherwise 0.
                val remaining = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(remaining)
                lastY = event.getY(remaining)
            }
            MotionEvent.ACTION_UP -> if (!moved) performClick()
        }
        // Always returns true, so this view receives the rest of the gesture.
        return true
    }

    /**
     * Keeps the picture over the view: no gap opens at an edge while it is larger than the view.
     */
    private fun applyMatrix() {
        val picture = drawable ?: return
        val bounds = RectF(0f, 0f, picture.intrinsicWidth.toFloat(), picture.intrinsicHeight.toFloat())
        pictureMatrix.mapRect(bounds)
        // On an axis where the picture is no larger than the view, it is centred. Where it is
        // larger, any gap is closed: with width 1000 and bounds from 50 to 2050, dx is -50.
        val dx = if (bounds.width() <= width) width / 2f - bounds.centerX() else minOf(0f, -bounds.left) + maxOf(0f, width - bounds.right)
        val dy = if (bounds.height() <= height) height / 2f - bounds.centerY() else minOf(0f, -bounds.top) + maxOf(0f, height - bounds.bottom)
        pictureMatrix.postTranslate(dx, dy)
        setImageMatrix(pictureMatrix)
    }
}
