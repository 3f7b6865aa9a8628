/*
 * Pop-up payload: an integer active flag and its message text.
 */
package com.obvalin.model

import com.google.gson.annotations.SerializedName

data class PopUpMessage(@SerializedName("is_active") var isActive: Int, @SerializedName("message") var message: String)
