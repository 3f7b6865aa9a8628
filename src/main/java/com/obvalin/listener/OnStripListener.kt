/*
 * Fields arrive as key and value strings, so the host holds the form's state; isAdditionalDoc
 * tells the two document slots apart.
 */
package com.obvalin.listener

/**
 * Host of the Stripe KYC fields: a field's value changed, a document was picked (empty path when
 * removed), and whether the additional document is the one being picked.
 */
interface OnStripListener {
    fun onCustomFieldUpdated(key: String, value: String)

    fun updateDocument(documentPath: String, isAdditionalDoc: Boolean)

    fun isAdditionalDocSelected(isAdditionalDoc: Boolean)
}
