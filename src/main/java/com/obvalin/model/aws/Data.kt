/*
 * Gson maps the JSON keys url, source_url and file_name onto these three strings.
 */
package com.obvalin.model.aws

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Data (
    @Expose
    @SerializedName("url")
    val url: String,
    @Expose
    @SerializedName("source_url")
    val source_url: String,
    @Expose
    @SerializedName("file_name")
    val file_name: String
)
