/*
 * Gson fills incentives from the same-named JSON key; otherwise it stays 0.0.
 */
package com.obvalin.model.incentive

import com.obvalin.retrofit2.model.BaseResponse

data class TagBasedTodayIncentiveResponse(
    val incentives:Double = 0.0
):BaseResponse()
