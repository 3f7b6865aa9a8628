/*
 * Holds the agent's payout account and passes it between screens as a Parcelable. Which
 * beneficiary fields matter depends on transferMode. The private constructor must read the seven
 * values in the order writeToParcel writes them: one int first, then six strings.
 */
package com.obvalin.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The agent's payout account. transferMode: 1 UPI (phone and VPA), 2 bank account (account, phone,
 * IFSC), 3 Paytm (email, or name and phone).
 */
class PayoutDetails() : Parcelable {
    /**
     * Defaults to 0, which is none of the three modes.
     */
    var transferMode: Int = 0
    var beneficiaryPhoneNo: String? = null
    var beneficiaryVPA: String? = null
    var beneficiaryAccount: String? = null
    var beneficiaryIFSC: String? = null
    var beneficiaryName: String? = null
    var beneficiaryEmail: String? = null

    private constructor(parcel: Parcel) : this() {
        transferMode = parcel.readInt()
        beneficiaryPhoneNo = parcel.readString()
        beneficiaryVPA = parcel.readString()
        beneficiaryAccount = parcel.readString()
        beneficiaryIFSC = parcel.readString()
        beneficiaryName = parcel.readString()
        beneficiaryEmail = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(transferMode)
        // Null strings are allowed; readString gives them back as null.
        parcel.writeString(beneficiaryPhoneNo)
        parcel.writeString(beneficiaryVPA)
        parcel.writeString(beneficiaryAccount)
        parcel.writeString(beneficiaryIFSC)
        parcel.writeString(beneficiaryName)
        parcel.writeString(beneficiaryEmail)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<PayoutDetails> {
        override fun createFromParcel(parcel: Parcel) = PayoutDetails(parcel)

        override fun newArray(size: Int) = arrayOfNulls<PayoutDetails>(size)
    }
}
