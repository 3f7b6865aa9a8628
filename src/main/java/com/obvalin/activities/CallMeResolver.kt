/*
 * Ignores both success and failure of a call-me request, so the caller gets no result beyond what
 * ResponseResolver itself does.
 */
package com.obvalin.activities

import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

internal class CallMeResolver(activity: TaskDetailsActivity) :
    ResponseResolver<CommonResponse>(activity, false, true) {
    override fun success(commonResponse: CommonResponse) {}
    public override fun failure(error: APIError<*>?) {}
}
