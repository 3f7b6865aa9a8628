/*
 * Carries a job's latitude and longitude as strings and makes them parcelable.
 */
package com.obvalin.model

import android.os.Parcel
import android.os.Parcelable

data class JobLocation(val job_latitude: String, val job_longitude: String) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Latitude goes first, then longitude; createFromParcel reads them back in that order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(job_latitude)
        out.writeString(job_longitude)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<JobLocation> = object : Parcelable.Creator<JobLocation> {
            override fun createFromParcel(parcel: Parcel): JobLocation {
                // The non-null assertions hold because both constructor fields are non-null
                // strings when written.
                return JobLocation(parcel.readString()!!, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<JobLocation?> {
                return arrayOfNulls(size)
            }
        }
    }
}
