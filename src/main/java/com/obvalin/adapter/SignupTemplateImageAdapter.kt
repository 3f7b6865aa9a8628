/*
 * Shows a field's images as a row of rounded thumbnails in a RecyclerView, each with a progress
 * overlay and an optional delete button. A tap on a thumbnail opens AddImagesDialog with every
 * image of the list, starting at the tapped one. A tap on delete warns while the image is still
 * busy and otherwise asks for confirmation before VerificationActivity is given the field and the
 * position to delete.
 */
package com.obvalin.adapter

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Constants
import com.obvalin.dialog.AddImagesDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Utils

/**
 * A null customField or a read-only one hides every delete button.
 */
class SignupTemplateImageAdapter(
    private val activity: VerificationActivity,
    private val imagesList: ArrayList<ImageListItem>,
    private val customField: CustomField?
) :
    RecyclerView.Adapter<SignupTemplateImageAdapter.ViewHolder>() {

    init {
        val displaymetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displaymetrics)
    }

    inner class ViewHolder(private val snapshotView: View) : RecyclerView.ViewHolder(snapshotView) {

        val imgSnapshot: ImageView = snapshotView.findViewById(R.id.imgSnapshot)
        val rlProgressBar: RelativeLayout = snapshotView.findViewById(R.id.rlProgress)
        val llDeleteImage: LinearLayout = snapshotView.findViewById(R.id.llDeleteImage)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.horizontal_scroll_image_item, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * Every item is loaded as an image, with no check on its extension; the path comes from
     * Utils.assign over the local and server URLs.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        val position = i
        val image = imagesList.get(position)
        val imagePath = Utils.assign(image.imageUrl, image.serverUrl)
        // Only an item whose event is UPLOADING shows the overlay; any other event hides it, since
        // recycled rows may still have it shown.
        if (image.event == Constants.ActionEvent.UPLOADING) {
            viewHolder.rlProgressBar.visibility = View.VISIBLE
        } else {
            viewHolder.rlProgressBar.visibility = View.GONE
        }
        PicassoUtils.loadRoundedImage(imagePath, viewHolder.imgSnapshot)
        // The position is fixed when the row is bound and is used as the dialog's starting index.
        viewHolder.imgSnapshot.setOnClickListener {
            viewImages(i)
        }
        // Hidden for a null field as well as a read-only one; the non-null assertion in
        // checkDeleteStatus relies on this.
        if (customField == null || customField.isReadOnly) {
            viewHolder.llDeleteImage.visibility = View.GONE
        } else {
            viewHolder.llDeleteImage.visibility = View.VISIBLE
        }
        viewHolder.llDeleteImage.setOnClickListener {
            checkDeleteStatus(i)
        }
    }

    override fun getItemCount(): Int {
        return imagesList.size
    }

    /**
     * Showing all CustomField Images on Dialog
     * @param position Position of CustomField Image
     */
    private fun viewImages(position: Int) {
        // One path per item is passed, chosen as in onBindViewHolder, in list order, so position
        // indexes the same element in the dialog as in imagesList.
        val images = java.util.ArrayList<String>()
        for (item in imagesList) {
            images.add(Utils.assign(item.imageUrl, item.serverUrl))
        }
        AddImagesDialog.Builder(activity)
            .images(images)
            .title("Images")
            .position(position)
            .build()
            .show()
    }

    /**
     * Asks to confirm deleting a CustomField Image, unless the image is busy
     * @param position Position of CustomField Image
     */
    private fun checkDeleteStatus(position: Int) {
        // Looks the item up again when tapped, so its current event decides between the warning
        // and the dialog.
        val image = imagesList.get(position)
        if (!image.event.isIdle) {
            // Strips every "..." from the event's message and appends its own; "Uploading..."
            // would give "Please wait: Uploading is in progress...".
            val warningMessage = "Please wait: " + image.event.getMessage(activity)
                .replace("...", "") + " is in progress..."
            Utils.snackBar(activity, warningMessage, 2)
        } else {
            OptionsDialog.Builder(activity)
                .message(R.string.delete_this_image_text)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(
                        purpose: Int,
                        backpack: Bundle
                    ) {
                        // customField is not null here. The delete button is hidden when it is
                        // null, because the read-only check treats null as not editable.
                        activity.setCustomFieldPosition(customField!!)
                        // The field is handed over first because this call receives only the
                        // position.
                        activity.deleteCustomFieldImage(position)
                    }

                    /**
                     * {@inheritDoc}
                     */
                    override fun performNegativeAction(
                        purpose: Int,
                        backpack: Bundle
                    ) {
                    }
                })
                .build().show()
        }
    }
}
