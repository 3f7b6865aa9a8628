/*
 * Shows the tasks related to one parent task as map markers and as a list in a bottom sheet, and
 * keeps the selected marker and the list position in step. onCreate loads the parent task and its
 * cached related list by the intent's job_id, then either uses that list or fetches it again
 * through loadTasksFor. setTaskLinkStatus orders and tags the list, builds the adapter and redraws
 * the map. Markers carry the task's job_id as their title, which is how onMarkerClick and
 * scrollTaskToPosition map between a marker and the list index held in taskPosition. The map
 * arrives asynchronously, so both onMapReady and renderUI draw markers, and each drawing step
 * returns early while the map or the list is still missing.
 */
package com.obvalin.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obvalin.R
import com.obvalin.adapter.TasksAsListAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Keys
import com.obvalin.appdata.Restring
import com.obvalin.dialog.ProgressDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.location.LocationUtils
import com.obvalin.model.Task
import com.obvalin.plugin.LinearLayoutManagerWithSmoothScroller
import com.obvalin.plugin.PolylineOperations
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class RelatedTaskActivity : BaseActivity(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener {
    private val iBack = com.truckfix.driver.R.id.llBack
    private val iSlide = R.id.rlSlide
    private val iNextTask = R.id.imgNextTask
    private val iPreviousTask = R.id.imgPreviousTask
    private lateinit var frameBottomSheet: FrameLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var fabNavigation: FloatingActionButton

    private lateinit var imgNextTask: ImageView
    private lateinit var imgPreviousTask: ImageView

    private var tasksAdapter: TasksAsListAdapter? = null
    private var currentTask: Task? = null
    private var parentTask: Task? = null
    private var googleMap: GoogleMap? = null
    private var currentMarker: Marker? = null
    private lateinit var llBack: LinearLayout
    private lateinit var ivBack: ImageView


    /**
     * Index of the selected task in timeSortedTasksList and the adapter; scrollTaskToPosition
     * clamps it into 0 until itemCount.
     */
    private var taskPosition: Int = 0
    /**
     * Holds only markers for tasks that have a latLng, so its indexes can differ from list
     * positions; lookups go by title instead.
     */
    private val markerList = ArrayList<Marker>()
    private var timeSortedTasksList: ArrayList<Task>? = null
    private var polylines: ArrayList<String>? = null
    private var mBottomSheetBehavior: BottomSheetBehavior<*>? = null

    private var appManagerInstance: AppManager = appManager

    private lateinit var tvParentTaskId: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_related_task)
        var isReloadTask = false
        // Any failure while reading the parent task or its list finishes the activity before any
        // view is bound.
        try {
            val bundle = intent.extras
            if (bundle != null) {
                parentTask =
                    AppManager.getInstance().getCurrentTask(this, bundle.getString("job_id"))
                timeSortedTasksList = AppManager.getInstance()
                    .getRelatedTaskList(this, parentTask)
                isReloadTask = bundle.getBoolean("reload_related_task")
            }
        } catch (e: Exception) {
            finish()
            return
        }
        imgNextTask = findViewById(iNextTask)
        imgPreviousTask = findViewById(iPreviousTask)
        frameBottomSheet = findViewById(R.id.frameBottomSheet)
        val imgSlide = findViewById<ImageView>(R.id.imgSlide)

        recyclerView = findViewById(R.id.recyclerview)
        LinearLayoutManager(this).isAutoMeasureEnabled = true
        recyclerView.layoutManager = LinearLayoutManagerWithSmoothScroller(this)
        // The behavior is taken from rlSlide's grandparent, so the layout must nest that view two
        // levels inside the sheet's FrameLayout, or the cast throws.
        mBottomSheetBehavior = BottomSheetBehavior.from(findViewById<View>(R.id.rlSlide).parent.parent as FrameLayout)

        val displayMetrics = resources.displayMetrics
        val height = displayMetrics.heightPixels
        // The sheet height is the screen height minus 92 dp in pixels; for example, 1920 px minus
        // 276 px leaves 1644 px.
        frameBottomSheet!!.layoutParams.height = height - Utils.dpToPx(this, 92f)
        frameBottomSheet!!.requestLayout()
        mBottomSheetBehavior?.let {
            it.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(p0: View, newState: Int) {
                    changeRecyclerViewHeight(newState)
                }

                override fun onSlide(p0: View, slideOffset: Float) {
                    // Flips the handle icon in step with the drag: offset 0 leaves it upright, 0.5
                    // turns it 90 degrees, and 1 turns it 180.
                    imgSlide.rotationX = 180 * slideOffset
                    Log.i("Offset", "$slideOffset")
                }
            })
            // The sheet opens expanded, so the collapsed-state work in changeRecyclerViewHeight
            // (showing the buttons, resetting the position) waits until the user collapses it.
            it.state = BottomSheetBehavior.STATE_EXPANDED
        }

        fabNavigation = findViewById(R.id.fabNavigation)
        ivBack = findViewById(R.id.ivBack)
        llBack = findViewById(iBack)
        Utils.setOnClickListener(this, imgNextTask!!, imgPreviousTask!!, fabNavigation, findViewById(iSlide), llBack)

        val supportMapFragment = supportFragmentManager
            .findFragmentById(R.id.google_map) as SupportMapFragment
        supportMapFragment.getMapAsync(this)

        tvParentTaskId = findViewById(R.id.tvTaskId)
        tvParentTaskId.text = parentTask!!.job_id
        appManagerInstance = AppManager.getInstance()
        // Fetches from the server when a reload is asked for, the cache is empty, or the cached
        // count differs from related_job_count; for example, a count of 3 with 2 cached tasks
        // triggers a fetch.
        if (isReloadTask || timeSortedTasksList!!.size < 1 || timeSortedTasksList!!.size != parentTask!!.related_job_count) {
            loadTasksFor()
        } else {
            setTaskLinkStatus(timeSortedTasksList!!)
        }
    }

    /**
     * Matches the list to the sheet state. Dragging or expanded gives a 554 dp list with the
     * navigation controls hidden. Collapsed gives a 70 dp list, reselects the first task and shows
     * the controls again. Settling only hides the FAB, and other states change nothing.
     */
    private fun changeRecyclerViewHeight(newState: Int) {
        val params = recyclerView.layoutParams
        when (newState) {
            BottomSheetBehavior.STATE_DRAGGING, BottomSheetBehavior.STATE_EXPANDED -> {
                params.height = Utils.dpToPx(this, 554f)
                recyclerView.layoutParams = params
                fabNavigation.visibility = View.GONE
                imgNextTask.visibility = View.GONE
                imgPreviousTask.visibility = View.GONE
            }
            BottomSheetBehavior.STATE_SETTLING -> {
                fabNavigation.visibility = View.GONE
            }
            BottomSheetBehavior.STATE_COLLAPSED -> {
                params.height = Utils.dpToPx(this, 70f)
                recyclerView.layoutParams = params
                taskPosition = 0
                // Passing false means that, when the first task's marker is already current, no
                // camera move happens.
                scrollTaskToPosition(false)
                fabNavigation.show()
                imgNextTask.visibility = View.VISIBLE
                imgPreviousTask.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Back does not call super; Transition.exit handles leaving the screen.
     */
    override fun onBackPressed() {
        Transition.exit(this)
    }

    /**
     * Enables the my-location layer only when the permission check passes, and starts the camera
     * at the device position from LocationUtils. If setTaskLinkStatus ran before the map was
     * ready, this is where its markers first appear; no marker is selected here.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        if (checkLocationPermissions()) {
            try {
                this.googleMap!!.isMyLocationEnabled = true
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }

        this.googleMap!!.uiSettings.isCompassEnabled = false
        this.googleMap!!.uiSettings.isMyLocationButtonEnabled = false
        this.googleMap!!.setOnMarkerClickListener(this)
        this.googleMap!!.isTrafficEnabled = AppManager.getInstance().getSetting(this, Keys.Setting.TRAFFIC_ON_MAP)

        this.googleMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
        setMapView()
        val currentLatLng = LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE)
        this.googleMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
            .target(currentLatLng)
            .zoom(13f)
            .tilt(41.25f)
            .build()))
        populateMarkers()
        populatePolyLines()
    }

    /**
     * A map style value of 0 keeps the default map with black text and back icon; any other value
     * loads the dark style with white ones.
     */
    private fun setMapView() {
        if (googleMap != null) {
            if (appManagerInstance.getMapStyleApp(this) == 0) {
                this.googleMap!!.setMapStyle(null)
                tvParentTaskId.setTextColor(ContextCompat.getColor(this, R.color.black))
                ivBack.setImageResource(R.drawable.ic_go_back_black)
            } else {
                this.googleMap!!.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_black))
                tvParentTaskId.setTextColor(ContextCompat.getColor(this, R.color.white))
                ivBack.setImageResource(R.drawable.ic_go_back_white)
            }
        }
    }

    /**
     * Restores the previous marker's normal icon using the still-current task, then finds the
     * tapped task by title and highlights its marker. Returning true consumes the tap, so the
     * map's default info window and centering do not run.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        if (currentMarker != null) {
            currentMarker!!.setIcon(BitmapDescriptorFactory.fromResource(currentTask!!.markerIcon))
        }
        val jobID = marker.title
        // Falls back to the first position when no task matches the marker
        var position = 0
        for ((index, task) in timeSortedTasksList!!.withIndex()) {
            if (task.job_id == jobID) {
                currentTask = task
                position = index
                break
            }
        }
        currentMarker = marker
        marker.setIcon(BitmapDescriptorFactory.fromResource(currentTask!!.selectedMarkerIcon))
        // The scroll runs only when the index changed. Because currentMarker already equals this
        // marker, the scroll finds the same title and does not call back into this method.
        if (position != taskPosition) {
            taskPosition = position
            scrollTaskToPosition(false)
        }
        if (googleMap != null)
            googleMap?.animateCamera(CameraUpdateFactory.newLatLng(currentMarker!!.position))
        return true
    }


    /**
     * To check location permission.
     */
    private fun checkLocationPermissions(): Boolean {
        // Uses request code 1 and returns whatever askUserToGrantPermission reports.
        return AppManager.getInstance().askUserToGrantPermission(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), Restring.getString(this, R.string.please_grant_permission_location_text), 1)
    }

    private fun loadTasksFor() {
        // Sends the access token with the parent's relationship and job_id. On success the parsed
        // Task array goes to setTaskLinkStatus; a parse error or API failure calls render(null),
        // and a parse error also shows a snackbar.
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("pickup_delivery_relationship", parentTask!!.pickupDeliveryRelationship)
            .add("job_id", parentTask!!.job_id)
            .build()
        RestClient.getApiInterface(this).getRelatedTask(params.map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                try {
                    val response = commonResponse.toResponseModel(Array<Task>::class.java)
                    setTaskLinkStatus(response.toList())
                } catch (e: Exception) {
                    e.printStackTrace()
                    render(null)
                    Utils.snackBar(this@RelatedTaskActivity, Restring.getString(this@RelatedTaskActivity, R.string.failed_to_parse_response), this@RelatedTaskActivity.window.decorView.findViewById(android.R.id.content), 0)
                }
            }

            override fun failure(error: APIError<*>) {
                render(null)
            }
        })
    }

    /**
     * Rebuilds timeSortedTasksList as a new list, sorted by getTimeSortedJobList only when the
     * fleet uses sequential tasks. Each task is tagged: a single task gets ONLY_TASK, and three
     * tasks get FIRST, NONE and LAST. An empty list yields an empty adapter and no selected
     * marker.
     */
    fun setTaskLinkStatus(taskList: List<Task>) {
        timeSortedTasksList = ArrayList()
        val taskListSorted = if (AppManager.getInstance().fleetInfo.isSequentialTask) getTimeSortedJobList(taskList) else taskList
        for ((position, task) in taskListSorted.withIndex()) {
            if (taskListSorted.size == 1) {
                task.linkedLineStatus = Constants.TASK_LINKING_STATUS.ONLY_TASK.status
            } else if (position == 0) {
                task.linkedLineStatus = Constants.TASK_LINKING_STATUS.FIRST_TASK.status
            } else if (position == taskListSorted.size - 1) {
                task.linkedLineStatus = Constants.TASK_LINKING_STATUS.LAST_TASK.status
            } else {
                task.linkedLineStatus = Constants.TASK_LINKING_STATUS.NONE.status
            }
            timeSortedTasksList?.add(task)
        }
        // The adapter receives this same list instance, so later in-place changes appear after
        // notifyDataSetChanged.
        tasksAdapter = TasksAsListAdapter(this, timeSortedTasksList!!, false)
        recyclerView.adapter = tasksAdapter
        renderUI(timeSortedTasksList)
    }


    /**
     * Rearrange the tasks list in a sequential order
     * @param taskList Provide input task list
     * @return sorted task list
     */
    private fun getTimeSortedJobList(taskList: List<Task>): ArrayList<Task> {
        // Puts every non-delivery task first and then the deliveries, each group ordered by its
        // parsed time. For example, pickup 10:00, delivery 09:00 and pickup 08:00 become pickup
        // 08:00, pickup 10:00, delivery 09:00. A pair that fails to parse compares as equal and
        // keeps its input order.
        val sortedTaskList = ArrayList<Task>()
        val firstTaskList = ArrayList<Task>()
        val lastTaskList = ArrayList<Task>()
        for (task in taskList) {
            if (task.taskType == Constants.TaskType.DELIVERY)
                lastTaskList.add(task)
            else firstTaskList.add(task)
        }
        // Locale.ENGLISH makes month and day names parse the same whatever the device language.
        @SuppressLint("SimpleDateFormat") val format = SimpleDateFormat(Dependencies.getDateAndTimeFormat(this), Locale.ENGLISH)
        if (firstTaskList.isNotEmpty()) {
            firstTaskList.sortWith(Comparator { task1, task2 ->
                var comparator = 0
                try {
                    comparator = format.parse(task1!!.getTimeOfTaskForSorting(this))!!.compareTo(format.parse(task2!!.getTimeOfTaskForSorting(this))!!)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                comparator
            })
            sortedTaskList.addAll(firstTaskList)
        }

        if (lastTaskList.isNotEmpty()) {
            lastTaskList.sortWith(Comparator { task1, task2 ->
                var comparator = 0
                try {
                    comparator = format.parse(task1!!.getTimeOfTaskForSorting(this))!!.compareTo(format.parse(task2!!.getTimeOfTaskForSorting(this))!!)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                comparator
            })
            sortedTaskList.addAll(lastTaskList)
        }
        return sortedTaskList
    }

    fun getParentTaskList(): ArrayList<Task> {
        // Returns a new list of the tasks not yet completed, in current list order.
        val pendingTasksList = ArrayList<Task>()
        for (task in timeSortedTasksList!!) {
            if (!task.isCompleted) {
                pendingTasksList.add(task)
            }
        }
        return pendingTasksList
    }


    /**
     * Animates to the device position with the same zoom and tilt as the first camera; does
     * nothing before the map is ready.
     */
    private fun moveToCurrentPosition() {
        googleMap?.let {
            val currentLatLng = LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE)
            val cameraPosition = CameraPosition.Builder()
                .target(currentLatLng)
                .zoom(13f)
                .tilt(41.25f)
                .build()
            it.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        }
    }

    /**
     * A null list finishes the activity. Otherwise the map is cleared and redrawn, and the first
     * marker is selected, which belongs to the first task that has a location, not always list
     * index 0.
     */
    private fun renderUI(taskList: ArrayList<Task>?) {
        if (taskList == null) {
            finish()
            return
        }
        frameBottomSheet?.visibility = View.VISIBLE
        clearView()
        populateMarkers()
        populatePolyLines()
        if (markerList.isNotEmpty()) {
            onMarkerClick(markerList[0])
        }
    }

    /**
     * Each encoded string in polylines is decoded into points and drawn as one 8 px geodesic line
     * in the accent color; empty decodes are skipped.
     */
    private fun populatePolyLines() {
        if (googleMap == null) {
            return
        }

        if (polylines != null && polylines!!.isNotEmpty()) {
            for (polyline in polylines!!) {
                val polylinesList = PolylineOperations.decode(polyline)
                if (polylinesList != null && polylinesList.size > 0) {
                    val polyline = PolylineOptions().width(8f).color(ContextCompat.getColor(this, R.color.accent)).geodesic(true)
                    for (i in polylinesList.indices) {
                        polyline.add(polylinesList[i])
                    }
                    googleMap!!.addPolyline(polyline)
                }
            }
        }
    }

    /**
     * Clearing the map removes every marker, so the selection is dropped too; otherwise
     * onMarkerClick would restore the icon of a removed marker.
     */
    private fun clearView() {
        if (googleMap != null) {
            googleMap!!.clear()
        }
        currentTask = null
        currentMarker = null
    }


    /**
     * Empties markerList but not the map, so a caller redrawing an existing map must clear it
     * first, as renderUI does through clearView.
     */
    private fun populateMarkers() {
        if (googleMap == null || timeSortedTasksList == null) {
            return
        }

        markerList.clear()
        for (task in timeSortedTasksList!!) {
            if (task.latLng != null) {
                val taskMarker = MarkerOptions()
                        .position(task.latLng!!)
                        .title(task.job_id)
                        .snippet(task.jobAddress)
                        .icon(BitmapDescriptorFactory.fromResource(task.markerIcon))
                val marker = googleMap!!.addMarker(taskMarker)
                markerList.add(marker)
            }
        }
    }


    /**
     * Next and previous only shift taskPosition; scrollTaskToPosition then clamps it and updates
     * the selection, passing true so a repeated selection recenters the camera.
     */
    override fun onClick(view: View) {
        val i = view.id
        when (i) {
            iNextTask -> {
                taskPosition++
                scrollTaskToPosition(true)
            }
            iPreviousTask -> {
                taskPosition--
                scrollTaskToPosition(true)
            }
            R.id.fabNavigation -> {
                if (currentTask == null || currentTask!!.latLng == null) {
                    Utils.snackBar(this, Restring.getString(this, R.string.no_location_found), 0)
                } else Utils.openNavigationApp(this, currentTask!!.latLng!!)
            }
            // Toggles the sheet: expanded goes to collapsed, and any other state goes to expanded.
            iSlide -> mBottomSheetBehavior!!.state = if (mBottomSheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) BottomSheetBehavior.STATE_COLLAPSED else BottomSheetBehavior.STATE_EXPANDED
            iBack -> Transition.exit(this)
        }
    }


    /**
     * Clamps the position, sets the arrow visibility and scrolls the list, then syncs the map
     * selection. For example, with 3 items, position 3 becomes 2 and the next arrow hides, while
     * -1 becomes 0 and the previous arrow hides. Any exception during the sync is only printed.
     */
    private fun scrollTaskToPosition(isShowError: Boolean) {
        Log.i("Position", "$taskPosition")
        if (tasksAdapter == null || timeSortedTasksList == null) {
            return
        }
        if (taskPosition <= 0) {
            taskPosition = 0
            imgPreviousTask.visibility = View.GONE
        } else {
            imgPreviousTask.visibility = View.VISIBLE
        }

        val maxPosition = tasksAdapter!!.itemCount
        if (taskPosition >= maxPosition) {
            taskPosition = maxPosition - 1
        }

        if (taskPosition >= (maxPosition - 1)) {
            imgNextTask.visibility = View.GONE
        } else {
            imgNextTask.visibility = View.VISIBLE
        }
        try {
            recyclerView.scrollToPosition(taskPosition)
            if (markerList.isNotEmpty()) {
                // The marker is found by its title, the task's job_id; a task without a latLng has
                // none and becomes the current task with no marker.
                val task = timeSortedTasksList!![taskPosition]
                val selectedMarker = markerList.firstOrNull { it.title == task.job_id }
                // A task with no marker unhighlights the old marker and becomes current with none
                // selected.
                if (selectedMarker == null) {
                    currentMarker?.setIcon(BitmapDescriptorFactory.fromResource(currentTask!!.markerIcon))
                    currentMarker = null
                    currentTask = task
                } else
                if (currentMarker != null && currentMarker!!.title == selectedMarker.title) {
                    if (timeSortedTasksList != null && isShowError) {
                        currentTask = timeSortedTasksList!![taskPosition]
                        if (currentMarker != null) {
                            currentMarker!!.setIcon(BitmapDescriptorFactory.fromResource(currentTask!!.markerIcon))
                            currentMarker = selectedMarker
                        }
                        moveToCurrentPosition()
                    }
                } else {
                    // A different marker is selected through onMarkerClick, which also centers the
                    // camera on it.
                    onMarkerClick(selectedMarker)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        appManagerInstance.resume(this)
    }

    override fun onPause() {
        Utils.hideSoftKeyboard(this)
        super.onPause()
    }

    /**
     * Ignores purpose and taskMap; it always shows progress and fetches the related tasks again.
     */
    override fun onTaskStatusChanged(purpose: Int, taskMap: Bundle?) {
        ProgressDialog.show(this)
        loadTasksFor()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For request 507 with RESULT_OK, a true reload_tasks_list flag triggers a server fetch.
        // Separately, any Task parcelables stored under the Task class name are merged locally, so
        // both can happen.
        if (resultCode == RESULT_OK && requestCode == 507) {
            val bundle = data!!.extras
            if (bundle?.getBoolean("reload_tasks_list", false) != null && bundle.getBoolean("reload_tasks_list", false)) {
                onTaskStatusChanged(0, null)
            }
            bundle?.apply {
                updateTaskOffline(getParcelableArrayList(Task::class.java.name))
            }
        }
    }


    /**
     * Each incoming task updates the first list entry whose job_id matches after Utils.assign; an
     * incoming task with no match is ignored. Completed tasks then move down and the adapter
     * refreshes, but the markers are not redrawn.
     */
    private fun updateTaskOffline(tasksList: ArrayList<Task>?) {
        if (tasksList == null || timeSortedTasksList == null)
            return

        for (data in tasksList) {
            for (task in timeSortedTasksList!!) {
                if (Utils.assign(data.job_id) == Utils.assign(task.job_id)) {
                    task.absorb(data)
                    break
                }
            }
        }
        stackDownCompletedTasksIn(this.timeSortedTasksList!!)
        updateTaskLists()
    }

    private fun updateTaskLists() {
        Log.i("updateTaskList", "==$timeSortedTasksList")
        tasksAdapter?.notifyDataSetChanged()
    }

    /**
     * Skipped when routing is enabled. Otherwise completed tasks move to the end and both groups
     * keep their order: [A done, B, C done, D] becomes [B, D, A, C].
     */
    private fun stackDownCompletedTasksIn(taskList: ArrayList<Task>) {
        if (appManagerInstance.isRoutingEnabled(this))
            return
        val completedTaskList = ArrayList<Task>()
        for (task in taskList) {
            if (task.isCompleted)
                completedTaskList.add(task)
        }
        taskList.removeAll(completedTaskList)
        taskList.addAll(completedTaskList)
    }

    /**
     * Opens no details screen here; it hands the job_id and the editable flag back to the caller
     * as RESULT_OK and leaves through Transition.exit.
     */
    fun showTaskDetails(isTaskEditable: Boolean, jobId: String?) {
        val bundle=Bundle()
        bundle.putBoolean("is_task_editable", isTaskEditable)
        bundle.putString("job_id", jobId)
        val resultIntent=Intent()
        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent)
        Transition.exit(this)
    }
}
