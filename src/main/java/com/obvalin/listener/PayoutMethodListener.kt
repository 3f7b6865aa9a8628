/*
 * Hands payout details back to the host; null is allowed.
 */
package com.obvalin.listener

import com.obvalin.model.PayoutDetails

interface PayoutMethodListener {
    fun payoutMethod(payoutDetails: PayoutDetails?)
}
