/*
 * Pairs a count with the TagIncentive list from JSON "data", which may be null.
 */
package com.obvalin.model.incentive

import com.google.gson.annotations.SerializedName

data class SubIntensiveResponse(
    @SerializedName("count")
    var count:Int,
    @SerializedName("data")
    var tagIncentiveList:List<TagIncentive>? = null
)
