/*
 * Defines a HorizontalScrollView whose user scrolling can be switched off, and which reports every
 * scroll change to one optional listener. With isScrollable false, onInterceptTouchEvent returns
 * false and onTouchEvent refuses ACTION_DOWN, so the view neither takes touches from its children
 * nor starts a drag itself. Scroll calls made from code are not blocked and still go through
 * onScrollChanged to the listener.
 */
package com.obvalin.customview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

/**
 * This class is specially modified for disable scrolling of calander
 */
class HorizontalScrollViewForCalander : HorizontalScrollView {

    var isScrollable = true
        private set
    private var mOnScrollChangedListener: OnScrollChangedListener? = null

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    fun setOnScrollChangedListener(listener: OnScrollChangedListener?) {
        this.mOnScrollChangedListener = listener
    }

    /**
     * An exception from the superclass or from the listener is caught and printed, so it does not
     * stop the scroll update.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        try {
            super.onScrollChanged(l, t, oldl, oldt)
            if (mOnScrollChangedListener != null)
                mOnScrollChangedListener!!.onScrollChanged(this, l, t, oldl, oldt)
        } catch (e: Exception) {
            e.printStackTrace()

        }

    }

    /**
     * The only way to change isScrollable from outside, because its setter is private.
     */
    fun setScrollingEnabled(scrollable: Boolean) {
        isScrollable = scrollable
    }

    /**
     * A null event is reported as not handled.
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return ev?.let {
            when (it.action) {
                // Refusing ACTION_DOWN means Android sends the rest of that gesture elsewhere, so
                // no drag begins. All other actions go to the superclass.
                MotionEvent.ACTION_DOWN -> if (isScrollable) super.onTouchEvent(ev) else false
                else -> super.onTouchEvent(ev)
            }
        } ?: false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Returning false leaves touches with the child views, such as calendar cells, while
        // scrolling is off.
        return if (isScrollable)
            ev?.let { super.onInterceptTouchEvent(it) } ?: false
        else false
    }

    interface OnScrollChangedListener {

        fun onScrollChanged(who: HorizontalScrollViewForCalander, l: Int, t: Int, oldl: Int, oldt: Int)
    }
}
