/*
 * Parcelled by hand. writeToParcel writes invoice_html and then invoice, and the private
 * constructor reads them back in that same order, so adding a field means changing both in step.
 * The public no-arg constructor leaves both fields null, and either may be null in a parcel.
 */
package com.obvalin.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Extra data of a task: the invoice as HTML, and the invoice reference (blanked when there is no
 * HTML).
 */
class Extras : Parcelable {
    var invoice_html: String? = null
    var invoice: String? = null

    constructor()

    private constructor(parcel: Parcel) {
        invoice_html = parcel.readString()
        invoice = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(invoice_html)
        dest.writeString(invoice)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Extras> {
        override fun createFromParcel(parcel: Parcel) = Extras(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Extras>(size)
    }
}
