/*
 * Uploads stored path points that the dispatcher has not yet acknowledged, then reports the
 * outcome to the screen that asked for it. Entry is through retrievePaths, either directly or from
 * onReceive on the upload-path broadcast. retrievePaths reads pending items from DatabaseMM on a
 * background thread, turns each into a JSON location record and sends them in one request. On
 * success the items are marked acknowledged. The "hit_in_progress" preference acts as a shared
 * lock so that only one upload runs at a time, and "last_location_update_timestamp" feeds the
 * time-ago text given to the single static listener.
 */
package com.obvalin.metering

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.maps.model.LatLng
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.activities.TaxiActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Dependencies
import com.obvalin.metering.datastructure.CurrentPathItem
import com.obvalin.metering.utils.MapUtils
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Prefs
import com.obvalin.utility.Toaster
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Uploads the stored path items that are pending for acknowledgment when the upload path
 * broadcast is received.
 */
class PathUploadReceiver : BroadcastReceiver() {

    companion object {

        private val TAG = PathUploadReceiver::class.java.simpleName

        /**
         * Held statically, so only one listener is notified at a time and it stays referenced
         * until it is replaced with another listener or null.
         */
        private var locationUpdateListener: OnLocationUpdateListener? = null

        @JvmStatic
        fun getLocationUpdateListener(): OnLocationUpdateListener? {
            return locationUpdateListener
        }

        @JvmStatic
        fun setLocationUpdateListener(context: Context, locationUpdateListener: OnLocationUpdateListener?) {
            // The time-ago text is computed before the listener is stored, and the new listener is
            // called right away so it can show a value at once; if nothing was ever sent, the
            // stored timestamp is 0.
            val timeAgo = DateUtils.getTimeAgo(context, getLastLocationUpdated(context))
            PathUploadReceiver.locationUpdateListener = locationUpdateListener
            PathUploadReceiver.locationUpdateListener?.onLocationUpdate(timeAgo)
        }

        /**
         * Submits the paths pending for acknowledgment.
         * @param isPositive passed on to the task status change
         * @param reason passed on to the task status change
         */
        @JvmStatic
        fun retrievePaths(context: Context, isPositive: Boolean, reason: String?) {
            try {
                // With caching on and no network, nothing is sent and the caller is told to go
                // ahead with its status change right away, with isError false.
                if (AppManager.getInstance().isCachingEnable(context) && !NetworkUtils.isDeviceOnline(context)) {
                    changeTaskStatus(context, isPositive, reason, false)
                    return
                } else if (Prefs.with(context).getBoolean("hit_in_progress", false)) {
                    // Guards against a lock left set by a run that never finished: once more than
                    // 80000 ms (80 s) have passed since the last send, the flag is cleared. This
                    // call still returns, so only the next call uploads.
                    if (System.currentTimeMillis() - getLastLocationUpdated(context) > 80000L) {
                        Prefs.with(context).save("hit_in_progress", false)
                    }
                    return
                } else {
                    Thread {
                        try {
                            // The lock is set inside the worker thread, so two calls made almost
                            // together can both pass the check above before either one sets it.
                            Prefs.with(context).save("hit_in_progress", true)
                            val validCurrentPathItems = ArrayList<CurrentPathItem>()
                            validCurrentPathItems.addAll(DatabaseMM.getInstance(context).currentPathItemsToUpload)
                            val array = JSONArray()

                            Log.e(TAG, "Locations" + validCurrentPathItems.size)

                            // An empty queue, or a true isAccessTokenEnabled result, skips the
                            // network call, but the status change still happens and the lock is
                            // released.
                            if (validCurrentPathItems.size <= 0 || Dependencies.isAccessTokenEnabled(context)) {
                                changeTaskStatus(context, isPositive, reason, false)
                                Prefs.with(context).save("hit_in_progress", false)
                                return@Thread
                            }

                            // lastGoodLatLng is changed only by items that are neither skipped nor
                            // failed; it decides nextGoodLatLng and never changes the coordinates
                            // sent, which always come from dLatLng.
                            var lastGoodLatLng: LatLng? = null
                            for (i in validCurrentPathItems.indices) {
                                val currentPathItem = validCurrentPathItems[i]
                                // Items marked with googlePath 1 are left out of the JSON and do
                                // not move lastGoodLatLng.
                                if (1 == currentPathItem.googlePath) {
                                    continue
                                }
                                try {
                                    var fallbackLatLng: LatLng? = null
                                    // For the first item processed, both values start at its
                                    // sLatLng; for later items fallbackLatLng stays null.
                                    if (lastGoodLatLng == null) {
                                        lastGoodLatLng = currentPathItem.sLatLng
                                        fallbackLatLng = currentPathItem.sLatLng
                                    }
                                    // Location carried forward as the last good one for the next item
                                    val nextGoodLatLng = if (i < validCurrentPathItems.size - 1) {
                                        val nextPathItem = validCurrentPathItems[i + 1]
                                        // When this item's end lies within 2 m of the next item's
                                        // start, the path counts as continuous. The end is carried
                                        // forward only if it is at least 50 m from lastGoodLatLng;
                                        // otherwise fallbackLatLng is carried, and that is null
                                        // except on the first processed item. For example, with a
                                        // 30 m move on a later item, lastGoodLatLng becomes null
                                        // and the next item resets it from its own sLatLng.
                                        if (MapUtils.distanceInMeters(currentPathItem.dLatLng, nextPathItem.sLatLng) < 2.0) {
                                            if (MapUtils.distanceInMeters(lastGoodLatLng, currentPathItem.dLatLng) >= 50.0) {
                                                currentPathItem.dLatLng
                                            } else {
                                                fallbackLatLng
                                            }
                                        } else {
                                            // A gap of 2 m or more between segments moves the
                                            // reference to where the next segment starts.
                                            nextPathItem.sLatLng
                                        }
                                    } else {
                                        currentPathItem.dLatLng
                                    }

                                    val locData = JSONObject()
                                    locData.put("lat", currentPathItem.dLatLng.latitude)
                                    locData.put("lng", currentPathItem.dLatLng.longitude)
                                    locData.put("tm_stmp", currentPathItem.colTimestamp)
                                    locData.put("acc", currentPathItem.colAccuracy)
                                    locData.put("alt", currentPathItem.colAltitude)
                                    locData.put("spd", currentPathItem.colSpeed)
                                    locData.put("mock", currentPathItem.colIsMock)
                                    locData.put("gps", currentPathItem.colIsHighAccuracy)
                                    locData.put("net", currentPathItem.colInternetAvailable)
                                    locData.put("bat_lvl", currentPathItem.colBatteryLevels)
                                    // d_acc is always sent as 1, whatever the item's own values.
                                    locData.put("d_acc", 1)
                                    locData.put("bearing", currentPathItem.colBearings)

                                    array.put(locData)
                                    lastGoodLatLng = nextGoodLatLng
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                            Log.e(TAG, "Locations" + array)
                            // The timestamp is written before the request is sent, so it marks the
                            // last send attempt and is also the time the 80 s lock check measures
                            // from.
                            setLastLocationUpdated(context, System.currentTimeMillis())
                            val params = CommonParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(context))
                                .add("location", array)
                                .add("fleet_id", Dependencies.getFleetId(context))
                                .build()
                            // enqueue runs the request asynchronously; the callbacks below, not
                            // this thread, are responsible for releasing the lock.
                            RestClient.getApiInterfaceForLocationUpdate(context).updateFleetLocation(params.map)
                                .enqueue(object : Callback<CommonResponse> {
                                    override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                                        try {
                                            Toaster.success(call.request().url().toString())
                                        } catch (e: Exception) {
                                        }

                                        try {
                                            val commonResponse = response.body()!!
                                            val statusCode = commonResponse.status
                                            if (statusCode == 200) {
                                                if (getLocationUpdateListener() != null) {
                                                    val timeAgoString = DateUtils.getTimeAgo(context, getLastLocationUpdated(context))
                                                    getLocationUpdateListener()?.onLocationUpdate(timeAgoString)
                                                }
                                                // Every fetched item is acknowledged, including the
                                                // ones skipped by the googlePath check, so they will
                                                // not be returned by currentPathItemsToUpload again.
                                                val pathIds = ArrayList<Long>()
                                                for (item in validCurrentPathItems) {
                                                    pathIds.add(item.id)
                                                }
                                                // Now update the records in Database that it has been acknowledged by the Dispatcher.
                                                DatabaseMM.getInstance(context).updateCurrentPathItemAcknowledgedForArray(pathIds, 1)
                                                changeTaskStatus(context, isPositive, reason, false)
                                            } else if (statusCode == Codes.StatusCode.INVALID_ACCESS_TOKEN.statusCode) {
                                                AppManager.getInstance()?.let { appManager ->
                                                    appManager.activity?.let { activity ->
                                                        appManager.invalidateSession(activity, true)
                                                    }
                                                }
                                            } else {
                                                val errorMsg = "status:$statusCode"
                                                logLocationAPIFail(errorMsg)
                                            }
                                            // The lock is released on every status path once the
                                            // body has been read.
                                            Prefs.with(context).save("hit_in_progress", false)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            val errorMsg = "status:" + e.message
                                            logLocationAPIFail(errorMsg)
                                            // A parse or handling error after a response still
                                            // lets the caller go ahead, with isError false.
                                            changeTaskStatus(context, isPositive, reason, false)
                                            Prefs.with(context).save("hit_in_progress", false)
                                        }

                                    }

                                    override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                                        // Only a transport failure, or an exception in the worker
                                        // thread, reports isError true.
                                        changeTaskStatus(context, isPositive, reason, true)
                                        val errorMsg = t.toString()
                                        logLocationAPIFail(errorMsg)
                                        Prefs.with(context).save("hit_in_progress", false)
                                    }
                                })

                            logLocationSend(array)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            changeTaskStatus(context, isPositive, reason, true)
                            Prefs.with(context).save("hit_in_progress", false)
                        }
                    }.start()
                }
            } catch (ex: Exception) {
                Prefs.with(context).save("hit_in_progress", false)
                ex.printStackTrace()
            } catch (ex: OutOfMemoryError) {
                Prefs.with(context).save("hit_in_progress", false)
                ex.fillInStackTrace()
            }
        }

        /**
         * Callers may be on a background thread, so the activity callback is posted to the UI
         * thread. Any context other than these two activity types makes the call a no-op, as in
         * the broadcast path.
         */
        private fun changeTaskStatus(context: Context, isPositive: Boolean, reason: String?, isError: Boolean) {
            if (context is TaskDetailsActivity) {
                context.runOnUiThread { context.performChangeTaskStatus(isPositive, reason, isError) }
            } else if (context is TaxiActivity) {
                context.runOnUiThread { context.performChangeTaskStatus(isPositive, reason, isError) }
            }
        }


        private fun logLocationSend(locationDataArr: JSONArray) {

        }

        private fun logLocationAPIFail(errorMsg: String) {

        }

        @JvmStatic
        fun setLastLocationUpdated(context: Context, timeStamp: Long) {
            Prefs.with(context).save("last_location_update_timestamp", timeStamp)
        }

        @JvmStatic
        fun getLastLocationUpdated(context: Context): Long {
            return Prefs.with(context).getLong("last_location_update_timestamp", 0)
        }
    }

    interface OnLocationUpdateListener {
        fun onLocationUpdate(lastLocationTime: String)
    }


    /**
     * Broadcasts with any other action are ignored. Uploads started this way pass isPositive false
     * and reason null.
     */
    override fun onReceive(context: Context, intent: Intent) {
        logBattery(context)
        if ("com.mapmeter.UPLOAD_PATH" != intent.action) {
            return
        }
        retrievePaths(context, false, null)
    }

    private fun logBattery(context: Context) {
    }

}
