/*
 * Turns a stream of location fixes into a metered travel distance and a stored path. Fixes arrive
 * through the single GPSLocationUpdate listener. Each fix is saved and may be sent as a UDP
 * datagram. It then has to pass mock, clock, age, speed and acceleration checks before
 * drawLocationChanged links it to the last accepted point. addLatLngPathToDistance either adds the
 * straight-line distance or, for long online hops, asks the directions API and lets
 * updateGAPIDistance add the road distance, with the straight line as fallback. The total, the
 * last accepted point, its time and the tracking flag live in preferences and DatabaseMM;
 * getInstance supplies the singleton, start connects the fetcher and stop disconnects it and
 * resets that stored state.
 */
package com.obvalin.metering

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.location.LocationUtils
import com.obvalin.metering.datastructure.LatLngPair
import com.obvalin.metering.datastructure.VectorData
import com.obvalin.metering.interfaces.GPSLocationUpdate
import com.obvalin.metering.utils.MapUtils
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Prefs.Companion.with
import com.obvalin.utility.Utils
import com.obvalin.utility.apis.ApiCallBack
import com.obvalin.utility.apis.DirectionData
import com.obvalin.utility.apis.GAPIDirections
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * Single instance created by getInstance. It holds the filter state between fixes, while the total
 * and the last accepted point are mirrored to preferences and the database so they can be
 * reloaded.
 */
class GpsDistanceCalculator private constructor(private var context: Context) {

    /**
     * Metered distance in metres for the session; -1 after stop, and getInstance and saveData
     * reload it from storage.
     */
    private var totalDistance: Double = 0.0
    /**
     * Wall-clock time of the last path upload started by the straight-line branch; 0 means none
     * yet, which lets the first one through the 5 second throttle.
     */
    private var lastUpdateLocationOnServer: Long = 0

    /**
     * Velocity from the previous raw interval, compared with velocityVector2 to get acceleration;
     * null makes the next fix skip the acceleration check.
     */
    private var velocityVector1: VectorData? = null
    /**
     * Velocity computed for the current fix from lastRawLocation; copied into velocityVector1 once
     * the fix has been processed.
     */
    private var velocityVector2: VectorData? = null

    /**
     * Last fix accepted into the path: the start point of the next distance segment and the
     * reference for the MIN_DISPLACEMENT test.
     */
    private var lastSavedLocation: Location? = null
    /**
     * Most recent fix rejected by the speed or acceleration check; while isLastLocationBad is set,
     * the next passing fix is drawn only if this is non-null.
     */
    private var lastBadLocation: Location? = null
    /**
     * Previous fix received, accepted or not, from which the next fix's bearing, distance and
     * speed are measured; null sends the next fix through the first-fix path.
     */
    private var lastRawLocation: Location? = null
    /**
     * Wall-clock time at which lastRawLocation was stored, so speeds are based on arrival time
     * rather than the fix's own timestamp.
     */
    private var lastLocationTime: Long = 0

    /**
     * Set when the latest fix failed the speed or acceleration limit; passed on as gaps so the
     * next segment is counted as a straight line.
     */
    private var isLastLocationBad: Boolean = false

    /**
     * Segments already counted, so an equal start, end and distance triple is never added to
     * totalDistance twice.
     */
    private var deltaLatLngPairs: ArrayList<LatLngPair>? = null

    /**
     * Creation time of this instance; once 30 000 ms have passed since then, checkLocationAge
     * accepts fixes of any age.
     */
    private val timeOfFirstCacheCheck: Long = System.currentTimeMillis()

    /**
     * Fetcher that delivers the fixes; disconnectGPSListener destroys it but keeps the reference,
     * so it is reused on reconnect.
     */
    private var gpsForegroundLocationFetcher: FusedLocationFetcherBackgroundHigh? = null

    init {
        // Restores the last accepted point from preferences; when nothing is stored, or after
        // stop, the coordinates read as 0,0.
        lastSavedLocation = LocationUtils.getLocationFromLatLng(getSavedLatLngFromSP(context))
        lastBadLocation = null

        lastLocationTime = 0

        // Companion field shared by every instance; getInstance overwrites it from preferences
        // straight after construction.
        lastGoodLocationTime = 0

        deltaLatLngPairs = ArrayList()


        // The fetcher is still null here, so this call has no effect; the fetcher is created just
        // below.
        disconnectGPSListener()
        gpsForegroundLocationFetcher = null

        // Make sure our handlers are ready. If they aren't this will make sure they are.
        initializeGPSForegroundLocationFetcher(context)
    }

    companion object {
        private val TAG: String = GpsDistanceCalculator::class.java.simpleName
        private var instance: GpsDistanceCalculator? = null
        /**
         * Created once by the first instance and kept for the process; its callbacks read and
         * write the fields of that instance.
         */
        var gpsLocationUpdate: GPSLocationUpdate? = null
        /**
         * Wall-clock time of the last accepted point, loaded by getInstance and persisted through
         * saveData.
         */
        var lastGoodLocationTime: Long = 0

        /**
         * Hops of at least this many metres, made online and not after a bad fix, go through the
         * directions API instead of being counted as straight lines.
         */
        private const val MAX_DISPLACEMENT_THRESHOLD = 500.0
        /**
         * Fixes that pass the checks but lie no more than this many metres from lastSavedLocation
         * are ignored.
         */
        private const val MIN_DISPLACEMENT = 10

        private const val BAD_LOCATION_GEOFENCE_RADIUS = 20

        /**
         * Creates the singleton on first use. Every call swaps in the given context and reloads
         * totalDistance and lastGoodLocationTime from storage, so in-memory values not yet saved
         * are replaced.
         */
        @JvmStatic
        fun getInstance(context: Context): GpsDistanceCalculator {
            if (instance == null) {
                instance =
                    GpsDistanceCalculator(
                        context
                    )
            }
            instance!!.context = context
            instance!!.totalDistance =
                getTotalDistanceFromSP(
                    context
                )
            lastGoodLocationTime =
                getLastLocationTimeFromSP(
                    context
                )
            return instance as GpsDistanceCalculator
        }

        /**
         * Synchronized companion members lock the companion object, so these preference reads and
         * writes do not interleave. stop writes 0,0 here, which drawLocationChanged treats as no
         * saved point.
         */
        @Synchronized
        private fun saveLatLngToSP(context: Context, latitude: Double, longitude: Double) {
            with(context).save("location_lat", "" + latitude)
            with(context).save("location_lng", "" + longitude)
        }

        @Synchronized
        private fun getSavedLatLngFromSP(context: Context): LatLng {
            val latitude =
                with(context).getString("location_lat", "0")!!.toDouble()
            val longitude =
                with(context).getString("location_lng", "0")!!.toDouble()
            return LatLng(latitude, longitude)
        }

        /**
         * Writes the total to both preferences and DatabaseMM; start and stop pass -1 to reset
         * both.
         */
        @Synchronized
        private fun saveTotalDistanceToSP(context: Context, totalDistance: Double) {
            with(context).save("total_distance", "" + totalDistance)
            DatabaseMM.getInstance(context).updateTotalDistance(totalDistance)
        }

        /**
         * Returns the larger of the preference value, -1 when absent, and the database total.
         * Example: 300.5 stored and 410 in the database yield 410.
         */
        @Synchronized
        private fun getTotalDistanceFromSP(context: Context): Double {
            val distance = with(context).getString("total_distance", "-1")!!.toDouble()
            val obvalinDistance = DatabaseMM.getInstance(context).totalDistance

            return if (distance >= obvalinDistance) distance else obvalinDistance
        }

        /**
         * Persists the time of the last accepted point; a null context throws at the !! check.
         */
        @Synchronized
        fun saveLastLocationTimeToSP(context: Context?, lastLocationTime: Long) {
            with(context!!).save("location_time", "" + lastLocationTime)
        }

        /**
         * Defaults to the current time, so a missing value looks recent to the 3 s test in the
         * listener.
         */
        @Synchronized
        private fun getLastLocationTimeFromSP(context: Context): Long {
            return with(context).getString(
                "location_time",
                "" + System.currentTimeMillis()
            )!!.toLong()
        }

        /**
         * 1 marks metering as running and 0 as stopped; a null context throws.
         */
        @Synchronized
        fun saveTrackingToSP(context: Context?, tracking: Int) {
            with(context!!).save("tracking", tracking)
        }

        /**
         * If reading the int throws, the value is rewritten as 0 and 0 is returned.
         */
        @Synchronized
        private fun getTrackingFromSP(context: Context): Int {
            return try {
                with(context).getInt("tracking", 0)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                saveTrackingToSP(context, 0)
                0
            }
        }

        /**
         * True when tracking is 1. A tracking key holding any other value means off. With no key
         * at all, the database metering state or the meteringstate preference being on, ignoring
         * case, counts as active and writes tracking 1 for later calls.
         */
        @Synchronized
        private fun isMeteringStateActive(context: Context): Boolean {
            val tracking = getTrackingFromSP(context)

            if (1 != tracking) {
                if (with(context).contains("tracking")) {
                    return false
                }

                val meteringStateDb = DatabaseMM.getInstance(context).metringState
                val meteringStatePref =
                    with(context).getString("meteringstate", "off")

                if (!"on".equals(meteringStateDb, ignoreCase = true) && !"on"
                        .equals(meteringStatePref, ignoreCase = true)
                ) {
                    return false
                } else {
                    saveTrackingToSP(context, 1)
                }
            }

            return true
        }

        /**
         * Speed ceiling in metres per second: 90 when the fix is accurate to under 40 m, otherwise
         * 80.
         */
        private fun maxVelocity(location: Location): Float {
            return when {
                location.accuracy < 40 -> 90f
                else -> 80f
            }
        }


        /**
         * Acceleration ceiling in metres per second squared; every branch yields 29.
         */
        private fun maxAcceleration(location: Location): Float {
            return when {
                location.accuracy < 23 -> 29f
                location.accuracy == 23f -> 29f
                else -> 29f
            }
        }
    }

    /**
     * Begins a new session only when metering is not already active: it marks tracking on, resets
     * the stored total to -1 and zeroes GpsGsmDistanceCount. An active session keeps its stored
     * total. The fetcher is connected in both cases.
     */
    fun start() {
        val tracking =
            isMeteringStateActive(
                context
            )

        if (!tracking) {
            saveTrackingToSP(context, 1)
            saveTotalDistanceToSP(context, -1.0)
            with(context).save("GpsGsmDistanceCount", 0)
        }
        connectGPSListener(context)
    }

    /**
     * Persists the last accepted point, its time and the total; does nothing while there is no
     * accepted point.
     */
    fun saveState() {
        saveData(context, lastSavedLocation, lastGoodLocationTime)
    }

    /**
     * Ends the session: disconnects the fetcher, clears the saved point to 0,0, resets the total
     * to -1 in memory and storage, stores the last good time and marks tracking off. Clearing
     * lastRawLocation makes the next fix start over as a first fix.
     */
    fun stop() {
        disconnectGPSListener()
        saveLatLngToSP(
            context,
            0.0,
            0.0
        )
        instance!!.lastSavedLocation = null
        saveTotalDistanceToSP(context, -1.0)
        saveLastLocationTimeToSP(
            context,
            lastGoodLocationTime
        )

        saveTrackingToSP(context, 0)
        instance!!.totalDistance = -1.0
        lastRawLocation = null
    }

    /**
     * Lets callers seed or reset the raw reference; null makes the next fix take the first-fix
     * path.
     */
    fun setLastRawLocation(lastRawLocation: Location?) {
        this.lastRawLocation = lastRawLocation
    }

    /**
     * Creates the fetcher and the shared listener only when each is missing, so repeated calls
     * keep the existing objects.
     */
    private fun initializeGPSForegroundLocationFetcher(context: Context) {
        if (gpsForegroundLocationFetcher == null) {
            gpsForegroundLocationFetcher =
                FusedLocationFetcherBackgroundHigh(context)
        }
        initializeGpsLocationUpdate()
    }

    /**
     * Gate run before any filtering. Foreground location mode stops metering entirely, a mock fix
     * is rejected, and so is any fix while the device lacks automatic time; otherwise the fix's
     * age decides.
     */
    private fun checkConstraints(location: Location): Boolean {
        if (AppManager.getInstance().getLocationMode(context) == Constants.LocationMode.FOREGROUND_MODE) {
            stop()
            return false
        }
        if (!checkMock(location)) {
            return false
        }
        return if (AppManager.getInstance().isTimeAutomatic(context)) {
            checkLocationAge(location)
        } else {
            false
        }
    }

    /**
     * Shows the mock-location dialog and rejects a mocked fix; a real fix dismisses the dialog.
     */
    private fun checkMock(location: Location): Boolean {
        return if (LocationUtils.isMockLocation(context, location)) {
            AppManager.getInstance().showMockLocationDialog()
            false
        } else {
            AppManager.getInstance().dismissMockLocationDialog()
            true
        }
    }

    /**
     * Age in milliseconds from the fix's elapsed-realtime stamp to now, on the monotonic clock, so
     * changing the wall clock does not affect it.
     */
    private fun locationAge(location: Location): Long {
        return SystemClock.elapsedRealtimeNanos() / 1000000 - location.elapsedRealtimeNanos / 1000000
    }

    /**
     * Accepts fixes no older than 30 000 ms; once 30 000 ms have passed since this instance was
     * created, every fix passes whatever its age.
     */
    private fun checkLocationAge(location: Location): Boolean {
        val oneMinuteInMillis: Long = (1000 * 30 .toLong())
        return (locationAge(
            location
        ) <= oneMinuteInMillis
                || System.currentTimeMillis() - timeOfFirstCacheCheck >= oneMinuteInMillis)
    }

    private fun initializeGpsLocationUpdate() {
        if (gpsLocationUpdate == null) {
            gpsLocationUpdate =
                object : GPSLocationUpdate {
                    // Runs for every fix. The fix is stored and may be sent by UDP before any
                    // check, so rejected and mock fixes are still saved and sent. A fix failing
                    // checkConstraints, or lying within MIN_DISPLACEMENT of the last accepted
                    // point, returns from the whole callback, skipping the raw-state update, the
                    // velocity reset and logging.
                    override fun onGPSLocationChanged(location: Location) {
                        LocationUtils.saveLocation(
                            context,
                            location
                        )
                        sendLocationViaUDP(
                            location
                        )

                        try {
                            if (!checkConstraints(location)) {
                                return
                            }

                            // Reached only by fixes that passed the constraints.
                            MeteringAlarmReceiver.cancelNotification(context)
                            // First fix: accepted only when accurate to under 100 m. It becomes
                            // the raw reference, and only when online also the first accepted
                            // point, so an offline first fix leaves lastSavedLocation unchanged.
                            if (
                                lastRawLocation == null
                            ) { // first raw fix is only taken when its accuracy is under 100 m
                                if (location.accuracy < 100) {
                                    lastRawLocation = location
                                    lastLocationTime =
                                        System.currentTimeMillis()
                                    if (NetworkUtils.isDeviceOnline(context)) {
                                        AppManager.getInstance().sendOnlineStatus(context)
                                        lastSavedLocation =
                                            location
                                        lastGoodLocationTime =
                                            System.currentTimeMillis()
                                        saveData(
                                            context,
                                            lastSavedLocation,
                                            lastGoodLocationTime
                                        )
                                    }
                                }
                            } else {
                                // The bearing is turned into an angle counterclockwise from east,
                                // so cos gives the east component and sin the north component.
                                // Example: bearing 90 becomes 360, so 120 m in 4 s gives velocity
                                // (30, 0).
                                val bearingTo: Double =
                                    convertTo360Form(
                                        lastRawLocation!!
                                            .bearingTo(
                                                location
                                            )
                                    ).toDouble()
                                val distanceTo: Double = lastRawLocation!!.distanceTo(location).toDouble()
                                // Whole seconds by integer division, so fixes under one second
                                // apart give 0 and skip the speed and acceleration checks; they
                                // still replace the raw reference below.
                                val secondsSinceLastRawLocation =
                                    (System.currentTimeMillis() - lastLocationTime) / 1000

                                // A zero distance also skips filtering: the fix is neither drawn
                                // nor marked bad.
                                if (secondsSinceLastRawLocation > 0 && distanceTo > 0) {
                                    val velocityX2 =
                                        Math.cos(Math.toRadians(bearingTo)) * distanceTo / secondsSinceLastRawLocation
                                    val velocityY2 =
                                        Math.sin(Math.toRadians(bearingTo)) * distanceTo / secondsSinceLastRawLocation

                                    velocityVector2 =
                                        VectorData(
                                            velocityX2,
                                            velocityY2
                                        )
                                    // Speed check against maxVelocity; a failing fix is kept only
                                    // as lastBadLocation and marks the last location bad.
                                    if (velocityVector2!!.magnitude < maxVelocity(
                                            location
                                        )
                                    ) {
                                        // Acceleration needs both a previous velocity and an
                                        // accepted point; without either, the fix is drawn
                                        // directly as a good one.
                                        if (velocityVector1 != null && lastSavedLocation != null) {
                                            // Uses the same whole-second interval as the speed, so
                                            // both checks rest on arrival times.
                                            val acceleration: Double =
                                                velocityVector2!!.sub(
                                                    velocityVector1!!
                                                )
                                                    .divideBy(secondsSinceLastRawLocation.toDouble()).magnitude

                                            if (acceleration < maxAcceleration(
                                                    location
                                                )
                                            ) {
                                                Log.e(
                                                    TAG,
                                                    "acceleration = " + acceleration +
                                                            " ----- lastSavedLocation.distanceTo(location)= " + lastSavedLocation!!.distanceTo(
                                                        location
                                                    )
                                                )
                                                // ignore slow moving lat lng
                                                if (!(lastSavedLocation!!.distanceTo(location) > MIN_DISPLACEMENT)) {
                                                    return
                                                }
                                                // After a bad fix, the passing one is drawn with
                                                // gaps set only if a bad fix was recorded; otherwise
                                                // it is dropped, yet the flag below is still
                                                // cleared.
                                                if (isLastLocationBad) {
                                                    if (lastBadLocation != null) {
                                                        drawLocationChanged(
                                                            location,
                                                            isLastLocationBad
                                                        )
                                                    }
                                                } else {
                                                    drawLocationChanged(
                                                        location,
                                                        isLastLocationBad
                                                    )
                                                }
                                                // Cleared whether or not the fix was drawn, so one
                                                // passing fix ends a bad streak.
                                                isLastLocationBad = false
                                            } else {
                                                // Too large an acceleration is handled like too high
                                                // a speed: the fix is kept only as lastBadLocation.
                                                isLastLocationBad = true
                                                lastBadLocation = location
                                            }
                                        } else {
                                            isLastLocationBad = false
                                            drawLocationChanged(
                                                location,
                                                isLastLocationBad
                                            )
                                        }
                                    } else {
                                        isLastLocationBad = true
                                        lastBadLocation = location
                                    }
                                }

                                // Every processed fix, good or bad, becomes the new raw reference,
                                // so the next speed is measured from it.
                                lastRawLocation = location
                                lastLocationTime = System.currentTimeMillis()
                                // When the interval check above was skipped, velocityVector2 still
                                // holds its older value, and that is what gets copied.
                                velocityVector1 = velocityVector2
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // After a bad fix, once more than 3 s have passed since the stored last
                        // good time, with GPS and network providers on, getActivityStillStatus
                        // false and this fix accurate to 10 m, the previous velocity is dropped.
                        // The next fix then skips the acceleration check.
                        if (isLastLocationBad
                            && System.currentTimeMillis() - getLastLocationTimeFromSP(context) > 3000
                            && LocationUtils.isGPSEnabled(context)
                            && LocationUtils.isNetworkEnabled(context)
                            && !Dependencies.getActivityStillStatus(context)
                            && location.hasAccuracy() && location.accuracy <= 10f
                        ) {
                            velocityVector1 = null
                        }

                        logLocationReceive(
                            location
                        )
                    }

                    // Called through the listener interface; schedules a reconnect 3 s later.
                    override fun refreshLocationFetchers(context: Context) {
                        reconnectGPSHandler(context)
                    }
                }
        }
    }

    /**
     * Send current position coordinates in the form of json via UDP.
     *
     * @param location,current position.
     */
    private fun sendLocationViaUDP(location: Location) {
        // Skipped unless UDP sending is enabled; each fix then gets its own short-lived thread, so
        // the callback never waits on the network.
        if (!AppManager.getInstance().isUdpEnable(context)) {
            return
        }
        object : Thread() {
            override fun run() {
                var udpSocket: DatagramSocket? = null
                try {
                    // Payload: the fix with accuracy, altitude, speed, mock and provider flags and
                    // battery level, nested under data next to the device type and fleet id.
                    val locationJSONObject = JSONObject()
                    locationJSONObject.put("lat", location.latitude) //latitude
                    locationJSONObject.put("lng", location.longitude) //longitude
                    locationJSONObject.put(
                        "tm_stmp",
                        System.currentTimeMillis()
                    ) //updated timestamp
                    locationJSONObject.put("acc", location.accuracy) //accuracy
                    locationJSONObject.put("alt", location.altitude) //altitude
                    locationJSONObject.put("spd", location.speed) //speed
                    locationJSONObject.put(
                        "mock",
                        LocationUtils.isMockLocation(context, location)
                    ) //if mock location is on
                    locationJSONObject.put(
                        "gps",
                        LocationUtils.isGPSEnabled(context)
                    ) //if gps enabled
                    locationJSONObject.put(
                        "net",
                        LocationUtils.isNetworkEnabled(context)
                    ) //if network enabled
                    locationJSONObject.put("bat_lvl", Utils.getBatteryLevel(context)) //battery level
                    locationJSONObject.put("d_acc", 1)

                    val jsonObject = JSONObject()
                    jsonObject.put("device_type", Dependencies.getDeviceType(context))
                    jsonObject.put("fleet_id", Dependencies.getFleetId(context))
                    jsonObject.put("flag", 0)
                    jsonObject.put("data", locationJSONObject)
                    val stringJSON = jsonObject.toString()

                    // An unbound socket per fix sends one datagram to a fixed host and port.
                    // Errors are only printed and nothing is retried. The finally block closes the
                    // socket even when resolving the host fails.
                    udpSocket = DatagramSocket()
                    val address = InetAddress.getByName("udp.fleet-tracker.example")
                    val dataToSend = stringJSON.toByteArray()
                    val packet =
                        DatagramPacket(dataToSend, stringJSON.length, address, 8015)
                    udpSocket.send(packet)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    udpSocket?.close()
                }
            }
        }.start()
    }

    /**
     * Tears down any current connection first, then connects; after destroy the same fetcher
     * object is reused, because it is only created when null.
     */
    private fun connectGPSListener(context: Context) {
        disconnectGPSListener()

        // make sure the fetcher and the location listener exist before connecting
        try {
            initializeGPSForegroundLocationFetcher(context)
            gpsForegroundLocationFetcher!!.connect(context)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Destroys the fetcher but keeps the reference; exceptions from destroy are printed and
     * swallowed.
     */
    private fun disconnectGPSListener() {
        try {
            if (gpsForegroundLocationFetcher != null) {
                gpsForegroundLocationFetcher!!.destroy()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Adds the path from the last saved position to the current location and saves it as the last one.
     *
     * @param location, current location
     */
    @Synchronized
    private fun drawLocationChanged(
        location: Location,
        isBadLastLocation: Boolean
    ) {
        Log.e(TAG, "drawLocationChanged")
        // Synchronized on the instance, as are addLatLngPathToDistance and updateTotalDistance;
        // the lock is reentrant, so these nested calls proceed.
        try {
            val currentLatLng =
                LatLng(
                    location.latitude,
                    location.longitude
                )
            var lastLatLng: LatLng? = null
            var gaps = isBadLastLocation
            // The segment start comes from the in-memory accepted point, else from preferences
            // when a non-zero latitude is stored, else from LocationUtils' last good point. That
            // last fallback sets gaps, so such a segment never goes to the directions API.
            lastLatLng = if (lastSavedLocation != null) {
                LatLng(
                    lastSavedLocation!!.latitude,
                    lastSavedLocation!!.longitude
                )
            } else if (getSavedLatLngFromSP(
                    context
                ).latitude != 0.0
            ) {
                getSavedLatLngFromSP(
                    context
                )
            } else {
                gaps = true

                LocationUtils.getLastGoodLatLng(
                    context
                )
            }

            // Saved as the last good location before the distance step, whether or not a segment
            // is then added.
            LocationUtils.saveGoodLocation(
                context,
                location
            )
            Log.e(TAG, "drawLocationChanged lastLatLng=  " + lastLatLng.latitude)
            Log.e(TAG, "drawLocationChanged current lat=  " + currentLatLng.latitude)
            // A start with zero latitude or longitude, as left by stop, adds no distance; the
            // current fix still becomes the new start below.
            if (Utils.compareDouble(lastLatLng.latitude, 0.0) != 0 &&
                Utils.compareDouble(lastLatLng.longitude, 0.0) != 0
            ) {
                LocationUtils.LAST_FILTERED_LAT = location.latitude
                LocationUtils.LAST_FILTERED_LONG = location.longitude
                addLatLngPathToDistance(
                    lastLatLng,
                    currentLatLng,
                    location,
                    gaps
                )
            }
            // Runs after every step that does not throw, so the next segment starts here and the
            // point, time and total are persisted.
            lastSavedLocation =
                location
            lastGoodLocationTime =
                System.currentTimeMillis()
            saveData(
                context,
                lastSavedLocation,
                lastGoodLocationTime
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun reconnectGPSHandler(context: Context) {
        Handler().postDelayed({ connectGPSListener(context) }, 3000)
    }

    /**
     * When the device is online, the location is good and the displacement is at least
     * MAX_DISPLACEMENT_THRESHOLD, the road path is fetched from the directions api;
     * otherwise the straight line distance is added.
     *
     * @param lastLatLng    Last Update LatLng.
     * @param currentLatLng Current LatLng.
     * @param currentLocation Current Location.
     * @param gaps Whether the last location was bad; then the straight line distance is used.
     */
    @Synchronized
    private fun addLatLngPathToDistance(
        lastLatLng: LatLng,
        currentLatLng: LatLng,
        currentLocation: Location,
        gaps: Boolean
    ) {
        try {
            // Straight-line distance in metres, used for the threshold, the stored row and the
            // fallback.
            val displacement: Double =
                MapUtils.distanceInMeters(
                    lastLatLng,
                    currentLatLng
                )
            AppManager.getInstance().updateTaskStatus(currentLatLng)
            // Device state captured once and written with the path row.
            val mock = LocationUtils.isMockLocation(context, currentLocation)
            val isDeviceOnline = NetworkUtils.isDeviceOnline(context)
            val gpsEnabled = LocationUtils.isGPSEnabled(context)
            val batteryLevel = Utils.getBatteryLevel(context)
            Log.e(
                TAG,
                "addLatLngPathToDistance displacement=  " + displacement
                        + "  -Compare MAX_DISPLACEMENT_THRESHOLD=  " + Utils.compareDouble(
                    displacement,
                    MAX_DISPLACEMENT_THRESHOLD
                )
            )
            // Example: a 650 m hop made online after a good fix takes the directions branch; a 480
            // m hop, or any hop after a bad fix or while offline, is counted as a straight line at
            // once.
            if (NetworkUtils.isDeviceOnline(context)
                && !gaps
                &&
                Utils.compareDouble(displacement, MAX_DISPLACEMENT_THRESHOLD) != -1
            ) {
                Log.e(TAG, "addLatLngPathToDistance Direction hitting= @@@@@@@@@@@@@@@@@ ")

                // The row is written before the API call and its id passed on, so
                // updateGAPIDistance can attach the decoded road segments and update this same
                // row. No distance is added here; that happens only when the directions reply is
                // handled.
                val rowId = DatabaseMM.getInstance(context).insertCurrentPathItem(
                    -1,
                    lastLatLng.latitude,
                    lastLatLng.longitude,
                    currentLatLng.latitude,
                    currentLatLng.longitude,
                    displacement,
                    1,
                    1,
                    System.currentTimeMillis(),
                    if (mock) 1 else 0, lastSavedLocation?.let {  if (it.hasAccuracy()) it.accuracy.toDouble() else -1.0 } ?: -1.0,
                    if (gpsEnabled) 1 else 0, 0.0, lastSavedLocation?.let { if (it.hasAltitude()) it.altitude else -1.0 } ?: -1.0,
                    if (isDeviceOnline) 1 else 0, batteryLevel, lastSavedLocation?.let { if (it.hasBearing()) it.bearing else 0f } ?: 0f
                )

                // Connectivity is checked again; if it dropped in between, the row stays and no
                // distance is added for this hop.
                if (NetworkUtils.isDeviceOnline(context)) {
                    setDirectionTask(
                        lastLatLng,
                        currentLatLng,
                        displacement,
                        rowId
                    )
                }
            } else {
                // Straight-line branch: a row is stored only when the distance was actually added,
                // so repeats and out-of-range hops leave no row.
                val validDistance: Boolean =
                    updateTotalDistance(
                        lastLatLng,
                        currentLatLng,
                        displacement
                    )
                Log.e(
                    TAG,
                    "addLatLngPathToDistance validDistance=  " + validDistance
                )
                if (validDistance) {
                    DatabaseMM.getInstance(context).insertCurrentPathItem(
                        -1,
                        lastLatLng.latitude,
                        lastLatLng.longitude,
                        currentLatLng.latitude,
                        currentLatLng.longitude,
                        displacement,
                        0,
                        0,
                        System.currentTimeMillis(),
                        if (mock) 1 else 0, lastSavedLocation?.let {  if (it.hasAccuracy()) it.accuracy.toDouble() else -1.0 } ?: -1.0,
                        if (gpsEnabled) 1 else 0, 0.0, lastSavedLocation?.let { if (it.hasAltitude()) it.altitude else -1.0 } ?: -1.0,
                        if (isDeviceOnline) 1 else 0, batteryLevel, lastSavedLocation?.let { if (it.hasBearing()) it.bearing else 0f } ?: 0f
                    )

                    // Starts an upload for the first counted segment, or when more than 5 s have
                    // passed since the last one. Example: a segment counted 3 s after the previous
                    // upload is stored but waits for a later upload.
                    val timeDiff = TimeUnit.MILLISECONDS.toSeconds(
                        System.currentTimeMillis() - lastUpdateLocationOnServer)

                    if (!(lastUpdateLocationOnServer != 0L && timeDiff <= 5)) {
                        PathUploadReceiver.retrievePaths(context, false, null)
                        lastUpdateLocationOnServer = System.currentTimeMillis()
                    }else{
                        Log.e(TAG, "addLatLngPathToDistance wait location hit= !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
                    }

                    logLocationInsert()

                    logFilteredLatLng(
                        lastLatLng.latitude,
                        lastLatLng.longitude
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fetch the road path between two points from the directions api.
     *
     * @param lastLocation - start of the path
     * @param nowLocation - end of the path
     */
    private fun setDirectionTask(
        lastLocation: LatLng,
        nowLocation: LatLng,
        displacement: Double,
        rowId: Long
    ) {
        // Any coordinate that is exactly zero skips the request, leaving the stored row with no
        // distance added.
        if (lastLocation.latitude == 0.0 || nowLocation.latitude == 0.0 || lastLocation.longitude == 0.0 || nowLocation.longitude == 0.0) {
            return
        }
        GAPIDirections.instance!!.getPathFromDirection(
            context,
            lastLocation,
            nowLocation,
            object : ApiCallBack<DirectionData.Path> {
                // A reply with points is checked and counted in updateGAPIDistance; an empty
                // reply, or a failure, only starts an upload, and this callback adds no distance.
                override fun onDataObtained(result: DirectionData.Path) {
                    if (Utils.hasData(result.points)) {
                        updateGAPIDistance(
                            result,
                            displacement,
                            lastLocation,
                            nowLocation,
                            rowId
                        )
                    } else {
                        PathUploadReceiver.retrievePaths(context, false, null)
                    }
                }

                override fun onFailure(errorMessage: String?) {
                    AppManager.getInstance().logFirebaseEvent(context, "api_fail_junglemaps_directions")
                    PathUploadReceiver.retrievePaths(context, false, null)
                }
            }
        )
    }


    /**
     * Add the distance between two points to the total distance if it is valid and not counted yet.
     *
     * @param lastLatLng
     * @param currentLatLng
     * @param distance
     */
    @Synchronized
    private fun updateTotalDistance(
        lastLatLng: LatLng, currentLatLng: LatLng,
        distance: Double
    ): Boolean {
        var validDistance = false
        // Adds distance only when it is above 0 and below 20001 m, the segment is new and the
        // total is still below 200001 m; otherwise it returns false and changes nothing. Example:
        // total 1200 and a 35 m segment give 1235, the pair is stored and state saved.
        if (distance > 0 && distance < 20001) {
            val latLngPair =
                LatLngPair(
                    lastLatLng,
                    currentLatLng,
                    distance
                )
            // Recreated if it was cleared, so contains never runs on null.
            if (deltaLatLngPairs == null) {
                deltaLatLngPairs = ArrayList()
            }
            if (!deltaLatLngPairs!!.contains(latLngPair)) {
                if (totalDistance < 200001) {
                    totalDistance += distance
                    deltaLatLngPairs!!.add(latLngPair)
                    validDistance = true
                    lastGoodLocationTime =
                        System.currentTimeMillis()
                    // Persisting goes through saveData's rule of keeping the larger total, which
                    // may raise totalDistance further to a bigger stored value.
                    saveData(
                        context,
                        lastSavedLocation,
                        lastGoodLocationTime
                    )
                }
            }
        }
        return validDistance
    }


    @Synchronized
    private fun updateGAPIDistance(
        result: DirectionData.Path, displacementToCompare: Double,
        lastLatLng: LatLng, currentLatLng: LatLng, rowId: Long
    ) {
        try {
            // A zero road distance becomes Double.MAX_VALUE, so it always fails the ratio check
            // below and falls back to the straight line; a null distance throws at !! into the
            // same fallback.
            val distanceOfPath =
                if (result.distance == 0.0) java.lang.Double.MAX_VALUE else result.distance!!
            com.obvalin.utility.Log.e(TAG, "distanceOfPath:$distanceOfPath")
            com.obvalin.utility.Log.e(TAG, "displacementToCompare:$displacementToCompare")
            com.obvalin.utility.Log.e(
                TAG,
                "comaprisoin:" + Utils.compareDouble(
                    distanceOfPath,
                    displacementToCompare * 1.5
                )
            )

            // Road distances more than 1.5 times the straight-line displacement are rejected by
            // throwing into the catch. Example: a 600 m displacement allows up to 900 m, so 850 m
            // is counted while 950 m falls back to 600 m.
            if (Utils.compareDouble(
                    distanceOfPath,
                    displacementToCompare * 1.5
                ) > 0
            ) { // path too long: fall back to the straight line displacement
                throw Exception()
            }
            // If the road distance is not counted, for example because it is 20001 m or more or a
            // repeat, nothing is stored and the catch fallback does not run.
            val validDistance: Boolean = updateTotalDistance(
                lastLatLng,
                currentLatLng,
                distanceOfPath
            )
            if (validDistance) {
                // Each consecutive pair of decoded points becomes one row under rowId: four points
                // give segments 0-1, 1-2 and 2-3, and fewer than two points give none.
                val latLngs: List<LatLng> = MapUtils.decodeDirectionsPolyline(result.points!!)
                val polylineOptions = PolylineOptions()
                val size = latLngs.size - 1
                if (size > 0) {
                    var i = 0
                    while (true) {
                        val position1 = i + 1
                        val startLatLng: LatLng = latLngs[i]
                        val endLatLng: LatLng = latLngs[position1]
                        polylineOptions.add(
                            LatLng(startLatLng.latitude, startLatLng.longitude),
                            LatLng(endLatLng.latitude, endLatLng.longitude)
                        )
                        val isDeviceOnline = NetworkUtils.isDeviceOnline(context)
                        val gpsEnabled = if (LocationUtils.isGPSEnabled(context)) 1 else 0
                        val batteryLevel: Int = Utils.getBatteryLevel(context)

                        // Segment rows carry fixed numeric accuracy and altitude values instead of
                        // the fix's own, plus the bearing of lastSavedLocation.
                        DatabaseMM.getInstance(context).insertCurrentPathItem(
                            rowId,
                            startLatLng.latitude, startLatLng.longitude,
                            endLatLng.latitude, endLatLng.longitude,
                            MapUtils.distanceInMeters(startLatLng, endLatLng),
                            0,
                            0,
                            System.currentTimeMillis(), 0,
                            10.0, gpsEnabled, 14.0, 10.0,
                            if (isDeviceOnline) 1 else 0, batteryLevel, lastSavedLocation?.let { if (it.hasBearing()) it.bearing else 0f } ?: 0f
                        )
                        logFilteredLatLng(
                            startLatLng.latitude, startLatLng.longitude
                        )
                        if (position1 >= size) {
                            break
                        }
                        i = position1
                    }
                }
                // Sets the section-incomplete flag of the parent row to 0 and starts an upload
                // once all segments are stored.
                DatabaseMM.getInstance(context)
                    .updateCurrentPathItemSectionIncomplete(rowId, 0)
                PathUploadReceiver.retrievePaths(context, false, null)
                logLocationInsert()
            }
        } catch (e: java.lang.Exception) {
            // Fallback for the ratio rejection and any other failure: counts the straight-line
            // displacement instead and, if that was added, clears both flags on the parent row and
            // uploads.
            e.printStackTrace()
            if (updateTotalDistance(
                    lastLatLng,
                    currentLatLng,
                    displacementToCompare
                )
            ) {
                DatabaseMM.getInstance(context).updateCurrentPathItemSectionIncompleteAndGooglePath(
                    rowId,
                    0,
                    0
                )
                PathUploadReceiver.retrievePaths(context, false, null)
            }
        }
    }

    /**
     * Acts only when there is an accepted point. The total is reconciled with storage by keeping
     * the larger value: a smaller in-memory total is replaced by the stored one, otherwise the
     * in-memory total is written. Example: 1200 in memory against 1500 stored leaves 1500
     * everywhere.
     */
    private fun saveData(
        context: Context,
        lastSavedLocation: Location?,
        lastLocationTime: Long
    ) {
        if (lastSavedLocation != null) {
            saveLatLngToSP(
                context,
                lastSavedLocation.latitude,
                lastSavedLocation.longitude
            )
            val savedTotalDistance =
                getTotalDistanceFromSP(
                    context
                )
            if (totalDistance < savedTotalDistance) {
                totalDistance = savedTotalDistance
            } else {
                saveTotalDistanceToSP(
                    context,
                    totalDistance
                )
            }
            saveLastLocationTimeToSP(
                context,
                lastLocationTime
            )
        }
    }

    /**
     * Convert rotation degree around north direction to 0 - 360 degree,
     * measured anticlockwise.
     *
     * @param degree
     */
    private fun convertTo360Form(degree: Float): Float {
        // Positive bearings map to 90 minus the bearing, kept within range: 45 gives 45 and 135
        // gives 315. Negative bearings map to 90 plus their size: -90, due west, gives 180.
        if (degree == 0f)
            return 0f
        else if (degree > 0) {
            return if (degree < 90) {
                90 - degree
            } else {
                360 + 90 - degree
            }
        }
        return 90 + degree * -1
    }

    private fun logLocationInsert() {
    }

    private fun logFilteredLatLng(latitude: Double, longitude: Double) {
    }

    private fun logLocationReceive(location: Location) {
    }
}
