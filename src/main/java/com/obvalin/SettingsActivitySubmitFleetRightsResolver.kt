/*
 * After a fleet-rights submission succeeds, it shows the server's message in a long snackbar;
 * failure does nothing here.
 */
package com.obvalin

import android.widget.Toast

import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

class SettingsActivitySubmitFleetRightsResolver(private val settingsActivity: SettingsActivity) : ResponseResolver<CommonResponse>(settingsActivity, false, true) {
    override fun success(commonResponse: CommonResponse?) {
        // The message is null when the response is null and is passed to the snackbar as it
        // stands.
        Utils.snackBar(settingsActivity, commonResponse?.message, Toast.LENGTH_LONG)
    }

    override fun failure(error: APIError<*>) {

    }
}
