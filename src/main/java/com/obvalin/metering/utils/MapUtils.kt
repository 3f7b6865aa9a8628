/*
 * Provides distance helpers built on Location.distanceTo, a decoder for encoded polyline strings,
 * an HMAC-SHA1 URL signer, and a reverse-geocoding lookup. getGAPIAddress builds its query map
 * through getSearchRequest from the fleet map config held by AppManager. It then enqueues an
 * asynchronous Retrofit call and hands the address or a failure message to the callback, showing a
 * snackbar on each failure path. The distance methods catch exceptions and return 0.0, so a zero
 * result may mean either the same point or an error.
 */
package com.obvalin.metering.utils

import android.app.Activity
import android.content.Context
import android.location.Location
import android.util.Base64

import com.google.android.gms.maps.model.LatLng
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Utils
import com.obvalin.utility.apis.ApiCallBack
import com.obvalin.utility.apis.BaseModel
import com.obvalin.utility.placeapi.model.Predictions

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.ArrayList

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object MapUtils {

    private val TAG = MapUtils::class.java.name

    /**
     * Returns the distance from @param start to @param end in meters.
     *
     * @param start LatLng of start
     * @param end   LatLng of end
     * @return Distance
     */
    @JvmStatic
    fun distanceInMeters(start: LatLng, end: LatLng): Double {
        // distanceTo gives a Float in meters, which is widened to Double; if anything throws, the
        // method falls through to 0.0.
        try {
            // The provider name is only a label and has no effect on the computed distance.
            val pickupLocation = Location("locationA")
            pickupLocation.latitude = start.latitude
            pickupLocation.longitude = start.longitude

            val dropLocation = Location("locationA")
            dropLocation.latitude = end.latitude
            dropLocation.longitude = end.longitude

            val distance = pickupLocation.distanceTo(dropLocation)
            return distance.toDouble()

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0.0
    }

    /**
     * Returns the distance from @param start to @param end
     * in KM.
     *
     * @param start LatLng of start
     * @param end   LatLng of end
     * @return Distance
     */
    @JvmStatic
    fun distanceInKM(start: LatLng, end: LatLng): Double {
        try {
            // For example, 2500 m gives 2.5 km.
            return distanceInMeters(start, end) / 1000
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0.0
    }

    @JvmStatic
    fun distanceInMiles(start: LatLng, end: LatLng): Double {
        try {
            // Multiplies by miles per kilometer, so 10 km gives 6.21371 miles.
            return distanceInKM(start, end) * 0.621371
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0.0
    }

    /**
     * Overload for Location objects; if either argument is null, it returns 0.0 without computing
     * anything.
     */
    @JvmStatic
    fun distanceInMeters(start: Location?, end: Location?): Double {
        var distance = 0.0
        if (start != null && end != null) {
            try {
                distance = start.distanceTo(end).toDouble()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return distance
    }

    /**
     * Generate URL Hash Signature
     * @param urlToSign
     * @param signatureKey
     */
    @JvmStatic
    @Throws(NoSuchAlgorithmException::class, InvalidKeyException::class)
    private fun generateGoogleSignature(urlToSign: String, signatureKey: String): String {

        // THE SIGNATURE KEY IS URL-SAFE BASE64 ENCODED
        // THIS MUST BE DECODED FROM BASE64 TO A BYTE ARRAY
        // AS A URLSAFE-BASE64 -> BASE64 REPLACE - WITH +
        // AS A URLSAFE-BASE64 -> BASE64 REPLACE _ WITH /
        val decoded = Base64.decode(signatureKey.replace('-', '+').replace('_', '/'), Base64.DEFAULT)

        // To create a key from the byte array, use the SecretKeySpec class
        val secretKeySpec = SecretKeySpec(decoded, "HmacSHA1")

        // To create a Mac object that implements the HmacSHA1 algorithm, use
        val mac = Mac.getInstance("HmacSHA1")

        // Initialize the Mac object with the key with
        mac.init(secretKeySpec)

        // Process the data and generate the HMAC
        val signature = Base64.encodeToString(mac.doFinal(urlToSign.toByteArray()), Base64.DEFAULT)

        // The signature needs to be url safe
        val urlSafeSignature = signature.replace('+', '-')
        // After both replacements the output uses the same URL-safe alphabet that the key decoding
        // at the top reverses.
        return urlSafeSignature.replace('/', '_')
    }

    /**
     * Decode a polyline string into a list of LatLng.
     *
     * @param encoded Polyline string.
     * @return List of LatLng
     */
    @JvmStatic
    fun decodeDirectionsPolyline(encoded: String): List<LatLng> {
        val poly = ArrayList<LatLng>()
        // A single cursor is shared by the latitude and longitude loops, which read their values
        // alternately from the string.
        var index = 0
        // Each point is encoded as a delta from the previous one, so lat and lng accumulate
        // running totals.
        var lat = 0
        var lng = 0

        // Each pass consumes one latitude value and then one longitude value; a string that ends
        // in the middle of a value pushes index past the end, and the lookup throws.
        while (index < encoded.length) {
            var b: Int
            var shift = 0
            var result = 0
            do {
                // Each character minus 63 yields a 6-bit chunk.
                b = encoded[index++].toInt() - 63
                // The low five bits carry data and are placed at increasing shifts, least
                // significant group first.
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            // The low bit carries the sign: result 1 decodes to -1 and result 2 decodes to 1.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat

            shift = 0
            result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng

            // The totals are in units of 1e-5 degrees, so 3850000 becomes 38.5.
            val latLng = LatLng(lat.toDouble() / 1e5, lng.toDouble() / 1e5)
            poly.add(latLng)
        }

        return poly
    }

    @JvmStatic
    private fun getSearchRequest(context: Context, latLng: LatLng): Map<String, String> {
        // When mapConfig is null, only the base parameters below are sent.
        val mapConfig = AppManager.getInstance().fleetInfo.mapConfig
        // The base parameters are the coordinates, zoom 18, offering 1, and the build channel as
        // the type.
        val call = CommonParams.Builder()
                .add("lat", latLng.latitude.toString())
                .add("lng", latLng.longitude.toString())
                .add("zoom", 18)
                .add("offering", 1)
                .add("type", Dependencies.getChannel(context))
        if (mapConfig != null) {
            call.add("fm_token", mapConfig.jungleMap.android_fm_key)
            call.add("options", mapConfig.type)
            // type decides which provider credentials are attached; values other than 1, 2 and 3
            // add none.
            if (mapConfig.type == 1) {
                call.add("app_id", mapConfig.hereMap.appId)
                call.add("app_code", mapConfig.hereMap.appCode)
            } else if (mapConfig.type == 2) {
                // The client id and signature pair is used only when both have data; otherwise the
                // API key is sent.
                if (Utils.hasData(mapConfig.googleMap.clientId) && Utils.hasData(mapConfig.googleMap.signature)) {
                    call.add("client_id", mapConfig.googleMap.clientId)
                    call.add("signature", mapConfig.googleMap.signature)
                } else {
                    call.add("api_key", mapConfig.googleMap.apiKey)
                }
            } else if (mapConfig.type == 3) {
                call.add("access_token", mapConfig.mapBox.accessToken)
            }
        }
        val params = call.build()
        return params.map
    }

    @JvmStatic
    fun getGAPIAddress(context: Context, latLng: LatLng, callback: ApiCallBack<String>?) {

        // When offline, it shows a snackbar and returns without calling the callback.
        if (!NetworkUtils.isDeviceOnline(context)) {
            // Every snackbar path casts context to Activity, so a non-Activity context throws a
            // ClassCastException.
            Utils.snackBar(context as Activity, context.getString(R.string.not_connected_to_internet_text))
            return
        }
        try {
            // The response arrives later on Retrofit's callback, after this method has returned.
            val responseCall = RestClient.getJungleMapsApi().getJungleMapsSearchReverse(getSearchRequest(context, latLng))

            responseCall.enqueue(object : Callback<BaseModel> {
                override fun onResponse(call: Call<BaseModel>, response: Response<BaseModel>) {
                    if (response.body() != null) {
                        try {
                            val predictions = response.body()!!.toResponseModel(Predictions::class.java)
                            // If the address is empty, neither onDataObtained nor onFailure is
                            // called.
                            if (callback != null && !Utils.isEmpty(predictions.address)) {
                                callback.onDataObtained(predictions.address)
                            }
                        } catch (e: Exception) {
                            // If the body cannot be converted to Predictions, the server's message
                            // is reported as the failure.
                            e.printStackTrace()
                            callback?.onFailure(response.body()!!.message)

                            Utils.snackBar(context as Activity, response.body()!!.message)
                        }

                    } else {
                        // A null body, as Retrofit gives for non-success responses, is reported as
                        // no data found.
                        callback?.onFailure(context.getString(R.string.no_data_found))
                        Utils.snackBar(context as Activity, context.getString(R.string.no_data_found))
                    }
                }

                override fun onFailure(call: Call<BaseModel>, t: Throwable) {
                    // Transport-level failures reach this path rather than onResponse.
                    Utils.snackBar(context as Activity, context.getString(R.string.some_error_occurred))
                    callback?.onFailure(context.getString(R.string.some_error_occurred))
                }
            })

        } catch (e: Exception) {
            // This handles exceptions thrown synchronously while building or enqueuing the
            // request.
            e.printStackTrace()
            callback?.onFailure(context.getString(R.string.some_error_occurred))
            Utils.snackBar(context as Activity, context.getString(R.string.some_error_occurred))
        }

    }
}
