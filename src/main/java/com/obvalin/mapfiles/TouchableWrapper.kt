/*
 * Only the down, up and cancel actions are reported; moves are ignored, and the return value is
 * the map's own.
 */
package com.obvalin.mapfiles

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Wraps the map view of TouchableMapFragment and reports a finger going down on the map
 * (onTouch) and the last finger lifting (onRelease). The touches still reach the map.
 */
class TouchableWrapper(context: Context?) : FrameLayout(context!!) {

    interface OnTouchListener {
        fun onTouch()

        fun onRelease()
    }

    private var onTouchListener: OnTouchListener? = null

    fun setTouchListener(onTouchListener: OnTouchListener) {
        this.onTouchListener = onTouchListener
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // A second finger also calls onTouch, so listeners must tolerate repeated calls, as
            // MapStateListener does with isTouched.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> onTouchListener?.onTouch()
            // ACTION_POINTER_UP is not matched, so onRelease comes only when the last finger lifts
            // or the gesture is cancelled.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onTouchListener?.onRelease()
        }
        return super.dispatchTouchEvent(event)
    }
}
