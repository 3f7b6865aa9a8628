/*
 * Makes a panel and the activity's overlay visible as soon as the panel's animation starts, so
 * both can be seen while it runs; the other animation callbacks do nothing.
 */
package com.obvalin

import android.animation.Animator
import android.view.View

class SettingsActivityLayoutAnimationListener(private val view: View?, private val settingsActivity: SettingsActivity) : Animator.AnimatorListener {
    override fun onAnimationStart(animator: Animator) {
        // The view parameter is nullable, but a null view throws here when the animation starts.
        view!!.visibility = View.VISIBLE
        settingsActivity.vOverlay.visibility = View.VISIBLE
    }

    override fun onAnimationEnd(animator: Animator) {

    }

    override fun onAnimationCancel(animator: Animator) {

    }

    override fun onAnimationRepeat(animator: Animator) {

    }
}
