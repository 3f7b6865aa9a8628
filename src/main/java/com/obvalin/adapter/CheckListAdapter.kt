/*
 * Shows each checklist item of one custom field as a checkbox and saves the whole list as JSON
 * each time a box is tapped. A tap updates the item and serialises all items. In edit mode the
 * JSON goes straight into the activity's current custom field. When caching is required it is
 * stored locally for later sync; otherwise it is sent to the server and written on success.
 * hitCount tracks saves still in flight, which getStatus reports, and a server failure that is not
 * cached flips the item and its checkbox back.
 */
package com.obvalin.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.activities.CheckListActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.database.RealmOperations
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.CustomFieldCheckListItem
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import retrofit2.Call

/**
 * The activity passed in must be a CheckListActivity, and its currentTask and
 * currentTaskCustomField are read by binding and saving, so both must be set before items are
 * bound or tapped.
 */
class CheckListAdapter(
    activity: Activity,
    private val checkListItems: ArrayList<CustomFieldCheckListItem>,
    private val isEditTask: Boolean,
    private val customField: CustomField
) : RecyclerView.Adapter<CheckListAdapter.ViewHolder>() {

    private val TAG = CheckListAdapter::class.java.simpleName
    private val activity: CheckListActivity
    private var event: Constants.ActionEvent? = null
    /**
     * Count of taps whose save has not finished: raised per tap, lowered by each success, failure
     * or local store, and reset to 0 in edit mode; for example two quick taps online give 2, then
     * 1 and 0 as the responses arrive.
     */
    private var hitCount = 0

    init {
        // Throws ClassCastException at construction if the activity is any other type.
        this.activity = activity as CheckListActivity
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView: View =
            LayoutInflater.from(parent.context).inflate(R.layout.layout_checklist_item, null)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val checkListItem: CustomFieldCheckListItem = checkListItems[position]
        viewHolder.cbCheckListItem.setText(checkListItem.value)
        viewHolder.cbCheckListItem.isChecked = checkListItem.check
        Log.i("getCheck", "==" + position + " " + checkListItem.check)
        // Whether the box can be tapped is decided by the current task for this field and mode, so
        // a null currentTask fails here.
        viewHolder.cbCheckListItem.isEnabled = activity.currentTask!!.isEditable(
            customField,
            isEditTask
        )
        viewHolder.cbCheckListItem.setOnClickListener { view ->
            Log.i("onClick", "==" + viewHolder.cbCheckListItem.isChecked)
            hitCount++
            checkListItem.setCheck(viewHolder.cbCheckListItem.isChecked.toString() + "")
            performSaveAction(view, viewHolder.pbCheckList, viewHolder.cbCheckListItem,checkListItem)
        }
    }

    override fun getItemCount(): Int {
        return checkListItems.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cbCheckListItem: AppCompatCheckBox
        val pbCheckList: ProgressBar

        init {
            cbCheckListItem = itemView.findViewById(R.id.cbCheckListItem)
            pbCheckList = itemView.findViewById(R.id.pbCheckList)
        }
    }

    private fun performSaveAction(
        view: View,
        progressBar: ProgressBar,
        cbCheckListItem: AppCompatCheckBox,
        checkListItem: CustomFieldCheckListItem
    ) {
        val gson = Gson()
        // Serialises every item, not only the tapped one, so the saved value is always the
        // complete checklist.
        val data = gson.toJson(checkListItems, object : TypeToken<ArrayList<CustomFieldCheckListItem>>() {}.type)
        Log.e(TAG, "performSaveAction: $data")
        // Edit mode only updates the field in memory; no request is sent and the pending count is
        // cleared.
        if (isEditTask) {
            event = Constants.ActionEvent.SUCCESSFUL
            activity.currentTaskCustomField!!.fleet_data = data
            activity.currentTaskCustomField!!.updatedValue = data
            activity.currentTaskCustomField!!.needsUpdate = false
            hitCount = 0
        } else {
            if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                updateDatabase(data)
            } else {
                event = Constants.ActionEvent.UPDATING
                progressBar.visibility = View.VISIBLE
                // The tapped box stays disabled until the response arrives, so one item cannot
                // have two requests at once; both callbacks enable it again.
                view.isEnabled = false
                // Field-specific parameters built from the JSON, to which the token, job id and
                // current location are added.
                val paramsJson: CommonParamJson.Builder = customField.getParamsAccordingToLevel(CommonParamJson.Builder(), data)
                paramsJson.add("access_token", Dependencies.getAccessToken(activity))
                    .add("job_id", activity.currentTask!!.job_id)
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                val call: Call<CommonResponse> =
                    RestClient.getApiInterface(activity).updateCustomFields(paramsJson.build().map)
                call!!.enqueue(object :
                    ResponseResolver<CommonResponse>(activity, false, true) {
                    override fun success(commonResponse: CommonResponse) {
                        event = Constants.ActionEvent.SUCCESSFUL
                        activity.currentTaskCustomField!!.fleet_data = data
                        activity.currentTaskCustomField!!.updatedValue = data
                        activity.currentTaskCustomField!!.setNeedsUpdate(false)
                        hitCount--
                        progressBar.visibility = View.GONE
                        view.isEnabled = true
                        // Persists the task locally only after the server has accepted the value.
                        RealmOperations.updateTaskIfExist(activity, activity.currentTask)
                    }

                    override fun failure(error: APIError<*>) {
                        progressBar.visibility = View.GONE
                        view.isEnabled = true
                        // The count falls again on failure (updateDatabase lowers it when the
                        // save is cached), so a failed save does not stay pending.
                        if (AppManager.getInstance().isCachingRequiredForTask(activity)
                            && Codes.StatusCode[error.getStatusCode()] == Codes.StatusCode.NETWORK_ERROR
                        ) {
                            updateDatabase(data!!)
                        }else{
                            hitCount--
                            checkListItem.setCheck((!cbCheckListItem.isChecked).toString() + "")
                            cbCheckListItem.isChecked = !cbCheckListItem.isChecked
                        }
                    }
                })
            }
        }
    }

    /**
     * True while any save is still pending.
     */
    fun getStatus(): Boolean {
        return hitCount > 0
    }

    /**
     * Marks the field as changed but unsent (needsSync) with a UTC timestamp, replaces the
     * matching field in the task by label, then writes the task to the database.
     */
    internal fun updateDatabase(data: String) {
        event = Constants.ActionEvent.SUCCESSFUL
        activity.currentTaskCustomField!!.fleet_data = data
        activity.currentTaskCustomField!!.updatedValue = data
        activity.currentTaskCustomField!!.needsUpdate = false
        activity.currentTaskCustomField!!.needsSync = true
        activity.currentTaskCustomField!!.setUpdatedTimestamp(
            DateUtils.getInstance()
                .getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        )
        hitCount--
        val custom_field_list = activity.currentTask!!.fields.getCustom_field()
        var i = 0
        // Last index; for an empty list it is -1 and the loop is skipped, while with three fields
        // s is 2 and i runs 0, 1, 2.
        val s = custom_field_list.size - 1
        if (0 <= s) do {
            val custom_field = custom_field_list[i]
            // Only the first field with the same label is replaced.
            if (custom_field.label == activity.currentTaskCustomField!!.label) {
                custom_field_list[i] =
                    activity.currentTaskCustomField!!
                Log.e(TAG, "CustomField Changed")
                break
            }
        } while (i++ < s)
        RealmOperations.updateRealmDatabase(
            activity,
            activity!!.currentTask
        )
    }
}
