/*
 * A ScrollView whose scrolling can be turned off at runtime and which reports every scroll offset
 * change to one optional listener. Each constructor starts it scrollable, and setScrollingEnabled
 * flips the one flag that both touch handlers read. While disabled, it neither takes touches away
 * from its children nor accepts an ACTION_DOWN, so it never starts a scroll gesture of its own.
 */
package com.obvalin.customview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class ScrollViewForCalender : ScrollView {

    private var mOnScrollChangedListener: OnScrollChangedListener? = null
    /**
     * Starts false, but every constructor sets it to true, so a new view scrolls until
     * setScrollingEnabled(false) is called.
     */
    private var isScrollable: Boolean = false

    constructor(context: Context) : super(context) {
        isScrollable = true
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        isScrollable = true
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        isScrollable = true
    }

    interface OnScrollChangedListener {
        fun onScrollChanged(who: ScrollViewForCalender, l: Int, t: Int, oldL: Int, oldT: Int)
    }

    fun isScrollable(): Boolean {
        return isScrollable
    }

    fun setOnScrollChangedListener(l: OnScrollChangedListener?) {
        mOnScrollChangedListener = l
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // The listener receives this view along with the new and old offsets, after the base class
        // has handled the change.
        mOnScrollChangedListener?.onScrollChanged(this, l, t, oldl, oldt)
    }

    fun setScrollingEnabled(enabled: Boolean) {
        isScrollable = enabled
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null) return false
        return when (ev.action) {
            // Returning false for the DOWN means this view does not claim the gesture, so the rest
            // of that gesture is not delivered here.
            MotionEvent.ACTION_DOWN -> if (isScrollable) super.onTouchEvent(ev) else false
            else -> super.onTouchEvent(ev)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Don't do anything with intercepted touch events if
        // we are not scrollable
        return if (isScrollable && ev != null) {
            super.onInterceptTouchEvent(ev)
        } else false

    }
}
