/*
 * The base for the custom-field tests. `openTask` logs in, opens the first task on Home and keeps
 * its screen in `task`, so it must run before any helper that uses `task`. The helpers edit a
 * field through its bound row, read the backend's stored value for comparison, and feed picker
 * results straight into the task screen. `addPicture` chains the chooser dialog, the gallery
 * result, the caption screen and the hand-back into one step.
 */
package com.obvalin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.obvalin.activities.EditImageActivity
import com.obvalin.activities.TaskDetailsActivity
import java.io.File
import org.robolectric.Shadows.shadowOf

/** The agent fields@example.com (fleet 110, caching on) and its task 6100, whose custom fields are of every type. */
abstract class TaskFieldsDevice : DeviceTest() {

    /**
     * Reading this before openTask throws, since nothing else assigns it.
     */
    protected lateinit var task: TaskDetailsActivity

    protected fun openTask(): TaskDetailsActivity {
        val home = logIn("fields@example.com", "fields123")
        val rv = home.findViewById<RecyclerView>(R.id.rvTasks)
        waitFor("the task") { rv.childCount > 0 }
        // Opens the first row shown, whichever task that is.
        rv.getChildAt(0).findViewById<View>(R.id.rlTask).performClick()
        // A missing screen or container counts as 0, so the wait ends only once the custom fields
        // are drawn.
        waitFor("its details") { (top() as? TaskDetailsActivity)?.findViewById<ViewGroup>(R.id.llCustomFieldsTaskDetails)?.childCount ?: 0 > 0 }
        task = top() as TaskDetailsActivity
        return task
    }

    /** The view that shows the field labelled [label]. */
    protected fun field(label: String): View = task.currentTask!!.fields.custom_field.first { it.label == label }.listener.itemView

    /** Task 6100 as the backend holds it. */
    protected fun serverTask(): JsonObject = serverTask("6100")

    /** The field's value as the backend holds it. */
    protected fun server(label: String): String {
        // Finds the field by label in the backend's JSON; an unknown label throws.
        val f = serverTask()["fields"].asJsonObject["custom_field"].asJsonArray.map { it.asJsonObject }.first { it["label"].asString == label }
        // A plain value comes back as its string. An array or object comes back as its JSON text,
        // so a list is compared as written JSON.
        return f["fleet_data"].let { if (it.isJsonPrimitive) it.asString else it.toString() }
    }

    /**
     * Searches the whole window for the snackbar's text view; null when none is shown.
     */
    protected fun snackbar(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().firstOrNull { it.id == R.id.snackbar_text }?.text?.toString()

    /**
     * Opens the row's editor, types, and saves, without waiting for the server; callers wait
     * themselves.
     */
    protected fun edit(label: String, value: String) {
        val v = field(label)
        v.findViewById<View>(R.id.rlEdit).performClick()
        v.findViewById<EditText>(R.id.etCustomFieldValue).setText(value)
        v.findViewById<View>(R.id.llEditSave).performClick()
    }

    /** The gallery or file picker answers the screen's request [requestCode] with [file]. */
    protected fun pick(requestCode: Int, file: File) = shadowOf(task).callOnActivityResult(requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

    /** [child] closes: the system hands its result to the task screen. */
    protected fun resultOf(child: Activity) {
        // Waits for the child to finish, hands its result to the task screen, and then waits until
        // that screen is on top again.
        waitFor("${child.javaClass.simpleName} to close") { child.isFinishing }
        handBack(child, task)
        waitFor("the task screen") { top() === task }
    }

    /** The agent adds a photo from the gallery to the Photos field and captions it. */
    protected fun addPicture(caption: String) {
        // An 8×8 JPEG is written fresh on each call, giving the picker a real image file.
        val picture = File(app.cacheDir, "photo.jpg").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        field("Photos").findViewById<View>(R.id.rlAddImages).performClick()
        waitFor("the chooser") { dialog()?.findViewById<View>(R.id.btnGallery) != null }
        dialog()!!.findViewById<View>(R.id.btnGallery).performClick()
        // The gallery's answer goes back under request code 513, right after the Gallery choice.
        pick(513, picture)
        waitFor("the caption screen") { top() is EditImageActivity }
        val captions = top()
        // The caption goes into the screen's first EditText, whatever its id.
        views(captions.window.decorView).filterIsInstance<EditText>().first().setText(caption)
        captions.findViewById<View>(R.id.fabSend).performClick()
        resultOf(captions)
    }
}
