/*
 * OTP check result: a success may carry a task, which can be null.
 */
package com.obvalin.listener

import com.obvalin.model.Task

interface OtpListener {
    fun onOtpSuccess(task: Task?)

    fun onOtpFailure()
}
