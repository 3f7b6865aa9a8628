/*
 * Shows one task and runs every change an agent makes to it. onCreate shows the copy AppManager
 * holds and fetches the server copy, unless the device's database must be used. render fills the
 * header, the history (notes, barcodes, images, signature), the custom fields and the status
 * buttons. A status change goes from onStatusAction through the mandatory-field and OTP checks,
 * then changeTaskStatus and performChangeTaskStatus. The new status comes back through updateTask;
 * for a completed task that leads to the earnings summary, starting the next routed task, the
 * invoice and the RC_INVOICE result. Each request is enqueued with a resolver that is given this
 * activity, and the public methods below take their results. hitCounts blocks leaving while
 * uploads run, and home_refresh tells the caller whether to reload.
 */
package com.obvalin.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.integration.android.IntentIntegrator
import com.obvalin.R
import com.obvalin.adapter.AddedImagesAdapter
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.AddBarcodeView
import com.obvalin.customview.AddNotesView
import com.obvalin.customview.CustomFieldAudioView
import com.obvalin.customview.CustomFieldCalendarView
import com.obvalin.customview.CustomFieldCheckBox
import com.obvalin.customview.CustomFieldCheckList
import com.obvalin.customview.CustomFieldConditionalView
import com.obvalin.customview.CustomFieldDocumentView
import com.obvalin.customview.CustomFieldDropDownView
import com.obvalin.customview.CustomFieldImageView
import com.obvalin.customview.CustomFieldSignature
import com.obvalin.customview.CustomFieldStripe
import com.obvalin.customview.CustomFieldTextView
import com.obvalin.customview.CustomFieldVerifyBarcodeView
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.OtpDialog
import com.obvalin.dialog.TaskMandatoryFieldsDialog
import com.obvalin.dialog.TextInputDialog
import com.obvalin.listener.OtpListener
import com.obvalin.location.LocationUtils
import com.obvalin.metering.PathUploadReceiver
import com.obvalin.model.AddBarcodeItem
import com.obvalin.model.AddImageItem
import com.obvalin.model.AddNoteItem
import com.obvalin.model.CustomField
import com.obvalin.model.Extras
import com.obvalin.model.FleetInfo
import com.obvalin.model.ImageListItem
import com.obvalin.model.JobEarningsReport
import com.obvalin.model.Task
import com.obvalin.model.TaskHistory
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.DocumentUtils
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Prefs
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import org.json.JSONObject
import java.io.File

/**
 * One task: its details, status buttons, notes, barcodes, images, signature and custom fields.
 * Started by TasksAsListAdapter (RC 507) with job_id, is_task_in_progress, is_filter_available,
 * isFromHistory and is_task_editable.
 */
class TaskDetailsActivity : TaskDetailsBase(), View.OnClickListener, MediaPlayer.OnCompletionListener {

    /**
     * From the intent at first; render then keeps it equal to the shown task's job_id.
     */
    var currentTaskJobId: String? = null
    val addImageItems = ArrayList<AddImageItem>()
    var addImagesAdapter: AddedImagesAdapter? = null
    /**
     * The history id of the shown signature; when set, a new signature updates that entry instead
     * of adding one. Cached signatures get an id starting with "offline".
     */
    var signatureInsertedId: String? = null
    var rlSignatureImage: RelativeLayout? = null
    var rlSignatureProgress: View? = null
    /**
     * Set when anything is added, so the related-task screen refetches and leaving asks Home to
     * reload.
     */
    var reloadRelatedTask = false
    /**
     * The group the task belongs to; after render it holds at least the task itself.
     */
    var parentTasksList: ArrayList<Task>? = null
    var fleetInfo: FleetInfo? = null
    /**
     * Blocks a second status request while one runs; resetSliders clears it.
     */
    var isStatusChangeInProgress = false
    /**
     * When set by the time a task succeeds, the earnings summary is shown before the invoice.
     */
    var jobEarningsReport: JobEarningsReport? = null
    var isAnyTaskInProgress = false
    var taskDeleted = false
    /**
     * Set by updateTask after any accepted status, so leaving asks the list to reload.
     */
    var shouldAPiHit = false
    var isFromHistory = false
    /**
     * From the intent, and replaced by the related screen's result; false hides the editing and
     * status buttons.
     */
    var isTaskEditable = true
    var otpDialog: OtpDialog? = null
    var directoryPath: String = ""

    /**
     * Uploads still running, keyed by a unique id, with the message shown if the agent tries to
     * leave.
     */
    private val hitCounts = HashMap<String, String>()
    /**
     * The custom field whose view started the last request; the results for the custom-field codes
     * go to its view.
     */
    private var customFieldViewPosition: CustomField? = null
    private var nextTaskAfterCompletion: Task? = null
    /**
     * The signature file being uploaded; it is shown once addSignature or updateSignature record
     * it.
     */
    private var pendingSignaturePath: String? = null
    private lateinit var llNotes: LinearLayout
    private lateinit var llBarcodes: LinearLayout
    private lateinit var llCustomFields: LinearLayout
    private lateinit var btnPositive: Button
    private lateinit var btnNegative: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_details)
        llNotes = findViewById(R.id.llNotes)
        llBarcodes = findViewById(R.id.llBarcodes)
        llCustomFields = findViewById(R.id.llCustomFieldsTaskDetails)
        btnPositive = findViewById(R.id.btnPositiveStatus)
        btnNegative = findViewById(R.id.btnNegativeStatus)
        rlSignatureImage = findViewById(R.id.rlSignatureImage)
        rlSignatureProgress = findViewById(R.id.rlSignatureProgress)
        val rvImages = findViewById<RecyclerView>(R.id.rvImages)
        rvImages.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        addImagesAdapter = AddedImagesAdapter(this, addImageItems)
        rvImages.adapter = addImagesAdapter
        // One listener for all of these; onClick tells them apart by id.
        Utils.setOnClickListener(this, findViewById(R.id.llBackTaskDetails), btnPositive, btnNegative,
                findViewById(R.id.btnCallMe), findViewById(R.id.btnExportPdf), findViewById(R.id.btnExportBarcodes),
                findViewById(R.id.btnInvoice), findViewById(R.id.btnRelatedTask), findViewById(R.id.btnEditTask), findViewById(R.id.btnAddNote),
                findViewById(R.id.btnAddBarcode), findViewById(R.id.btnAddImage), findViewById(R.id.btnSign))
        // DownloadService saves into this public folder (one of the standard ones).
        directoryPath = Environment.DIRECTORY_DOWNLOADS
        fleetInfo = appManager.getFleetInfo(this)
        currentTaskJobId = intent.getStringExtra("job_id")
        isFromHistory = intent.getBooleanExtra("isFromHistory", false)
        isTaskEditable = intent.getBooleanExtra("is_task_editable", true)
        isAnyTaskInProgress = intent.getBooleanExtra("is_task_in_progress", false)
        // The cached copy shows at once; the server copy (or the local database when caching is
        // on and offline, or while it holds unsynced work) replaces it.
        currentTask = appManager.getCurrentTask(this, currentTaskJobId)
        // When the device copy was opened there is no server fetch; otherwise a cached copy shows
        // at once and the server copy follows.
        if (!openFromDevice(currentTaskJobId)) {
            if (currentTask != null) render()
            getTaskById(currentTaskJobId)
        }
    }

    /** Opens the device's copy of the task when caching is required or it holds unsynced work; false when the server's is needed. */
    private fun openFromDevice(jobId: String?): Boolean {
        // Example: caching not required and no pending action for this job returns false, so the
        // server is asked; either condition reads the database, and a missing row also falls back
        // to the server.
        if (!appManager.isCachingRequiredForTask(this) && RealmOperations.getPendingTaskViaId(this, jobId) == null) return false
        currentTask = RealmOperations.getTaskViaId(this, jobId) ?: return false
        render()
        return true
    }

    // ---------------------------------------------------------------- rendering

    fun render() {
        val task = currentTask ?: return
        // Kept in step here because RC_RELATED and RC_INVOICE can swap currentTask for another
        // task.
        currentTaskJobId = task.job_id
        appManager.currentTask = task
        // Without a related list from AppManager the group is just this task.
        parentTasksList = appManager.getRelatedTaskList(this, task) ?: arrayListOf(task)
        findViewById<TextView>(R.id.tvTitleTaskDetails).text = task.getTaskTypeText(this) + " #" + task.job_id
        findViewById<TextView>(R.id.tvStatusTaskDetails).text = Restring.getString(this, task.taskStatusDescription)
        // A delivery is due at its delivery time, any other task at its start.
        findViewById<TextView>(R.id.tvTaskTypeAndTime).text =
                if (task.taskType == Constants.TaskType.DELIVERY) task.getEndDateTime(this) else task.getStartDateTime(this)
        findViewById<TextView>(R.id.tvAddressTaskDetails).text = task.jobAddress
        findViewById<TextView>(R.id.tvCustomerTaskDetails).text = listOf(task.customerName, task.phoneNumber)
                .filter { !Utils.isEmpty(it) }.joinToString(", ")
        findViewById<TextView>(R.id.tvDescriptionTaskDetails).text = task.job_description
        // The local list holds the related tasks only when caching; the server counts them too.
        findViewById<View>(R.id.btnRelatedTask).visibility = if (parentTasksList!!.size > 1 || task.related_job_count > 1) View.VISIBLE else View.GONE
        // Completed or locked tasks hide every control that adds or edits data.
        val editable = !task.isCompleted && isTaskEditable
        for (id in intArrayOf(R.id.btnAddNote, R.id.btnAddBarcode, R.id.btnAddImage, R.id.btnSign, R.id.btnEditTask)) {
            findViewById<View>(id).visibility = if (editable) View.VISIBLE else View.GONE
        }
        renderHistory(task)
        renderCustomFields(task)
        // Called last, so the status buttons follow the task just rendered.
        resetSliders()
    }

    /** Notes, barcodes, images and the signature come from the task history. */
    private fun renderHistory(task: Task) {
        // Cleared first, so showing the task again does not duplicate rows.
        llNotes.removeAllViews()
        llBarcodes.removeAllViews()
        addImageItems.clear()
        // The signature stays hidden unless the history holds one; with several entries the last
        // one read is shown and its id kept.
        rlSignatureImage!!.visibility = View.GONE
        signatureInsertedId = null
        for (history in task.task_history) {
            when (history.type) {
                "text_added", "text_updated" -> llNotes.addView(AddNotesView(this).render(
                        AddNoteItem(history.description).apply { id = history.id; isUploaded = true }))
                "barcode_added" -> llBarcodes.addView(AddBarcodeView(this).render(
                        AddBarcodeItem(history.description ?: "").apply { id = history.id; uploaded = true }))
                "image_added" -> addImageItems.add(AddImageItem(history.description ?: "", history.extra_fields ?: "").apply {
                    // History entries are already on the server, so they are marked uploaded.
                    id = history.id; event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
                })
                "signature_image_added", "signature_image_updated" -> {
                    signatureInsertedId = history.id
                    showSignature(history.description)
                }
            }
        }
        addImagesAdapter!!.notifyDataSetChanged()
    }

    /** The custom fields, rendered as EditTaskActivity renders them. */
    private fun renderCustomFields(task: Task) {
        llCustomFields.removeAllViews()
        // fields is dereferenced below only after hasCustomFields has passed.
        if (!task.hasCustomFields()) return
        for (field in task.fields!!.custom_field) {
            // Null and hidden fields get no view.
            if (field == null || !field.isShow) continue
            val view: View? = when (field.data_type) {
                "Text", "Number", "Email", "URL", "Telephone", "Barcode" -> CustomFieldTextView(this).render(field)
                "BarcodeVerification" -> CustomFieldVerifyBarcodeView(this).render(field)
                "Checklist", "Table" -> CustomFieldCheckList(this).render(field)
                "Signature" -> CustomFieldSignature(this).render(field)
                "Conditional-Dropdown", "Conditional-Checkbox" -> CustomFieldConditionalView(this).render(field)
                "Dropdown" -> CustomFieldDropDownView(this).render(field)
                "Date", "Date-Future", "Datetime-Past", "Datetime-Future", "Date-Today", "Date-Past", "Date-Time" ->
                    CustomFieldCalendarView(this).render(field)
                "Audio" -> CustomFieldAudioView(this).render(field)
                "Image" -> CustomFieldImageView(this).render(field)
                "DocumentWithExpiry", "Document" -> CustomFieldDocumentView(this).render(field)
                "Checkbox" -> CustomFieldCheckBox(this).render(field)
                "Stripe" -> CustomFieldStripe(this).render(field)
                else -> {
                    // A type with no matching view is marked not required, so it does not stand as
                    // a field the agent must fill.
                    field.required = "0"
                    null
                }
            }
            if (view != null) llCustomFields.addView(view)
        }
    }

    /** The status buttons offer the next step of the task. */
    fun resetSliders() {
        val task = currentTask ?: return
        // Cleared on every reset, so a cancelled or failed step unlocks the buttons again.
        isStatusChangeInProgress = false
        val buttons = findViewById<View>(R.id.llStatusButtons)
        // From history only one button shows, and it offers a correction of the final status.
        if (isFromHistory) {
            buttons.visibility = View.VISIBLE
            btnNegative.visibility = View.GONE
            btnPositive.text = Restring.getString(this, R.string.td_update_status)
            return
        }
        val next = nextStatus(task, true)
        // Hidden for a completed task, when no next step exists, or when editing is off. Example:
        // ARRIVED shows SUCCESSFUL on the positive button.
        buttons.visibility = if (task.isCompleted || next == null || !isTaskEditable) View.GONE else View.VISIBLE
        btnPositive.text = next?.getActive(this)
        btnNegative.visibility = View.VISIBLE
        // The negative status is never null, so the double-bang cannot fail.
        btnNegative.text = nextStatus(task, false)!!.getActive(this)
    }

    private fun nextStatus(task: Task, isPositive: Boolean): Constants.TaskStatus? {
        // The negative step fails a task in progress and cancels any other.
        if (!isPositive) return if (task.isInProgress) Constants.TaskStatus.FAILED else Constants.TaskStatus.CANCELED
        // Example: UNASSIGNED to ACCEPTED; ASSIGNED or ACCEPTED to STARTED; STARTED to ARRIVED;
        // ARRIVED to SUCCESSFUL; any other status gives null.
        return when (task.taskStatus) {
            Constants.TaskStatus.UNASSIGNED -> Constants.TaskStatus.ACCEPTED
            Constants.TaskStatus.ASSIGNED, Constants.TaskStatus.ACCEPTED -> Constants.TaskStatus.STARTED
            Constants.TaskStatus.STARTED -> Constants.TaskStatus.ARRIVED
            Constants.TaskStatus.ARRIVED -> Constants.TaskStatus.SUCCESSFUL
            else -> null
        }
    }

    fun showLoading(show: Boolean) {
        if (show) showLoading() else hideLoading()
    }

    // ---------------------------------------------------------------- clicks

    override fun onClick(v: View) {
        // Clicks are ignored until a task has been loaded.
        val task = currentTask ?: return
        when (v.id) {
            R.id.llBackTaskDetails -> performBackAction(false)
            R.id.btnPositiveStatus -> if (isFromHistory) askHistoryStatus() else onStatusAction(true, null)
            R.id.btnNegativeStatus -> askReason()
            R.id.btnCallMe -> RestClient.getApiInterface(this).callMe(params().build().map).enqueue(CallMeResolver(this))
            R.id.btnExportPdf -> RestClient.getApiInterface(this).exportJob(params().build().map).enqueue(ApiExportJobResolver(this))
            R.id.btnExportBarcodes -> RestClient.getApiInterface(this).exportBarcodeJob(params().build().map)
                    .enqueue(ApiExportBarCodeJobResolver(this))
            R.id.btnInvoice -> getInvoice(task, true)
            // The linked tasks on a map and as a list, from the server unless the local database
            // holds them unchanged; the one the agent picks comes back here.
            R.id.btnRelatedTask -> Transition.transitForResult(this, RelatedTaskActivity::class.java, RC_RELATED, Bundle().apply {
                putString("job_id", task.job_id)
                // Reload is forced after additions, or when the local group is too small to show
                // the related tasks.
                putBoolean("reload_related_task", reloadRelatedTask || parentTasksList!!.size < 2)
            })
            R.id.btnEditTask -> Transition.transitForResult(this, EditTaskActivity::class.java, RC_EDIT,
                    Bundle().apply { putString("job_id", task.job_id) })
            // An empty row is added for the agent to fill in.
            R.id.btnAddNote -> llNotes.addView(AddNotesView(this).render(AddNoteItem("")))
            R.id.btnAddBarcode -> llBarcodes.addView(AddBarcodeView(this).render(AddBarcodeItem()))
            R.id.btnAddImage -> pickImage(RC_PICK_IMAGE)
            R.id.btnSign -> pickImage(RC_PICK_SIGNATURE)
        }
    }

    /**
     * Uses currentTask, so it is only called after onClick's null check or once a task is loaded.
     */
    private fun params() = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("job_id", currentTask!!.job_id)

    private fun pickImage(requestCode: Int) {
        // Any image picker can answer; the result is handled under the same code in
        // onActivityResult.
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), requestCode)
    }

    fun openScanner() {
        val integrator = IntentIntegrator(this)
        integrator.setOrientationLocked(false)
        integrator.captureActivity = CustomScannerActivity::class.java
        // The scan result comes back through onActivityResult's last branch, where
        // IntentIntegrator parses it.
        integrator.initiateScan()
    }

    fun removeNotes(view: View) {
        llNotes.removeView(view)
    }

    fun removeBarcode(view1: View) {
        llBarcodes.removeView(view1)
    }

    /** A note, barcode, image or signature reached the server (or the cache): the task is saved. */
    fun itemAdded(type: String) {
        Log.e(TAG, "itemAdded $type")
        // The related list and Home both have to reload after an addition.
        reloadRelatedTask = true
        appManager.currentTask = currentTask
        // The stored copy is updated only if it is already in the database.
        RealmOperations.updateTaskIfExist(this, currentTask)
    }

    // ---------------------------------------------------------------- status changes

    private fun askReason() {
        TextInputDialog.Builder(this)
                .hint(Restring.getString(this, R.string.td_enter_reason))
                .positiveButton(Restring.getString(this, R.string.ok_text))
                .negativeButton(Restring.getString(this, R.string.cancel_text))
                .listener(object : TextInputDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        // A reason left blank or missing is sent as an empty string by
                        // statusParams.
                        onStatusAction(false, backpack?.getString(TextInputDialog.MESSAGE))
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        // Cancelling puts the buttons back as they were.
                        resetSliders()
                    }
                }).build().show()
    }

    /** Completing a task whose customer holds an OTP asks for it first. */
    private fun onStatusAction(isPositive: Boolean, reason: String?) {
        // A tap while a change is running does nothing.
        if (isStatusChangeInProgress) return
        val task = currentTask!!
        // Only the step to SUCCESSFUL, from ARRIVED, is checked: a missing mandatory field stops
        // it, and a task with otpVerified 1 asks for the OTP first.
        if (isPositive && nextStatus(task, true) == Constants.TaskStatus.SUCCESSFUL && !checkTaskForCompletion(task)) return
        if (isPositive && nextStatus(task, true) == Constants.TaskStatus.SUCCESSFUL && task.otpVerified == 1) {
            showOtpDialog(null, isPositive, reason, false)
        } else {
            changeTaskStatus(isPositive, reason, false)
        }
    }

    /** The mandatory custom fields left empty (or still busy) are listed as VerificationActivity lists them, and block completion. */
    private fun checkTaskForCompletion(task: Task): Boolean {
        val requiredCustomFields = ArrayList<String>()
        fun check(fields: List<CustomField?>) {
            for (field in fields.filterNotNull()) {
                // A field still working gets its status message added, as in "Photo
                // (Uploading...)".
                if (field.isInComplete) requiredCustomFields.add(field.getLabelName(this) + (field.status?.takeIf { it.isProcessing }?.let { " (" + it.getMessage(this) + "...)" } ?: ""))
                // Only the child group of the selected answer counts.
                val value = Utils.assign(field.fleet_data, field.data)
                // Example: a Conditional-Dropdown answered "Yes" checks only the child group whose
                // value is "yes" in any case; with no answer no child is checked.
                if (field.data_type.startsWith("Conditional") && Utils.hasData(value)) field.childItemList.filter { it.value.equals(value, true) }.forEach { check(it.items) }
            }
        }
        // A task with no custom fields can always be completed.
        check(task.fields?.custom_field ?: return true)
        if (requiredCustomFields.isEmpty()) return true
        TaskMandatoryFieldsDialog.Builder(this).message(Restring.getString(this, R.string.fields_mandatory_text))
                .add(Restring.getString(this, R.string.custom_fields_text), requiredCustomFields.toTypedArray()) { _: View -> }
                .itemBullet('*').subItemBullet('-').listener(null).build().show()
        // false stops the status change while the dialog lists what is missing.
        return false
    }

    private fun showOtpDialog(otpListener: OtpListener?, isPositive: Boolean, reason: String?, errorInLocationUpdate: Boolean) {
        otpDialog = OtpDialog.Builder(this)
                .message(Restring.getString(this, R.string.td_enter_otp))
                .positiveButton(Restring.getString(this, R.string.ok_text))
                .negativeButton(Restring.getString(this, R.string.cancel_text))
                .listener(TaskStatusOtpListener(this, otpListener, isPositive, reason, errorInLocationUpdate))
                .build()
        // The dialog's listener carries the pending status change until the OTP is checked.
        otpDialog!!.show()
    }

    /**
     * The same check without an OTP listener.
     */
    fun checkOtp(otp: String?, isPositive: Boolean, reason: String?, errorInLocationUpdate: Boolean) {
        checkOtp(otp, isPositive, reason, errorInLocationUpdate, null)
    }

    fun checkOtp(otp: String?, isPositive: Boolean, reason: String?, errorInLocationUpdate: Boolean, otpListener: OtpListener?) {
        // The OTP is sent with this job's id; OtpCheckResolver is given the status change that
        // waits on it.
        RestClient.getApiInterface(this).verifyTaskOtp(params().add("otp", otp).build().map)
                .enqueue(OtpCheckResolver(this, otpListener, isPositive, reason, errorInLocationUpdate))
    }

    /**
     * Pending offline work and the GPS path are sent first; they call performChangeTaskStatus. An
     * upload already running would not call back, so then the change goes at once.
     */
    fun changeTaskStatus(isPositive: Boolean, reason: String?, errorInLocationUpdate: Boolean) {
        // Pending work and the network come first: both give the sync; otherwise a running path
        // upload sends the change now, and if none runs the paths are read. Only the direct path
        // gets errorInLocationUpdate.
        if (RealmOperations.isPending(this) && NetworkUtils.isDeviceOnline(this)) {
            RealmOperations.syncPendingTask(this, isPositive, reason)
        } else if (Prefs.with(this).getBoolean("hit_in_progress", false)) {
            performChangeTaskStatus(isPositive, reason, errorInLocationUpdate)
        } else {
            PathUploadReceiver.retrievePaths(this, isPositive, reason)
        }
    }

    fun performChangeTaskStatus(isPositive: Boolean, reason: String?, errorInLocationUpdate: Boolean) {
        showLoading(false)
        val task = currentTask ?: return
        // No next status means there is nothing to send.
        val status = nextStatus(task, isPositive) ?: return
        if (isStatusChangeInProgress) return
        // Offline, the change is kept only when caching is required; it is then applied on the
        // device as if the server had accepted it.
        if (!NetworkUtils.isDeviceOnline(this)) {
            if (isTaskCachingRequired(status.value, task, reason)) updateTask(status.value, isPositive)
            else Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text))
            return
        }
        // Set just before the request, so a quick second tap cannot send it twice.
        isStatusChangeInProgress = true
        RestClient.getApiInterface(this).changeJobStatus(statusParams(task, status.value, reason).build().map)
                .enqueue(ChangeTaskStatusResolver(this, status.value, isPositive))
    }

    /**
     * Sends the current location with each status, an empty reason when none was given, and empty
     * custom_fields.
     */
    private fun statusParams(task: Task, status: Int, reason: String?) = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("job_id", task.job_id)
            .add("job_status", status)
            .add("reason", reason ?: "")
            .add("custom_fields", "")
            .add("lat", LocationUtils.getLATITUDE(this))
            .add("lng", LocationUtils.getLONGITUDE(this))
            .add("version", "v2")

    /** On-demand fleets start a task themselves unless another task is running. */
    fun isBeforeStartEnable(task: Task?): Boolean = task != null && !task.isNextStatusIsStart

    /**
     * The public overload sends an empty reason.
     */
    fun isTaskCachingRequired(intendedStatus: Int, task: Task): Boolean = isTaskCachingRequired(intendedStatus, task, "")

    private fun isTaskCachingRequired(intendedStatus: Int, task: Task, reason: String?): Boolean {
        if (!appManager.isCachingRequiredForTask(this)) return false
        // The pending action is queued before the task is saved, so a later sync sends the status;
        // true tells the caller to apply it locally.
        RealmOperations.insertPendingAction(this, task.job_id, intendedStatus, reason)
        RealmOperations.updateRealmDatabase(this, task)
        return true
    }

    /** The server (or the cache) took the new status. */
    fun updateTask(intendedStatus: Int, isPositive: Boolean) {
        val task = currentTask ?: return
        // job_status is kept as a string, so the number is written in text form.
        task.job_status = "" + intendedStatus
        RealmOperations.updateTaskIfExist(this, task)
        appManager.currentTask = task
        shouldAPiHit = true
        // SUCCESSFUL leads to the summary and invoice; any other final status leaves with a
        // refresh; a step still in progress is shown again.
        when {
            intendedStatus == Constants.TaskStatus.SUCCESSFUL.value -> onTaskSuccessful(task)
            task.isCompleted -> performBackAction(true)
            else -> render()
        }
    }

    private fun onTaskSuccessful(task: Task) {
        // The next task is the first other unfinished one in the group, or null.
        nextTaskAfterCompletion = parentTasksList?.firstOrNull { it.job_id != task.job_id && !it.isCompleted }
        val report = jobEarningsReport
        if (report != null) {
            val bundle = Bundle()
            bundle.putParcelable(JobEarningsReport::class.java.name, report)
            bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
            bundle.putBoolean("is_next_task_available", nextTaskAfterCompletion != null)
            // The summary names the task, and the agent rates the customer there.
            bundle.putString("job_id", task.job_id)
            // Rating, admin and change-rating flags are always sent as true.
            for (key in arrayOf("is_rating_and_comment_enable", "is_admin_task", "change_rating")) bundle.putBoolean(key, true)
            Transition.transitForResult(this, TaskEarningDetailsActivity::class.java, RC_EARNINGS, bundle)
        } else {
            afterCompletion()
        }
    }

    /** After the summary: the invoice, then the next task of the route (started on the server). */
    private fun afterCompletion() {
        // Only a routed next task waiting to start is started on the server first; otherwise the
        // invoice follows directly.
        val next = nextTaskAfterCompletion
        if (next != null && next.isRoutedTask && next.isNextStatusIsStart) {
            RestClient.getApiInterface(this).changeJobStatus(statusParams(next, Constants.TaskStatus.STARTED.value, "").build().map)
                    .enqueue(ChangeTaskStatusNextTaskResolver(this, Constants.TaskStatus.STARTED.value, next))
        } else {
            checkNextOption(next)
        }
    }

    fun afterTaskStatusChanged(intendedStatus: Int, nextTask: Task) {
        // The started next task is also stored on the device before the invoice.
        nextTask.job_status = "" + intendedStatus
        RealmOperations.updateTaskIfExist(this, nextTask)
        checkNextOption(nextTask)
    }

    fun checkNextOption(nextTask: Task?) {
        // The invoice is always this task's, whatever the next task is.
        getInvoice(currentTask!!, true, nextTask)
    }

    /**
     * By default the next task is the task itself, which is how the invoice button keeps the
     * screen open after RC_INVOICE.
     */
    private fun getInvoice(task: Task, showProgress: Boolean, nextTask: Task? = task) {
        RestClient.getApiInterface(this).getInvoice(CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", task.job_id).build().map)
                .enqueue(InvoiceResolver(this, nextTask, showProgress))
    }

    fun openInvoiceActivity(nextTask: Task?) {
        // Stored for RC_INVOICE, which reads and then clears it.
        nextTaskAfterCompletion = nextTask
        val bundle = Bundle()
        bundle.putParcelable(Extras::class.java.name, currentTask!!.fields.extras)
        Transition.transitForResult(this, InvoiceWebView::class.java, RC_INVOICE, bundle)
    }

    /** A completed task from history may have its final status corrected. */
    private fun askHistoryStatus() {
        // The order here matches the items shown, so which picks the status at the same index.
        val statuses = arrayOf(Constants.TaskStatus.SUCCESSFUL, Constants.TaskStatus.FAILED, Constants.TaskStatus.CANCELED)
        AlertDialog.Builder(this)
                .setTitle(Restring.getString(this, R.string.td_update_status))
                .setItems(statuses.map { it.getPassive(this) }.toTypedArray()) { _, which ->
                    RestClient.getApiInterface(this).updateJobStatus(statusParams(currentTask!!, statuses[which].value, "").build().map)
                            .enqueue(ApiUpdateJobStatusResolver(this, statuses[which].value))
                }.show()
    }

    /**
     * then runs after the resolver is done, which lets the caller chain work onto a fresh load.
     */
    fun getTaskById(jobId: String?, then: () -> Unit = {}) {
        RestClient.getApiInterface(this).getTaskById(CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", jobId).build().map)
                .enqueue(TaskByIdResolver(this, then))
    }

    /** In a sequential fleet only the first unfinished task of the list can be worked. */
    fun isTaskEditable(task: Task, tasks: List<Task>?): Boolean {
        // Example: for a list of a completed A, then B and C, only B is editable; a null list or
        // one with every task completed returns true.
        val first = tasks?.firstOrNull { !it.isCompleted } ?: return true
        return first.job_id == task.job_id
    }

    /** A push about a payment of this task: the task is reloaded from the server. */
    fun checkTransactionIDExist(response: JSONObject) {
        val jobId = response.optString("job_id")
        // An empty job_id counts as this task; a push for another job is ignored.
        if (currentTask != null && (jobId.isEmpty() || jobId == currentTask!!.job_id)) {
            RestClient.getApiInterface(this).getTaskById(params().build().map).enqueue(TaskFromServerResolver(this))
        }
    }

    // ---------------------------------------------------------------- images and signature

    private fun uploadImage(item: AddImageItem) {
        val task = currentTask!!
        addImageItems.add(item)
        item.event = Constants.ActionEvent.UPLOADING
        task.task_history.add(item.toTaskHistory())
        val position = addImageItems.size - 1
        // Both positions are taken after adding, so they point at the new rows: two images and
        // five history entries give position 2 and history position 5.
        val historyPosition = task.task_history.size - 1
        addImagesAdapter!!.notifyDataSetChanged()
        // With caching required the upload is replaced by a cached entry at the same positions.
        if (appManager.isCachingRequiredForTask(this)) {
            cacheImageAppOptionalField(position, historyPosition, item.image, item.caption)
            return
        }
        val params = MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", task.job_id)
                .add("type", "image_added")
                .add("extra_fields", item.caption)
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .addFile("image", File(item.image))
                .build()
        RestClient.getApiInterface(this).addTaskDetails(params.map)
                .enqueue(ApiImageAppOptionFieldResolver(this, position, historyPosition, item.image, item.caption))
    }

    fun cacheImageAppOptionalField(position: Int, historyPosition: Int, path: String?, caption: String?) {
        val task = currentTask!!
        val item = addImageItems[position]
        // The id starts with "offline" so this entry stands apart from the server ids.
        item.id = "offline" + System.currentTimeMillis()
        item.event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
        // The placeholder history entry added by uploadImage is replaced in place.
        task.task_history[historyPosition] = item.toTaskHistory()
        RealmOperations.insertImage(this, null, "image_added", task.job_id, path, null, caption)
        RealmOperations.updateRealmDatabase(this, task)
        addImagesAdapter!!.notifyDataSetChanged()
        itemAdded("image_added")
    }

    private fun uploadSignature(path: String) {
        // Kept until the signature is recorded, and shown from then on.
        pendingSignaturePath = path
        rlSignatureImage!!.visibility = View.VISIBLE
        rlSignatureImage!!.isClickable = false
        rlSignatureProgress!!.visibility = View.VISIBLE
        val uniqueId = "signature" + System.currentTimeMillis()
        // An existing signature id turns this upload into an update of that entry.
        val update = signatureInsertedId != null
        // Counted as running until it ends, so leaving the screen is blocked; the cached path ends
        // it at once.
        increaseHitCount(Restring.getString(this, R.string.please_wait_text), uniqueId, 0)
        if (appManager.isCachingRequiredForTask(this)) {
            decreaseHitCount(uniqueId)
            if (update) cacheUpdateSignatureOptionalField() else cacheSignatureOptionalField()
            return
        }
        val builder = MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask!!.job_id)
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .addFile("signature", File(path))
        if (update) {
            // An update names the entry by id and type.
            builder.add("id", signatureInsertedId).add("type", "signature_image_updated")
            RestClient.getApiInterface(this).updateTaskDetail(builder.build().map)
                    .enqueue(ApiUpdateSignatureOptionalFieldResolver(this, uniqueId))
        } else {
            RestClient.getApiInterface(this).signatureUpload(builder.build().map)
                    .enqueue(ApiSignatureOptionalFieldResolver(this, uniqueId))
        }
    }

    fun addSignature(insertedId: String?) {
        currentTask!!.task_history.add(signatureHistory(insertedId, "signature_image_added"))
        showSignature(pendingSignaturePath)
    }

    fun updateSignature(insertedId: String?) {
        val history = currentTask!!.task_history
        // Replaces the entry with the same id, or else the first added signature; with neither,
        // the entry is added.
        val index = history.indexOfFirst { it.id == insertedId || it.type == "signature_image_added" }
        val entry = signatureHistory(insertedId, "signature_image_updated")
        if (index >= 0) history[index] = entry else history.add(entry)
        showSignature(pendingSignaturePath)
    }

    private fun signatureHistory(insertedId: String?, type: String): TaskHistory =
            AddImageItem(pendingSignaturePath ?: "").apply { id = insertedId }.toTaskHistory().apply { this.type = type }

    fun cacheSignatureOptionalField() {
        signatureInsertedId = "offline" + System.currentTimeMillis()
        addSignature(signatureInsertedId)
        RealmOperations.updateRealmDatabase(this, currentTask)
        itemAdded("signature_image_added")
        // The spinner is hidden here too, since showSignature returns early for an empty path.
        rlSignatureProgress!!.visibility = View.GONE
    }

    fun cacheUpdateSignatureOptionalField() {
        updateSignature(signatureInsertedId)
        RealmOperations.updateRealmDatabase(this, currentTask)
        itemAdded("signature_image_updated")
    }

    private fun showSignature(path: String?) {
        // An empty path leaves the signature area as it is.
        if (Utils.isEmpty(path)) return
        rlSignatureImage!!.visibility = View.VISIBLE
        rlSignatureImage!!.isClickable = true
        rlSignatureProgress!!.visibility = View.GONE
        val image = findViewById<ImageView>(R.id.ivSignature)
        // An http path is loaded as a URL; anything else as a local file.
        com.bumptech.glide.Glide.with(this).load(if (path!!.startsWith("http")) path else File(path)).into(image)
    }

    // ---------------------------------------------------------------- results and back

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The summary's result code is ignored; completion always goes on to the invoice.
            RC_EARNINGS -> afterCompletion()
            RC_EDIT -> if (resultCode == Activity.RESULT_OK) getTaskById(currentTaskJobId)
            RC_RELATED -> if (resultCode == Activity.RESULT_OK) data?.extras?.let {
                isTaskEditable = it.getBoolean("is_task_editable", true)
                // The chosen task opens from the device when it qualifies, otherwise from the
                // server.
                if (!openFromDevice(it.getString("job_id"))) getTaskById(it.getString("job_id"))
            }
            RC_INVOICE -> {
                val next = nextTaskAfterCompletion
                nextTaskAfterCompletion = null
                // Opened from the invoice button the next task is this one, and the screen stays.
                if (next == null) performBackAction(true)
                else if (next.job_id != currentTask?.job_id) {
                    currentTask = next
                    render()
                }
            }
            RC_PICK_IMAGE, RC_PICK_SIGNATURE -> {
                val uri = data?.data
                if (resultCode != Activity.RESULT_OK || uri == null) return
                // Falls back to the URI's own path when DocumentUtils finds no file; with neither,
                // nothing happens.
                val path = DocumentUtils.getFilePath(this, uri) ?: uri.path ?: return
                if (requestCode == RC_PICK_SIGNATURE) uploadSignature(path)
                else openAddCaptionsActivity(arrayListOf(ImageListItem(path)), RC_CAPTIONS)
            }
            RC_CAPTIONS -> if (resultCode == Activity.RESULT_OK) {
                val items = data?.getParcelableArrayListExtra<ImageListItem>("image_list_items") ?: return
                // Each image comes back with its caption and is uploaded on its own.
                for (item in items) uploadImage(AddImageItem(item.imageUrl, item.caption ?: ""))
            }
            // The custom-field views' own requests: camera, gallery, captions, document, signature.
            512 -> if (resultCode == Activity.RESULT_OK) (customFieldViewPosition?.view as? CustomFieldImageView)?.compressAndSaveImageBitmap()
            513 -> data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { (customFieldViewPosition?.view as? CustomFieldImageView)?.updateMultipleImages(arrayListOf(it)) }
            541 -> if (resultCode == Activity.RESULT_OK) (customFieldViewPosition?.view as? CustomFieldImageView)?.uploadMultipleImages(data?.getParcelableArrayListExtra("image_list_items"))
            546 -> data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { uri ->
                (customFieldViewPosition?.view as? CustomFieldDocumentView)?.uploadCustomFieldDocument(DocumentUtils.getFilePath(this, uri) ?: uri.path ?: return, "")
            }
            554 -> IntentIntegrator.parseActivityResult(resultCode, data)?.contents?.let { (customFieldViewPosition?.view as? CustomFieldVerifyBarcodeView)?.verifyBarCodeAndUpdate(it) }
            // The returned field replaces the one with the same label and keeps that field's
            // listener, which is told of the change first.
            RC_CUSTOM_FIELD, RC_SUB_TASK, RC_SIGNATURE_FIELD -> if (resultCode == Activity.RESULT_OK) {
                val customField = data?.getParcelableExtra<CustomField>(CustomField::class.java.name) ?: return
                val fields = currentTask!!.fields!!.custom_field
                val index = fields.indexOfFirst { it.label == customField.label }
                if (index >= 0) {
                    customField.listener = fields[index].listener
                    customField.listener?.reflect(customField)
                    fields[index] = customField
                }
                (customFieldViewPosition?.view as? CustomFieldCheckList)?.updateCustomField(customField)
                (customFieldViewPosition?.view as? CustomFieldSignature)?.updateCustomField(customField)
            }
            else -> {
                // Everything else is read as a scan: when barcodeRequestCode is 523 the scan
                // replaces the pending barcode row, and otherwise it goes into the text custom
                // field.
                val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data) ?: return
                val contents = result.contents ?: return
                if (barcodeRequestCode == 523) {
                    barcodeView?.let { llBarcodes.removeView(it) }
                    val row = AddBarcodeView(this)
                    llBarcodes.addView(row.render(AddBarcodeItem(contents)))
                    row.addNote(row.item)
                } else {
                    (customFieldViewPosition?.view as? CustomFieldTextView)?.addBarcode(contents)
                }
            }
        }
    }

    override fun onBackPressed() {
        performBackAction(false)
    }

    fun performBackAction(refresh: Boolean) {
        performBackAction(refresh, null, false)
    }

    /** Leaves the screen; the list reloads when something changed. */
    fun performBackAction(refresh: Boolean, message: String?, showMessage: Boolean) {
        // While an upload runs the screen stays, and the first waiting message is shown.
        if (hitCounts.isNotEmpty()) {
            Utils.snackBar(this, hitCounts.values.first())
            return
        }
        stopPlayer()
        hideLoading()
        val intent = Intent()
        // The flag is always set: true when a refresh was asked for, the task was deleted, a
        // status changed or something was added.
        intent.putExtra("home_refresh", refresh || taskDeleted || shouldAPiHit || reloadRelatedTask)
        if (showMessage && message != null) intent.putExtra("message", message)
        setResult(Activity.RESULT_OK, intent)
        // RESULT_OK is returned even when nothing changed.
        Transition.exit(this, true)
    }

    // ---------------------------------------------------------------- CustomViewListener

    override fun deleteCustomFieldImage(position: Int) {
        (customFieldViewPosition?.view as? CustomFieldImageView)?.deleteImage(position)
    }

    /**
     * Passed on to the document view that last set the custom field position.
     */
    override fun deleteCustomFieldDocument(position: Int) {
        (customFieldViewPosition?.view as? CustomFieldDocumentView)?.deleteDocument(position)
    }

    /**
     * The captions screen returns the edited list under the same code.
     */
    override fun openAddCaptionsActivity(imageListItems: ArrayList<ImageListItem>, requestCode: Int) {
        val bundle = Bundle()
        bundle.putParcelableArrayList("image_list_items", imageListItems)
        Transition.transitForResult(this, EditImageActivity::class.java, requestCode, bundle)
    }

    override fun setCustomFieldPosition(customField: CustomField) {
        // Later results for custom-field codes go to this field's view.
        customFieldViewPosition = customField
    }

    override fun stopPlayer() {
        // Every playing audio field is stopped, as leaving the screen requires.
        currentTask?.fields?.custom_field?.forEach {
            val view = it.view
            if (view is CustomFieldAudioView && view.audioPlayer.isAudioPlaying) view.stopAudioPlayer(true)
        }
    }

    override fun onTaskDeleted(message: String?) {
        Utils.snackBar(this, message)
        taskDeleted = true
        // Leaves with a refresh so the list drops the deleted task.
        performBackAction(true)
    }

    override fun increaseHitCount(message: String, uniqueId: String, fieldType: Int) {
        // fieldType is not used; one entry per id is enough to block leaving.
        hitCounts[uniqueId] = message
    }

    override fun decreaseHitCount(uniqueId: String) {
        hitCounts.remove(uniqueId)
    }

    override fun scanBarcodePopup(message: String) {
        OptionsDialog.Builder(this).message(message)
                .positiveButton(R.string.scan)
                .negativeButton(R.string.manually)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        // A code other than 523, so onActivityResult gives the scan to the custom
                        // field's text view.
                        barcodeRequestCode = 525
                        openScanner()
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        Utils.showSoftKeyboard(this@TaskDetailsActivity)
                        (customFieldViewPosition?.view as? CustomFieldTextView)?.addBarcodeManually()
                    }
                }).build().show()
    }

    /**
     * Stops the audio field that started playback.
     */
    override fun onCompletion(mediaPlayer: MediaPlayer?) {
        (customFieldViewPosition?.view as? CustomFieldAudioView)?.stopAudioPlayer(true)
    }

    companion object {
        private val TAG = TaskDetailsActivity::class.java.simpleName
        /**
         * Request codes of this screen; onActivityResult matches these together with the
         * custom-field views' own codes.
         */
        private const val RC_PICK_IMAGE = 510
        private const val RC_CAPTIONS = 511
        private const val RC_CUSTOM_FIELD = 517
        private const val RC_SUB_TASK = 521
        private const val RC_SIGNATURE_FIELD = 562
        private const val RC_EARNINGS = 530
        private const val RC_INVOICE = 531
        private const val RC_EDIT = 532
        private const val RC_RELATED = 533
        private const val RC_PICK_SIGNATURE = 564
    }
}
