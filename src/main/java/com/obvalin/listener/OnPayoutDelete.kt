/*
 * Signals that a payout was deleted; the call carries no details.
 */
package com.obvalin.listener

interface OnPayoutDelete {
    fun onPayoutDelete()
}
