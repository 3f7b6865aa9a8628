package com.obvalin.adapter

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
import com.obvalin.activities.TaskDetailsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.AddImagesDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.location.LocationUtils
import com.obvalin.model.AddImageItem
import com.obvalin.model.TaskHistory
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

/**
 * This is an adapter class which is showing all images in horizontal view on Task Details Activity's bottom
 * layout. User can view all images on screen and delete an image.
 */
class AddedImagesAdapter(
    /**
     * Task details screen hosting this list
     */
    val activity: TaskDetailsActivity,
    /**
     * Images to show
     */
    private val imagesList: ArrayList<AddImageItem>
) : RecyclerView.Adapter<AddedImagesAdapter.ViewHolder>() {

    /**
     * Each row is inflated from horizontal_scroll_image_item without attaching it to the parent,
     * which RecyclerView requires.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.horizontal_scroll_image_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val imageItem = imagesList[position]
        val filePath = imageItem.image
        // The progress overlay is shown only while this image is in the UPLOADING state, so a
        // recycled row never keeps another image's spinner.
        viewHolder.rlProgressBar.visibility =
            if (imageItem.event === Constants.ActionEvent.UPLOADING) View.VISIBLE else View.GONE
        /* Load the image, showing a placeholder until it is ready */
        Glide
            .with(activity)
            .asBitmap()
            .load(filePath)
            .apply(
                RequestOptions()
                    .centerCrop()
                    .fitCenter()
                    .placeholder(R.mipmap.image_placeholder)
            )
            .into(viewHolder.imgSnapshot)
        /* On clicking this item the images dialog is displayed, starting at this image */
        viewHolder.imgSnapshot.setOnClickListener { viewImages(position) }
        /* Hide and display image delete strip according to task status */
        val taskDetail = activity.getCurrentTask()
        // With no current task, the delete strip keeps whatever visibility and listener the
        // recycled row already had.
        if (taskDetail != null) {
            // A completed task gets no delete listener, and the strip is also hidden for it below.
            if (!taskDetail.isCompleted) {
                viewHolder.llDeleteImage.setOnClickListener { checkDeleteStatus(position) }
            }
            viewHolder.llDeleteImage.visibility = if (taskDetail.isCompleted) View.GONE else View.VISIBLE
        }
    }

    /**
     * Checks that no image is still being uploaded or deleted; if one is, tells the user to wait,
     * otherwise asks for confirmation before deleting the image at the given position.
     */
    private fun checkDeleteStatus(position: Int) {
        try {
            val item = imagesList[position]
            // The first image that is not idle, or that has an empty id, makes the whole method
            // return with a wait message, so no dialog opens. The return@forEach only moves on to
            // the next image.
            imagesList.forEach {
                if (!it.event.isIdle || it.id.equals("", ignoreCase = true)) {
                    Utils.snackBar(
                        activity,
                        "Please wait: " + it.event.getMessage(activity).replace("...", "") + " is in progress...",
                        activity.window.decorView,
                        2
                    )
                    return
                } else return@forEach
            }
            // This is reached only when every image is idle and has an id.
            OptionsDialog.Builder(activity)
                .message(R.string.delete_this_image_text)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, bundle: Bundle?) {
                        // The image is marked DELETING before deleteImage runs. This blocks
                        // further delete attempts through the check above.
                        item.event = Constants.ActionEvent.DELETING
                        deleteImage(position)
                    }

                    override fun performNegativeAction(purpose: Int, bundle: Bundle?) {
                    }
                })
                .build()
                .show()
        } catch (e: Exception) {
            // Any failure here, such as a position that is no longer in the list, is reported as a
            // wait message.
            e.printStackTrace()
            Utils.snackBar(
                activity,
                Restring.getString(
                    activity,
                    R.string.please_wait_while_image_is_uploading
                ) + "...",
                activity.window.decorView, 2
            )
            // A blank TaskHistory entry is appended to the current task's history.
            activity.getCurrentTask()!!.task_history.add(TaskHistory())
        }

    }

    override fun getItemCount(): Int {
        return imagesList.size
    }

    /**
     * Holds references to the views of a single image item.
     */
    inner class ViewHolder
        (/**
         * Root view of the image item.
         */
        private val snapshotView: View
    ) : RecyclerView.ViewHolder(snapshotView) {
        /**
         * Contain reference for captured image preview view.
         */
        val imgSnapshot: ImageView = snapshotView.findViewById(R.id.imgSnapshot)
        // This is the progress overlay shown while an image uploads.
        val rlProgressBar = snapshotView.findViewById<RelativeLayout>(R.id.rlProgress)
        // This strip is tapped to delete the image. It is hidden for completed tasks.
        val llDeleteImage: LinearLayout = snapshotView.findViewById(R.id.llDeleteImage)

    }

    /**
     * Opens the images dialog with all images and their captions, starting at the given position.
     */
    private fun viewImages(position: Int) {
        // Paths and captions are built in list order, so index n of each list matches the position
        // passed to the dialog.
        val imagePaths = ArrayList<String>()
        val caption = ArrayList<String>()
        imagesList.forEach {
            imagePaths.add(it.image)
            caption.add(it.caption)
        }
        AddImagesDialog.Builder(activity).images(imagePaths).caption(caption).title("Images").position(position).build()
            .show()

    }

    /**
     * This method is used to delete an image, either by recording the deletion in the local database when
     * caching is required for the task, or by sending the request to the server.
     */
    internal fun deleteImage(position: Int) {
        try {
            val item = imagesList[position]
            // The item is taken out of the adapter's list, and the rows rebound to their new
            // positions, before history is searched or the deletion is recorded.
            imagesList.removeAt(position)
            notifyDataSetChanged()
            var i = 0
            val taskHistoryArrayList = activity.currentTask!!
                .task_history
            // The history is viewed as an ArrayList so that removeAt can be called on it.
            val taskHistories = taskHistoryArrayList as ArrayList<*>

            val len = taskHistories.size - 1
            // The index i is incremented in the condition, so i - 1 runs from 0 to size - 1. With
            // 3 entries, indices 0, 1 and 2 are checked.
            while (i++ <= len) {
                val taskHistory = taskHistoryArrayList[i - 1]
                // Only the first "image_added" entry whose id matches this image is removed.
                if (taskHistory.type == "image_added") {
                    if (taskHistory.id == item.id) {
                        taskHistories.removeAt(i - 1)
                        break
                    }
                }
            }
            val id = Utils.assign(item.id)
            // In caching mode the updated task is saved and the deletion is queued in Realm
            // instead of being sent now.
            if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                RealmOperations.updateRealmDatabase(activity, activity.currentTask)
                Log.e(
                    TAG,
                    item.image + "   " + activity.currentTask!!.job_id + " " + id
                )
                RealmOperations.deleteImage(activity, item.image, null, "image_deleted", activity.currentTask!!.job_id, id)
            } else {
                // The server request carries the task, the image id and the current location.
                activity.itemAdded("image_deleted")
                val commonParams = CommonParams.Builder().add(
                    "access_token",
                    Dependencies.getAccessToken(activity)
                )
                    .add("type", "image_deleted")
                    .add("job_id", activity.currentTask!!.job_id)
                    .add("id", id)
                    .add("lat", LocationUtils.getLATITUDE(activity))
                    .add("lng", LocationUtils.getLONGITUDE(activity))
                    .build()
                RestClient.getApiInterface(activity).deleteTaskDetail(commonParams.getMap())
                    .enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
                        override fun success(commonResponse: CommonResponse) {
                            // The item has already been removed from the list, so this state
                            // change applies only to the detached item object.
                            item.event = Constants.ActionEvent.SUCCESSFULLY_DELETED
                        }

                        override fun failure(error: APIError<*>) {
                            item.event = Constants.ActionEvent.FAILED_TO_DELETE
                            val universalPojo = error.toResponseModel(UniversalPojo::class.java)
                            // If the server reports that the whole job was removed, the activity
                            // is told the task was deleted.
                            if (universalPojo != null && activity != null && universalPojo.isJobRemoved) {
                                activity.onTaskDeleted(error.message)
                            }
                        }
                    })
            }
        } catch (e: Exception) {
            // Any failure here, such as the current task being null, is reported as a wait
            // message.
            e.printStackTrace()
            Utils.snackBar(
                activity,
                Restring.getString(
                    activity,
                    R.string.please_wait_while_image_is_uploading
                ) + "...",
                activity.window.decorView, 2
            )
        }

    }

    companion object {
        private val TAG = AddedImagesAdapter::class.java.simpleName
    }

}
