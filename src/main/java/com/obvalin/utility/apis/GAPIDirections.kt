/*
 * Asks a directions endpoint, through RestClient's jungle maps API, for a car route between two
 * points and turns the first returned path into map data. Both public methods delegate to the
 * private apiDirections. It builds the request from the fleet's map config and reports either a
 * parsed DirectionData.Data or a message through ApiCallBack. The companion lazily creates one
 * shared instance and builds the credential params for each map provider.
 */
package com.obvalin.utility.apis

import android.content.Context
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.metering.utils.MapUtils
import com.obvalin.model.jungleworks.MapConfig
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Utils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * GOOGLE API - Directions
 */
class GAPIDirections {

    /**
     * Used to perform apiDirections Task
     */
    private fun apiDirections(context: Context, source: LatLng, destination: LatLng,
                              callback: ApiCallBack<DirectionData.Data>) {
        // mapConfig may be null, in which case the request carries no options, credentials or
        // fm_token.
        val mapConfig = AppManager.getInstance().getFleetInfo(context).mapConfig
        // Points go in order, source then destination, with coordinates as strings, so a latitude
        // of 12.5 is sent as "12.5".
        val array = JSONArray()
        try {
            val `object` = JSONObject()
            `object`.put("lat", source.latitude.toString())
            `object`.put("lng", source.longitude.toString())
            array.put(`object`)
            val `object1` = JSONObject()
            `object1`.put("lat", destination.latitude.toString())
            `object1`.put("lng", destination.longitude.toString())
            array.put(`object1`)
        } catch (e: JSONException) {
            // If a put fails, the array may be partial, and the request is still sent with it.
            e.printStackTrace()
        }

        Log.e("points==", "Point array==$array")
        val map = HashMap<String, Any>()
        map["points"] = array
        map["driving_mode"] = "car"
        map["offering"] = 1
        map["type"] = Dependencies.getChannel(context)
        if (mapConfig != null) {
            // Any exception here is swallowed. Keys added before it stay in the map, so options
            // can be sent without credentials.
            try {
                map["options"] = mapConfig.type
                map.putAll(getMapTypeParam(mapConfig))

                // fm_token is read after the provider params, so a failure reading jungleMap keeps
                // those params but drops fm_token.
                val fMToken: String = mapConfig.jungleMap.android_fm_key
                map["fm_token"] = fMToken
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        RestClient.getJungleMapsApi().getJungleMapsDirectionApi(map).enqueue(object : retrofit2.Callback<BaseModel> {
            override fun onResponse(call: retrofit2.Call<BaseModel>, response: retrofit2.Response<BaseModel>) {
                // Retrofit gives a null body for unsuccessful responses, so those end in the
                // no_data_found message.
                if (response.body() != null) {
                    try {
                        val directionResponse = response.body()!!.toResponseModel(DirectionData.Data::class.java)
                        callback.onDataObtained(directionResponse)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // A body that cannot be mapped to DirectionData.Data is reported with the
                        // server's own message.
                        callback.onFailure(response.body()!!.message)
                    }

                } else {
                    callback.onFailure(context.getString(R.string.no_data_found))
                }
            }

            override fun onFailure(call: retrofit2.Call<BaseModel>, t: Throwable) {
                // When online, the throwable's message and a generic error text go through
                // Utils.assign. When offline, only the no-connection text is sent.
                if (NetworkUtils.isDeviceOnline(context)) {
                    callback.onFailure(Utils.assign(t.message, context.getString(R.string.some_error_occurred)))
                } else
                    callback.onFailure(context.getString(R.string.not_connected_to_internet_text))
            }
        })
    }

    fun getPolyLineOptionsFromDirection(context: Context, source: LatLng, destination: LatLng, apiCallBack: ApiCallBack<PolylineOptions>) {
        apiDirections(context, source, destination, object : ApiCallBack<DirectionData.Data> {
            override fun onDataObtained(directionResponse: DirectionData.Data) {
                // Only the first path is used. A null or empty paths list throws inside this
                // callback instead of reaching onFailure.
                val path = directionResponse.paths!!.get(0)

                val polyline = path.points
                val genratedPath =
                    MapUtils.decodeDirectionsPolyline(polyline!!)

                //Adding path to polyline options
                val polylineOptions = PolylineOptions().width(8f).color(ContextCompat.getColor(context, R.color.accent))
                // Each consecutive pair is added, so interior points repeat: points A, B, C give
                // A, B, B, C. With fewer than two points, an empty PolylineOptions is still
                // delivered.
                var i = 0
                val j = genratedPath.size - 1
                while (i < j) {
                    val from = genratedPath[i]
                    val to = genratedPath[i + 1]
                    polylineOptions.add(LatLng(from.latitude, from.longitude), LatLng(to.latitude, to.longitude))
                    i += 1
                }
                apiCallBack.onDataObtained(polylineOptions)
            }

            override fun onFailure(message: String?) {
                apiCallBack.onFailure(message)
            }
        })
    }

    fun getPathFromDirection(context: Context, source: LatLng, destination: LatLng, apiCallBack: ApiCallBack<DirectionData.Path>) {
        apiDirections(context, source, destination, object : ApiCallBack<DirectionData.Data> {
            override fun onDataObtained(directionResponse: DirectionData.Data) {
                // As with the polyline, only the first path is passed on, and paths must hold at
                // least one entry.
                apiCallBack.onDataObtained(directionResponse.paths!!.get(0))
            }

            override fun onFailure(message: String?) {
                apiCallBack.onFailure(message)
            }
        })

    }

    companion object {
        /**
         * It is created on the first read of instance and reused after that.
         */
        private var gapiDirections: GAPIDirections? = null

        /**
         * Used to Get Single Instance of Current Class
         */
        @JvmStatic
        val instance: GAPIDirections?
            get() {
                if (gapiDirections == null) {
                    gapiDirections = GAPIDirections()
                }
                return gapiDirections
            }

        /**
         * Type 1 yields app_id and app_code. Type 2 yields client_id and signature when both hold
         * data, otherwise api_key. Type 3 yields access_token. Any other type yields an empty map.
         */
        private fun getMapTypeParam(mapConfig: MapConfig): HashMap<String, Any> {
            val map = HashMap<String, Any>()
            if (mapConfig.type == 1) {
                map["app_id"] = mapConfig.hereMap.appId
                map["app_code"] = mapConfig.hereMap.appCode
            } else if (mapConfig.type == 2) {

                if (Utils.hasData(mapConfig.googleMap.clientId) && Utils.hasData(mapConfig.googleMap.signature)) {
                    map["client_id"] = mapConfig.googleMap.clientId
                    map["signature"] = mapConfig.googleMap.signature
                } else {
                    map["api_key"] = mapConfig.googleMap.apiKey
                }
            } else if (mapConfig.type == 3) {
                map["access_token"] = mapConfig.mapBox.accessToken
            }
            return map
        }
    }

}
