/*
 * Shows one table-type custom field of a task as a list of rows, lets the user edit its cells, and
 * saves the result. The task and field come from the launch intent or the saved state, getSubTasks
 * parses the field's JSON into TableData, and TableItemsAdapter renders its rows. sendData
 * validates pending cell edits, commits them and writes the whole table back into the field's
 * fleet_data. In edit-task mode the field then goes back to the caller; otherwise it is saved
 * locally or sent to the server. The event field blocks back navigation while a save is running,
 * and camera, gallery and map results each update a single cell.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.obvalin.adapter.TableItemsAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.ProgressDialog
import com.obvalin.listener.AWSUploadListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.CustomFieldTableValue
import com.obvalin.model.ImageText
import com.obvalin.model.Task
import com.obvalin.model.subtask.Body
import com.obvalin.model.subtask.TableData
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.truckfix.driver.R
import java.io.IOException

class TableItemsActivity : BaseActivity(), View.OnClickListener {

    private val TAG = TableItemsActivity::class.java.name

    private lateinit var rvCheckList: RecyclerView
    private var imgNoData: ImageView? = null
    private lateinit var llBack: LinearLayout
    private lateinit var llCancel: LinearLayout
    private lateinit var llEdit: LinearLayout
    private lateinit var llSave: LinearLayout
    private var rlParent: RelativeLayout? = null
    /**
     * Readable from outside the class, but assigned only in init from the extras bundle.
     */
    lateinit var currentTask: Task
        private set
    lateinit var currentTaskCustomField: CustomField
        private set
    /**
     * Stays unset when parsing fails in setAdapter; sendData and toggleView check isInitialized
     * before touching it.
     */
    internal lateinit var subTasks: TableData

    private lateinit var selectedBody: Body
    private var imageUtils: ImageUtils? = null

    private var tableItemsAdapter: TableItemsAdapter? = null
    /**
     * When true, Save returns the edited field to the caller instead of saving it here; the flag
     * is also passed to every adapter this class builds.
     */
    private var isEditTask: Boolean = false
    /**
     * Null until the first save. It is UPDATING from the start of performSaveAction until that
     * save completes, and SUCCESSFUL afterwards; only UPDATING blocks performBackAction.
     */
    private var event: Constants.ActionEvent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.obvalin.R.layout.activity_check_list)
        init(savedInstanceState)
    }

    override fun onClick(view: View) {
        when (view.id) {
            iBack -> performBackAction()
            iSave -> sendData()
            // Cancel hides Save/Cancel in both modes, but only clears the cells' editable flags
            // outside edit-task mode.
            iCancel -> {
                toggleEditMode(false)
                if (!isEditTask) toggleView(false)
            }
            iEdit -> {
                appManager.logFirebaseEvent("custom_field_table_edit")
                toggleEditMode(true)
                toggleView(true)
            }
        }
    }

    /**
     * Restored state wins over the launch intent, so after recreation the task and field come from
     * onSaveInstanceState. That bundle also carries the "is_edit_task" key, so the mode survives.
     */
    private fun init(savedInstanceState: Bundle?) {
        Log.e(TAG, "init")

        // If there is no saved state and the intent has no extras, the !! throws here.
        val extras = savedInstanceState ?: intent.extras!!
        currentTaskCustomField = extras.getParcelable(CustomField::class.java.name)
        currentTask = extras.getParcelable(Task::class.java.name)
        // A missing key reads as false, so the normal save path applies unless the caller set it.
        isEditTask = extras.getBoolean("is_edit_task")

        rlParent = findViewById(com.obvalin.R.id.rlParent)
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        llBack = findViewById(iBack)
        llCancel = findViewById(iCancel)
        llEdit = findViewById(iEdit)
        // Edit shows only when the task reports the field as editable and the field's app_side is
        // 3; otherwise it stays hidden until toggleEditMode shows it.
        llEdit.visibility = if (currentTask!!.isEditable(currentTaskCustomField, isEditTask) && currentTaskCustomField!!.app_side == 3) View.VISIBLE else View.GONE
        llSave = findViewById(iSave)
        rvCheckList = findViewById(com.obvalin.R.id.rvCheckList)
        rvCheckList.setLayoutManager(LinearLayoutManager(this))

        imgNoData = findViewById(com.obvalin.R.id.imgNoData)

        // Has to run after rvCheckList, rlParent and imgNoData are bound, because setAdapter
        // changes their backgrounds and visibility.
        setAdapter()

        tvTitle.text = currentTaskCustomField!!.getLabelName(this)

        Utils.setOnClickListener(this, llBack, llEdit, llSave, llCancel)
    }

    /**
     * Two guards keep the user on this screen: the adapter reporting a busy status, and a save
     * still marked UPDATING. Otherwise the current field, including any fleet_data written by a
     * save, goes back as RESULT_OK.
     */
    fun performBackAction() {
        appManager.logFirebaseEvent("custom_field_table_back")

        if (tableItemsAdapter != null) {
            if (tableItemsAdapter!!.getStatus()) {
                Utils.snackBar(this, getString(com.obvalin.R.string.please_wait_while_updating_data_text), rlParent, 2)
                return
            }
        }

        if (event != Constants.ActionEvent.UPDATING) {
            val intent = Intent()
            val extras = Bundle()
            extras.putParcelable(CustomField::class.java.name, currentTaskCustomField)
            Log.e(TAG, "CustomField Sent: " + currentTaskCustomField)
            intent.putExtras(extras)
            setResult(RESULT_OK, intent)
            Transition.exit(this)
        } else {
            Utils.snackBar(this, getString(com.obvalin.R.string.please_wait_while_updating_data_text), rlParent, 2)
        }
    }

    override fun onBackPressed() {
        performBackAction()
    }


    /**
     * Any parse failure in getSubTasks lands in the catch and only shows a message. subTasks then
     * stays unset, which sendData and toggleView check, and tableItemsAdapter is never created.
     */
    private fun setAdapter() {
        try {
            subTasks = getSubTasks()
            // An empty body gives a white background and the no-data image, and leaves
            // tableItemsAdapter null, so toggleView later skips its rebuild.
            if (subTasks!!.body.size > 0) {
                rlParent!!.setBackgroundResource(com.obvalin.R.color.list_background)
                tableItemsAdapter = TableItemsAdapter(this, subTasks!!.body, subTasks!!.head, isEditTask)
                rvCheckList.setAdapter(tableItemsAdapter)

                rvCheckList.visibility = View.VISIBLE
                imgNoData!!.visibility = View.GONE
            } else {
                rlParent!!.setBackgroundResource(com.obvalin.R.color.white)
                rvCheckList.visibility = View.GONE
                imgNoData!!.visibility = View.VISIBLE
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Utils.snackBar(this, getString(com.obvalin.R.string.parse_problem), rlParent, 0)
        }

    }


    @Throws(Exception::class)
    fun getSubTasks(): TableData {
        Log.e(TAG, "CustomField: " + currentTaskCustomField)
        Log.e(TAG, "CustomField Data: " + currentTaskCustomField!!.data)
        var gson = Gson()

        // Non-empty fleet_data takes precedence over data. For example, a field that was never
        // saved has fleet_data null and is parsed from data; after sendData, fleet_data holds the
        // edited table and the next open reads that instead.
        return if (currentTaskCustomField!!.fleet_data == null) {
            gson.fromJson(currentTaskCustomField!!.data, TableData::class.java)
        } else if (currentTaskCustomField!!.fleet_data.equals("", true)) {
            gson.fromJson(currentTaskCustomField!!.data, TableData::class.java)
        } else {
            Log.e(TAG, "CustomField fleet Data: " + currentTaskCustomField!!.fleet_data)
            gson = Gson()
            gson.fromJson(currentTaskCustomField!!.fleet_data, TableData::class.java)
        }
    }

    /**
     * Writes the same keys that init reads, so after recreation the field, including fleet_data
     * written by a save, and the edit-task flag are restored.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(Task::class.java.name, currentTask)
        outState.putParcelable(CustomField::class.java.name, currentTaskCustomField)
        outState.putBoolean("is_edit_task", isEditTask)
        super.onSaveInstanceState(outState)
    }

    /**
     * Save/Cancel and Edit/Back are always shown as opposite pairs: entering edit mode shows the
     * first pair and hides the second.
     */
    private fun toggleEditMode(currentEditMode: Boolean) {
        Utils.hideSoftKeyboard(this)
        llSave.visibility = if (currentEditMode) View.VISIBLE else View.GONE
        llCancel.visibility = if (currentEditMode) View.VISIBLE else View.GONE
        llEdit.visibility = if (currentEditMode) View.GONE else View.VISIBLE
        llBack.visibility = if (currentEditMode) View.GONE else View.VISIBLE
    }

    /**
     * Walks every cell of every row in order, validating and committing each one. The cell at
     * index iSub is checked against head[iSub], so head needs at least as many entries as the
     * longest row.
     */
    private fun sendData() {
        val activity: Activity = this

        Utils.hideSoftKeyboard(activity)
        if (!::subTasks.isInitialized) return
        for (index in subTasks!!.body.indices) {
            val innerList = subTasks!!.body[index]
            for (iSub in innerList.indices) {
                val body = innerList[iSub]
                // editable is cleared before validation. If a later cell fails, the cells already
                // visited stay non-editable and keep their committed values, while the rest of the
                // table is untouched.
                body.editable = false
                // Computed before validation but used only below, when a pending edit exists.
                val fvalue = Utils.assign(body.updatedValue)
                // Only mandatory, editable columns must have a value
                val isRequired = if (subTasks!!.head[iSub].isMandatory()) if (subTasks!!.head[iSub].isEditable()) true else false else false
                var isDataFillCorrect = true
                // A required cell passes if its pending edit is non-empty, or if there is no
                // pending edit and its stored value is non-empty. For example, stored "abc" with
                // updatedValue null passes, but stored "abc" with updatedValue "" fails.
                if (isRequired) {
                    if (body.updatedValue == null) {
                        if (body.getVal("").length == 0) isDataFillCorrect = false
                    } else if (body.updatedValue!!.length == 0) isDataFillCorrect = false
                }
                if (!isDataFillCorrect) {
                    Utils.snackBar(activity, getString(com.obvalin.R.string.please_fill_all_mandatory_fields), rlParent, 0)
                    return
                }
                // A pending edit is copied into the stored value and then cleared, so a later save
                // does not apply it again.
                if (body.updatedValue != null) {
                    body.setVal(fvalue)
                    body.updatedValue = null
                }
            }
        }
        // fleet_data keeps the whole TableData, head and body, so getSubTasks can rebuild the
        // table from it, while only the body is sent to be saved.
        currentTaskCustomField!!.fleet_data = Gson().toJson(subTasks)

        val gson = Gson()
        val json = gson.toJson(subTasks!!.body)
        Log.i("body", "==" + json)
        toggleEditMode(false)
        // In edit-task mode nothing is saved here: the updated field is handed back to the caller,
        // which is expected to persist it.
        if (isEditTask) {
            val intent = Intent()
            val extras = Bundle()
            extras.putParcelable(CustomField::class.java.name, currentTaskCustomField)
            intent.putExtras(extras)
            setResult(RESULT_OK, intent)
            Transition.exit(activity)
        } else {
            val gson = Gson()
            val data = gson.toJson(subTasks!!.body)
            performSaveAction(data)
            // The existing adapter is refreshed in place so the committed values show in cells
            // that are now non-editable.
            tableItemsAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Sets one editable flag on every cell, then replaces the adapter instead of notifying it, so
     * every row is drawn again in the new mode. Nothing is rebuilt when no adapter exists, which
     * is the case for an empty table.
     */
    private fun toggleView(isEdit: Boolean) {
        if (!::subTasks.isInitialized) return
        for (body in subTasks!!.body)
            for (data in body)
                data.editable = isEdit
        if (tableItemsAdapter != null) {
            rvCheckList.setAdapter(null)
            tableItemsAdapter = TableItemsAdapter(this, subTasks!!.body, subTasks!!.head, isEditTask)
            rvCheckList.setAdapter(tableItemsAdapter)
        }
    }

    private fun performSaveAction(currentSubTasks: String) {
        // Set before either branch, so back navigation is blocked from this point until a path
        // below marks the save SUCCESSFUL.
        event = Constants.ActionEvent.UPDATING

        // When caching applies, the save stays local: updateDatabase finishes synchronously and
        // sets SUCCESSFUL, and the sub-task row is updated through RealmOperations.
        if (appManager.isCachingRequiredForTask(this)) {
            updateDatabase()
            RealmOperations.updateSubTask(this, currentTaskCustomField!!.label, currentTask!!.job_id, currentSubTasks, "", "")
        } else {
            val commonParams = CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("custom_field_label", currentTaskCustomField!!.label)
                    .add("data", currentSubTasks)
                    .add("job_id", currentTask!!.job_id)
                    .add("flag", 1)
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build()

            // Every completion sets SUCCESSFUL: success does so directly, a failure that qualifies
            // for caching does so through updateDatabase, and any other failure does so below.
            RestClient.getApiInterface(this).updateTableFields(commonParams.map).enqueue(object : ResponseResolver<CommonResponse>(this@TableItemsActivity, false, true) {
                override fun success(commonResponse: CommonResponse) {
                    event = Constants.ActionEvent.SUCCESSFUL
                }

                override fun failure(error: APIError<*>) {
                    if (appManager.isCachingRequiredForTask(this@TableItemsActivity, error.getStatusCode())) {
                        updateDatabase()
                        RealmOperations.updateSubTask(this@TableItemsActivity, currentTaskCustomField!!.label, currentTask!!.job_id, currentSubTasks, "", "")
                        return
                    }
                    event = Constants.ActionEvent.SUCCESSFUL
                }
            })
        }
    }

    /**
     * Sets SUCCESSFUL before anything else. It copies the table into fleet_data, replaces the
     * first entry in the task's custom_field list whose label matches this field, then stores the
     * whole task in Realm. If no label matches, the list is stored unchanged.
     */
    fun updateDatabase() {
        event = Constants.ActionEvent.SUCCESSFUL
        try {
            currentTaskCustomField!!.fleet_data = Gson().toJson(subTasks)
            Log.e(TAG, "performSaveAction: " + subTasks)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val task = currentTask!!
        val allLabels = task.fields.custom_field
        for (i in allLabels.indices) {
            val field = allLabels[i]
            val label = field!!.label
            if (label == currentTaskCustomField!!.label) {
                allLabels.set(i, currentTaskCustomField)
                Log.e(TAG, "CustomField Changed")
                break
            }
        }
        RealmOperations.updateRealmDatabase(this, task)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that are not RESULT_OK go to the superclass. OK results with any other request
        // code are ignored.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // Photo taken with the camera
                514 -> {
                    compressAndSaveImageBitmap()
                    appManager.logFirebaseEvent("task_detail_add_image_camera")
                }
                // Image picked from the gallery
                515 -> try {
                    if (imageUtils == null)
                        imageUtils = ImageUtils(this)

                    // The no-argument Handler is bound to the calling thread's looper, the main
                    // thread in this callback, so the copy runs on the main thread once this
                    // method returns.
                    val handler = Handler()
                    val activity = this
                    handler.post {
                        try {
                            imageUtils!!.copyFileFromUri(data!!.data)
                            runOnUiThread { activity.compressAndSaveImageBitmap() }

                        } catch (e: IOException) {
                            e.printStackTrace()
                            runOnUiThread {
                                ProgressDialog.dismiss()
                                Utils.snackBar(activity, Restring.getString(activity, com.obvalin.R.string.problem_in_fetching_image), 0)
                            }
                        }
                    }

                    // Logged as soon as the copy is queued, before it succeeds or fails.
                    appManager.logFirebaseEvent("task_detail_add_image_gallery")
                } catch (e: Exception) {
                    e.printStackTrace()
                    ProgressDialog.dismiss()
                    Utils.snackBar(this, Restring.getString(this, com.obvalin.R.string.problem_in_fetching_image), 0)
                }

                // Location chosen on the map
                520 -> {

                    val linkedTreeMap = LinkedTreeMap<String, String>()
                    var positioninList = 0
                    // Without data the map stays empty and the position stays 0, and the adapter
                    // is still told to update row 0.
                    if (data != null) {
                        val extras = data.extras
                        positioninList = extras!!.getInt("position");
                        val currentAddress = extras!!.getString("selected_address");
                        val currentSelectedLocations = extras!!.getParcelable<LatLng>("selected_latlng");
                        var lat = ""
                        // Stay empty strings when no coordinates come back, so the stored value
                        // then has only the address.
                        var lng = ""


                        if (currentSelectedLocations != null) {
                            lat = currentSelectedLocations!!.latitude.toString()
                            lng = currentSelectedLocations!!.longitude.toString()
                        }
                        // Only the first cell in the chosen row whose head is "location" (any
                        // case) is changed. For example, address "Main St" at (1.5, 2.5) stores
                        // the JSON of a CustomFieldTableValue built from "Main St", "1.5" and
                        // "2.5", and the address itself goes into setLoc.
                        for (i in subTasks!!.body.get(positioninList).indices) {
                            try {
                                if (subTasks!!.body.get(positioninList).get(i).head.equals("location", true)) {

                                    if (currentAddress != null) {
                                        linkedTreeMap["add"] = currentAddress
                                    } else {
                                        linkedTreeMap["add"] = ""
                                    }
                                    linkedTreeMap["lat"] = lat
                                    linkedTreeMap["lng"] = lng

                                    val cuntomFieldObject = CustomFieldTableValue(linkedTreeMap.get("add"), linkedTreeMap.get("lat"), linkedTreeMap.get("lng"))
                                    val gson1 = Gson()
                                    val json1 = gson1.toJson(cuntomFieldObject, CustomFieldTableValue::class.java)
                                    subTasks!!.body.get(positioninList).get(i).setVal(json1)
                                    subTasks!!.body.get(positioninList).get(i).setLoc(linkedTreeMap.get("add"))
                                    break
                                }
                            } catch (e: Exception) {
                                subTasks!!.body.get(positioninList).get(i).getVal().toString()
                            }
                        }

                    }
                    // The map goes to the adapter with the row index so that it can refresh the
                    // row that changed.
                    tableItemsAdapter!!.updateAdapter(subTasks!!.body, linkedTreeMap, positioninList)
                }
            }
        } else super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Records the cell that the next uploaded image is written into. It has to be called before an
     * image result arrives, because onUploaded reads this lateinit field.
     */
    fun selectedBody(body: Body) {
        this.selectedBody = body
    }

    /**
     * The progress dialog shown here is dismissed on a null path, on an exception, in onError, or
     * in onUploaded when an adapter exists.
     */
    private fun compressAndSaveImageBitmap() {
        try {
            if (imageUtils == null)
                imageUtils = ImageUtils(this)

            ProgressDialog.show(this)
            val handler = Handler()
            val activity = this
            handler.post {
                val filePath = imageUtils!!.compressImage()

                runOnUiThread(Runnable {
                    if (filePath == null) {
                        ProgressDialog.dismiss()
                        Utils.snackBar(activity, Restring.getString(activity, com.obvalin.R.string.could_not_read_from_source_text),
                                activity.window.decorView.findViewById(android.R.id.content), 0)
                        return@Runnable
                    }
                    sendImageToServer(filePath)
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ProgressDialog.dismiss()
            Utils.snackBar(this@TableItemsActivity, Restring.getString(this@TableItemsActivity, com.obvalin.R.string.could_not_read_from_source_text),
                    window.decorView.findViewById(android.R.id.content), 2)
        }

    }

    private fun sendImageToServer(filePath: String) {
        // A failed upload closes the progress dialog, shows the error and leaves the cell
        // unchanged.
        AppManager.getInstance().uploadFile(this, filePath, "acknowledgement_images", object : AWSUploadListener {
            override fun onUploaded(url: String) {
                // Scans rows from index 0 to size - 1 for the row that contains selectedBody,
                // compared with contains, and stops at the first match.
                val size = subTasks!!.body.size
                if (size > 0) {
                    var i = 0
                    while (true) {
                        val body = subTasks!!.body.get(i)
                        if (body.contains(selectedBody)) {

                            val imagesList: ArrayList<ImageText> = ArrayList();
                            imagesList.add(ImageText(url))
                            // The cell's value becomes a list with only the new image, which
                            // replaces any images it had before.
                            selectedBody.setVal(imagesList);

                            // Writes the same object back at its own index, so the row list ends
                            // up holding the updated cell.
                            subTasks!!.body.get(i).set(subTasks!!.body.get(i).indexOf(selectedBody), selectedBody)

                            if (tableItemsAdapter != null) {
                                tableItemsAdapter!!.notifyDataSetChanged()
                                ProgressDialog.dismiss()
                            }
                            break
                        }
                        if (i + 1 < size)
                            i += 1
                        else break
                    }
                }
            }

            override fun onError(error: String) {
                // Run through runOnUiThread so the dialog and snackbar are always updated on the
                // main thread, whichever thread reports the error.
                runOnUiThread {
                    ProgressDialog.dismiss()
                    Utils.snackBar(this@TableItemsActivity, error, rlParent, 0)
                }
            }

        })
    }

    /**
     * View ids of the four header buttons, used both to bind the views in init and to route clicks
     * in onClick.
     */
    companion object {
        private val iBack = R.id.llBack
        private val iCancel = com.obvalin.R.id.llCancel
        private val iEdit = com.obvalin.R.id.llEdit
        private val iSave = com.obvalin.R.id.llSave
    }


}
