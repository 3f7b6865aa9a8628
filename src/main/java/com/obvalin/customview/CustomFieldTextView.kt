/*
 * Shows one text-like custom field of a task (plain text, number, telephone, URL, email or
 * barcode), lets the user edit it, checks the value against its data type and commits it. The flow
 * has three stages. First, render binds a CustomField, loads its stored value into lastData and
 * wires the listeners. Next, the TextWatcher callbacks copy each keystroke into the model. Last,
 * the edit/save control goes through resolveEditSaveAction to performSaveAction. That save only
 * updates the model on the edit-task screen, writes to the local database when caching applies, or
 * otherwise calls updateCustomFields and updates on the response. render must run first, because
 * most methods dereference customField with !!.
 */
package com.obvalin.customview

import android.app.Activity
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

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
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

import java.lang.reflect.Field

/**
 * The listener supplies the current task and, when it is an Activity, also serves as the context
 * for inflation, strings and keyboard handling.
 */
class CustomFieldTextView(private val customViewListener: CustomViewListener) : TextWatcher, CustomField.Listener {
    private val view: View
    private val imgLock: ImageView
    /**
     * Null until render or reflect assigns it.
     */
    var customField: CustomField? = null
    private val rlEdit: RelativeLayout
    private val llEditSave: LinearLayout
    private val vEdit: View
    private val vSave: View
    private val vProgress: ProgressBar
    private val tvCustomFieldLabel: TextView
    private val tvRequired: TextView
    private val tvCustomFieldValue: TextView
    private val etCustomFieldValue: EditText
    private val vCustomFieldIcon: ImageView
    /**
     * Chooses the icon, input type, tap action, edit behaviour and validation; it is read from
     * customField.data_type in render.
     */
    private var dataType: String? = null
    /**
     * Stays null when the listener is not an Activity, yet the database updates in the save paths
     * dereference it with !!.
     */
    private var activity: Activity? = null
    /**
     * Last committed value. Typed text is compared against it to set needsUpdate and to skip a
     * save when nothing changed.
     */
    var lastData: String? = null
    /**
     * Status returned by getStatus. It is NONE for an empty editable field and SUCCESSFUL once a
     * value is committed or the field is locked. It is UPDATING while a request runs and FAILED
     * after a request fails, unless the failure is cached.
     */
    var event: Constants.ActionEvent? = null
    /**
     * True when hosted by EditTaskActivity; saves then change only the in-memory field, with no
     * network call or database write.
     */
    private val isEditTask: Boolean
    private val task: Task?

    override fun getView(): Any = this

    init {
        if (customViewListener is Activity) {
            activity = customViewListener
        }
        task = customViewListener.currentTask
        // Inflated once, with no parent, and returned by both render and getItemView, so each
        // render rebinds this same view.
        view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_text, null)
        isEditTask = customViewListener is EditTaskActivity
        imgLock = view.findViewById(R.id.imgLock)
        rlEdit = view.findViewById(R.id.rlEdit)
        llEditSave = view.findViewById(R.id.llEditSave)
        vEdit = view.findViewById(R.id.vEdit)
        vSave = view.findViewById(R.id.vSave)
        vProgress = view.findViewById(R.id.vProgress)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        tvRequired = view.findViewById(R.id.tvRequired)
        tvCustomFieldValue = view.findViewById(R.id.tvCustomFieldValue)
        etCustomFieldValue = view.findViewById(R.id.etCustomFieldValue)
        vCustomFieldIcon = view.findViewById(R.id.vCustomFieldsIcon)
        // The hint set here is replaced in render by one built from the data type.
        setStrings()
    }

    private fun setStrings() {
        etCustomFieldValue!!.hint = Restring.getString(activity, R.string.add_text_here_text)
    }

    override fun render(instance: CustomField): View {
        customField = instance
        instance.setListener(this)
        tvCustomFieldLabel.text = instance.getLabelName(activity)
        // Drop any text watchers left on the field from a previous render
        try {
            val searchViews: Field
            searchViews = TextView::class.java.getDeclaredField("mListeners")
            searchViews.isAccessible = true
            searchViews.set(etCustomFieldValue, null)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        dataType = Utils.assign(customField!!.data_type, "", "text")
        // For example, dataType "Number" gives the add_text string, then " Number ", then the
        // here_text string; Barcode replaces this with the manual-entry hint.
        var hint = Restring.getString(activity, R.string.add_text) + " " + dataType + " " + Restring.getString(activity, R.string.here_text)
        if (dataType == "Barcode") {
            hint = Restring.getString(activity, R.string.enter_manually_here)
        }
        lastData = Utils.assign(
                Utils.assign(customField!!.fleet_data, customField!!.data),
                customField!!.updatedValue
        )
        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        // setText runs before addTextChangedListener below, so loading the stored value does
        // not fire onTextChanged and does not mark the field as needing an update.
        etCustomFieldValue!!.setText(lastData)
        // Writes the loaded value back as updatedValue so the model matches what the field shows
        // before any edit.
        customField!!.updatedValue = lastData
        etCustomFieldValue!!.hint = hint
        tvCustomFieldValue!!.hint = hint

        Utils.adjustCursor(etCustomFieldValue)
        Utils.bindFocusChangeListener(etCustomFieldValue)

        // Only these five types change the icon; Number, Telephone and Email also change the
        // keyboard, and any other type keeps the layout defaults.
        if (dataType != null) {
            when (dataType) {
                "Number" -> {
                    etCustomFieldValue.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_display_number)
                }
                "Telephone" -> {
                    vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_call_icon)
                    etCustomFieldValue.inputType = InputType.TYPE_CLASS_PHONE
                }
                "URL" -> vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_url_icon)
                "Email" -> {
                    vCustomFieldIcon.setBackgroundResource(R.drawable.custom_field_email_icon)
                    etCustomFieldValue!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                }
                "Barcode" -> vCustomFieldIcon.setBackgroundResource(R.drawable.scanner)
            }
        }

        // The read-only text acts as a link: a tap dials, opens the browser or opens the email app
        // with lastData. An empty value does nothing, and any exception is only printed.
        tvCustomFieldValue!!.setOnClickListener {
            try {
                if (lastData!!.isEmpty()) return@setOnClickListener
                if (dataType != null) {
                    when (dataType) {
                        "Telephone" -> Utils.openCallDialer(activity, lastData)
                        "URL" -> Utils.redirectUserToUrl(activity, lastData)
                        "Email" -> Utils.openEmailApp(activity, "", lastData!!, "")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        llEditSave.setOnClickListener { resolveEditSaveAction() }

        val editable = task.isEditable(customField, isEditTask)
        // Starts in display mode. For Telephone, URL and Email the value is copied into the
        // read-only TextView; other types keep the EditText visible but disabled.
        enableControls(false)

        // A locked field counts as complete, so it reports SUCCESSFUL even when empty and shows
        // "-" in place of a blank value. The watcher is not attached yet, so this "-" never
        // reaches the model.
        if (!editable) {
            event = Constants.ActionEvent.SUCCESSFUL
            imgLock.visibility = View.VISIBLE
            llEditSave.visibility = View.GONE
            if (lastData!!.trim { it <= ' ' }.isEmpty()) {
                etCustomFieldValue.setText("-")
                tvCustomFieldValue.hint = "-"
            }
        } else {
            imgLock.visibility = View.GONE
            // The check is not trimmed: "" gives NONE, while "  " or "abc" gives SUCCESSFUL.
            event = if (lastData!!.isEmpty()) Constants.ActionEvent.NONE else Constants.ActionEvent.SUCCESSFUL
        }


        // Attached only after every programmatic setText above, so later user edits and addBarcode
        // are the only things that fire it.
        etCustomFieldValue.addTextChangedListener(this)

        if (task.isEditable(customField, isEditTask)) {
            rlEdit.isEnabled = true
            rlEdit.setOnClickListener {
                Log.i("Click", "Click")
                resolveEditSaveAction()
            }
        } else {
            rlEdit.isEnabled = false
        }


        // Assigning onFocusChangeListener replaces any single focus listener set earlier on this
        // EditText.
        etCustomFieldValue.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                Utils.hideSoftKeyboard(activity, etCustomFieldValue)
            }
        }
        return view
    }

    override fun beforeTextChanged(userInput: CharSequence, start: Int, count: Int, after: Int) {

    }

    /**
     * Every keystroke shows the save control and mirrors the text into fleet_data, data and
     * updatedValue even if the user never saves. Whitespace-only input is stored as "", and
     * needsUpdate is true whenever the result differs from lastData.
     */
    override fun onTextChanged(userInput: CharSequence, start: Int, before: Int, count: Int) {
        vSave.visibility = View.VISIBLE
        val newData = if (userInput.toString().trim { it <= ' ' }.equals("", ignoreCase = true)) "" else userInput.toString()
        customField!!.needsUpdate = newData != lastData
        customField!!.fleet_data = newData
        customField!!.data = newData
        customField!!.updatedValue = newData
    }

    override fun afterTextChanged(s: Editable) {
        // Stamps the model with the current UTC time after each change.
        customField!!.updatedTimestamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }

    /**
     * Ignores taps while a request is in flight (progress visible). If the save control is showing
     * it saves; otherwise it enters edit mode.
     */
    private fun resolveEditSaveAction() {
        if (vProgress.visibility == View.VISIBLE) return
        if (vSave.visibility == View.VISIBLE) {
            performSaveAction()
        } else {
            enableControls(true)
            if (dataType != null) {
                when (dataType) {
                    "Telephone", "URL", "Email" -> {

                        etCustomFieldValue.visibility = View.VISIBLE
                        tvCustomFieldValue.visibility = View.GONE
                    }

                    "Barcode" -> {
                        // A barcode field opens the scanner popup with request code 525 and
                        // disables typing. Input then returns through addBarcode or
                        // addBarcodeManually.
                        customViewListener.setBarcodeRequestCode(525)
                        customViewListener.setCustomFieldPosition(customField!!)
                        customViewListener.scanBarcodePopup(Restring.getString(activity, R.string.add_barcode))
                        etCustomFieldValue.isEnabled = false
                    }
                }
            }
        }
    }

    /**
     * Switches the row between edit mode (EditText enabled and focused, cursor at the end, save
     * shown, keyboard up) and display mode; both hide the progress bar.
     */
    fun enableControls(isEnabled: Boolean) {
        etCustomFieldValue!!.isEnabled = isEnabled
        vProgress.visibility = View.GONE

        if (isEnabled) {
            etCustomFieldValue.visibility = View.VISIBLE
            etCustomFieldValue!!.requestFocus()
            etCustomFieldValue.setSelection(etCustomFieldValue!!.text.length)
            vEdit.visibility = View.GONE
            vSave.visibility = View.VISIBLE
            rlEdit.visibility = View.GONE

            Utils.showSoftKeyboard(activity, etCustomFieldValue)
        } else {
            // In display mode the link-type fields show their value as tappable text. Their edit
            // area is offered only when the text is empty, so a filled link opens on tap instead
            // of entering edit mode.
            if (dataType != null && (dataType == "Telephone" || dataType == "URL" || dataType == "Email")) {
                etCustomFieldValue.visibility = View.GONE
                tvCustomFieldValue.text = etCustomFieldValue.text.toString()
                tvCustomFieldValue.visibility = View.VISIBLE

                if (task!!.isEditable(customField, isEditTask) && etCustomFieldValue.text.toString().isEmpty()) {
                    rlEdit.visibility = View.VISIBLE
                }
            } else {
                if (task!!.isEditable(customField, isEditTask)) {
                    rlEdit.visibility = View.VISIBLE
                }
            }
            vSave.visibility = View.GONE
            vEdit.visibility = View.VISIBLE
            Utils.hideSoftKeyboard(activity, etCustomFieldValue!!)
        }
    }

    private fun performSaveAction() {
        val newData = Utils.get(etCustomFieldValue)
        // An unchanged value just leaves edit mode, with no validation or request.
        if (newData == lastData) {
            enableControls(false)
            return
        }
        // An invalid value keeps the row in edit mode; isValid has already shown the message.
        if (!isValid(newData)) return

        if (isEditTask) {
            lastData = newData
            customField!!.fleet_data = newData
            customField!!.data = newData
            customField!!.needsUpdate = false
            enableControls(false)
            return
        }

        // Caching Part
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            updateCustomFieldAndDb(newData)
            return
        }

        // Showing the progress bar here makes resolveEditSaveAction ignore taps until the response
        // arrives.
        vSave.visibility = View.GONE
        vProgress.visibility = View.VISIBLE
        etCustomFieldValue!!.isEnabled = false
        event = Constants.ActionEvent.UPDATING

        // The field builds its own level-specific parameters, and the shared token, job id and
        // current coordinates are added to them.
        val jsonParams = customField!!.getParamsAccordingToLevel(CommonParamJson.Builder(), newData)
        jsonParams
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", task!!.job_id)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))

        val call = RestClient.getApiInterface(activity).updateCustomFields(jsonParams.build().map)
        call.enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
            // On success the committed value, flags and required marker are updated before the
            // task is written back to the local database.
            override fun success(commonResponse: CommonResponse) {
                event = Constants.ActionEvent.SUCCESSFUL
                lastData = newData
                customField!!.fleet_data = newData
                customField!!.data = newData
                customField!!.needsUpdate = false
                customField!!.needsSync = false
                tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
                enableControls(false)
                RealmOperations.updateTaskIfExist(activity!!, task)
            }

            override fun failure(apiError: APIError<*>) {
                event = Constants.ActionEvent.FAILED
                enableControls(false)
                // For status codes where caching applies, a failed request still commits the value
                // locally and reports SUCCESSFUL. A response flagging the job as removed notifies
                // the listener through onTaskDeleted.
                if (AppManager.getInstance().isCachingRequiredForTask(activity, apiError.statusCode)) {
                    event = Constants.ActionEvent.SUCCESSFUL
                    updateCustomFieldAndDb(newData)
                }
                val universalPojo = apiError.toResponseModel(UniversalPojo::class.java)
                if (universalPojo != null && activity != null && universalPojo.isJobRemoved) {
                    customViewListener.onTaskDeleted(apiError.message)
                }
            }
        })
    }

    /**
     * Commits a value locally. needsSync is computed before lastData is overwritten, so it is true
     * only for a real change: lastData "a" and data "b" give true, while "a" and "a" give false.
     */
    fun updateCustomFieldAndDb(data: String) {
        enableControls(false)
        customField!!.fleet_data = data
        customField!!.data = data
        customField!!.needsUpdate = false
        customField!!.needsSync = data != lastData
        customField!!.updatedTimestamp = DateUtils.getInstance().getTodayDateInUTC("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        lastData = data
        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        RealmOperations.updateRealmDatabase(activity!!, task)
    }

    private fun isValid(newData: String): Boolean {
        // An empty value passes every type, so a field can be cleared. Types other than the four
        // checked below, including the "Text" fallback, accept anything.
        if (newData.isEmpty()) return true
        var success = true
        var message: String? = null

        when (Utils.assign(customField!!.data_type, "Text")) {
            "Number" -> {
                success = Utils.isNumeric(newData)
                if (!success) message = Restring.getString(activity, R.string.enter_numeric_values_only)
            }

            "Telephone" -> {
                success = Utils.isValidPhoneNumber(newData)
                if (!success) message = Restring.getString(activity, R.string.invalid_phone_number)
            }

            "URL" -> {
                success = Utils.isUrlValid(newData)
                if (!success) message = Restring.getString(activity, R.string.url_is_not_valid)
            }

            "Email" -> {
                success = Utils.isEmailValid(newData)
                if (!success) message = Restring.getString(activity, R.string.please_enter_valid_email_text)
            }
        }

        if (!success) Utils.snackBar(activity, message, Toast.LENGTH_SHORT)
        return success
    }

    override fun getStatus() = event

    override fun reflect(customField: CustomField) {
        // Swaps the model object without touching the displayed views.
        this.customField = customField
    }

    fun addBarcode(barcode: String) {
        // The watcher is attached, so this setText also updates the model fields before the save
        // runs. A barcode equal to lastData only ends edit mode.
        etCustomFieldValue!!.setText(barcode)
        etCustomFieldValue!!.setSelection(etCustomFieldValue!!.text.length)
        performSaveAction()
    }

    /**
     * Used when the user chooses manual entry from the scanner popup; this re-enables typing that
     * the Barcode edit action switched off.
     */
    fun addBarcodeManually() {
        // Unlike enableControls(true), this path leaves the visibility of rlEdit and of the
        // EditText unchanged.
        etCustomFieldValue!!.isEnabled = true
        etCustomFieldValue!!.requestFocus()
        vEdit.visibility = View.GONE
        vSave.visibility = View.VISIBLE
        Utils.showSoftKeyboard(activity, etCustomFieldValue!!)
    }

    override fun getItemView(): View {
        return view
    }
}
