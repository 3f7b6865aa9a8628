/*
 * Measures itself with an AT_MOST height far larger than any screen, so the grid reports the full
 * height of all its rows instead of scrolling inside itself.
 */
package com.obvalin.plugin

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/**
 * A grid that is as tall as all its rows, so it can sit inside a scrolling parent.
 */
class MyGridView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GridView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Int.MAX_VALUE shr 2 keeps the size within the 30 bits a MeasureSpec has for size; the
        // top two bits hold the mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
