/*
 * Builds the on-screen row for a custom field whose value is picked from a fixed list, and saves
 * each new pick. The constructor inflates the layout and finds its views; render must run before
 * any selection, because it fills the lateinit customField, loads the spinner with a placeholder
 * plus the field's values and preselects the stored value. A new pick flows from onItemSelected
 * into performSaveAction. That method either keeps the value in memory on the edit screen, writes
 * it locally for later sync, or sends it to the server and applies it when the call succeeds.
 * lastPosition and event hold the last accepted spinner position and the save state, which
 * getStatus reports.
 */
package com.obvalin.customview

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.model.UniversalPojo

/**
 * Spinner position 0 always holds the placeholder, so dropdown entry i sits at spinner position i
 * + 1, and every lookup back into customField.dropdown subtracts one.
 */
class CustomFieldDropDownView(customViewListener: CustomViewListener) : CustomField.Listener, AdapterView.OnItemSelectedListener {
    private val TAG = CustomFieldDropDownView::class.java.simpleName

    private val customViewListener: CustomViewListener
    private lateinit var customField: CustomField
    internal var activity: Activity? = null
    private val view: View
    private val imgLock: ImageView
    private val tvCustomFieldLabel: TextView
    private val spnCustomFieldValues: Spinner
    private val llDropDown: LinearLayout
    internal val task: Task?
    internal var isEditTask: Boolean = false
    /**
     * Spinner position of the last accepted value; 0 means nothing has been accepted. It stops a
     * re-pick of the same entry from saving again and lets a failed save roll the spinner back.
     */
    internal var lastPosition: Int = 0
    /**
     * Stays null until a server save starts; then it is UPDATING while the request runs and
     * SUCCESSFUL or FAILED afterwards.
     */
    internal var event: Constants.ActionEvent? = null
    internal val vProgress: ProgressBar
    internal val rlDropDownParent: RelativeLayout
    internal val vDownArrow: View
    internal val tvDropDownValue: TextView
    private val tvRequired: TextView

    override fun getView(): Any {
        return this
    }

    override fun render(instance: CustomField): View {
        customField = instance
        customField.setListener(this)

        // Fleet data holding comma separated values (multiple fleets) is cleared,
        // so that the default entry is shown
        if (customField.fleet_data != null && customField.fleet_data!!.contains(",")) {
            customField.fleet_data = ""
            customField.data = ""
        }
        // Requires the listener to supply a current task; a null task throws here. A locked field
        // shows the lock icon and hides the dropdown.
        val fieldEditable = task!!.isEditable(customField, isEditTask)
        rlDropDownParent.isEnabled = fieldEditable
        imgLock.visibility = if (!fieldEditable) View.VISIBLE else View.GONE
        llDropDown.visibility = if (fieldEditable) View.VISIBLE else View.GONE
        val assign = Utils.assign(customField.fleet_data)
        tvRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        tvCustomFieldLabel.text = instance.getLabelName(activity)
        Log.e(TAG, "render: data=" + assign)
        val dropdown = customField.dropdown
        if (dropdown != null) {
            // One slot longer than the value list: three values give four items, with the
            // placeholder at index 0.
            val itemList = arrayOfNulls<String>(dropdown.size + 1)
            itemList[0] = Restring.getString(activity, R.string.select_text)
            if (dropdown.size > 0) {
                for (index in 0..dropdown.size - 1) {
                    itemList[index + 1] = dropdown[index].value
                    // Comparison ignores case and trims characters up to the space character at
                    // both ends, so a stored " red" matches an entry "Red". When several entries
                    // match, the last one wins; when none match, lastPosition keeps its previous
                    // value.
                    if (assign.trim { it <= ' ' }.equals(dropdown[index].value!!.trim { it <= ' ' }, ignoreCase = true))
                        lastPosition = index + 1
                }
            }
            if (assign.equals("", ignoreCase = true)) {
                // An empty mandatory field is flagged for update with an empty value.
                if (customField.isMandatory) {
                    customField.needsUpdate = true
                    customField.updatedValue = ""
                }
            }
            tvDropDownValue.text = if (assign.equals("", ignoreCase = true)) Restring.getString(activity, R.string.select_text) else assign
            val adapter = ArrayAdapter(activity!!, R.layout.layout_custom_field_drop_down_list_item, itemList)
            spnCustomFieldValues.adapter = adapter
            spnCustomFieldValues.onItemSelectedListener = this
            // The listener is attached before this call, so the callback it may trigger arrives
            // with position == lastPosition and only refreshes the label instead of saving.
            spnCustomFieldValues.setSelection(lastPosition)
        }
        return view
    }

    /**
     * Picks one of three save paths in priority order: edit screen, local caching, then a network
     * call.
     */
    private fun performSaveAction(data: String, position: Int) {
        Log.e(TAG, "performSaveAction: $data")
        when {
            // On the edit screen the value stays in memory only. needsUpdate is true only for an
            // empty value.
            isEditTask -> {
                customField.apply {
                    fleet_data = data
                    this.data = data
                    updatedValue = data
                    needsUpdate = data.isEmpty()
                }
                vProgress.visibility = View.GONE
                vDownArrow.visibility = View.VISIBLE
                rlDropDownParent.isEnabled = true
                lastPosition = position
            }
            // When caching is required the value is written locally and marked for sync, with no
            // request.
            AppManager.getInstance().isCachingRequiredForTask(activity) -> {
                updateCfAndDb(data)
                lastPosition = position
            }
            else -> {
                // Network path: the arrow is swapped for a spinner and the row is disabled until
                // the callback re-enables it.
                vDownArrow.visibility = View.GONE
                vProgress.visibility = View.VISIBLE
                rlDropDownParent.isEnabled = false
                event = Constants.ActionEvent.UPDATING
                var builder =
                        customField.getParamsAccordingToLevel(CommonParamJson.Builder(), data)
                // The level-specific parameters come first; the token, job id and current
                // coordinates are added to the same builder.
                builder.add("access_token", Dependencies.getAccessToken(activity))
                        .add("job_id", task!!.job_id)
                        .add("lat", LocationUtils.getLATITUDE(activity))
                        .add("lng", LocationUtils.getLONGITUDE(activity))
                val customFieldLeveledListCall = RestClient.getApiInterface(
                        activity).updateCustomFields(builder.build().map)
                customFieldLeveledListCall.enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
                    override fun success(commonResponse: CommonResponse) {
                        event = Constants.ActionEvent.SUCCESSFUL
                        customField.apply {
                            fleet_data = data
                            this.data = data
                            updatedValue = data
                            needsUpdate = data.isEmpty()
                        }
                        vProgress.visibility = View.GONE
                        vDownArrow.visibility = View.VISIBLE
                        rlDropDownParent.isEnabled = true
                        lastPosition = position
                        // The field is only applied to the model after the server accepts it, then
                        // the task is persisted.
                        RealmOperations.updateTaskIfExist(activity!!, task)
                        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
                    }

                    override fun failure(error: APIError<*>) {
                        event = Constants.ActionEvent.FAILED
                        // Some failure status codes still call for caching. In that case the value
                        // is saved locally and the event is reported as SUCCESSFUL instead of
                        // FAILED.
                        if (AppManager.getInstance().isCachingRequiredForTask(activity, error.statusCode)) {
                            updateCfAndDb(data)
                            lastPosition = position
                            event = Constants.ActionEvent.SUCCESSFUL
                        }else {
                            // On a rejected save the label goes back to the last accepted entry.
                            // When none was accepted it shows the placeholder.
                            tvDropDownValue.text = if (lastPosition != 0)
                                // lastPosition is converted back to a list index: position 2 shows
                                // dropdown[1].
                                customField.dropdown!![lastPosition - 1].value else
                                Restring.getString(activity, R.string.select_text)
                            // Resetting to lastPosition makes any resulting callback take the
                            // refresh-only branch, so no new save starts.
                            spnCustomFieldValues.setSelection(lastPosition)
                        }
                        vProgress.visibility = View.GONE
                        vDownArrow.visibility = View.VISIBLE
                        rlDropDownParent.isEnabled = true
                        val response = error.toResponseModel(UniversalPojo::class.java)
                        // A failure body reporting the job as removed is passed to the listener.
                        if (response != null && activity != null && response.isJobRemoved)
                            (customViewListener).onTaskDeleted(error.message!!)
                    }
                })
            }
        }
    }

    /**
     * Applies the value to the field, marks it for sync with a UTC timestamp in ISO-8601 form with
     * milliseconds and a literal Z, then writes the task to Realm. The required marker is
     * refreshed afterwards.
     */
    internal fun updateCfAndDb(data: String) {
        customField.apply {
            fleet_data = data
            this.data = data
            updatedValue = data
            needsUpdate = data.isEmpty()
            needsSync = true
            updatedTimestamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        }
        RealmOperations.updateRealmDatabase(activity!!, task)
        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
    }

    override fun getStatus(): Constants.ActionEvent? = event

    override fun getItemView(): View {
        return view
    }

    /**
     * Replaces the backing field without touching the views; render must run again to show the
     * change.
     */
    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    init {
        this.customViewListener = customViewListener
        activity = customViewListener as? Activity
        task = customViewListener.getCurrentTask()
        isEditTask = customViewListener is EditTaskActivity
        // When the listener is not an Activity, activity stays null here.
        val mLayoutInflater = LayoutInflater.from(activity)
        view = mLayoutInflater.inflate(R.layout.layout_custom_field_drop_down, null)
        vProgress = view.findViewById(R.id.vProgress)
        imgLock = view.findViewById(R.id.imgLock)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        spnCustomFieldValues = view.findViewById(R.id.spnCustomFieldValues)
        rlDropDownParent = view.findViewById(R.id.rlDropDownParent)
        llDropDown = view.findViewById(R.id.llDropDown)
        tvDropDownValue = view.findViewById(R.id.tvDropDownValue)
        tvRequired = view.findViewById(R.id.tvRequired)
        vDownArrow = view.findViewById(R.id.vDownArrow)
        // A tap anywhere on the row opens the spinner's list.
        rlDropDownParent.setOnClickListener { spnCustomFieldValues.performClick() }
    }

    /**
     * Position 0 is ignored, and re-picking lastPosition only refreshes the label. Any other
     * position updates the label at once and saves. Example: values [A, B, C] with lastPosition 1;
     * picking position 3 shows "C" and saves "C" with position 3.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        Log.e(TAG, "onFleetRightSelected: position=$position, last_position=$lastPosition")
        if (position == 0) {
        } else if (position == lastPosition) {
            tvDropDownValue.text = customField.dropdown!![position - 1].value
        } else {
            tvDropDownValue.text = customField.dropdown!![position - 1].value
            val value = customField.dropdown!![position - 1].value
            performSaveAction(value!!, position)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
