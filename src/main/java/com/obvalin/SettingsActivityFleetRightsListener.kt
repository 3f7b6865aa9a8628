/*
 * Handles confirmation of the fleet-rights text input dialog: it dismisses the progress dialog,
 * hides the keyboard, closes the rights panel, then submits the entered text with the value fixed
 * at construction. Cancel does nothing.
 */
package com.obvalin

import android.os.Bundle

import com.obvalin.dialog.ProgressDialog
import com.obvalin.dialog.TextInputDialog
import com.obvalin.utility.Utils

class SettingsActivityFleetRightsListener(private val settingsActivity: SettingsActivity, private val value: Int) : TextInputDialog.Listener {
    override fun performPositiveAction(dialogId: Int, bundle: Bundle?) {
        ProgressDialog.dismiss()
        Utils.hideSoftKeyboard(settingsActivity)
        settingsActivity.closeLayoutWithAnimation(settingsActivity.layoutRights)
        // Text comes from the "message" key; a missing bundle or key passes null on to
        // submitFleetRights.
        settingsActivity.submitFleetRights(bundle?.getString("message"), value)
    }

    override fun performNegativeAction(dialogId: Int, bundle: Bundle?) {

    }
}
