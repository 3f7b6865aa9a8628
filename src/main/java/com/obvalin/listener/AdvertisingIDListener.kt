/*
 * There is no failure callback: onSuccess is the single result, and its builder may be null.
 */
package com.obvalin.listener

import com.obvalin.retrofit2.CommonParams

/**
 * Gets the request parameters back once the advertising id has been added to them (or could not
 * be read).
 */
interface AdvertisingIDListener {
    fun onSuccess(commonParams: CommonParams.Builder?)
}
