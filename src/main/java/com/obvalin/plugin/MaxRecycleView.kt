/*
 * A RecyclerView whose height never exceeds a fixed limit but can still shrink to fit shorter
 * content.
 */
package com.obvalin.plugin

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.utility.Utils

internal class MaxRecycleView : RecyclerView {

    private lateinit var mContext: Context

    constructor(context: Context) : super(context) {
        mContext = context
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mContext = context
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        mContext = context
    }

    // Caps the list height at 240dp
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // AT_MOST lets content shorter than 240dp keep its own height. The parent's heightSpec is
        // discarded entirely, so the parent has no say in the height limit.
        val measuredSpec = MeasureSpec.makeMeasureSpec(Utils.dpToPx(mContext, 240f), MeasureSpec.AT_MOST)
        super.onMeasure(widthSpec, measuredSpec)
    }
}
