/*
 * Handles the retry dialog shown after a failed vehicle save: confirming saves the vehicle info
 * again and calls onVehicleInfoChange, while cancel does nothing.
 */
package com.obvalin

import android.os.Bundle

import com.obvalin.dialog.OptionsDialog

class SettingsActivitySaveVehicleFailureListener(private val settingsActivity: SettingsActivity) : OptionsDialog.Listener {
    override fun performPositiveAction(dialogId: Int, bundle: Bundle?) {
        settingsActivity.saveVehicleInfo()
        settingsActivity.onVehicleInfoChange()
    }

    override fun performNegativeAction(dialogId: Int, bundle: Bundle?) {

    }
}
