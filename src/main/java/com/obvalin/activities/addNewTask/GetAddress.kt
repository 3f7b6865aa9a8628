/*
 * Lets the user choose an address on a Google map and returns it to the caller as a lat/lng, the
 * address text and the passed-in position. The address is found in one of two ways: the user pans
 * the map and the camera target is reverse-geocoded through MapUtils.getGAPIAddress, or the user
 * searches in PlaceSearchActivity, whose result moves the camera. The companion currentLatLng
 * holds the chosen point, and the isFromPlaceAutoComplete flag stops a settle after a search from
 * replacing the searched address. onCreate must set currentLatLng before onMapReady, because
 * onMapReady centres the camera on it.
 */
package com.obvalin.activities.addNewTask

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.location.LocationUtils
import com.obvalin.mapfiles.LocationDialogs
import com.obvalin.mapfiles.MapStateListener
import com.obvalin.mapfiles.TouchableMapFragment
import com.obvalin.metering.utils.MapUtils
import com.obvalin.model.subtask.Location
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.UiManager
import com.obvalin.utility.Utils
import com.obvalin.utility.apis.ApiCallBack
import com.obvalin.utility.placeapi.PlaceSearchActivity

class GetAddress : BaseActivity() , View.OnClickListener , OnMapReadyCallback{
    var map: GoogleMap? = null
    /**
     * When true, the next onMapSettled clears it and returns without a lookup. moveMap sets it for
     * a search result, and a map touch clears it.
     */
    var isFromPlaceAutoComplete = true
    lateinit var tvAddress: TextView
    private lateinit var btnPickThisLocation: Button
    val TAG = GetAddress::class.java.name
    /**
     * Read from the extras only when is_edit_task is set, otherwise it stays 0. It is echoed back
     * unchanged in the OK result.
     */
    var position: Int = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.content_main)
        btnPickThisLocation = findViewById(R.id.btnPickThisLocation)
        btnPickThisLocation!!.setOnClickListener(this)
        if (UiManager.isDarkModeEnabled()) {
            val topRl = findViewById<View>(R.id.topRl) as RelativeLayout
            topRl.setBackgroundColor(resources.getColor(R.color.background_color))
        }
        tvAddress =findViewById<TextView>(R.id.tvAddress)
        tvAddress!!.setOnClickListener({ startSearchAddressActivity() })
        val llBack = findViewById<View>(R.id.llBack) as LinearLayout
        llBack.setOnClickListener(this)
        val title = findViewById<View>(R.id.title) as TextView
        val data = intent.extras
        // With no extras, the title and address stay as laid out, and currentLatLng keeps whatever
        // value the companion already holds.
        if (data != null) {
            val type = data.getString("address_type")
            if (data.getBoolean("is_edit_task")) {
                position = data.getInt("position")
            }
            if (!Utils.isEmpty(type)) {
                if (type == "pickup") {
                    title.text = Restring.getString(this, R.string.pickup_address)
                } else if (type == "delivery") {
                    title.text = Restring.getString(this, R.string.delivery_address)
                } else {
                    title.text = Restring.getString(this, R.string.address)
                }
            }
            // Bundle.getDouble returns 0.0 for a missing key, so absent coordinates and an exact
            // (0, 0) both fall back to the LocationUtils default point.
            if (data.getDouble("obvalin_latitude") == 0.0 && data.getDouble("obvalin_longitude") == 0.0) {
                currentLatLng = LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE)
            } else {
                currentLatLng = LatLng(data.getDouble("obvalin_latitude"), data.getDouble("obvalin_longitude"))
            }
            tvAddress!!.text = Utils.assign(data.getString("address"))
            // With no address passed in, the start point is reverse-geocoded. On failure the text
            // stays empty and the button keeps its layout visibility.
            if (tvAddress!!.text.toString().length == 0) {
                MapUtils.getGAPIAddress(this, currentLatLng!!, object : ApiCallBack<String> {
                    public override fun onDataObtained(data: String) {
                        tvAddress!!.text = data
                        managePickLocationVisibility()
                    }

                    public override fun onFailure(error: String) {}
                })
            } else {
                managePickLocationVisibility()
            }
        }
        // These run after currentLatLng is set, since getMapAsync leads to onMapReady, which reads
        // it.
        checkLocationRequirements()
        initializeMap()
        setStrings()
    }

    private fun setStrings() {
        btnPickThisLocation!!.text = Restring.getString(this, R.string.pick_this_location)
    }

    /**
     * to initialize map fragment
     */
    private fun initializeMap() {
        val supportMapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        supportMapFragment.getMapAsync(this)
    }

    /**
     * check Google Play services and prompt for location settings
     */
    private fun checkLocationRequirements() {
        val status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext)
        if (status != ConnectionResult.SUCCESS) {
            Log.e("Google Play Service", "=$status")
            val locationDialogs = LocationDialogs()
            locationDialogs.showGooglePlayErrorAlert(this)
        } else {
            val locationDialogs = LocationDialogs()
            locationDialogs.showLocationSettingsAlert(this)
        }
    }

    /**
     * this will start activity for place search
     */
    private fun startSearchAddressActivity() {
        val mapData = AppManager.getInstance().fleetInfo.map
        // Search is offered only when the fleet map settings carry a non-empty googleKey.
        // Otherwise a snackbar is shown instead.
        if (mapData != null && !Utils.isEmpty(mapData!!.googleKey)) {
            // Request code 550 is matched in onActivityResult.
            Transition.transitForResult(this, PlaceSearchActivity::class.java, 550, null)
        } else {
            Utils.snackBar(this, getString(R.string.google_map_key_is_empty))
        }

    }

    /**
     * this is used to show/hide pick this location button
     */
    internal fun managePickLocationVisibility() {
        // The button appears only when some address text is shown, so an empty address can never
        // be returned by pick.
        if (tvAddress!!.text != null && tvAddress!!.text != "")
            btnPickThisLocation!!.visibility = View.VISIBLE
        else
            btnPickThisLocation!!.visibility = View.GONE
    }

    private fun moveMap(searchLatLng: LatLng?, address: String?) {

        // Camera and view changes are posted to the UI thread.
        runOnUiThread(Runnable {
            if (searchLatLng != null) {
                // A non-empty address means a search result. Setting the flag makes the settle
                // that follows this animation keep the searched text and LatLng instead of
                // reverse-geocoding the camera target.
                if (!Utils.isEmpty(address)) {
                    isFromPlaceAutoComplete = true
                } else {
                    isFromPlaceAutoComplete = false
                }

                // Visibility is checked after the new text is set, so it reflects the address
                // picked.
                if (isFromPlaceAutoComplete) {
                    tvAddress!!.text = address
                    managePickLocationVisibility()
                }

                // Relies on map having been set by onMapReady.
                map!!.animateCamera(CameraUpdateFactory.newLatLng(LatLng(searchLatLng.latitude, searchLatLng!!.longitude)))
            }
        })

    }

    /**
     * location permission
     */
    private fun checkLocationPermissions(): Boolean {

        val permissions = arrayOf("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION")
        // Request code 1. The Boolean result decides in onMapReady whether the my-location layer
        // is turned on.
        return AppManager.getInstance().askUserToGrantPermission(this, permissions, Restring.getString(this, R.string.please_grant_permission_location_text), 1)
    }

    public override fun onBackPressed() {
        performBackAction()
    }

    /**
     * this will handle back button clicks
     */
    private fun performBackAction() {
        // Cancelling returns an empty bundle, so the caller gets no location.
        val returnIntent = Intent()
        val bundle = Bundle()
        returnIntent.putExtras(bundle)
        setResult(Activity.RESULT_CANCELED, returnIntent)
        Transition.exit(this)
    }

    public override fun onClick(v: View) {
        when (v.id) {
            R.id.btnPickThisLocation -> {
                // currentLatLng here is the last searched point or the last settled camera target,
                // matching the address text shown.
                val returnIntent = Intent()
                val bundle = Bundle()
                bundle.putParcelable("selected_latlng", currentLatLng)
                bundle.putString("selected_address", tvAddress!!.text.toString())
                bundle.putInt("position", position)
                returnIntent.putExtras(bundle)
                setResult(Activity.RESULT_OK, returnIntent)
                Transition.exit(this)
            }

            R.id.llBack -> performBackAction()
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 550) {
            if (resultCode == Activity.RESULT_OK) {
                // Hidden until moveMap sets the new address. If the bundle, location or address is
                // missing, it stays hidden.
                btnPickThisLocation!!.visibility = View.GONE
                val bundle = data!!.extras
                if (bundle != null) {
                    val address = bundle.getString("address")
                    val location = bundle.getParcelable<Location>(Location::class.java.name)
                    if (location != null && !Utils.isEmpty(address)) {
                        currentLatLng = location.latLng
                        moveMap(currentLatLng, address)
                        Log.e(TAG, "address :: $address")
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        /**
         * Shared by all instances of the activity and kept between launches, so a launch without
         * extras reuses the previous point.
         */
        var currentLatLng: LatLng? = null
    }

    public override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        // Nullable cast, passed to MapStateListener for its touch handling.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as TouchableMapFragment?

        if (map != null) {
            setMapView()
            // With zoom and tilt locked, the map only pans, so the address always tracks the
            // camera centre at zoom 17.
            map!!.uiSettings.isZoomGesturesEnabled = false
            map!!.uiSettings.isZoomControlsEnabled = false
            // The my-location layer needs the permission, and the SecurityException is caught in
            // case the permission is still missing.
            if (checkLocationPermissions()) {
                try {
                    map!!.isMyLocationEnabled = true
                } catch (e: SecurityException) {
                    e.printStackTrace()
                }

            }
            map!!.uiSettings.isTiltGesturesEnabled = false
            map!!.uiSettings.isMyLocationButtonEnabled = true
            map!!.mapType = GoogleMap.MAP_TYPE_NORMAL
            // For example, coordinates 12.97, 77.59 from the extras open centred there at
            // street-level zoom 17.
            map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 17f))

            map!!.setOnMapClickListener { arg0 -> Log.e("arg0", "=$arg0") }
            // Returning true consumes marker clicks, so the map's default marker handling does not
            // run.
            map!!.setOnMarkerClickListener {
                true
            }
            // These callbacks drive the panning flow: a touch clears the address, and a settle
            // looks up the new centre.
            object : MapStateListener(map!!, mapFragment, this) {

                override fun onMapTouched() {
                    // Clearing the text hides the pick button while dragging, so a stale address
                    // can't be returned for a new point.
                    tvAddress!!.text = ""
                    isFromPlaceAutoComplete = false
                    Log.e(TAG, "On Map Touched")
                    managePickLocationVisibility()
                }

                override fun onMapReleased() {
                    Log.e("Map released", "===")
                }

                override fun onMapUnsettled() {
                    Log.e("Map unsettled", "===")
                }

                override fun onMapSettled() {
                    // For example, after a search moveMap sets the flag, the animation settles and
                    // this call only clears the flag. The searched address and its exact LatLng
                    // are kept, and later pans do the lookup again.
                    if (isFromPlaceAutoComplete) {
                        isFromPlaceAutoComplete = false
                        return
                    }

                    // The camera target becomes the chosen point before the lookup. The button
                    // stays hidden until the address arrives, and on failure it stays hidden.
                    currentLatLng = map!!.cameraPosition.target
                    MapUtils.getGAPIAddress(this@GetAddress, currentLatLng!!, object : ApiCallBack<String> {
                        override fun onDataObtained(data: String) {
                            tvAddress!!.text = data
                            managePickLocationVisibility()
                        }

                        override fun onFailure(error: String) {}
                    })
                }
            }

        }

    }

    /**
     * set map style
     */
    private fun setMapView() {

        // Customise the styling of the base map using a JSON object defined
        // in a raw resource file.
        if (UiManager.isDarkModeEnabled()) {
            // Only dark mode loads a custom style. Otherwise the default map style stays.
            map?.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_black))
        }
    }
}
