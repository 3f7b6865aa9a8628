/*
 * Bundles date range, access token and fleet id strings; every parameter has a default.
 */
package com.obvalin.model.incentive

data class TagBasedIncentiveHistoryRequest(
    val start_date:String = "",
    val end_date:String = "",
    val access_token:String = "",
    val fleet_id:String = ""
)
