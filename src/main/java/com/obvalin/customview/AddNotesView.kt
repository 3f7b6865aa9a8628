/*
 * Builds and drives one note row on the task details screen: a label, a text field and a single
 * button that switches between saving and removing the note. The activity supplies the current
 * task and gets callbacks when a note is added or removed, or when the job is gone. render binds
 * an AddNoteItem and must run before any click, since item is set there. A click either sends the
 * note through addNote or drops the row and calls deleteNote. Both change the task's history, then
 * either store it in Realm or call the server.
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
import android.widget.RelativeLayout
import android.widget.TextView

import com.obvalin.R
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.AddNoteItem
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Utils

class AddNotesView(activity: Activity) : View.OnClickListener, TextWatcher {
    private val customViewListener: CustomViewListener
    internal var activity: TaskDetailsActivity
    private val view: View
    private val tvCustomFieldLabel: TextView
    private val etCustomFieldValue: EditText
    private val rlSaveDelete: RelativeLayout
    private val imgSaveDelete: ImageView


     /**
      * Set during an add request or an offline save. While it is set, a delete click is refused
      * with a wait message. deleteNote does not touch it.
      */
     internal var apiInProgress = false
     /**
      * Bound in render; reading it before then throws, as it is lateinit.
      */
     private lateinit var item: AddNoteItem

    init {
        // Any Activity that is not a TaskDetailsActivity makes this cast throw a
        // ClassCastException.
        this.activity = activity as TaskDetailsActivity
        this.customViewListener = this.activity
        val li = this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.view = li.inflate(R.layout.layout_add_note_field, null)
        tvCustomFieldLabel = this.view.findViewById<View>(R.id.tvCustomFieldLabel) as TextView
        etCustomFieldValue = this.view.findViewById<View>(R.id.etCustomFieldValue) as EditText
        rlSaveDelete = this.view.findViewById<View>(R.id.rlSaveDelete) as RelativeLayout
        // Starts in save mode; render sets it to false for every item.
        rlSaveDelete.tag = true
        rlSaveDelete.setOnClickListener(this)
        imgSaveDelete = this.view.findViewById<View>(R.id.imgSaveDelete) as ImageView
    }

    fun render(item: AddNoteItem): View {
        this.item = item
        this.etCustomFieldValue.isEnabled = true
        etCustomFieldValue.visibility = View.VISIBLE
        tvCustomFieldLabel.text = Restring.getString(activity, R.string.notes)
        // The text is set before the watcher is attached, so this does not fire onTextChanged and
        // the mode chosen below stands.
        etCustomFieldValue.setText(item.note)
        etCustomFieldValue.hint = Restring.getString(activity, R.string.note_hint)
        etCustomFieldValue.addTextChangedListener(this)
        // note must be non-null here. An empty note is a fresh row: it gets focus and the keyboard
        // and stays editable. An existing note is shown read-only. Both start in remove mode until
        // the user types.
        if (item.note!!.isEmpty()) {
            Utils.showSoftKeyboard(activity, etCustomFieldValue)
            etCustomFieldValue.requestFocus()
            rlSaveDelete.tag = false
            imgSaveDelete.setBackgroundResource(R.drawable.ic_remove)
            etCustomFieldValue.isEnabled = true
        } else {
            rlSaveDelete.tag = false
            imgSaveDelete.setBackgroundResource(R.drawable.ic_remove)
            etCustomFieldValue.isEnabled = false
        }
        // On a completed task the row is frozen, with no button and no editing, whichever branch
        // ran above.
        if (activity.currentTask.isCompleted) {
            rlSaveDelete.visibility = View.GONE
            etCustomFieldValue.isEnabled = false
        }
        return view
    }

    private fun addNote(addNoteItem: AddNoteItem) {
        // Without a current task nothing happens and apiInProgress stays unchanged.
        val currentTask = activity.currentTask ?: return
        apiInProgress = true
        // When caching is required, the note is kept locally with a time-based id such as
        // offline1700000000000 and marked uploaded. No request is made.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            addNoteItem.isUploaded = true
            addNoteItem.id = "offline" + System.currentTimeMillis()
            currentTask.task_history.add(addNoteItem.toTaskHistory())
            RealmOperations.updateRealmDatabase(activity, currentTask)
            apiInProgress = false
            return
        }
        if (addNoteItem.note!!.isEmpty()) {
            apiInProgress = false
            return
        }
        // An id containing offline marks a note already held locally, so it is not sent again.
        if (addNoteItem.id != null && (addNoteItem.id as String).contains("offline")) {
            apiInProgress = false
            return
        }
        val params = MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("type", "text_added")
                .add("job_id", currentTask.job_id)
                .add("text", addNoteItem.note)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build()
        // Both callbacks clear apiInProgress first, so a later delete click is accepted.
        RestClient.getApiInterface(activity).addTaskDetails(params.map).enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
            override fun success(commonResponse: CommonResponse) {
                apiInProgress = false
                val pojo = commonResponse.toResponseModel(UniversalPojo::class.java)
                // The server's inserted id is stored on the item. deleteNote later matches history
                // entries by this id.
                addNoteItem.id = pojo.insertedID
                addNoteItem.isUploaded = true
                currentTask.task_history.add(addNoteItem.toTaskHistory())
                RealmOperations.updateTaskIfExist(activity, currentTask)
                AppManager.getInstance().currentTask = currentTask
                activity.itemAdded("text_added")
            }

            override fun failure(error: APIError<*>) {
                apiInProgress = false
                // Whether to fall back to local storage depends on the status code. Otherwise the
                // item is only tagged Retry and the history is left as it was.
                if (AppManager.getInstance().isCachingRequiredForTask(activity, error.getStatusCode())) {
                    addNoteItem.isUploaded = true
                    addNoteItem.id = "offline" + System.currentTimeMillis()
                    currentTask.task_history.add(addNoteItem.toTaskHistory())
                    RealmOperations.updateRealmDatabase(activity, currentTask)
                } else {
                    addNoteItem.information = "Retry"
                }
                // Whichever branch ran above, an error body reporting the job as removed makes the
                // activity handle the task's deletion.
                val taskRemovePojo = error.toResponseModel(UniversalPojo::class.java)
                if (taskRemovePojo != null && activity != null) {
                    if (taskRemovePojo.isJobRemoved) {
                        if (activity != null)
                            activity.onTaskDeleted(error.getMessage())
                    }
                }
            }
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.rlSaveDelete -> {
                // The tag tells whether the button currently saves (true) or deletes (false)
                val addData = rlSaveDelete.tag as Boolean
                Utils.hideSoftKeyboard(activity,etCustomFieldValue)
                if (addData) {
                    // The field's text goes into the item before it is sent. The row then turns
                    // read-only in remove mode, even if the request later fails.
                    item.note = Utils.get(*arrayOf<EditText>(etCustomFieldValue))
                    addNote(item)
                    rlSaveDelete.tag = false
                    etCustomFieldValue.isEnabled = false
                    imgSaveDelete.setBackgroundResource(R.drawable.ic_remove)
                } else {
                    // The item's id is only filled in when the add finishes, so a delete is
                    // blocked until then.
                    if (apiInProgress) {
                        Utils.snackBar(activity, Restring.getString(activity, R.string.please_wait_text))
                        return
                    }
                    // The row leaves the screen first. Only a non-empty note goes on to
                    // deleteNote.
                    activity.removeNotes(view)
                    rlSaveDelete.tag = true
                    if (item.note!!.isNotEmpty())
                        deleteNote(item)
                }
            }
        }
    }

    private fun deleteNote(addNoteItem: AddNoteItem) {
        val currentTask = activity.currentTask ?: return
        try {
            // Only the first note-type entry with a matching id is changed. The loop breaks right
            // after, so removeAt never shifts the indices of a running scan.
            for (i in activity.currentTask.task_history.indices) {
                if (activity.currentTask.task_history[i].type == "text_added" || activity.currentTask.task_history[i].type == "text_updated" || activity.currentTask.task_history[i].type == "text_deleted") {
                    if (activity.currentTask.task_history[i].id == addNoteItem.id) {
                        // In offline mode a synced entry is kept but retyped to text_deleted and
                        // its id prefixed, e.g. 42 becomes offline42. An entry whose id already
                        // contains offline is removed, and so is any entry when online.
                        if (AppManager.getInstance().isCachingRequiredForTask(activity) && !activity.currentTask.task_history[i].id.contains("offline")) {
                            activity.currentTask.task_history[i].type = "text_deleted"
                            activity.currentTask.task_history[i].id = "offline" + activity.currentTask.task_history[i].id
                            addNoteItem.id = "offline" + activity.currentTask.task_history[i].id
                            RealmOperations.updateRealmDatabase(activity, activity.currentTask)
                        } else {
                            activity.currentTask.task_history.removeAt(i)
                        }
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception during the scan is printed and ignored, and the method carries on.
            e.printStackTrace()
        }

        // In offline mode the change stays local and no delete request is sent.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            return
        }
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("type", "text_deleted")
                .add("job_id", activity.currentTask.job_id)
                .add("id", addNoteItem.id)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build()
        RestClient.getApiInterface(activity).deleteTaskDetail(params.map).enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
            override fun success(commonResponse: CommonResponse) {
                activity.itemAdded("text_deleted")
                // The task, already edited above, is saved if it exists and set as the app's
                // current task.
                RealmOperations.updateTaskIfExist(activity, currentTask)
                AppManager.getInstance().currentTask = currentTask
            }

            override fun failure(error: APIError<*>) {
                // Only a job-removed error body triggers a reaction. On other failures the entry
                // stays removed locally.
                val taskRemovePojo = error.toResponseModel(UniversalPojo::class.java)
                if (taskRemovePojo != null && activity != null) {
                    if (taskRemovePojo.isJobRemoved) {
                        if (activity != null)
                            activity.onTaskDeleted(error.getMessage())
                    }
                }
            }
        })
    }

    /**
     * Runs on every edit. Any text switches the button to save mode with the done icon, and an
     * emptied field switches it back to remove mode.
     */
    override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
        if (p0.isNotEmpty()) {
            rlSaveDelete.tag = true
            imgSaveDelete.setBackgroundResource(R.drawable.ic_done_small)
        } else {
            rlSaveDelete.tag = false
            imgSaveDelete.setBackgroundResource(R.drawable.ic_remove)
        }
    }

    /**
     * Left empty; TextWatcher requires it.
     */
    override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
    }

    override fun afterTextChanged(p0: Editable?) {
    }
}
