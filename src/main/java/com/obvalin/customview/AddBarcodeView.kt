/*
 * Builds one barcode row for the task details screen: a label, a note field and one action button
 * whose meaning is held as a string tag ("camera", "done" or "delete"). render fills the row from
 * an item and picks the starting tag. afterTextChanged switches the tag between camera and done as
 * the user types. onClick dispatches on the tag to open the scanner, save through addNote, or
 * remove through deleteNote. Saves and deletes go to the server unless AppManager reports that
 * caching is required; in that case they are written into the current task's history and stored
 * through RealmOperations.
 */
package com.obvalin.customview

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obvalin.R
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.AddBarcodeItem
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

class AddBarcodeView(val activity: TaskDetailsActivity) : View.OnClickListener,TextWatcher {

    private val TAG = this.javaClass.simpleName
    /**
     * The cast runs at construction, so building this view with an activity that does not
     * implement CustomViewListener throws ClassCastException.
     */
    private val customViewListener: CustomViewListener = activity as CustomViewListener
    /**
     * Set at the start of addNote and cleared on the offline return, on success or on failure;
     * only the delete branch of onClick reads it.
     */
    var apiInProgress = false
    /**
     * Holds the item last passed to render or saved by addNote; the "done" branch of onClick
     * dereferences it with !!, so render must run before any click.
     */
    var item:AddBarcodeItem?=null

    /**
     * Inflated with a null parent, so the caller must attach the view that render returns.
     */
    private val view: View =
            (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                    .inflate(R.layout.layout_add_barcode_field, null)

    private val tvCustomFieldLabel: TextView = view.findViewById(R.id.tvCustomFieldLabel)

    private val etCustomFieldValue: EditText = view.findViewById(R.id.etCustomFieldValue)

    private val llSaveDelete: LinearLayout = view.findViewById(R.id.llSaveDelete)

    private val imgSaveDelete: ImageView = view.findViewById(R.id.imgSaveDelete)

    init {
        llSaveDelete.setOnClickListener(this)
    }

    /**
     * An empty note means a fresh row: the field takes focus, the keyboard opens and the button
     * starts as the camera. A saved note locks the field and shows the delete button. A completed
     * task then hides the button and locks the field in either case.
     */
    fun render(item: AddBarcodeItem): View {
        this.item = item
        etCustomFieldValue.isEnabled=true
        etCustomFieldValue.visibility=View.VISIBLE
        tvCustomFieldLabel.text = Restring.getString(activity,R.string.barcode)
        etCustomFieldValue.setText(item.note)
        etCustomFieldValue.hint = Restring.getString(activity,R.string.enter_note)
        if (item.note.isEmpty()){
            etCustomFieldValue.requestFocus()
            Utils.showSoftKeyboard(activity as Activity,etCustomFieldValue as View)
            llSaveDelete.tag="camera"
            etCustomFieldValue.isEnabled=true
            imgSaveDelete.setBackgroundResource(R.drawable.ic_barcode_camera)
        }else{
            llSaveDelete.tag="delete"
            etCustomFieldValue.isEnabled=false
            imgSaveDelete.setBackgroundResource(R.drawable.ic_remove)
        }

        // Throws if the activity has no current task.
        if (activity.currentTask!!.isCompleted){
            llSaveDelete.visibility=View.GONE
            etCustomFieldValue.isEnabled=false
        }
        // Registered after setText, so filling in a saved note does not fire afterTextChanged and
        // turn the "delete" tag into "done".
        etCustomFieldValue.addTextChangedListener(this)
        return view
    }

    /**
     * Offline, the item gets a local id made of "offline" plus the current milliseconds (12345
     * gives "offline12345"). It is appended to the task history, and the whole task is saved at
     * once. Online, the note is sent as a "barcode_added" detail with the current coordinates.
     */
    fun addNote(addBarcodeItem: AddBarcodeItem?) {
        val currentTask = activity.currentTask
        apiInProgress=true
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            addBarcodeItem!!.uploaded = true
            addBarcodeItem.id = "offline" + System.currentTimeMillis()
            currentTask!!.task_history.add(addBarcodeItem.toTaskHistory())
            RealmOperations.updateRealmDatabase(activity, currentTask)
            apiInProgress=false
            return
        }
        val params = MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("type", "barcode_added")
                .add("job_id", currentTask!!.job_id)
                .add("text", addBarcodeItem!!.note)
                .add("lat", LocationUtils.getLATITUDE((activity)))
                .add("lng", LocationUtils.getLONGITUDE((activity)))
                .build()
        RestClient.getApiInterface(activity).addTaskDetails(params.map).enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
            // The server's insertedID becomes the item's id, which deleteNote later uses to find
            // the matching history entry.
            override fun success(commonResponse: CommonResponse) {
                apiInProgress=false
                val response = commonResponse.toResponseModel(UniversalPojo::class.java) as UniversalPojo
                val id = response.insertedID
                addBarcodeItem.id = id
                addBarcodeItem.uploaded = true
                item=addBarcodeItem
                currentTask.task_history.add(addBarcodeItem.toTaskHistory())
                RealmOperations.updateTaskIfExist(activity, currentTask)
                activity.itemAdded("barcode_added")
            }

            // A status code that AppManager treats as cacheable falls back to the same local save
            // as the offline path. Any other status only marks the item with "Retry". Either way,
            // a response reporting the job as removed is passed to the activity.
            override fun failure(error: APIError<*>) {
                apiInProgress=false
                if(AppManager.getInstance().isCachingRequiredForTask(activity,error.statusCode)) {
                    addBarcodeItem.uploaded = true
                    addBarcodeItem.id = "offline" + System.currentTimeMillis()
                    currentTask.task_history.add(addBarcodeItem.toTaskHistory())
                    RealmOperations.updateRealmDatabase(activity, currentTask)
                }else{
                    addBarcodeItem.information="Retry"
                }

                val response = error.toResponseModel(UniversalPojo::class.java)
                if (response != null && response.isJobRemoved) {
                    activity.onTaskDeleted(error.getMessage()!!)
                }
            }
        })
    }

    /**
     * Finds the first barcode history entry whose id equals the item's id. Offline, a server-known
     * entry (one without "offline" in its id) is kept but retyped as "barcode_deleted", and its id
     * is prefixed, so "42" becomes "offline42". Otherwise the entry is removed outright.
     */
    private fun deleteNote(addNoteItem: AddBarcodeItem?) {
        // Any exception, such as a missing task, is only printed, and the method still goes on to
        // the server step below.
        try {
            val task = activity.currentTask
            val taskHistories = task!!.task_history
            var i = 0
            val n = taskHistories.size
            while (i < n) {
                val taskHistory = taskHistories[i]
                if (taskHistory.type == "barcode_added" || taskHistory.type == "barcode_updated" || taskHistory.type == "barcode_deleted") {
                    if (taskHistory.id == addNoteItem!!.id) {
                        if (AppManager.getInstance().isCachingRequiredForTask(activity) && !taskHistory.id!!.contains("offline")) {
                            taskHistory.type = ("barcode_deleted")
                            taskHistory.id = ("offline" + taskHistory.id)
                            addNoteItem.id = ("offline" + taskHistory.id)
                            RealmOperations.updateRealmDatabase(activity, activity.currentTask)
                        } else {
                            taskHistories.removeAt(i)
                        }
                        // Stopping right after removeAt keeps the loop from reading past the list,
                        // whose size n was taken before the removal.
                        break
                    }
                }
                i++
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Offline, the local history change above is the whole delete.
        if (AppManager.getInstance().isCachingRequiredForTask(activity))
            return
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("type", "barcode_deleted")
                .add("job_id", activity.currentTask!!.job_id)
                .add("id", addNoteItem!!.id)
                .add("lat", LocationUtils.getLATITUDE((activity)))
                .add("lng", LocationUtils.getLONGITUDE((activity)))
                .build()
        RestClient.getApiInterface(activity).deleteTaskDetail(params.map).enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
            override fun success(commonResponse: CommonResponse) {
                activity.itemAdded("barcode_deleted")
            }

            // Failures are not retried. The only effect is notifying the activity when the job has
            // been removed.
            override fun failure(error: APIError<*>) {
                val response = error.toResponseModel(UniversalPojo::class.java)
                if (response != null && response.isJobRemoved) {
                    activity.onTaskDeleted(error.getMessage()!!)
                }
            }
        })
    }

    override fun onClick(view: View) {
        when(view.id){
            R.id.llSaveDelete-> {
                when(llSaveDelete.tag.toString()){
                    "delete"->{
                        // While a save is pending, the item does not yet have the id from
                        // addNote's success, so a delete is refused with a wait message.
                        if(apiInProgress){
                            Utils.snackBar(activity,Restring.getString(activity,R.string.please_wait_text))
                            return
                        }

                        deleteNote(item)
                        activity.removeBarcode(view1 = this.view)
                    }
                    "camera"->{
                        // Stores the request code and this row's view on the activity before
                        // openScanner is called.
                        activity.barcodeRequestCode=523
                        activity.barcodeView = this.view
                        activity.openScanner()
                    }
                    "done"->{
                        // The field is locked and the button switches to delete straight away,
                        // before the save request finishes.
                        item!!.note=Utils.get(etCustomFieldValue)
                        addNote(item)
                        etCustomFieldValue.isEnabled=false
                        llSaveDelete.tag="delete"
                        imgSaveDelete.setBackgroundResource(R.drawable.ic_remove)
                    }
                }
            }
        }
    }

    /**
     * Any non-empty text offers "done" and empty text returns to "camera"; typing "A" shows the
     * tick, and clearing it shows the camera again. Once saved, the field is disabled, so the tag
     * stays "delete".
     */
    override fun afterTextChanged(editable: Editable) {
        if (editable.toString().isNotEmpty()){
            llSaveDelete.tag="done"
            imgSaveDelete.setBackgroundResource(R.drawable.ic_done_small)
        }else{
            llSaveDelete.tag="camera"
            imgSaveDelete.setBackgroundResource(R.drawable.ic_barcode_camera)
        }
    }

    /**
     * TextWatcher requires this method and onTextChanged; neither does any work here.
     */
    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

    }

}
