/*
 * Defines a HorizontalScrollView that passes each scroll position change, with its new and old
 * offsets, to one optional listener.
 */
package com.obvalin.customview

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView

/**
 * Horizontal scroll view that reports scroll changes to a listener
 */
class HorizontalScrollViewForDateView : HorizontalScrollView {

    private var mOnScrollChangedListener: OnScrollChangedListener? = null

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    fun setOnScrollChangedListener(listener: OnScrollChangedListener?) {
        this.mOnScrollChangedListener = listener
    }

    /**
     * The superclass runs first, and then the listener gets this view and the new and old offsets.
     * Nothing happens when no listener is set.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (mOnScrollChangedListener != null)
            mOnScrollChangedListener!!.onScrollChanged(this, l, t, oldl, oldt)
    }

    /**
     * Callback for the new (l, t) and old (oldl, oldt) scroll offsets of the view that scrolled.
     */
    interface OnScrollChangedListener {

        fun onScrollChanged(testHorizontalScrollView: HorizontalScrollViewForDateView, l: Int, t: Int, oldl: Int, oldt: Int)
    }
}
