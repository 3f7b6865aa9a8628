/*
 * Holds one tag incentive entry: amount, fleet id, username and plan name, each read from its
 * matching JSON key.
 */
package com.obvalin.model.incentive

import com.google.gson.annotations.SerializedName

data class TagIncentive(
    @SerializedName("incentives_amount")
    var incentives_amount:Double,
    @SerializedName("fleet_id")
    var fleet_id:String,
    @SerializedName("username")
    var username:String,
    @SerializedName("plan_name")
    var plan_name:String
)
