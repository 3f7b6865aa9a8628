/*
 * Completes a save-vehicle request. On success it copies the selected vehicle type and the model,
 * colour and licence number captured at construction into the activity's fleetInfo, then calls
 * onVehicleInfoChange. On failure it shows the error text in a dialog whose retry button goes to
 * SettingsActivitySaveVehicleFailureListener.
 */
package com.obvalin

import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class SettingsActivitySaveVehicleResolver(private val settingsActivity: SettingsActivity, private val model: String?, private val color: String?, private val licenceNumber: String?) : ResponseResolver<CommonResponse>(settingsActivity) {

    override fun success(commonResponse: CommonResponse?) {
        // The local fleetInfo changes only after the server accepts the save; it must be non-null
        // here or the !! throws.
        settingsActivity.fleetInfo!!.transport_type = settingsActivity.selectedVehicleType.toString()
        settingsActivity.fleetInfo!!.transport_desc = model
        settingsActivity.fleetInfo!!.color = color
        settingsActivity.fleetInfo!!.license = licenceNumber
        settingsActivity.onVehicleInfoChange()
    }

    override fun failure(error: APIError<*>) {
        OptionsDialog.Builder(settingsActivity)
                .message(Restring.getString(settingsActivity, R.string.failed_to_save_profile_text) + error.message)
                .positiveButton(R.string.retry_text)
                .negativeButton(R.string.cancel_text)
                .listener(SettingsActivitySaveVehicleFailureListener(settingsActivity))
                .build().show()
    }

}
