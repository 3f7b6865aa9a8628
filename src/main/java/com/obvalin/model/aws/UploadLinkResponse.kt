/*
 * Gson reads the JSON "data" object into Data; any inherited fields come from BaseResponse.
 */
package com.obvalin.model.aws

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obvalin.retrofit2.model.BaseResponse

data class UploadLinkResponse (
    @Expose
    @SerializedName("data")
    val data: Data
): BaseResponse()
