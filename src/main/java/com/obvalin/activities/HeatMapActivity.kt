package com.obvalin.activities

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.maps.android.heatmaps.Gradient
import com.google.maps.android.heatmaps.HeatmapTileProvider
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.location.LocationUtils
import com.obvalin.model.JobLocation
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import org.json.JSONArray

/**
 * This class represents user interface and working of Heat map screen. It implements [View.OnClickListener] to perform operation when user
 * click and [OnMapReadyCallback] to perform after map is ready to show.
 */
class HeatMapActivity : BaseActivity(), View.OnClickListener, OnMapReadyCallback {

    private var heatMapType: Int? = 0

    var weekly: Boolean = false

    /*UI Variables*/
    private lateinit var llClose: LinearLayout
    private lateinit var ivNextWeek: ImageView
    private lateinit var ivPreWeek: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvCurrentWeek: TextView
    private lateinit var btnCurrentFilter: TextView
    private lateinit var tvWeekly: TextView
    private lateinit var tvDaywise: TextView
    private lateinit var rlDialog: RelativeLayout
    private var googleMap: GoogleMap? = null
    private var view: View? = null

    /*Local Variables*/

    /*Variables to track with which(day or week) filter and which day user see right now*/
    private var currentDay = ""
    private var currentWeekDay = ""

    private var overlay: TileOverlay? = null


    /**
     * This activity lifecycle is created when being launched, and here UI of screen is set to the activity by setContentView method and the map is
     * requested asynchronously from the MapFragment. Also initData() method is called to initializing required data needed in a different methods.
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_heat_map)
        if (intent.extras != null) {
            // The type defaults to 0 when the extra is absent, and it is sent as-is with every
            // request.
            heatMapType = intent.extras?.getInt("heatMap_type", 0)
        }
        initData()
        // The map fragment must exist in the layout. The non-null assertion throws at startup
        // otherwise.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)
    }

    /**
     * This method is used to initialize all views which are in an layout. This method initialize all UI variables and set onClickListener to every UI
     * Component which are clickable.
     */
    private fun initData() {
        // Progressbar
        progressBar = findViewById(R.id.progressBar)

        //Initialize back button
        llClose = findViewById(R.id.llCloseMenu)
        llClose.setOnClickListener(this)

        //Initialize week/day dialog
        btnCurrentFilter = findViewById(R.id.btnCurrentFilter)
        if(weekly == true)
        btnCurrentFilter.setText(R.string.weekly)
        else btnCurrentFilter.setText(R.string.daywise)
        btnCurrentFilter.setOnClickListener(this)


        //Initialize heat map ui component
        (findViewById<View>(R.id.tvHeatMapText) as TextView).text = Restring.getString(this, R.string.heatmap)
        findViewById<RelativeLayout>(R.id.rlWeek).visibility = View.VISIBLE
        ivPreWeek = findViewById(R.id.ivPreWeek)
        ivNextWeek = findViewById(R.id.ivNextWeek)

        //Initialize dialog ui component
        tvCurrentWeek = findViewById(R.id.tvCurrentWeek)
        ivPreWeek.setOnClickListener(this)
        ivNextWeek.setOnClickListener(this)
        tvWeekly = findViewById(R.id.tvWeekly)
        tvDaywise = findViewById(R.id.tvDayWise)
        rlDialog = findViewById(R.id.rlDialog)
        tvWeekly.setOnClickListener(this)
        tvDaywise.setOnClickListener(this)
    }

    /**
     * This method is invoked when any clickable UI Component is clicked. If any Component click event is fired this method is get called and perform
     * operation according to UI Component.
     * @param view
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.llCloseMenu -> performBackAction()
            R.id.btnCurrentFilter -> {
                showCustomDialog()
            }
            R.id.ivPreWeek -> showPreviousData()
            R.id.ivNextWeek -> showNextData()
            R.id.tvWeekly ->onWeeklyClick()
            R.id.tvDayWise -> onDayWiseClick()
        }
    }

    private fun onDayWiseClick() {
        findViewById<RelativeLayout>(R.id.rlWeek).visibility = View.VISIBLE
        rlDialog.visibility = View.GONE
        // The filter is toggled only when the mode actually changes. Picking the mode already in
        // use just closes the dialog without a new request.
        if(weekly == true){
            toggleCurrentFilter()
        }
    }

    private fun onWeeklyClick() {
        findViewById<RelativeLayout>(R.id.rlWeek).visibility = View.VISIBLE
        rlDialog.visibility = View.GONE
        // A new request is made only when switching from day mode to weekly mode.
        if (weekly == false) {
            toggleCurrentFilter()
        }
    }

    private fun showNextData() {
        if (weekly == true) {
            // On the first weekly step the week starts six days before today. After that it moves
            // forward seven days, and the request always covers start through start plus six days,
            // which is seven days in total.
            if (currentWeekDay.isEmpty())
                currentWeekDay = DateUtils.getInstance().getPreSixDate(DateUtils.getInstance().getTodaysDate())
            else
                currentWeekDay = DateUtils.getInstance().getPostSevenDate(currentWeekDay)
            disableAll()
            getData(currentWeekDay, DateUtils.getInstance().getPostSixDate(currentWeekDay))
        } else {
            // With no day selected yet, the first step begins six days before today. It does not
            // begin from today.
            if (currentDay.isEmpty())
                currentDay = DateUtils.getInstance().getPreSixDate(DateUtils.getInstance().getTodaysDate())
            else
                currentDay = DateUtils.getInstance().getPostDate(currentDay)

            disableAll()
            getData(currentDay, currentDay)
        }
    }

    private fun showPreviousData() {
        if (weekly == true) {
            // The first weekly step back uses the same six-days-before-today start as stepping
            // forward. Only later steps go back seven days.
            if (currentWeekDay.isEmpty())
                currentWeekDay = DateUtils.getInstance().getPreSixDate(DateUtils.getInstance().getTodaysDate())
            else
                currentWeekDay = DateUtils.getInstance().getPreSevenDate(currentWeekDay)
            disableAll()
            getData(currentWeekDay, DateUtils.getInstance().getPostSixDate(currentWeekDay))
        } else {
            if (currentDay.isEmpty())
                currentDay = DateUtils.getInstance().getPreSixDate(DateUtils.getInstance().getTodaysDate())
            else
                currentDay = DateUtils.getInstance().getPreviousDate(currentDay)

            disableAll()
            getData(currentDay, currentDay)
        }
    }

    /**
     * If user selected week filter from heat map then end date is current date and start date is previous 6 days of current date. If day
     * filter is selected Than we show data for that particular day only.
     */
    private fun toggleCurrentFilter() {
        // The filter flips to the other mode. Each mode keeps its own remembered date, so
        // switching back returns to the last day or week that was viewed.
        if (!weekly!!) {
            weekly =true
            btnCurrentFilter.setText(R.string.weekly)
            if (currentWeekDay.isEmpty())
                currentWeekDay = DateUtils.getInstance().getPreSixDate(DateUtils.getInstance().getTodaysDate())
            disableAll()
            getData(currentWeekDay, DateUtils.getInstance().getPostSixDate(currentWeekDay))
        } else {
            weekly = false
            btnCurrentFilter.setText(R.string.daywise)
            if (currentDay.isEmpty())
                currentDay = DateUtils.getInstance().getPreSixDate(DateUtils.getInstance().getTodaysDate())
            disableAll()
            getData(currentDay, currentDay)
        }
    }


    /**
     * This method is called when the map is ready. It applies the map style and loads the data of the current day with the day filter.
     * @param googleMap
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        this.googleMap = googleMap
        // Controls stay disabled from the moment the map is ready until the first response
        // arrives.
        disableAll()
        if (appManager.getMapStyleApp(this) == 0) {
            googleMap?.setMapStyle(null)
        } else {
            googleMap?.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(
                    this,
                    R.raw.map_style_black
                )
            )
        }

        // The screen always opens in day mode on today's date. Any weekly flag set before the map
        // was ready is overwritten here.
        weekly = false
        btnCurrentFilter.setText(R.string.daywise)
        if (currentDay.isEmpty()) {
            currentDay = DateUtils.getInstance().getTodaysDate()
        }
        getData(currentDay, currentDay)
    }


    /**
     * We get jobs latitude and longitude between the start and end date from server
     * @param startDate it is start date through which we fetch events
     * @param endDate it is end date through which we fetch events
     */
    private fun getData(startDate: String, endDate: String) {
        // An empty start or end date makes no request. disableAll has already run by then, so the
        // controls would stay disabled.
        if (!startDate.isEmpty() && !endDate.isEmpty()) {
            val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("start_date", startDate)
                .add("end_date", endDate)
                .add("heatMap_type", heatMapType)
                .build()

            RestClient.getApiInterface(this).getJobsLatLngForHeatMap(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, false, true) {
                    override fun success(commonResponse: CommonResponse?) {
                        val lanLngResponse = commonResponse?.toResponseModel(Array<JobLocation>::class.java)
                        val list = ArrayList<LatLng>()
                        lanLngResponse?.let {
                            it.forEach { location ->
                                try {
                                    val lat = location.job_latitude.toDouble()
                                    val lng = location.job_longitude.toDouble()
                                    // Points with a latitude of exactly zero are skipped. A
                                    // longitude of zero is still kept.
                                    if (lat != 0.0) list.add(LatLng(lat, lng))
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                        // Controls are enabled again when the call returns. The failure handler
                        // also enables them and hides the progress bar.
                        enableAll()
                        var endDateString = DateUtils.getInstance().parseDateAs(endDate, "dd MMM yyyy", this@HeatMapActivity)
                        // In weekly mode the label joins the start day and the full end date. For
                        // example, start 01 and end "07 Mar 2021" give "01-07 Mar 2021".
                        if (weekly as Boolean) {
                            endDateString = DateUtils.getInstance().parseDateAs(startDate, "dd", this@HeatMapActivity) + "-" + endDateString
                        }

                        tvCurrentWeek.text = endDateString
                        addHeatMap(list)
                    }

                    override fun failure(error: APIError<*>?) {
                        enableAll()
                    }
                })
        }
    }

    /**
     * This method is used to extract geoJson data from a file.
     * @param fileName it is a name of file from which we extract geo json data.
     * @return JsonArray it is return JSON array which is fetched from the file.
     */
    private fun getJsonDataFromAsset(fileName: String): JSONArray? {
        try {
            // use closes the reader even when parsing fails. Any error returns null.
            return JSONArray(assets.open(fileName).bufferedReader().use {
                it.readText()
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }


    /**
     * This method is used to disable all ui when we calling web service
     */
    private fun disableAll() {
        progressBar.visibility = View.VISIBLE
        ivNextWeek.isEnabled = false
        ivPreWeek.isEnabled = false
        btnCurrentFilter.isEnabled = false
    }


    /**
     * This method use to enable all view when we got response from server.
     */
    fun enableAll() {
        progressBar.visibility = View.GONE
        ivNextWeek.isEnabled = true
        ivPreWeek.isEnabled = true
        btnCurrentFilter.isEnabled = true
    }


    fun addHeatMap(list: List<LatLng>) {

        // The previous overlay is removed before a new one is added, so each date range shows only
        // its own points instead of stacking on earlier ranges.
        overlay?.let {
            // Any exception from removing the old overlay is ignored, so the new overlay is still
            // added.
            try {
                it.remove()
            } catch (e: Exception) {
            }
        }
        // Two gradient stops: green starts at 0.2 of the maximum intensity and red is reached at
        // 1.0. The two arrays must stay the same length.
        val colors = intArrayOf(Color.rgb(102, 225, 0), Color.rgb(255, 0, 0))
        val startPoints = floatArrayOf(0.2f, 1f)
        val GRADIENT = Gradient(colors, startPoints)
        if (list.isNotEmpty()) {
            // Radius and opacity are fixed, so only the point list changes between loads. A new
            // provider is built for every response rather than updating the old one.
            val provider = HeatmapTileProvider.Builder().data(list).radius(30).gradient(GRADIENT).opacity(1.0).build()
            overlay = googleMap?.addTileOverlay(TileOverlayOptions().tileProvider(provider))
        } else Utils.snackBar(this, R.string.no_data_found)

        /*We add location enabled */
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (googleMap != null) {
                try {
                    googleMap!!.isMyLocationEnabled = true
                } catch (e: SecurityException) {
                    e.printStackTrace()
                }
                // The camera target comes from values LocationUtils already holds, not from the
                // map's own location layer.
                val current = LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE)
                googleMap!!.uiSettings.isCompassEnabled = false
                googleMap!!.uiSettings.isMyLocationButtonEnabled = true
                googleMap!!.uiSettings.isZoomControlsEnabled = true
                googleMap!!.isMyLocationEnabled = true
                val cameraPosition = CameraPosition.Builder().target(current).zoom(13f).tilt(41.25f).build()
                googleMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
            }
        } else if (list.isNotEmpty() && googleMap != null) googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(list[list.size - 1], 13f))

    }




    private fun showCustomDialog() {
        // The week bar is hidden while the dialog is open. Choosing either option shows it again.
        findViewById<RelativeLayout>(R.id.rlWeek).visibility = View.GONE
        // The option for the mode currently in use is highlighted with the data background color,
        // and the other option is set to white.
        if (weekly as Boolean) {
            tvWeekly.setBackgroundColor(resources.getColor(R.color.data_background_color))
            tvDaywise.setBackgroundColor(resources.getColor(R.color.white))

        } else {
            tvDaywise.setBackgroundColor(resources.getColor(R.color.data_background_color))
            tvWeekly.setBackgroundColor(resources.getColor(R.color.white))
        }
        rlDialog.visibility = View.VISIBLE

    }


    override fun onBackPressed() {
        performBackAction()
    }

    /**
     * This method is called for handle backPressed and back button operation. Finish current activity and set result when user come back
     */
    private fun performBackAction() {
        // RESULT_OK is set on every exit, whether through the close button or the back key.
        setResult(Activity.RESULT_OK)
        Transition.exit(this@HeatMapActivity)
    }
}
