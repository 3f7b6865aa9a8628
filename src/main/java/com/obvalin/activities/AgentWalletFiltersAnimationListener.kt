/*
 * Manages the filter panel's visibility, search focus and soft keyboard around a show or hide
 * animation on the wallet screen.
 */
package com.obvalin.activities

import android.animation.Animator
import android.view.View
import com.obvalin.appdata.AppManager
import com.obvalin.utility.Utils

class AgentWalletFiltersAnimationListener(
        private val isShow: Boolean,
        private val activity: AgentWalletActivity
) : Animator.AnimatorListener {

    /**
     * When showing, the panel becomes visible before the animation runs so the motion can be seen;
     * focus and keyboard are requested at start in both directions.
     */
    override fun onAnimationStart(animation: Animator) {
        if (isShow) {
            activity.llFilter!!.visibility = View.VISIBLE
        }
        activity.etSearch!!.requestFocus()
        Utils.showSoftKeyboard(activity, activity.etSearch)
    }

    /**
     * A hide completes only here: a close_filter event is logged, the panel is removed, focus is
     * cleared, toggleFilter is called and the keyboard is hidden.
     */
    override fun onAnimationEnd(animation: Animator) {
        if (!isShow) {
            AppManager.getInstance().logFirebaseEvent("close_filter")
            activity.llFilter!!.visibility = View.GONE
            activity.etSearch!!.clearFocus()
            activity.toggleFilter()
            Utils.hideSoftKeyboard(activity, activity.etSearch)
        }
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
