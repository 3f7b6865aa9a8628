/*
 * Renders one custom field as either a dropdown or a checkbox and, based on its current value,
 * fills a container with that value's nested custom fields. render() picks dropdown mode when the
 * field has a dropdown list, otherwise checkbox mode, then restores the stored value and flags
 * empty mandatory fields. User changes come in through onItemSelected or the checkbox click
 * listener and go to a save method. That method either writes to the field in memory (edit
 * screen), saves locally to Realm, or sends an update request and rolls back the UI on failure.
 * After each change the child fields are rebuilt through setView, which can create further
 * conditional views; lastPosition, lastData and event carry state between these steps.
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
import com.obvalin.appdata.Constants.ActionEvent
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.ChildItem
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils

/**
 * Acts both as the field's CustomField.Listener and as the spinner's selection listener, so the
 * field and the spinner call back into this one instance.
 */
class CustomFieldConditionalView(private val customViewListener: CustomViewListener) : CustomField.Listener, AdapterView.OnItemSelectedListener {
    private var customField: CustomField? = null
    private val TAG = CustomFieldConditionalView::class.java.simpleName
    private var activity: Activity? = null
    /**
     * Read once at construction; every save, lock check and required-marker check in this class
     * uses this same task.
     */
    private val task: Task = customViewListener.getCurrentTask()
    /**
     * True only when the listener is an EditTaskActivity; then changes are only written to the
     * in-memory field and the spinner is hidden.
     */
    private var isEditTask: Boolean = false
    /**
     * Spinner index of the confirmed choice: 0 is the prompt, and index i + 1 maps to dropdown[i].
     */
    private var lastPosition = 0
    /**
     * Checkbox value last confirmed, as "true" or "false"; local saves compare the new value with
     * it to decide needsSync.
     */
    private var lastData: String? = null
    private val view: View
    private var vConditionalDropDownProgress: ProgressBar
    private var vConditionalCheckboxProgress: ProgressBar
    private val imgLock: ImageView
    private val tvConditionalDropDownLabel: TextView
    private val tvConditionalCheckBoxLabel: TextView
    private val spnCustomFieldValues: Spinner
    private val rlDropDownParent: RelativeLayout
    private val llDropDown: LinearLayout
    private val tvDropDownValue: TextView
    private val tvConditionalDropdownRequired: TextView
    private val tvConditionalCheckboxRequired: TextView
    private val vDownArrow: View
    private val llConditionalFields: LinearLayout
    private val rlConditionalCheckboxParent: RelativeLayout
    private var ivConditionalCheckbox: ImageView
    private val rlConditionalCustomFieldHeader: RelativeLayout
    /**
     * Null until the first save; UPDATING while a request is pending, then SUCCESSFUL or FAILED,
     * as reported by getStatus().
     */
    private var event: ActionEvent? = null

    init {
        // activity stays null unless the listener is an Activity; it serves as the context for
        // inflation, strings, location and requests.
        if (customViewListener is Activity) {
            activity = customViewListener
        }
        if (customViewListener is EditTaskActivity) {
            isEditTask = true
        }
        view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_template, null)
        vConditionalDropDownProgress = view.findViewById(R.id.vDropDownProgress)
        vConditionalCheckboxProgress = view.findViewById(R.id.vConditionalCheckboxProgress)
        imgLock = view.findViewById(R.id.imgLock)
        tvConditionalDropDownLabel = view.findViewById(R.id.tvConditionalDropDownLabel)
        tvConditionalCheckBoxLabel = view.findViewById(R.id.tvConditionalCheckBoxLabel)
        spnCustomFieldValues = view.findViewById(R.id.spnCustomFieldValues)
        rlDropDownParent = view.findViewById(R.id.rlDropDownParent)
        // Clicks anywhere on the row open the spinner's popup.
        rlDropDownParent.setOnClickListener { spnCustomFieldValues.performClick() }
        llDropDown = view.findViewById(R.id.llDropDown)
        tvDropDownValue = view.findViewById(R.id.tvDropDownValue)
        tvConditionalDropdownRequired = view.findViewById(R.id.tvConditionalDropDownRequired)
        tvConditionalCheckboxRequired = view.findViewById(R.id.tvConditionalCheckBoxRequired)
        vDownArrow = view.findViewById(R.id.vDownArrow)
        llConditionalFields = view.findViewById(R.id.llConditionalFields)
        rlConditionalCheckboxParent = view.findViewById(R.id.rlConditionalCheckboxParent)
        ivConditionalCheckbox = view.findViewById(R.id.ivConditionalCheckbox)
        rlConditionalCustomFieldHeader = view.findViewById(R.id.rlConditionalCustomFieldHeader)

    }

    /**
     * Binds the field and sets up the controls for the field's mode. It returns the single
     * inflated view, so calling it again reuses and changes the same view.
     */
    override fun render(customField: CustomField): View {
        this.customField = customField
        // The conditional level is only set outside the edit screen.
        if (!isEditTask) {
            customField.setConditionalLevel()
        }
        customField.setListener(this)
        // A stored fleet_data containing a comma is reset to empty, so the field starts with no
        // stored choice.
        if (this.customField?.fleet_data != null) {
            if (this.customField?.fleet_data!!.contains(",")) {
                customField.fleet_data = ""
            }
        }
        // A locked field disables both rows, shows the lock icon and hides the dropdown container.
        val isLocked = !task.isEditable(this.customField, isEditTask)
        rlDropDownParent.isEnabled = !isLocked
        rlConditionalCheckboxParent.isEnabled = !isLocked
        imgLock.visibility = if (isLocked) View.VISIBLE else View.GONE
        llDropDown.visibility = if (isLocked) View.GONE else View.VISIBLE
        // The same comma rule applies to the combined value: for example, "Red, Blue" becomes ""
        // and the prompt is shown.
        var dataValue = Utils.assign(customField.fleet_data, customField.data)
        if (dataValue.contains(",")) {
            dataValue = ""
        }
        tvConditionalDropDownLabel.text = this.customField?.getLabelName(activity)
        tvConditionalCheckBoxLabel.text = this.customField?.getLabelName(activity)

        // A non-null dropdown list selects dropdown mode; any other field is treated as a
        // checkbox.
        if (this.customField?.dropdown != null) {
            val count = customField.dropdown?.size ?: 0
            // Holds the prompt plus one entry per option. For example, 3 options give [prompt, o1,
            // o2, o3]. The stored value is matched after trimming and ignoring case, so " red "
            // selects "Red" at index 1. If values repeat, the last match wins.
            val items = arrayOfNulls<String>(count + 1)
            items[0] = Restring.getString(activity, R.string.select_text)
            if (count > 0) {
                for (i in 0 until count) {
                    items[i+1] = this.customField?.dropdown?.get(i)?.value
                    if (dataValue.trim { it <= ' ' }.equals(this.customField?.dropdown?.get(i)?.value?.trim { it <= ' ' }, true)) {
                        lastPosition = i + 1
                    }
                }
            }
            // An empty mandatory field is flagged as needing an update, with an empty pending
            // value.
            if (dataValue.equals("", true)) {
                if (customField.isMandatory) {
                    customField.setNeedsUpdate(true)
                    customField.setUpdatedValue("")
                }
            }
            tvDropDownValue.text = if (dataValue.equals("", true)) {
                Restring.getString(activity, R.string.select_text)
            } else {
                dataValue
            }
            // Child fields are built only when a value is present; with no value, the container
            // keeps whatever it already holds.
            if(dataValue.isNotEmpty()){
                setDropDownChildAdapter(dataValue)
            }

            val spinnerArrayAdapter = ArrayAdapter<String?>(activity!!, R.layout.layout_custom_field_drop_down_list_item, items)

            // On the edit screen the spinner is hidden and gets no adapter, so no selection events
            // arrive there.
            if (isEditTask) {
                llDropDown.visibility = View.GONE
                spnCustomFieldValues.visibility = View.GONE
            } else {
                spnCustomFieldValues.adapter = spinnerArrayAdapter
                // The selection is set before the listener is attached. If the spinner later
                // reports this initial selection, onItemSelected sees that it equals lastPosition
                // and only refreshes the label.
                spnCustomFieldValues.setSelection(lastPosition)
                spnCustomFieldValues.visibility = View.VISIBLE
                spnCustomFieldValues.onItemSelectedListener = this
            }
        } else {
            // Checkbox mode hides the dropdown header and row and shows the checkbox row.
            rlConditionalCustomFieldHeader.visibility = View.GONE
            rlConditionalCheckboxParent.visibility = View.VISIBLE
            rlDropDownParent.visibility = View.GONE
            if (dataValue.equals("", true)) {
                if (customField.isMandatory) {
                    customField.setNeedsUpdate(true)
                    customField.updatedValue = ""
                }
            }
            // Only "true", in any case, counts as checked. Any other value, including null, is
            // shown unchecked and written back as "false" to fleet_data, data and updatedValue.
            lastData = Utils.assign(customField.fleet_data, customField.data)
            if (lastData.equals("true",true)) {
                ivConditionalCheckbox.setImageResource(R.drawable.custom_field_check_icon)
                // The tag mirrors the drawable, so the click handler and the failure path can read
                // the current state from it.
                ivConditionalCheckbox.tag = R.drawable.custom_field_check_icon
                setCheckBoxChildAdapter("true")
            } else {
                setCheckBoxChildAdapter("false")
                ivConditionalCheckbox.setImageResource(R.drawable.custom_field_uncheck_icon)
                ivConditionalCheckbox.tag = R.drawable.custom_field_uncheck_icon
                customField.fleet_data = "false"
                customField.data = "false"
                customField.updatedValue = "false"
            }
            if (!isEditTask) {
                // Toggles the icon first, then saves, then rebuilds the children for the new state
                // before the save result is known.
                rlConditionalCheckboxParent.setOnClickListener {
                    var isChecked = false
                    if (ivConditionalCheckbox.tag == R.drawable.custom_field_check_icon) {
                        ivConditionalCheckbox.tag = R.drawable.custom_field_uncheck_icon
                        ivConditionalCheckbox.setImageResource(R.drawable.custom_field_uncheck_icon)
                        isChecked = false
                    } else {
                        ivConditionalCheckbox.tag = R.drawable.custom_field_check_icon
                        ivConditionalCheckbox.setImageResource(R.drawable.custom_field_check_icon)
                        isChecked = true
                    }
                    this.customField?.setNeedsUpdate(lastData == "" + isChecked)
                    this.customField?.updatedValue = "" + isChecked
                    performSaveActionForCheckbox(isChecked)
                    setCheckBoxChildAdapter( if (isChecked) "true" else "false")
                }
            }
        }
        // Required markers are recomputed from the task each time the field is rendered.
        tvConditionalDropdownRequired.visibility = if (task.isShowRequired(this.customField, isEditTask)) View.VISIBLE else View.GONE
        tvConditionalCheckboxRequired.visibility = if (task.isShowRequired(this.customField, isEditTask)) View.VISIBLE else View.GONE
        return view
    }

    override fun getItemView(): View {
        return view
    }

    /**
     * Picks one of three paths. On the edit screen it writes the value in memory. When the task
     * needs caching it saves locally. Otherwise it sends a request and shows a progress spinner
     * until the reply arrives.
     */
    private fun performSaveActionForDropDown(data: String?, position: Int) {
        if (isEditTask) {
            customField?.fleet_data = data
            customField?.data = data
            customField?.updatedValue = data
            // needsUpdate is true when the value is empty; a null value gives false.
            customField?.setNeedsUpdate(data?.isEmpty() ?: false)
            vConditionalDropDownProgress.visibility = View.GONE
            vDownArrow.visibility = View.VISIBLE
            rlDropDownParent.isEnabled = true
        } else if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            updateCfAndDb(data)
        } else {
            vDownArrow.visibility = View.GONE
            vConditionalDropDownProgress.visibility = View.VISIBLE
            rlDropDownParent.isEnabled = false
            // Captured before onItemSelected overwrites lastPosition, so the failure path can roll
            // back to the choice held before this save.
            val previousPosition = lastPosition
            event = ActionEvent.UPDATING
            val builder = CommonParamJson.Builder()
            // The field builds its own parameters for its level with the new value; the common
            // keys are added after that.
            val paramsBuilder = customField!!.getParamsAccordingToLevel(builder, data)
            paramsBuilder
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("job_id", task.job_id)
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
            val call = RestClient.getApiInterface(activity)!!.updateCustomFields(paramsBuilder.build().getMap())
            call!!.enqueue(object : ResponseResolver<CommonResponse?>(activity, false, true) {
                override fun success(commonResponse: CommonResponse?) {
                    event = ActionEvent.SUCCESSFUL
                    customField?.fleet_data = data
                    customField?.data = data
                    customField?.updatedValue = data
                    customField?.needsUpdate  = data?.isEmpty() == true
                    vConditionalDropDownProgress.visibility = View.GONE
                    vDownArrow.visibility = View.VISIBLE
                    rlDropDownParent.isEnabled = true
                    // Confirms the new position, which onItemSelected has already set.
                    lastPosition = position
                    // Persists the changed task only if it is already stored.
                    RealmOperations.updateTaskIfExist(activity, task)
                    tvConditionalDropdownRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
                    tvConditionalCheckboxRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
                    setDropDownChildAdapter(data)
                }

                override fun failure(error: APIError<*>) {
                    event = ActionEvent.FAILED
                    // If the caching check accepts the error's status code, the change is saved
                    // locally instead and reported as SUCCESSFUL.
                    if (AppManager.getInstance().isCachingRequiredForTask(activity, error.getStatusCode())) {
                        updateCfAndDb(data)
                        event = ActionEvent.SUCCESSFUL
                    } else {
                        // Restores the label to the last confirmed choice; with position 0 it
                        // shows the prompt.
                        // lastPosition and the spinner selection are reset to the position held
                        // before this save.
                        val value = if (previousPosition != 0) customField!!.dropdown?.get(previousPosition - 1)?.value else Restring.getString(activity, R.string.select_text)
                        tvDropDownValue.text = value
                        lastPosition = previousPosition
                        spnCustomFieldValues.setSelection(previousPosition)
                    }
                    vConditionalDropDownProgress.visibility = View.GONE
                    vDownArrow.visibility = View.VISIBLE
                    rlDropDownParent.isEnabled = true
                    // If the error body says the job was removed, the listener is told the task
                    // was deleted; this also happens after a local save.
                    val responseResolver = error.toResponseModel(UniversalPojo::class.java)
                    if (responseResolver != null && activity != null) {
                        if (responseResolver.isJobRemoved) {
                            customViewListener.onTaskDeleted(error.message)
                        }
                    }
                }
            })
        }
    }

    /**
     * Follows the same three paths as the dropdown save, but for "true" or "false". On the edit
     * screen it also updates lastData directly.
     */
    private fun performSaveActionForCheckbox(isChecked: Boolean) {
        val  booleanValue = "" + isChecked
        if (isEditTask) {
            customField?.fleet_data = booleanValue
            customField?.data = booleanValue
            customField?.updatedValue = booleanValue
            customField?.setNeedsUpdate(false)
            lastData = booleanValue
        } else if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            updateCustomFieldAndUpdateDb(isChecked)
        } else {
            // Both rows stay disabled while the request is pending, so the value cannot change
            // again before the reply; the progress bar replaces the icon.
            enableControls(false)
            vConditionalCheckboxProgress.visibility = View.VISIBLE
            ivConditionalCheckbox.visibility = View.GONE
            event = ActionEvent.UPDATING
            val builder = CommonParamJson.Builder()
            val paramsBuilder = customField!!.getParamsAccordingToLevel(builder, "" + isChecked)
            paramsBuilder
                    .add("access_token", Dependencies.getAccessToken(activity))
                    .add("job_id", task.job_id)
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
            val call = RestClient.getApiInterface(activity)!!.updateCustomFields(paramsBuilder.build().getMap())
            call!!.enqueue(object : ResponseResolver<CommonResponse?>(activity, false, true) {
                override fun success(commonResponse: CommonResponse?) {
                    event = ActionEvent.SUCCESSFUL
                    customField?.fleet_data = booleanValue
                    customField?.data = booleanValue
                    customField?.updatedValue = booleanValue
                    customField?.setNeedsUpdate(false)
                    vConditionalCheckboxProgress.visibility = View.GONE
                    ivConditionalCheckbox.visibility = View.VISIBLE
                    lastData = booleanValue
                    enableControls(true)
                    tvConditionalCheckboxRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
                    RealmOperations.updateTaskIfExist(activity, task)
                    // Children are rebuilt from the confirmed value.
                    setCheckBoxChildAdapter(lastData)
                }

                override fun failure(error: APIError<*>) {
                    enableControls(true)
                    if (AppManager.getInstance().isCachingRequiredForTask(activity, error.getStatusCode())) {
                        event = ActionEvent.SUCCESSFUL
                        updateCustomFieldAndUpdateDb(isChecked)
                    } else {
                        event = ActionEvent.FAILED
                        // Reverts the icon to the state before the click. For example, a failed
                        // check to true shows unchecked again and sets updatedValue to "false",
                        // while fleet_data, data and lastData keep their old values.
                        if (ivConditionalCheckbox.tag == R.drawable.custom_field_check_icon) {
                            ivConditionalCheckbox.tag = R.drawable.custom_field_uncheck_icon
                            ivConditionalCheckbox.setImageResource(R.drawable.custom_field_uncheck_icon)
                        } else {
                            ivConditionalCheckbox.tag = R.drawable.custom_field_check_icon
                            ivConditionalCheckbox.setImageResource(R.drawable.custom_field_check_icon)
                        }

                        customField?.updatedValue = "" + !isChecked
                    }
                    vConditionalCheckboxProgress.visibility = View.GONE
                    ivConditionalCheckbox.visibility = View.VISIBLE
                    val responseResolver = error.toResponseModel(UniversalPojo::class.java)
                    if (responseResolver != null && activity != null) {
                        if (responseResolver.isJobRemoved) {
                            customViewListener.onTaskDeleted(error.message)
                        }
                    }
                }
            })
        }
    }

    /**
     * Returns true whenever the field has child items, whether or not one matches. The matching
     * item is found by case-insensitive value, with the last match winning; if none matches, the
     * container is emptied.
     */
    private fun setDropDownChildAdapter(dataValue: String?): Boolean {
        if(Utils.hasData(this.customField?.childItemList)) {
            var selectedChildItem: ChildItem? = null
            customField?.childItemList?.forEach {
                if (it.value.equals(dataValue, true)) {
                    selectedChildItem = it
                }
            }
            if (selectedChildItem != null) {
                setView(selectedChildItem?.items, customField?.label, dataValue)
            } else {
                llConditionalFields.removeAllViews()
            }
            return true
        }
        return false
    }

    /**
     * Chooses the child fields for "true" or "false", using only the first two child items.
     */
    private fun setCheckBoxChildAdapter(isChecked: String?) {
        if(Utils.hasData(this.customField?.childItemList)) {
            // A checkbox expects childItemList to hold the checked and unchecked branches. If
            // entry 0 does not match the state, entry 1 is used; a list with one item shows no
            // child fields for the other state.
            if (customField?.childItemList?.get(0)?.value.equals(isChecked,true)) {
                setView(customField?.childItemList?.get(0)?.items, customField?.label, isChecked)
            } else if (customField!!.childItemList.size > 1) {
                setView(customField?.childItemList?.get(1)?.items, customField?.label, isChecked)
            } else llConditionalFields.removeAllViews()
        }
    }

    /**
     * Saves a dropdown value locally and writes the task to Realm. needsSync compares the value
     * with lastData, which only checkbox paths set. For example, "Red" against a null lastData
     * gives true.
     */
    private fun updateCfAndDb(_data: String?) {
        customField?.fleet_data = _data
        customField?.data = _data
        customField?.updatedValue = _data
        customField?.setNeedsUpdate(false)
        customField?.setNeedsSync(_data != lastData)
        // UTC timestamp with milliseconds in ISO 8601 form, recorded with the local change.
        customField?.updatedTimestamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        RealmOperations.updateRealmDatabase(activity, task)
        tvConditionalDropdownRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        tvConditionalCheckboxRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        // Child fields are rebuilt for the saved value; this happens on both the caching path and
        // the failure-cached path.
        setDropDownChildAdapter(_data)
    }

    /**
     * Lets the caller check whether this field's last save is pending, succeeded or failed.
     */
    override fun getStatus(): ActionEvent? {
        return event
    }

    /**
     * Returns this object rather than the Android view; getItemView() returns the view.
     */
    override fun getView(): Any {
        return this
    }

    /**
     * Only swaps the bound field reference; nothing is re-rendered, and the next save or rebuild
     * uses the new field.
     */
    override fun reflect(customField: CustomField?) {
        this.customField = customField
    }

    /**
     * Position 0 is the prompt and is ignored entirely, so lastPosition keeps its previous value.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (position == 0) return
        val currentValue: String?
        currentValue = customField?.dropdown?.get(position - 1)?.value
        // Reselecting the confirmed entry, including the spinner's initial report, only refreshes
        // the label and sends no save.
        if (position == lastPosition) {
            tvDropDownValue.text = currentValue
        } else {
            val data = customField!!.dropdown?.get(position - 1)?.value
            performSaveActionForDropDown(data, position)
            // Children and the label change right away, before the save replies; on failure only
            // the label and selection are restored.
            setDropDownChildAdapter(currentValue)
            tvDropDownValue.text = customField?.dropdown?.get(position - 1)?.value
        }
        // This runs before any save finishes; a failed save restores the previous position, so
        // reselecting the rejected entry sends a new request.
        lastPosition = position
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * Clears the container and adds one new view per child field. Each child first gets this
     * field's label and the chosen value through setConditionalValues, and only children with
     * isShow true are rendered. Conditional children create new instances of this class, so
     * nesting can be several levels deep.
     */
    private fun setView(customFields: ArrayList<CustomField?>?, customFieldLabel: String?, childLabel: String?) {
        llConditionalFields.removeAllViews()
        for (customField in customFields!!) {
            customField?.setConditionalValues(this.customField, customFieldLabel, childLabel)
            if(customField?.isShow == true) {
                var childView: View? = null
                when (customField.data_type) {
                    "Number", "Telephone", "URL", "Text", "Email", "Barcode" ->
                        childView = CustomFieldTextView(customViewListener).render(customField)
                    "Checkbox" ->
                        childView = CustomFieldCheckBox(customViewListener).render(customField)
                    "Dropdown" ->
                        childView = CustomFieldDropDownView(customViewListener).render(customField)
                    "Audio" ->
                        childView = CustomFieldAudioView(customViewListener).render(customField)
                    "Image" ->
                        childView = CustomFieldImageView(customViewListener).render(customField)
                    "Document" ->
                        childView = CustomFieldDocumentView(customViewListener).render(customField)
                    "Conditional-Dropdown", "Conditional-Checkbox" ->
                        childView = CustomFieldConditionalView(customViewListener).render(customField)
                    "BarcodeVerification" ->
                        childView = CustomFieldVerifyBarcodeView(customViewListener).render(customField)
                    "Date", "Date-Future", "Date-Past", "Date-Today", "Datetime-Future", "Datetime-Past", "Date-Time" ->
                        childView = CustomFieldCalendarView(customViewListener).render(customField)
                    else -> {
                        // Unrecognised types are marked as not required and get no view.
                        customField?.setRequired("0")
                    }
                }
                childView ?.let {llConditionalFields.addView(it)}
            }
        }
    }

    /**
     * Saves a checkbox value locally. needsSync is computed before lastData is updated: for
     * example, lastData "false" and a new true gives needsSync true, then lastData becomes "true".
     */
    private fun updateCustomFieldAndUpdateDb(isChecked: Boolean) {
        val _data = "" + isChecked
        customField?.fleet_data = _data
        customField?.data = _data
        customField?.updatedValue = _data
        customField?.setNeedsUpdate(false)
        customField?.setNeedsSync(_data != lastData)
        customField?.updatedTimestamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        lastData = "" + isChecked
        tvConditionalCheckboxRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        RealmOperations.updateRealmDatabase(activity, task)
        setCheckBoxChildAdapter("" + isChecked)

    }
    /**
     * Used to lock both rows during a checkbox request and unlock them when the reply arrives.
     */
    private fun enableControls(isEnabled: Boolean){
        rlConditionalCheckboxParent.isEnabled = isEnabled
        rlDropDownParent.isEnabled = isEnabled
    }
}
