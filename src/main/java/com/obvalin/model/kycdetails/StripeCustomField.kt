/*
 * Describes one form field; its view is fetched from the attached listener on each read, and is
 * null while no listener is attached.
 */
package com.obvalin.model.kycdetails

class StripeCustomField(
    var key: String?,
    var defaultValue: String?,
    var labelRes: Int,
    val isRequired: Boolean
) {
    var value: String? = null

    var listener: StripeCustomFieldListener? = null
    val view: Any?
        get() = if (listener == null) null else listener!!.getView()

    interface StripeCustomFieldListener {
        fun getView(): Any?
    }

}
