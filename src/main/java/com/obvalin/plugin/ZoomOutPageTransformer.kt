/*
 * ViewPager2 calls transformPage for each page with its offset from the centre: 0 when centred and
 * ±1 one page away.
 */
package com.obvalin.plugin

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs
import kotlin.math.max

/**
 * Pages shrink (to 85%) and fade (to half) as they slide away from the centre.
 */
class ZoomOutPageTransformer : ViewPager2.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        // Pages more than one page from the centre are made invisible.
        if (position < -1 || position > 1) {
            page.alpha = 0f
            return
        }
        // The scale falls linearly but stops at 0.85: position 0.1 gives 0.9, and position 0.5
        // already gives 0.85.
        val scale = max(MIN_SCALE, 1 - abs(position))
        val margin = page.width * (1 - scale) / 2
        // Shifts the shrunken page back toward the centre by half of the width it lost.
        page.translationX = if (position < 0) margin else -margin
        page.scaleX = scale
        page.scaleY = scale
        // Maps scale 0.85..1 onto alpha 0.5..1: at scale 0.9, alpha is 0.5 + 0.333 × 0.5, about
        // 0.67.
        page.alpha = MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA)
    }

    companion object {
        private const val MIN_SCALE = 0.85f
        private const val MIN_ALPHA = 0.5f
    }
}
