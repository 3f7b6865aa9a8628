/*
 * View helpers for layout direction, visibility and padding in dp.
 */
package com.obvalin.utility

import android.content.Context
import android.view.View

object ViewUtils {
    @JvmStatic
    fun isRTL(context: Context): Boolean {
        return context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }

    @JvmStatic
    fun show(vararg views: View) {
        for (view in views) view.visibility = View.VISIBLE
    }

    @JvmStatic
    fun hide(vararg views: View) {
        // GONE frees the view's space in the layout, unlike INVISIBLE.
        for (view in views) view.visibility = View.GONE
    }

    /**
     * Padding in dp.
     */
    @JvmStatic
    fun setPadding(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        val density = view.resources.displayMetrics.density
        // Each side is scaled by density and truncated, e.g. 8 dp at density 2.75 gives 22 px.
        view.setPadding((left * density).toInt(), (top * density).toInt(), (right * density).toInt(), (bottom * density).toInt())
    }
}
