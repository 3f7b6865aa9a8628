/*
 * Wraps starting and finishing activities with paired slide animations. The main `transit` starts
 * the target, finishes the current activity, then calls `overridePendingTransition`, which applies
 * to the start and finish just made. `isBack` swaps in the reverse pair. `transitForResult` and
 * `startActivity` leave the current activity running. The two-argument `exit` also mirrors the
 * pairs for right-to-left layouts.
 */
package com.obvalin.utility

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.obvalin.R
import kotlin.jvm.JvmStatic

object Transition {
    /** Common method for transition between activities */

    @JvmOverloads
    fun transit(fromContext: Activity, toClass: Class<*>?, isBack: Boolean = false, extras: Bundle? = null) {
        val intent = Intent(fromContext, toClass)
        if (extras != null) intent.putExtras(extras)
        fromContext.startActivity(intent)
        // Finishing removes the source from the back stack, so pressing back will not return to
        // it.
        fromContext.finish()
        // Default forward pair: the new screen enters from the right and the old one leaves to the
        // left.
        var inAnim = R.anim.right_in
        var outAnim = R.anim.left_out
        if (isBack) {//if transision is for back then reverse animation
            inAnim = R.anim.left_in
            outAnim = R.anim.right_out
        }
        fromContext.overridePendingTransition(inAnim, outAnim)
    }

    /** Common method for transition between activities with a boolean extra */
    fun transit(fromContext: Activity, toClass: Class<*>?, extra: String?) {
        val b = Bundle()
        // Stores `true` under the given key, so the target only needs to check for the flag by
        // name.
        b.putBoolean(extra, true)
        transit(fromContext, toClass, false, b)
    }

    /**
     * Exposed as a static method for Java callers.
     */
    @JvmStatic
    fun transit(fromContext: Activity, toClass: Class<*>?, extras: Bundle?) {
        transit(fromContext, toClass, false, extras)
    }

    /**
     * @param animateSlow pass true if you wants standard transition
     *
     * pass false for the fast transition
     */
    @JvmOverloads
    fun transitForResult(
        fromContext: Activity,
        toClass: Class<*>?,
        requestCode: Int,
        extras: Bundle?,
        animateSlow:Boolean = true
    ) {
        val intent = Intent(fromContext, toClass)
        if (extras != null) intent.putExtras(extras)
        // The current activity stays open, and the result is delivered back to it with this
        // request code.
        fromContext.startActivityForResult(intent, requestCode)
        if (animateSlow)
            // The standard pair; passing false picks the `_fast` variants of the same directions.
            fromContext.overridePendingTransition(R.anim.right_in, R.anim.left_out)
        else
            fromContext.overridePendingTransition(R.anim.right_in_fast, R.anim.left_out_fast)
    }

    /** Common method for exit with interstitial transition  */
    fun exit(fromContext: Activity) {
        fromContext.finish()
        // Uses the back-direction pair regardless of layout direction.
        fromContext.overridePendingTransition(R.anim.left_in, R.anim.right_out)
    }

    /** Common method for exit with interstitial transition  */
    fun exit(fromContext: Activity, isBack: Boolean) {
        fromContext.finish()
        if (isBack) {
            // In right-to-left layouts the pairs swap. A back exit there uses
            // `right_in`/`left_out`, which is the forward pair for left-to-right layouts.
            if (ViewUtils.isRTL(fromContext))
                fromContext.overridePendingTransition(R.anim.right_in, R.anim.left_out)
            else
                fromContext.overridePendingTransition(R.anim.left_in, R.anim.right_out)
        } else {
            if (ViewUtils.isRTL(fromContext))
                fromContext.overridePendingTransition(R.anim.left_in, R.anim.right_out)
            else
                fromContext.overridePendingTransition(R.anim.right_in, R.anim.left_out)
        }
    }

    /**
     * Unlike `transit`, the source activity is not finished, so back returns to it.
     */
    @JvmOverloads
    fun startActivity(fromContext: Activity, toClass: Class<*>?, bundle: Bundle? = null) {
        val intent = Intent(fromContext, toClass)
        if (bundle != null) intent.putExtras(bundle)
        fromContext.startActivity(intent)
        fromContext.overridePendingTransition(R.anim.right_in, R.anim.left_out)
    }
}
