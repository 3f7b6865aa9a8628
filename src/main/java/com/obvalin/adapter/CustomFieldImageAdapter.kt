/*
 * Shows the images of one custom field of the current task as a list of thumbnails loaded with
 * Glide, with a progress overlay on any image that is uploading. Tapping a thumbnail opens
 * AddImagesDialog over the whole list at that position. A delete button, shown only when the task
 * lets this field be edited, asks for confirmation and then passes the field and position to the
 * CustomViewListener. The listener must also be an Activity. Deletion is refused with a snackbar
 * while the image's event is not idle.
 */
package com.obvalin.adapter

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.Constants
import com.obvalin.dialog.AddImagesDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

import java.util.ArrayList

class CustomFieldImageAdapter(private val customViewListener: CustomViewListener, private val imagesList: ArrayList<ImageListItem>, private val customField: CustomField) : RecyclerView.Adapter<CustomFieldImageAdapter.ViewHolder>() {
    private val TAG = CustomFieldImageAdapter::class.java.name
    /**
     * The listener doubles as the host Activity for Glide, dialogs and snackbars; a listener that
     * is not an Activity throws here at construction.
     */
    private val activity = customViewListener as Activity
    /**
     * The task is read once when the adapter is built, not on each bind, and isEditable below
     * relies on it being non-null.
     */
    private val task = customViewListener.getCurrentTask()
    /**
     * True only when hosted by EditTaskActivity; together with customField it decides through
     * isEditable whether the delete button appears.
     */
    private var isEditTask = false

    init {
        if (customViewListener is EditTaskActivity) {
            isEditTask = true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, pos: Int): CustomFieldImageAdapter.ViewHolder {
        val v = LayoutInflater.from(parent!!.context).inflate(R.layout.horizontal_scroll_image_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: CustomFieldImageAdapter.ViewHolder, pos: Int) {
        val pair = imagesList[pos]
        val imageUrl = Utils.assign(pair.imageUrl, pair.serverUrl)
        // The overlay shows only for UPLOADING and is hidden otherwise, so a recycled holder never
        // keeps a stale spinner.
        holder.rlProgressBar.visibility = if (pair.getEvent() == Constants.ActionEvent.UPLOADING) View.VISIBLE else View.GONE
        Glide.with(activity).asBitmap().load(imageUrl).apply(RequestOptions().centerCrop().fitCenter().placeholder(R.mipmap.image_placeholder)).into(holder.imgSnapshot)
        holder.imgSnapshot.setOnClickListener {
            viewImages(pos)
        }
        // The listener is set only for editable fields; a recycled holder may keep an older
        // listener, but the line after hides the button whenever editing is not allowed.
        if (task!!.isEditable(customField, isEditTask)) {
            holder.llDeleteImage.setOnClickListener {
                checkDeleteStatus(pos)
            }
        }
        holder.llDeleteImage.visibility = if (!task.isEditable(customField, isEditTask)) View.GONE else View.VISIBLE
    }

    override fun getItemCount(): Int {
        return imagesList.size
    }

    inner class ViewHolder(snapshotView: View) : RecyclerView.ViewHolder(snapshotView) {
        val imgSnapshot: ImageView = snapshotView.findViewById(R.id.imgSnapshot)
        val rlProgressBar: RelativeLayout = snapshotView.findViewById(R.id.rlProgress)
        val llDeleteImage: LinearLayout = snapshotView.findViewById(R.id.llDeleteImage)
    }

    /**
     * Function to view images
     */
    private fun viewImages(position: Int) {
        // The two lists are built in parallel from every item, so index position in the dialog
        // points at the same image as the tapped adapter row.
        val imageUrls = ArrayList<String>()
        val imageCaptions = ArrayList<String>()
        for (item in imagesList) {
            imageUrls.add(item.imageUrl)
            imageCaptions.add(item.caption)
        }
        val dialog = AddImagesDialog.Builder(activity).images(imageUrls).caption(imageCaptions).title("Images").position(position).build()
        dialog.show()
    }

    /**
     * Function to check delete status of image
     */
    private fun checkDeleteStatus(pos: Int) {
        val item = imagesList[pos]
        // Only an idle image can be deleted, and getEvent() must be non-null here.
        if (item.getEvent()!!.isIdle) {
            val event = item.getEvent()
            val dialog = OptionsDialog.Builder(activity).message(R.string.delete_this_image_text).listener(object : OptionsDialog.Listener {
                override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                    // The field is handed over before the delete call so the listener knows whose
                    // image list pos refers to.
                    customViewListener.setCustomFieldPosition(customField)
                    customViewListener.deleteCustomFieldImage(pos)
                    Log.e(TAG, "Position :: $pos")
                }

                override fun performNegativeAction(purpose: Int, backpack: Bundle?) {}
            }).build()
            dialog.show()
        } else {
            var message = item.getEvent()!!.getMessage(activity)
            // For example, a message "Uploading..." becomes "Please wait: Uploading is in
            // progress...".
            message = "Please wait: " + message.replace("...", "") + " is in progress..."
            Utils.snackBar(activity, message, activity.window.decorView, 2)
        }
    }
}
