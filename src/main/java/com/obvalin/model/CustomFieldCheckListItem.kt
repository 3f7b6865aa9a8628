/*
 * One checklist entry with an id, a display value and a stored check string, moved only through a
 * Parcel since its sole constructor reads one.
 */
package com.obvalin.model

import android.os.Parcel
import android.os.Parcelable

class CustomFieldCheckListItem : Parcelable {

    private val id: String?
    val value: String?
    private var checkValue: String?

    private constructor(`in`: Parcel) {
        // Reads the three strings in the same order writeToParcel writes them.
        id = `in`.readString()
        value = `in`.readString()
        checkValue = `in`.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(value)
        dest.writeString(checkValue)
    }

    /**
     * True only for "true" in any letter case; null or "1" give false.
     */
    val check: Boolean get() = "true".equals(checkValue, true)

    /**
     * Stores the raw string, so check follows it, e.g. "TRUE" reads as checked.
     */
    fun setCheck(check: String?) {
        checkValue = check
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "id: $id, value: $value, check: $checkValue"
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CustomFieldCheckListItem> = object : Parcelable.Creator<CustomFieldCheckListItem> {

            override fun createFromParcel(`in`: Parcel): CustomFieldCheckListItem {
                return CustomFieldCheckListItem(`in`)
            }

            override fun newArray(size: Int): Array<CustomFieldCheckListItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
