/*
 * Extends BaseResponse, so the reply's common fields sit beside data; an empty data list has no
 * first entry to read.
 */
package com.obvalin.model

import com.obvalin.retrofit2.model.BaseResponse

/**
 * The fleet's capacity: the first entry holds the agent's free and total capacity.
 */
data class CapacityResponse(
    val data: List<Capacity>
) : BaseResponse() {

    data class Capacity(val availableCapacity: Int, val totalCapacity: Int)
}
