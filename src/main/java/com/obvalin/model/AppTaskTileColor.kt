/*
 * Holds four optional colour strings, tile and text colours for pickup and for delivery, filled
 * from JSON through the Gson annotations and passed between Android components as a Parcelable. No
 * setters are exposed, so values come only from Gson or from the parcel constructor. The read-only
 * properties hand them out unchanged, and any of them may be null.
 */
package com.obvalin.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AppTaskTileColor : Parcelable {
    @SerializedName("pickup_tile_color")
    @Expose
    private var pickup_tile_color: String? = null

    @SerializedName("delivery_tile_color")
    @Expose
    private var delivery_tile_color: String? = null

    @SerializedName("pickup_text_color")
    @Expose
    private var pickup_text_color: String? = null

    @SerializedName("delivery_text_color")
    @Expose
    private var delivery_text_color: String? = null


    constructor()

    /**
     * Reads the four fields in exactly the order writeToParcel writes them; reordering either side
     * would swap colours.
     */
    private constructor(`in`: Parcel) {
        pickup_tile_color = `in`.readValue(String::class.java.getClassLoader()) as String?
        delivery_tile_color = `in`.readValue(String::class.java.getClassLoader()) as String?
        pickup_text_color = `in`.readValue(String::class.java.getClassLoader()) as String?
        delivery_text_color = `in`.readValue(String::class.java.getClassLoader()) as String?
    }

    /**
     * writeValue tags each entry with its type, so null colours survive the round trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(pickup_tile_color)
        dest.writeValue(delivery_tile_color)
        dest.writeValue(pickup_text_color)
        dest.writeValue(delivery_text_color)
    }

    override fun describeContents(): Int {
        return 0
    }

    //getter
    val pickupTileColor: String?
        get() = pickup_tile_color

    val deliveryTileColor: String?
        get() = delivery_tile_color

    val pickupTextColor: String?
        get() = pickup_text_color


    val deliveryTextColor: String?
        get() = delivery_text_color

    public companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AppTaskTileColor> = object : Parcelable.Creator<AppTaskTileColor> {

            override fun createFromParcel(`in`: Parcel): AppTaskTileColor {
                return AppTaskTileColor(`in`)
            }

            override fun newArray(size: Int): Array<AppTaskTileColor?> {
                return arrayOfNulls(size)
            }


        }
    }

}
