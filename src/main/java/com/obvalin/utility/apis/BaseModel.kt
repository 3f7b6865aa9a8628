package com.obvalin.utility.apis

import com.google.gson.Gson
import com.google.gson.JsonElement

/**
 * Reply of the maps provider calls: a message and a data part read as the caller's model.
 */
class BaseModel {
    var message: String? = null
    private var data: JsonElement? = null

    fun <T> toResponseModel(classOfT: Class<T>): T = Gson().fromJson(data, classOfT)
}
