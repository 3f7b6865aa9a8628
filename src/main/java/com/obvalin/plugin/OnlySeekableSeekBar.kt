/*
 * A seek bar that can only be dragged from its thumb, because taps far from the current progress
 * are swallowed.
 */
package com.obvalin.plugin

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatSeekBar

internal class OnlySeekableSeekBar : AppCompatSeekBar {

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context!!, attrs, defStyle)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    constructor(context: Context?) : super(context!!)

    // A touch that starts away from the current thumb position is ignored
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            val width = width
            val available = width - paddingLeft - paddingRight
            val x = event.x.toInt()
            val progress: Float

            // Maps the touch x to a 0..1 fraction of the padded track, clamped at both ends.
            progress = when {
                x < paddingLeft -> 0f
                x > width - paddingRight -> 1f
                else -> (x - paddingLeft).toFloat() / available
            }

            val range = (max - 0).toFloat()
            var mScrubberProgress = 0f + progress.times(range)
            if (mScrubberProgress < 0f) mScrubberProgress = 0f else if (mScrubberProgress > range) mScrubberProgress = range
            val difference = Math.abs(mScrubberProgress - this.progress)
            // The threshold is 10 progress units, not pixels. With width 500, padding 25 on each
            // side and max 100, a tap at x=250 maps to 50: it passes if progress is 45 and is
            // dropped if it is 20.
            return if (difference < 10) super.onTouchEvent(event) else false
        }

        // Events other than a down go straight to super, and a null event returns false.
        return event?.let { super.onTouchEvent(it) } ?: false
    }
}
