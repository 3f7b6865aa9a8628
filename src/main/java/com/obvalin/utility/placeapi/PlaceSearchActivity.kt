/*
 * Lets the user search for a place by typing and returns the chosen place to the calling screen.
 * Each edit restarts an 800 ms delay; when it expires on a query longer than two characters, the
 * current text is sent to the jungle maps autocomplete endpoint and the predictions are shown
 * through PlaceSearchAdapter. Tapping a prediction that has a place ID first fetches its details
 * to fill in coordinates; otherwise the prediction is returned as is. The result goes back through
 * setResult as a Location parcelable plus an address string, after which the screen exits. The
 * handler, the runnable and lastSearch together hold the delay state, and initViews must run
 * before any watcher or click callback because the views are lateinit.
 */
package com.obvalin.utility.placeapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.location.LocationUtils
import com.obvalin.model.subtask.Location
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.obvalin.utility.placeapi.model.PlaceDetails
import com.obvalin.utility.placeapi.model.Predictions
import com.obvalin.utility.placeapi.model.Result

import java.util.ArrayList

/**
 * Acts as its own adapter item listener, text watcher and click listener, so all user input is
 * routed into the methods below.
 */
class PlaceSearchActivity : BaseActivity(), PlaceSearchAdapter.OnItemListener, TextWatcher, View.OnClickListener {

    private lateinit var rvSearchList: RecyclerView
    /**
     * Replaced wholesale by onListRefreshed and set to null after a clear or a failed request.
     */
    private var predictionList: ArrayList<Predictions>? = null
    lateinit var llSearch: LinearLayout
    private var placeSearchAdapter: PlaceSearchAdapter? = null
    private lateinit var etSearch: AppCompatEditText
    private lateinit var ivDelete: AppCompatImageButton
    lateinit var rlNoSearchResult: RelativeLayout
    lateinit var tvNoSearchResults: TextView
    private lateinit var vLogoSeparator: View
    lateinit var llAddressListParent: LinearLayout
    /**
     * Debounce state: the handler posts searchRunnable, and every text change cancels any pending
     * post before deciding whether to schedule a new one.
     */
    private var searchHandler: Handler? = null
    private var searchRunnable: Runnable? = null
    /**
     * Holds the last query actually sent, set when the runnable fires rather than when the user
     * types, so repeats of an already searched text are skipped.
     */
    private var lastSearch = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_place_search)
        initViews()
    }

    private fun initViews() {
        predictionList = ArrayList()
        rvSearchList = findViewById(R.id.rvSearchList)
        etSearch = findViewById(R.id.etSearch)
        ivDelete = findViewById(R.id.ivDelete)
        llSearch = findViewById(R.id.llSearch)
        rlNoSearchResult = findViewById(R.id.rlNoSearchResult)
        tvNoSearchResults = findViewById(R.id.tvNoSearchResults)
        vLogoSeparator = findViewById(R.id.vLogoSeperator)
        llAddressListParent = findViewById(R.id.llAddressListParent)
        // Initial state shows an empty list with no separator and no no-results panel; llSearch is
        // INVISIBLE rather than GONE, so it keeps its layout space while hidden.
        vLogoSeparator.visibility = View.GONE
        rvSearchList.visibility = View.VISIBLE
        rlNoSearchResult.visibility = View.GONE
        llSearch.visibility = View.INVISIBLE
        etSearch.addTextChangedListener(this)
        Utils.setOnClickListener(this, ivDelete, findViewById(com.truckfix.driver.R.id.llBack))
        // The adapter starts with the empty list, so later onListRefreshed calls normally take the
        // refresh branch instead of building a new adapter.
        placeSearchAdapter = PlaceSearchAdapter(this, predictionList)
        rvSearchList.layoutManager = LinearLayoutManager(this)
        rvSearchList.adapter = placeSearchAdapter
        // Reads the field's text when it fires, not the text that scheduled it, so only the latest
        // input is searched.
        searchRunnable = Runnable {
            lastSearch = Utils.get(etSearch)
            onSearchUpdate(lastSearch)
        }
        // The no-argument Handler binds to the looper of the calling thread, here the main thread,
        // so the runnable can touch views directly.
        searchHandler = Handler()
        etSearch.requestFocus()
    }

    override fun onBackPressed() {
        // Leaving by back or the back button reports a cancel with no data.
        setResult(Activity.RESULT_CANCELED)
        Transition.exit(this)
    }

    override fun onAddressSelected(prediction: Predictions) {
        // A place ID means coordinates must be fetched before returning; predictions without one
        // are returned immediately.
        if (Utils.hasData(prediction.placeID)) {
            getPlaceDetails(prediction)
        } else {
            onSearchPicked(prediction)
        }
    }

    /**
     * Builds the autocomplete query. Text, current coordinates, offering and channel are always
     * sent. Provider credentials are added only when mapConfig exists, chosen by its type; any
     * type other than 1, 2 or 3 adds only skip_cache, fm_token and options.
     */
    private fun getSearchRequest(searchKeyword: String): Map<String, String> {
        val fleetMapConfig = AppManager.getInstance().fleetInfo.mapConfig
        val builder = CommonParams.Builder()
        builder.add("text", searchKeyword)
        builder.add("currentlatitude", LocationUtils.LATITUDE)
        builder.add("offering", 1)
        builder.add("type", Dependencies.getChannel(this))
        builder.add("currentlongitude", LocationUtils.LONGITUDE)
        if (fleetMapConfig != null) {
            builder.add("skip_cache", fleetMapConfig.jungleMap.skip_cache)
            builder.add("fm_token", fleetMapConfig.jungleMap.android_fm_key)
            builder.add("options", fleetMapConfig.type)
            if (fleetMapConfig.type == 1) {       // HERE MAP
                builder.add("app_id", fleetMapConfig.hereMap.appId)
                builder.add("app_code", fleetMapConfig.hereMap.appCode)
            } else if (fleetMapConfig.type == 2) { // GOOGLE MAP
                // Client ID and signature are used only as a pair; for example, a client ID with
                // an empty signature falls back to api_key.
                if (Utils.hasData(fleetMapConfig.googleMap.clientId) && Utils.hasData(fleetMapConfig.googleMap.signature)) {
                    builder.add("client_id", fleetMapConfig.googleMap.clientId)
                    builder.add("signature", fleetMapConfig.googleMap.signature)
                } else {
                    builder.add("api_key", fleetMapConfig.googleMap.apiKey)
                }
            } else if (fleetMapConfig.type == 3) { // MAP BOX
                builder.add("access_token", fleetMapConfig.mapBox.accessToken)
            }
        }
        return builder.build().map
    }

    private fun onSearchUpdate(searchKeyword: String) {
        // When the check fails it has already shown a snackbar, and the UI is left untouched.
        if (isInternetAndMapKeyNotAvailable()) return
        // Shows the loading view and list area while the request is in flight; every success or
        // failure path hides llSearch again.
        llSearch.visibility = View.VISIBLE
        rvSearchList.visibility = View.VISIBLE
        llAddressListParent.visibility = View.VISIBLE
        rlNoSearchResult.visibility = View.GONE
        vLogoSeparator.visibility = View.GONE
        RestClient.getJungleMapsApi()
                .getAddressFromJunglePlaceApi(getSearchRequest(searchKeyword))
                .enqueue(object : ResponseResolver<AutoComplete>(this, false, true) {
                    public override fun success(autoComplete: AutoComplete) {
                        llSearch.visibility = View.INVISIBLE
                        try {
                            // Empty or missing predictions switch to the no-results panel, showing
                            // the keyword after the no-results text, and clear the list.
                            if (Utils.hasData(autoComplete.predictions)) {
                                onListRefreshed(autoComplete.predictions)
                            } else {
                                rvSearchList.visibility = View.GONE
                                llAddressListParent.visibility = View.GONE
                                rlNoSearchResult.visibility = View.VISIBLE
                                tvNoSearchResults.text = String.format("%s %s", getString(R.string.no_results_for), searchKeyword)
                                onListRefreshed(null)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Utils.snackBar(this@PlaceSearchActivity, getString(R.string.some_error_occurred))
                        }
                    }

                    public override fun failure(error: APIError<*>) {
                        // On failure the list is hidden and emptied, and the server message is
                        // shown.
                        llSearch.visibility = View.INVISIBLE
                        rvSearchList.visibility = View.GONE
                        Utils.snackBar(this@PlaceSearchActivity, error.message)
                        onListRefreshed(null)
                    }
                })
    }

    /**
     * A null or empty list hides both the separator and the delete button. ivDelete uses
     * INVISIBLE, so the search row keeps its width.
     */
    fun onListRefreshed(predictionList: ArrayList<Predictions>?) {
        this.predictionList = predictionList
        vLogoSeparator.visibility = if (predictionList != null && !predictionList.isEmpty()) View.VISIBLE else View.GONE
        ivDelete.visibility = if (predictionList == null || predictionList.isEmpty()) View.INVISIBLE else View.VISIBLE
        // A new adapter is built only if none exists; otherwise the adapter is handed the new
        // list, including null.
        if (placeSearchAdapter == null) {
            placeSearchAdapter = PlaceSearchAdapter(this, predictionList)
            rvSearchList.adapter = placeSearchAdapter
        } else {
            placeSearchAdapter?.refreshAdapterDataSet(predictionList)
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {
        // Every edit cancels the pending search first, so only the last edit in any 800 ms window
        // can reach the network.
        if (searchRunnable != null) searchHandler!!.removeCallbacks(searchRunnable!!)
        val length = s.toString().length
        // For example, typing "par" and then "pari" within 800 ms cancels the first post and sends
        // one request for "pari". Lengths 1 and 2 cancel without clearing the list.
        if (length > 2) {
            // The comparison ignores case, so changing "paris" to "Paris" sends nothing.
            if (!lastSearch.equals(Utils.get(etSearch), ignoreCase = true)) {
                if (searchHandler != null && searchRunnable != null)
                    searchHandler?.postDelayed(searchRunnable!!, 800)
            }
        } else if (s.toString().isEmpty()) {
            lastSearch = ""
            onListRefreshed(null)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivDelete -> onDeleteSearch()
            com.truckfix.driver.R.id.llBack -> onBackPressed()
        }
    }

    /**
     * setText("") also fires afterTextChanged, whose empty branch resets lastSearch along with the
     * refresh here.
     */
    private fun onDeleteSearch() {
        vLogoSeparator.visibility = View.GONE
        etSearch.setText("")
        onListRefreshed(null)
    }

    /**
     * Returns true, meaning "do not proceed", when the device is offline or the fleet map Google
     * key is empty. It shows a snackbar in each case and checks the key whatever the mapConfig
     * type is.
     */
    private fun isInternetAndMapKeyNotAvailable(): Boolean {
        if (!NetworkUtils.isDeviceOnline(this)) {
            Utils.snackBar(this, getString(R.string.not_connected_to_internet_text))
            return true
        }
        val map = AppManager.getInstance().fleetInfo.map
        if (map == null || Utils.isEmpty(map.googleKey)) {
            Utils.snackBar(this, getString(R.string.google_map_key_is_empty))
            return true
        }
        return false
    }

    /**
     * Builds the details query for one prediction: place ID, the fleet map Google key and the same
     * location and channel fields as the search, plus per-type credentials when mapConfig exists.
     * Unlike the search, it sends no text, skip_cache or options.
     */
    private fun getPlaceDetailsRequest(prediction: Predictions): Map<String, String> {
        val fleetMapConfig = AppManager.getInstance().fleetInfo.mapConfig
        val builder = CommonParams.Builder()
        builder.add("placeId", prediction.placeID)
        builder.add("api_key", AppManager.getInstance().fleetInfo.map.googleKey)
        builder.add("currentlatitude", LocationUtils.LATITUDE)
        builder.add("offering", 1)
        builder.add("type", Dependencies.getChannel(this))
        builder.add("currentlongitude", LocationUtils.LONGITUDE)
        if (fleetMapConfig != null) {
            builder.add("fm_token", fleetMapConfig.jungleMap.android_fm_key)
            if (fleetMapConfig.type == 1) {       // HERE MAPS
                builder.add("app_id", fleetMapConfig.hereMap.appId)
                builder.add("app_code", fleetMapConfig.hereMap.appCode)
            } else if (fleetMapConfig.type == 2) { // GOOGLE MAP
                if (Utils.hasData(fleetMapConfig.googleMap.clientId) && Utils.hasData(fleetMapConfig.googleMap.signature)) {
                    builder.add("client_id", fleetMapConfig.googleMap.clientId)
                    builder.add("signature", fleetMapConfig.googleMap.signature)
                } else {
                    builder.add("api_key", fleetMapConfig.googleMap.apiKey)
                }
            } else if (fleetMapConfig.type == 3) { // MAPBOX
                builder.add("access_token", fleetMapConfig.mapBox.accessToken)
            }
        }
        return builder.build().map
    }

    private fun getPlaceDetails(prediction: Predictions) {
        if (isInternetAndMapKeyNotAvailable()) return
        // Hides the keyboard after 200 ms on a fresh main-thread handler while the details request
        // runs.
        Handler().postDelayed({ Utils.hideSoftKeyboard(this@PlaceSearchActivity, etSearch) },200)
        llSearch.visibility = View.VISIBLE
        RestClient.getJungleMapsApi()
                .getPlaceDetailsFromPlaceID(getPlaceDetailsRequest(prediction))
                .enqueue(object : ResponseResolver<PlaceDetails>(this, true, true) {
                    public override fun success(placeDetails: PlaceDetails) {
                        // Only the first result's coordinates are used. An empty results list
                        // hides the spinner and returns nothing.
                        if (placeDetails.resultData.results.isEmpty()) {
                            llSearch.visibility = View.INVISIBLE
                            return
                        }
                        // Writes the first result's coordinates back onto the tapped prediction
                        // before handing it to onSearchPicked.
                        prediction.latLng = (placeDetails.resultData.results[0] as Result).geometry.location.latLng
                        onSearchPicked(prediction)
                    }

                    public override fun failure(error: APIError<*>) {
                        // A failed lookup hides the loading view and clears the list, so the user
                        // must search again.
                        llSearch.visibility = View.INVISIBLE
                        onListRefreshed(null)
                    }
                })
    }

    /**
     * Prefixes the name when both fields have data and the address does not already contain it.
     * For example, "Central Park" with "New York, NY" becomes "Central Park, New York, NY". The
     * contains check is case-sensitive.
     */
    fun onSearchPicked(prediction: Predictions) {
        llSearch.visibility = View.INVISIBLE
        val bundle = Bundle()
        var address = prediction.address
        if (Utils.hasData(prediction.address) && Utils.hasData(prediction.name)) {
            if (!address.contains(prediction.name))
                address = prediction.name + ", " + address
        }
        val location = prediction.location
        // The location is stored under the Location class name as key, which the caller must use
        // to read it back.
        bundle.putParcelable(Location::class.java.name, location)
        bundle.putString("address", address)
        val intent = Intent()
        intent.putExtras(bundle)
        setResult(Activity.RESULT_OK, intent)
        Transition.exit(this)
    }
}
