/*
 * Shows one custom field as a tappable checkbox and saves every toggle. A stored value of "true"
 * (any case) renders as checked, and anything else renders as unchecked. The check state lives in
 * the image tag of vCheckbox. onClick flips that tag and then calls performSaveAction, which takes
 * one of three paths. On the edit-task screen it only updates the in-memory CustomField. When
 * caching is required it saves locally through updateCustomFieldAndUpdateDb. Otherwise it posts
 * the value to the server and shows a spinner. event records UPDATING, SUCCESSFUL or FAILED for
 * getStatus. render must run before any click, because it sets customField.
 */
package com.obvalin.customview

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.database.RealmOperations
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.model.UniversalPojo
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils

/**
 * The listener must also be an Activity; otherwise activity stays null and the inflate call in
 * init fails on its non-null assertion.
 */
class CustomFieldCheckBox(customViewListener: CustomViewListener) : CustomField.Listener,
    View.OnClickListener {

    private val TAG = CustomFieldCheckBox::class.java.simpleName
    @JvmField
    var customField: CustomField? = null
    @JvmField
    var event: Constants.ActionEvent? = null
    private val view: View

    @JvmField
    var activity: Activity? = null
    @JvmField
    var isEditTask: Boolean = false
    @JvmField
    val task: Task?

    private val customViewListener: CustomViewListener
    val vProgress: ProgressBar
    private val rlCheckbox: RelativeLayout
    val vCheckbox: ImageView
    private val tvCustomFieldLabel: TextView
    val tvRequired: TextView

    /**
     * Holds the last value seen or saved, as a string. After a toggle it is "true" or "false";
     * after render it is whatever Utils.assign returned. onClick compares the new state against
     * it.
     */
    @JvmField
    var lastData: String? = null

    init {

        if (customViewListener is Activity) {
            activity = customViewListener
        }
        if (customViewListener is EditTaskActivity) {
            isEditTask = true
        }
        task = customViewListener.currentTask
        this.customViewListener = customViewListener
        view = LayoutInflater.from(activity!!).inflate(R.layout.layout_custom_field_checkbox, null)
        vProgress = view.findViewById(R.id.vProgress) as ProgressBar
        rlCheckbox = view.findViewById(R.id.rlCheckbox) as RelativeLayout
        vCheckbox = view.findViewById(R.id.vCheckbox) as ImageView
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel) as TextView
        tvRequired = view.findViewById(R.id.tvRequired) as TextView
    }

    override fun render(instance: CustomField): View {
        customField = instance
        customField!!.setListener(this)

        tvCustomFieldLabel.text = customField!!.getLabelName(activity!!)
        var data = Utils.assign(customField!!.fleet_data, customField!!.data)
        lastData = data
        // Any other value, including "false" or an empty string, draws the box unchecked and
        // clears all three stored values to "". Unchecked is therefore kept as "" and not as
        // "false". For example, "TRUE" draws checked, while "false" draws unchecked and is
        // cleared.
        if (data.equals("true", ignoreCase = true)) {
            vCheckbox.setImageResource(R.drawable.custom_field_check_icon)
            // The tag mirrors the drawable so onClick and the failure handler can read the current
            // state without a separate flag.
            vCheckbox.tag = R.drawable.custom_field_check_icon
        } else {
            vCheckbox.setImageResource(R.drawable.custom_field_uncheck_icon)
            vCheckbox.tag = R.drawable.custom_field_uncheck_icon
            customField!!.fleet_data = ""
            customField!!.data = ""
            customField!!.updatedValue = ""
        }
        event = Constants.ActionEvent.SUCCESSFUL

        updateEditableStatus()
        rlCheckbox.setOnClickListener(this)
        // Needs a non-null task from the listener; the same holds everywhere task is used.
        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask))
            View.VISIBLE
        else
            View.GONE
        return view
    }

    private fun updateEditableStatus() {
        enableControls(task!!.isEditable(customField!!, activity is EditTaskActivity))
    }

    internal fun enableControls(isEnabled: Boolean) {
        rlCheckbox.isEnabled = isEnabled
    }

    private fun performSaveAction(isChecked: Boolean) {
        // Produces "true" or "false".
        val data = "" + isChecked
        // On the edit screen nothing is sent or stored here; the values stay on customField for
        // the edit screen to use.
        if (isEditTask) {
            customField!!.fleet_data = data
            customField!!.data = data
            customField!!.updatedValue = data
            customField!!.needsUpdate = false
            lastData = data
            return
        }
        // When caching is required, the value is saved locally before any network call.
        if (AppManager.getInstance().isCachingRequiredForTask(activity!!)) {
            updateCustomFieldAndUpdateDb(isChecked)
            return
        }

        // Disabling the row and hiding the box blocks further taps until the request resolves,
        // because both callbacks re-enable it.
        enableControls(false)
        vProgress.visibility = View.VISIBLE
        vCheckbox.visibility = View.GONE
        event = Constants.ActionEvent.UPDATING

        val builder = customField!!.getParamsAccordingToLevel(CommonParamJson.Builder(), "" + isChecked)

        builder.add("access_token", Dependencies.getAccessToken(activity!!))
        builder.add("job_id", task!!.job_id)
        builder.add("lat", LocationUtils.getLATITUDE(activity!!))
        builder.add("lng", LocationUtils.getLONGITUDE(activity!!))
        val call = RestClient.getApiInterface(activity!!).updateCustomFields(builder.build().map!!)
        call.enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
            override fun success(commonResponse: CommonResponse) {
                event = Constants.ActionEvent.SUCCESSFUL
                // An unchecked success clears the values to "", matching the convention used in
                // render.
                if (isChecked) {
                    customField!!.fleet_data = data
                } else {
                    customField!!.fleet_data = ""
                    customField!!.data = ""
                    customField!!.updatedValue = ""
                }
                customField!!.needsUpdate = false
                vProgress.visibility = View.GONE
                vCheckbox.visibility = View.VISIBLE
                lastData = data
                enableControls(true)
                tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask))
                    View.VISIBLE
                else
                    View.GONE
                // Persists the updated task so the saved value survives beyond this view.
                RealmOperations.updateTaskIfExist(activity!!, task)
            }

            override fun failure(error: APIError<*>) {
                enableControls(true)
                // Some failure status codes still lead to caching; in that case the toggle counts
                // as successful and is stored locally for a later sync.
                if (AppManager.getInstance().isCachingRequiredForTask(activity!!, error.statusCode)) {
                    event = Constants.ActionEvent.SUCCESSFUL
                    updateCustomFieldAndUpdateDb(isChecked)
                } else {
                    event = Constants.ActionEvent.FAILED
                    // Undoes the visual flip made in onClick. updatedValue is then set back to the
                    // previous state, so a failed check from false to true leaves "false".
                    if (vCheckbox.tag == R.drawable.custom_field_check_icon) {
                        vCheckbox.tag = R.drawable.custom_field_uncheck_icon
                        vCheckbox.setImageResource(R.drawable.custom_field_uncheck_icon)
                    } else {
                        vCheckbox.tag = R.drawable.custom_field_check_icon
                        vCheckbox.setImageResource(R.drawable.custom_field_check_icon)
                    }
                    customField!!.updatedValue = "" + !isChecked
                }
                vProgress.visibility = View.GONE
                vCheckbox.visibility = View.VISIBLE
                val pojo =
                    error.toResponseModel(UniversalPojo::class.java)
                // If the error body parses and marks the job as removed, the listener is told the
                // task was deleted.
                if (pojo != null && activity != null) {
                    if (pojo.isJobRemoved) {
                        customViewListener.onTaskDeleted(error.message)
                    }
                }
            }
        })
    }

    /**
     * Unchecked is saved as "", and needsSync is set to true to mark the value for later upload.
     * The timestamp is the current UTC time in ISO-8601 form with milliseconds.
     */
    internal fun updateCustomFieldAndUpdateDb(isChecked: Boolean) {
        if (isChecked) {
            customField!!.fleet_data = "" + isChecked
        } else {
            customField!!.fleet_data = ""
            customField!!.data = ""
            customField!!.updatedValue = ""
        }
        customField!!.needsUpdate = false
        customField!!.needsSync = true
        customField!!.updatedTimestamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        // lastData keeps "false" here even though the stored values are cleared to "".
        lastData = java.lang.Boolean.toString(isChecked)
        tvRequired.visibility = if (!task!!.isShowRequired(customField, isEditTask))
            View.GONE
        else
            View.VISIBLE
        RealmOperations.updateRealmDatabase(activity!!, task)
    }

    /**
     * Returns null until render has run.
     */
    override fun getStatus(): Constants.ActionEvent? {
        return event
    }

    override fun onClick(view: View) {
        // The image tag holds the current check state
        var isChecked: Boolean
        // If the tag is the check icon, the box becomes unchecked and isChecked is false; any
        // other tag, including one that was never set, becomes checked.
        if (vCheckbox.tag == R.drawable.custom_field_check_icon) {
            vCheckbox.tag = R.drawable.custom_field_uncheck_icon
            vCheckbox.setImageResource(R.drawable.custom_field_uncheck_icon)
            isChecked = false
        } else {
            vCheckbox.tag = R.drawable.custom_field_check_icon
            vCheckbox.setImageResource(R.drawable.custom_field_check_icon)
            isChecked = true
        }
        customField!!.needsUpdate = lastData == "" + isChecked
        customField!!.updatedValue = "" + isChecked
        performSaveAction(isChecked)
    }

    /**
     * Only swaps the reference; the drawn state and lastData are not refreshed.
     */
    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    override fun getItemView(): View {
        return view
    }

    /**
     * Returns this wrapper object, while getItemView returns the inflated layout.
     */
    override fun getView(): Any {
        return this
    }
}
