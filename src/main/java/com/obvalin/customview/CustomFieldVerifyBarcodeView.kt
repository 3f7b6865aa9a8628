/*
 * Shows a custom field whose value is a JSON list of barcodes that the user confirms by scanning
 * them. render binds a CustomField and parses its fleet_data, or its data when fleet_data is
 * empty, into a Datum list shown through VerifyBarcodeAdapter. It also sets the status that
 * getStatus reports. The camera icon starts a scan with request code 554, and
 * verifyBarCodeAndUpdate takes a scanned string and marks the matching item verified. The list is
 * then saved to the local database when the task needs caching, or sent through the
 * updateCustomFields API otherwise.
 */
package com.obvalin.customview

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.google.zxing.integration.android.IntentIntegrator
import com.obvalin.R
import com.obvalin.activities.CustomScannerActivity
import com.obvalin.activities.EditTaskActivity
import com.obvalin.adapter.VerifyBarcodeAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.database.RealmOperations
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.model.verifybarcode.Datum
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

class CustomFieldVerifyBarcodeView(private val customViewListener: CustomViewListener) : CustomField.Listener {
    private val TAG = this.javaClass.simpleName

    /**
     * Stays null when the listener is not an Activity, and the later activity!! calls would then
     * throw.
     */
    internal var activity: Activity? = null

    internal var customField: CustomField? = null

    //check if task is being edited or created
    internal val isEditTask: Boolean

    internal val task: Task?
    private val view: View
    internal var verifyBarcodeAdapter: VerifyBarcodeAdapter? = null
    private var event: Constants.ActionEvent? = null
    private val rvVerifyBarcode: RecyclerView
    private val scanBarCodeIV: ImageView
    private val tvCustomFieldLabel: TextView
    internal val tvRequired: TextView
    //Multi barcode verify
    private var multiBarcodeList: ArrayList<Datum>? = arrayListOf()


    init {
        if (customViewListener is Activity) {
            activity = customViewListener
        }
        task = customViewListener.getCurrentTask()
        // True only for EditTaskActivity; it is passed to every isEditable and isShowRequired
        // check so those rules can differ between editing and creating.
        isEditTask = customViewListener is EditTaskActivity
        // Inflated with no parent, so the caller that adds the view supplies its layout params.
        view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_verify_barcode, null)

        rvVerifyBarcode = view.findViewById(R.id.rvVerifyBarcode)
        scanBarCodeIV = view.findViewById(R.id.scanBarCodeIV)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        tvRequired = view.findViewById(R.id.tvRequired)
    }


    /**
     * Render the view of the custom Field
     *
     * @param instance The custom field
     * @return The view of custom field
     */

    override fun render(instance: CustomField): View {
        this.customField = instance
        // Registers this view as the field's listener.
        this.customField!!.setListener(this)
        tvCustomFieldLabel.text = instance.getLabelName(activity)
        val value = Utils.assign(customField!!.fleet_data, customField!!.data)
        val updatedValue2 = Utils.assign(value, customField!!.updatedValue)


        //in case of verify barcode
        renderMultipleBarCodeForVerify()

        // A field the task marks as not editable counts as SUCCESSFUL whatever its value. An
        // editable field is NONE when the combined value is empty and SUCCESSFUL otherwise.
        if (!task!!.isEditable(customField, isEditTask))
            event = Constants.ActionEvent.SUCCESSFUL
        else {
            if (updatedValue2.isEmpty()) {
                event = Constants.ActionEvent.NONE
            }
            else {
                event = Constants.ActionEvent.SUCCESSFUL
            }
        }
        tvRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        return view
    }


    /**
     * Custom Field Status
     *
     * @return STATUS of the custom field
     */

    override fun getStatus(): Constants.ActionEvent? {
        // Null until render has run, since event starts null.
        return event
    }

    override fun reflect(customField: CustomField) {
        // Only swaps the stored field; the list, icon and status keep what the last render built.
        this.customField = customField
    }

    /**
     * Loads the barcode list from the field data and sets up the scan button and the list
     */

    private fun renderMultipleBarCodeForVerify() {
        rvVerifyBarcode.visibility = View.VISIBLE
        val gson = Gson()
        // The anonymous TypeToken subclass keeps the generic ArrayList<Datum> type, so Gson builds
        // Datum objects instead of plain maps.
        val datumListType = object : TypeToken<ArrayList<Datum>>() {

        }.type
        // fleet_data takes priority, and data is read only when fleet_data is empty. Invalid JSON
        // or a parse exception leaves the previous list, initially empty, in place.
        if (Utils.isEmpty(customField!!.fleet_data)) {
            if (!Utils.isEmpty(customField!!.data)) {
                if (Utils.isJSONValid(customField!!.data)) {
                    try {
                        multiBarcodeList = gson.fromJson<ArrayList<Datum>>(customField!!.data, datumListType)
                    } catch (e: Exception) {
                        // keep the current list when the data can't be parsed
                    }
                }
            }
        } else {
            if (Utils.isJSONValid(customField!!.fleet_data)) {
                try {
                    multiBarcodeList = gson.fromJson<ArrayList<Datum>>(customField!!.fleet_data, datumListType)
                } catch (e: Exception) {
                    // keep the current list when the data can't be parsed
                }
            }
        }


        scanBarCodeIV.setOnClickListener {
            if (!Utils.isClickable())
                return@setOnClickListener
            // The request code and this field are handed to the listener before the scan starts,
            // and the same 554 is given to IntentIntegrator, so the scan result comes back under
            // that code.
            customViewListener.setBarcodeRequestCode(554)
            customViewListener.setCustomFieldPosition(customField!!)
            IntentIntegrator(activity).setRequestCode(554).setOrientationLocked(false).setCaptureActivity(CustomScannerActivity::class.java).initiateScan()
        }
        // Scanning is disabled when the task does not allow editing this field.
        scanBarCodeIV.isEnabled = task!!.isEditable(customField, isEditTask)
        // The icon is shown only when data is valid JSON: a camera when editable, a lock
        // otherwise. For any other data it is hidden.
        if (Utils.isJSONValid(customField!!.data)) {
            scanBarCodeIV.setImageResource(
                    if (task.isEditable(customField, isEditTask))
                        R.drawable.ic_barcode_camera
                    else R.drawable.ic_icon_lock_field
            )
        } else {
            scanBarCodeIV.visibility = View.GONE
        }
        rvVerifyBarcode.layoutManager = LinearLayoutManager(activity)
        // Covers Gson returning null, for example when the JSON text is the literal null.
        if (multiBarcodeList == null)
            multiBarcodeList = ArrayList()
        // The adapter gets this list object; verifyBarCodeAndUpdate and the failure path change it
        // in place and then notify the adapter.
        verifyBarcodeAdapter = VerifyBarcodeAdapter(activity!!, multiBarcodeList!!)
        rvVerifyBarcode.adapter = verifyBarcodeAdapter
    }

    fun verifyBarCodeAndUpdate(result: String?) {
        // A null or empty list returns quietly, without any snackbar.
        if (Utils.isEmpty(multiBarcodeList))
            return
        var isUpdate = false
        var isAlreadyVerified = false
        // Compares the scan with each Datum.data, ignoring case. The first unverified match gets
        // the scan as fleet data, is marked verified and stops the loop. An already-verified match
        // only sets the flag and the loop goes on. For example, with [A verified, a unverified]
        // and scan "A", the first item sets isAlreadyVerified, the second is verified, and
        // updateCustomField runs.
        for (i in multiBarcodeList!!.indices) {
            if (multiBarcodeList!![i].data.equals(result, ignoreCase = true)) {
                if (multiBarcodeList!![i].isVerified != 1) {
                    multiBarcodeList!![i].setFleetData(result)
                    multiBarcodeList!![i]
                            .setIsVerified(1)

                    isUpdate = true
                    break
                } else {
                    isAlreadyVerified = true
                }
            } else {
                isUpdate = false
            }
        }

        when {
            isUpdate -> updateCustomField()
            isAlreadyVerified -> Utils.snackBar(activity!!, activity!!.getString(R.string.already_verified), 0)
            else -> Utils.snackBar(activity!!, activity!!.getString(R.string.could_not_read_barcode), 0)
        }

    }

    override fun getItemView(): View? {
        return view
    }

    /**
     * Saves the verified barcode list, locally or through the API, and refreshes the VerifyBarcodeAdapter
     */
    private fun updateCustomField() {
        // The whole list is serialized, including items verified earlier. finalList is kept as the
        // string to store, and array is the same content as a JsonArray for the request
        // parameters.
        val finalList = Gson().toJson(multiBarcodeList)
        val array = JsonParser().parse(finalList) as JsonArray
        // When caching is required, the save stays local and no request is made.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            updateCustomFieldAndUpdateDb(finalList)
            return
        }
        val commonParams = customField!!.getParamsAccordingToLevel(CommonParamJson.Builder(), array)
        // The request carries the access token, the task's job_id and the current latitude and
        // longitude.
        commonParams.add("access_token", Dependencies.getAccessToken(activity)).add("job_id", task!!.job_id).add("lat", LocationUtils.getLATITUDE(activity)).add("lng", LocationUtils.getLONGITUDE(activity))
        RestClient.getApiInterface(activity).updateCustomFields(commonParams.build().map).enqueue(object : ResponseResolver<CommonResponse>(activity, true, true) {

            override fun success(commonResponse: CommonResponse) {
                verifyBarcodeAdapter?.notifyDataSetChanged()
                // fleet_data is written only after the server accepts, so a failed call leaves the
                // saved value unchanged, and the failure below puts the list back to it.
                customField!!.fleet_data = finalList
                // Saves the task only after fleet_data holds the accepted list.
                RealmOperations.updateTaskIfExist(activity!!, task)
                tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
            }

            override fun failure(error: APIError<*>?) {
                // Logs an empty message when the error is null.
                Log.e("--->>>", error?.message ?: "")
                // The scan is undone, so the code can be scanned and sent again.
                multiBarcodeList!!.clear()
                // Refilled in place instead of replaced, so the list object passed to the adapter
                // stays the same.
                multiBarcodeList!!.addAll(Gson().fromJson<ArrayList<Datum>>(Utils.assign(customField!!.fleet_data, customField!!.data), object : TypeToken<ArrayList<Datum>>() {}.type))
                verifyBarcodeAdapter?.notifyDataSetChanged()
                tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
            }
        })
    }

    /**
     * Saves a verification locally for a task that needs caching, with no network call.
     */
    private fun updateCustomFieldAndUpdateDb(fleetData: String) {
        verifyBarcodeAdapter?.notifyDataSetChanged()
        customField!!.fleet_data = fleetData
        // needsUpdate is cleared and needsSync is set, marking the field as changed locally and
        // waiting to be synced.
        customField!!.needsUpdate = false
        customField!!.needsSync = true
        // The timestamp is UTC in ISO 8601 form with milliseconds and a literal Z suffix.
        customField!!.updatedTimestamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        // Writes the task, holding this field's new values, to Realm.
        RealmOperations.updateRealmDatabase(activity!!, task)
    }

    override fun getView(): Any {
        // Returns this object rather than the Android view; getItemView gives the inflated view.
        return this
    }
}
