package com.obvalin.activities

import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

class GetTemplatesResolver(private val activity : CreateTaskActivity) :
    ResponseResolver<CommonResponse>(activity, false, false) {

    /**
     * The cast yields null if commonResponse is null, and null reaches the activity.
     */
    override fun success(commonResponse: CommonResponse?) {
        val templates = commonResponse?.toResponseModel(Array<String>::class.java) as Array<String>?
        activity.initializeTemplates(templates)
    }

    /**
     * Passing null lets the activity handle a failed template fetch.
     */
    override fun failure(error: APIError<*>?) {
        activity.initializeTemplates(null)
    }
}
