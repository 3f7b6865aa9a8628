/*
 * Reports a failed login as a numeric error code plus message text.
 */
package com.obvalin.listener

interface OnLoginFailedListener {
    fun onLoginFailed(error: Int, message: String)
}
