/*
 * Keeps the device's last coordinates in memory and in preferences, and converts between Location
 * and LatLng. Each coordinate is stored as the raw long bits of its double and read back with
 * longBitsToDouble, so a saved value comes back exactly. init loads the stored pair into LATITUDE
 * and LONGITUDE, and saveLocation updates memory and storage together. A second pair of keys holds
 * a separate fix that saveGoodLocation writes and getLastGoodLocation reads.
 */
package com.obvalin.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import com.google.android.gms.maps.model.LatLng
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Config
import com.obvalin.appdata.Constants
import com.obvalin.utility.Prefs

object LocationUtils {
    /**
     * In-memory copy of the latest accepted fix; stays 0.0 until init or saveLocation sets it.
     */
    @JvmField
    var LATITUDE: Double = 0.toDouble()
    @JvmField
    var LONGITUDE: Double = 0.toDouble()
    @JvmField
    var LAST_FILTERED_LAT: Double = 0.toDouble()
    @JvmField
    var LAST_FILTERED_LONG: Double = 0.toDouble()

    /**
     * Returns "" instead of the coordinate whenever the mode reported for this context is not
     * foreground, so callers get an empty string rather than a value.
     */
    @JvmStatic
    fun getLATITUDE(context: Context?): String {
        return if (AppManager.getInstance().getLocationMode(context) == Constants.LocationMode.FOREGROUND_MODE) {
            LATITUDE.toString()
        } else {
            ""
        }
    }

    @JvmStatic
    fun getLONGITUDE(context: Context?): String {
        return if (AppManager.getInstance().getLocationMode(context) == Constants.LocationMode.FOREGROUND_MODE) {
            LONGITUDE.toString()
        } else {
            ""
        }
    }

    /**
     * Call before reading LATITUDE or LONGITUDE. With the 0 fallback, an empty store decodes to
     * (0.0, 0.0).
     */
    fun init(context: Context) {
        try {
            // Coordinates are stored as the raw bits of the double value
            val rawLatitude = Prefs.with(context)
                .getLong("obvalin_latitude", 0)
            val rawLongitude = Prefs.with(context)
                .getLong("obvalin_longitude", 0)
            LATITUDE = java.lang.Double.longBitsToDouble(rawLatitude)
            LONGITUDE = java.lang.Double.longBitsToDouble(rawLongitude)
        } catch (ex: Exception) {
            // Drop unreadable stored values and load again
            Prefs.with(context)
                .remove("obvalin_latitude")
            Prefs.with(context)
                .remove("obvalin_longitude")
            // Both keys are gone by now, so this second read falls back to the defaults.
            init(context)
        }

    }

    /**
     * A null or mock fix changes neither memory nor storage, so the previous coordinates stay in
     * effect.
     */
    @JvmStatic
    fun saveLocation(context: Context, location: Location?) {
        if (location != null) {
            if (!isMockLocation(context, location)) {
                LATITUDE = location.latitude
                LONGITUDE = location.longitude
                // For example, 12.5 is stored as a single long, and longBitsToDouble returns
                // exactly 12.5.
                val rawLatitude = java.lang.Double.doubleToRawLongBits(LATITUDE)
                val rawLongitude = java.lang.Double.doubleToRawLongBits(LONGITUDE)
                Prefs.with(context)
                    .save("obvalin_latitude", rawLatitude)
                Prefs.with(context)
                    .save("obvalin_longitude", rawLongitude)
            }
        }
    }

    /**
     * Uses keys separate from obvalin_latitude and obvalin_longitude, so this fix is independent of
     * the one saveLocation keeps.
     */
    @JvmStatic
    fun saveGoodLocation(context: Context, location: Location?) {
        // Unlike saveLocation, this makes no mock check and leaves the in-memory fields alone.
        if (location == null) return
        val latitude = java.lang.Double.doubleToRawLongBits(location.latitude)
        val longitude = java.lang.Double.doubleToRawLongBits(location.longitude)
        Prefs.with(context)
            .save("good_latitude", latitude)
        Prefs.with(context)
            .save("good_longitude", longitude)
    }

    /**
     * Before any save, both keys default to 0 and the result is (0.0, 0.0). Only latitude and
     * longitude are set, so accuracy, time and the other fields keep the Location defaults.
     */
    @JvmStatic
    fun getLastGoodLocation(context: Context): Location {
        val rawLatitude = Prefs.with(context)
            .getLong("good_latitude", 0)
        val rawLongitude = Prefs.with(context)
            .getLong("good_longitude", 0)
        val latitude = java.lang.Double.longBitsToDouble(rawLatitude)
        val longitude = java.lang.Double.longBitsToDouble(rawLongitude)
        val location = Location("LAST_LOCATION")
        location.latitude = latitude
        location.longitude = longitude
        return location
    }

    fun getLastGoodLatLng(context: Context): LatLng {
        val location = getLastGoodLocation(context)
        return LatLng(location.latitude, location.longitude)
    }

    /**
     * Returns false unless Config reports a release build. It also returns false if the check
     * throws.
     */
    @JvmStatic
    fun isMockLocation(mContext: Context, location: Location?): Boolean {
        return if (!Config.isRelease()) {
            false
        } else try {
            // From API 23 a non-null fix carries its own mock flag. Otherwise the global setting
            // is read, and any value other than "0", including null, counts as mock.
            if (location != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                location.isFromMockProvider
            } else
                Settings.Secure.getString(mContext.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION) != "0"
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }

    }

    /**
     * An exception from the provider query is swallowed and reported as disabled.
     */
    private fun isProviderEnabled(context: Context, providerName: String): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var enabled = false
        try {
            enabled = locationManager.isProviderEnabled(providerName)
        } catch (ignored: Exception) {
        }

        return enabled
    }

    @JvmStatic
    fun isGPSEnabled(context: Context): Boolean {
        return isProviderEnabled(context, LocationManager.GPS_PROVIDER)
    }

    @JvmStatic
    fun isNetworkEnabled(context: Context): Boolean {
        return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Reads storage rather than the in-memory fields, so it works without init and ignores the
     * location mode.
     */
    @JvmStatic
    fun getLastLocation(context: Context): Location {
        val rawLatitude = Prefs.with(context)
            .getLong("obvalin_latitude", 0)
        val rawLongitude = Prefs.with(context)
            .getLong("obvalin_longitude", 0)
        val latitude = java.lang.Double.longBitsToDouble(rawLatitude)
        val longitude = java.lang.Double.longBitsToDouble(rawLongitude)
        val location = Location("LAST_LOCATION")
        location.latitude = latitude
        location.longitude = longitude
        return location
    }

    fun toLatLng(location: Location): LatLng {
        return LatLng(location.latitude, location.longitude)
    }

    private fun toLocation(latitude: Double, longitude: Double): Location {
        val location = Location("Location")
        location.latitude = latitude
        location.longitude = longitude
        return location
    }

    /**
     * A null LatLng maps to (0.0, 0.0) with the provider name "Location".
     */
    @JvmStatic
    fun toLocation(locationLatLng: LatLng?): Location {
        return if (locationLatLng == null)
            LocationUtils.toLocation(0.0, 0.0)
        else
            LocationUtils.toLocation(locationLatLng.latitude, locationLatLng.longitude)
    }

    @JvmStatic
    fun getLastLatLng(context: Context): com.google.android.gms.maps.model.LatLng {
        val rawLatitude = Prefs.with(context)
            .getLong("obvalin_latitude", 0)
        val rawLongitude = Prefs.with(context)
            .getLong("obvalin_longitude", 0)
        val latitude = java.lang.Double.longBitsToDouble(rawLatitude)
        val longitude = java.lang.Double.longBitsToDouble(rawLongitude)
        return com.google.android.gms.maps.model.LatLng(latitude, longitude)
    }

    @JvmStatic
    fun getLocationFromLatLng(latLng: LatLng): Location {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latLng.latitude
        location.longitude = latLng.longitude
        return location
    }

    @JvmStatic
    fun getLastLatitude(context: Context): String {
        val rawLatitude = Prefs.with(context)
            .getLong("obvalin_latitude", 0)
        // Zero bits mean nothing stored. Because 0.0 also encodes as 0L, a saved latitude of
        // exactly 0.0 returns "" too, while -0.0 has nonzero bits and returns "-0.0".
        // getLastLongitude follows the same rule.
        return if (rawLatitude != 0L) {
            val latitude = java.lang.Double.longBitsToDouble(rawLatitude)
            latitude.toString()
        } else {
            ""
        }
    }

    @JvmStatic
    fun getLastLongitude(context: Context): String {
        val rawLongitude = Prefs.with(context)
            .getLong("obvalin_longitude", 0)
        return if (rawLongitude != 0L) {
            val longitude = java.lang.Double.longBitsToDouble(rawLongitude)
            longitude.toString()
        } else {
            ""
        }
    }
}
