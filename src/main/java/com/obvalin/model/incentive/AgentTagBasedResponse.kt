/*
 * Gson reads the JSON "data" object into dataModel, a SubIntensiveResponse, alongside
 * BaseResponse.
 */
package com.obvalin.model.incentive

import com.google.gson.annotations.SerializedName
import com.obvalin.retrofit2.model.BaseResponse

data class AgentTagBasedResponse(
    @SerializedName("data")
    val dataModel:SubIntensiveResponse
):BaseResponse()
