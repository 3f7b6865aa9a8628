/*
 * Holds a task's earning totals and its two breakdown lists, and passes them between screens as a
 * Parcelable. The parcel carries two strings, then two list values. The private constructor reads
 * them back in that same order, using readFields for the lists.
 */
package com.obvalin.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A task's earnings report: distance, duration and the formula fields of the agent's earning and
 * of the customer's price.
 */
class JobEarningsReport() : Parcelable {
    var total_distance: String? = null
    var total_duration: String? = null
    var formula_fields: ArrayList<FormulaField>? = null
    var customer_formula_fields: ArrayList<FormulaField>? = null

    /**
     * False both for a missing list and for an empty one, so callers can skip the section without
     * a null check.
     */
    fun hasFormulaFields() = !formula_fields.isNullOrEmpty()

    fun hasCustomerFormulaFields() = !customer_formula_fields.isNullOrEmpty()

    private constructor(parcel: Parcel) : this() {
        total_distance = parcel.readString()
        total_duration = parcel.readString()
        formula_fields = readFields(parcel)
        customer_formula_fields = readFields(parcel)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(total_distance)
        parcel.writeString(total_duration)
        parcel.writeValue(formula_fields)
        parcel.writeValue(customer_formula_fields)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<JobEarningsReport> {
        override fun createFromParcel(parcel: Parcel) = JobEarningsReport(parcel)

        override fun newArray(size: Int) = arrayOfNulls<JobEarningsReport>(size)

        @Suppress("UNCHECKED_CAST")
        private fun readFields(parcel: Parcel): ArrayList<FormulaField>? =
            parcel.readValue(FormulaField::class.java.classLoader) as ArrayList<FormulaField>?
    }
}
