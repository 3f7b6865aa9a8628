/*
 * A ScrollView that passes each scroll offset change, with the previous offsets, to at most one
 * listener; setting null removes it. Because the listener is a fun interface, it can be given as a
 * Kotlin lambda.
 */
package com.obvalin.customview

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

class ScrollViewForHoursView : ScrollView {

    private var mOnScrollChangedListener: OnScrollChangedListener? = null

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context) : super(context)

    fun interface OnScrollChangedListener {
        fun onScrollChanged(who: ScrollView, left: Int, top: Int, oldLeft: Int, oldTop: Int)
    }

    fun setOnScrollChangedListener(l: OnScrollChangedListener?) {
        mOnScrollChangedListener = l
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        // The base class handling runs before the listener is told.
        super.onScrollChanged(l, t, oldl, oldt)

        mOnScrollChangedListener?.onScrollChanged(this, l, t, oldl, oldt)
    }
}
