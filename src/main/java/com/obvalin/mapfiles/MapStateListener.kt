/*
 * Two flags drive the callbacks. isTouched makes onMapTouched and onMapReleased fire once per
 * gesture even with several fingers, and isSettled makes onMapUnsettled fire once until
 * onMapSettled has run. After a release, settleCheck compares the camera target with its last
 * sample and reposts itself until two samples match. A new touch removes any pending check.
 */
package com.obvalin.mapfiles

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.GoogleMap

/**
 * Follows the map a user drags: onMapTouched when a finger goes down, onMapReleased when it
 * lifts, onMapUnsettled when a touch starts moving a settled map, and onMapSettled once the
 * camera target has stopped changing (checked every SETTLE_CHECK_MS after the release, so a fling
 * is waited out). Needs the map's TouchableMapFragment; with none, no touch is reported. All
 * callbacks run on the main thread, and the checks stop when the activity finishes.
 */
private const val SETTLE_CHECK_MS = 500L

abstract class MapStateListener(
    private val map: GoogleMap,
    touchableMapFragment: TouchableMapFragment?,
    private val activity: Activity
) {
    private val handler = Handler(Looper.getMainLooper())
    private var isTouched = false
    private var isSettled = true
    /**
     * NaN equals no value, so the first check after a release can never report settled; it only
     * records the first sample.
     */
    private var lastLatitude = Double.NaN
    private var lastLongitude = Double.NaN

    private val settleCheck = object : Runnable {
        override fun run() {
            if (isTouched || activity.isFinishing) return
            val target = map.cameraPosition.target
            // Example: after a release, samples taken at 500 ms and 1000 ms with the same target
            // settle at 1000 ms. A fling still moving at 1000 ms pushes the next check to 1500 ms.
            if (target.latitude == lastLatitude && target.longitude == lastLongitude) {
                isSettled = true
                onMapSettled()
            } else {
                lastLatitude = target.latitude
                lastLongitude = target.longitude
                handler.postDelayed(this, SETTLE_CHECK_MS)
            }
        }
    }

    init {
        touchableMapFragment?.setTouchListener(object : TouchableWrapper.OnTouchListener {
            override fun onTouch() {
                handler.removeCallbacks(settleCheck)
                if (!isTouched) {
                    isTouched = true
                    onMapTouched()
                }
                if (isSettled) {
                    isSettled = false
                    onMapUnsettled()
                }
            }

            override fun onRelease() {
                if (!isTouched) return
                isTouched = false
                onMapReleased()
                lastLatitude = Double.NaN
                lastLongitude = Double.NaN
                handler.postDelayed(settleCheck, SETTLE_CHECK_MS)
            }
        })
    }

    abstract fun onMapTouched()

    abstract fun onMapReleased()

    abstract fun onMapUnsettled()

    abstract fun onMapSettled()
}
