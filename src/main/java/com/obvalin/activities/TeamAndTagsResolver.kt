/*
 * Stores the team-and-tags response on the activity as a UniversalPojo, then hides the
 * re-verification layout and switches to the document-entry UI. The pojo is assigned before
 * showEnterDocumentsUI is called. The failure override is empty.
 */
package com.obvalin.activities

import android.view.View
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class TeamAndTagsResolver(private val activity: VerificationActivity) : ResponseResolver<CommonResponse>(activity, true, true) {
    override fun success(commonResponse: CommonResponse) {
        activity.teamAndTagPojo = commonResponse.toResponseModel(UniversalPojo::class.java) as UniversalPojo
        activity.layoutReVerification.visibility = View.GONE
        activity.showEnterDocumentsUI()
    }

    override fun failure(error: APIError<*>) {

    }
}
