/*
 * Reply that wraps a list of incentive reports alongside whatever BaseResponse carries.
 */
package com.obvalin.model.incentive

import com.obvalin.retrofit2.model.BaseResponse

data class IncentiveResponse(
    val data: List<IncentiveData>
) : BaseResponse()
