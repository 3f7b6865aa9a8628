/*
 * Finishes the wallet transaction request on the activity, passing converted WalletData on success
 * or showing the no-data view on failure.
 */
package com.obvalin.activities

import android.app.Activity
import android.view.View
import com.obvalin.model.WalletData
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class AgentWalletLoadTransactionResolver(private val activity:AgentWalletActivity): ResponseResolver<CommonResponse>(
        activity as Activity, false, true) {

    override fun success(commonResponse: CommonResponse) {
        val walletData = commonResponse.toResponseModel(WalletData::class.java) as WalletData
        // onWalletApiHitFinished runs before the result is applied, on both the success and
        // failure paths.
        activity.onWalletApiHitFinished()
        activity.setTransactionData(walletData)
    }

    override fun failure(error: APIError<*>) {
        activity.onWalletApiHitFinished()
        activity.llNoDataFound.visibility = View.VISIBLE
    }
}
