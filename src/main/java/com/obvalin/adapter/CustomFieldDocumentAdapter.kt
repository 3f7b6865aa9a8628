/*
 * Shows a horizontal row of documents attached to one custom field, each with a thumbnail or type
 * icon, a name, an uploading spinner and an optional delete control. An item's name and MIME type
 * come from its caption when one is set. Otherwise they come from the URL's last path segment and
 * extension. Tapping a thumbnail opens the local file through a FileProvider content URI when it
 * exists, or else the remote URL, in an external viewer. Deleting goes through checkDeleteStatus,
 * which refuses while a document's event is not idle and otherwise confirms before handing the
 * position to the CustomViewListener, which must also be the hosting Activity.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.model.Task
import com.obvalin.utility.Log
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Utils

import java.io.File
import java.net.URL

/**
 * Horizontal scroll adapter for showing documents attached to a custom view field
 *
 * @param customViewListener      for interaction with activity
 * @param mDocumentsList          list of documents
 * @param customField             clicked custom field object
 */
class CustomFieldDocumentAdapter(private val customViewListener: CustomViewListener, private val mDocumentsList: ArrayList<ImageListItem>, private val customField: CustomField) : RecyclerView.Adapter<CustomFieldDocumentAdapter.ViewHolder>() {

    private val TAG = CustomFieldDocumentAdapter::class.java.name
    /**
     * The listener must be an Activity, or this cast throws ClassCastException when the adapter is
     * constructed.
     */
    private val activity: Activity = customViewListener as Activity
    /**
     * Read once at construction. Later binds use this snapshot, and it must be non-null by the
     * time rows are bound.
     */
    private val task: Task? = customViewListener.currentTask
    private var isEditTask: Boolean = false


    /**
     * Only an EditTaskActivity host sets the edit flag, which is later passed to isEditable to
     * decide whether documents can be deleted.
     */
    init {
        if (customViewListener is EditTaskActivity)
            this.isEditTask = true
    }

    /**
     * {@inheritDoc}
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.horizontal_scroll_document_item, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * {@inheritDoc}
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        val imageListItem = mDocumentsList[viewHolder.adapterPosition]
        val url = imageListItem.imageUrl
        val event = imageListItem.event
        val relativeLayout = viewHolder.rlProgressBar
        // The spinner shows only while the item's event is UPLOADING.
        relativeLayout.visibility = if (event === Constants.ActionEvent.UPLOADING) View.VISIBLE else View.GONE
        var docName = ""
        var docType: String? = null
        val data = imageListItem.captionText


        if (data != null && data.isNotEmpty()) {
            // caption is stored as "path&&name&&mimeType"
            val imageArray = data.split("&&".toRegex()).toTypedArray()
            // The caption must split into at least three parts, or these indexes throw.
            docName = imageArray[1]
            docType = imageArray[2]

        } else if (url != null && url.isNotEmpty()) {


            //getting mime type of file
            val myMime = MimeTypeMap.getSingleton()
            // Without a caption the MIME type comes from the URL's extension. An unknown extension
            // leaves docType null, which falls through to the placeholder.
            docType = myMime.getMimeTypeFromExtension(Utils.fileExt(url))


        }



        Log.e(TAG, docName)

        // The name is filled only when the item is not uploading.
        if (viewHolder.rlProgressBar.visibility != View.VISIBLE) {
            if (docName.isNotEmpty()) {
                viewHolder.tvName.text = docName

            } else {
                if (url != null && url.isNotEmpty()) {
                    // Takes the text after the last slash, so "dir/sub/report.pdf" shows
                    // "report.pdf". A URL with no slash sets no name.
                    if (url.contains("/") && url.lastIndexOf("/") > -1) {

                        docName = url.substring(url.lastIndexOf("/") + 1)
                        viewHolder.tvName.text = docName
                    }
                }
            }
        }

        // The placeholder is set first so that a recycled row never keeps the previous item's
        // picture while Picasso loads. Only JPEG and PNG types load the real image. The other
        // known types get a fixed icon.
        viewHolder.imgSnapshot.setImageResource(R.mipmap.image_placeholder)
        if (docType != null) {
            when (docType) {
                "image/jpeg", "image/png", "image/pjpeg" -> if (url != null) PicassoUtils.loadRoundedImage(url, viewHolder.imgSnapshot)
                "text/csv", "text/comma-separated-values" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_csv)
                "text/plain" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_txt)
                "application/msword" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_doc)
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_docx)
                "application/vnd.ms-excel" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_xls)
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_xlsx)
                "application/vnd.ms-powerpoint" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_ppt)
                "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_pptx)
                "application/pdf" -> viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_pdf)
                else -> viewHolder.imgSnapshot.setImageResource(R.mipmap.image_placeholder)
            }
        } else
            viewHolder.imgSnapshot.setImageResource(R.mipmap.image_placeholder)

        // Resolves the path from the caption's first part, or else from imageUrl. This uses the
        // position captured when the row was bound. Any failure, such as a null imageUrl or a
        // malformed URL, is caught below and only printed.
        viewHolder.imgSnapshot.setOnClickListener {
            try {

                var path: String
                val newData = mDocumentsList[position].captionText

                if (newData != null) {
                    val imageArray = newData.split("&&".toRegex()).toTypedArray()
                    path = imageArray[0]
                } else
                    path = mDocumentsList[position].imageUrl!!


                val f = File(path)
                // An existing local file opens with its extension's MIME type. Otherwise imageUrl
                // is treated as a remote address.
                if (f.exists()) {

                    val myMime = MimeTypeMap.getSingleton()
                    val newIntent = Intent(Intent.ACTION_VIEW)
                    var mimeType: String? = null
                    mimeType = myMime.getMimeTypeFromExtension(Utils.fileExt(path))

                    try {
                        if (Build.VERSION.SDK_INT >= 24) {

                            // This assignment replaces all flags with the read grant, which lets
                            // the receiving viewer open the content URI.
                            newIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            newIntent.setDataAndType(FileProvider.getUriForFile(activity, "com.truckfix.driver.provider", f), mimeType)

                        } else {

                            newIntent.setDataAndType(Uri.fromFile(f), mimeType)

                        }
                        activity.startActivity(newIntent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(
                            activity, "No application to view this type of file.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {

                    // Going through java.net.URL makes a malformed address throw before any intent
                    // is sent.
                    val uri = Uri.parse(URL(mDocumentsList[position].imageUrl!!).toURI().toString())
                    val urlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()))
                    activity.startActivity(urlIntent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The delete control is wired and shown only when the task allows editing this field in
        // the current screen. A non-editable row gets no click listener.
        if (task!!.isEditable(customField, isEditTask))
            viewHolder.llDeleteImage.setOnClickListener { checkDeleteStatus(position) }
        viewHolder.llDeleteImage.visibility = if (task.isEditable(customField, isEditTask)) View.VISIBLE else View.GONE


    }

    /**
     * {@inheritDoc}
     */
    override fun getItemCount() = mDocumentsList.size

    /**
     * Method to delete a document
     *
     * @param position in array
     */
    private fun checkDeleteStatus(position: Int) {
        val imageListItem = mDocumentsList[position]
        // Any non-idle event, such as an upload in progress, blocks deletion and shows a
        // please-wait snackbar instead.
        if (!imageListItem.event.isIdle) {
            var message = imageListItem.event.getMessage(activity)
            message = message.replace("...", "")
            message = Restring.getString(activity, R.string.please_wait_while_uploading_document_text)
            Utils.snackBar(activity, message, activity.window.decorView, 2)
        } else {
            imageListItem.event
            // Deletion happens only on the dialog's positive action. The negative action does
            // nothing.
            val optionsDialog = OptionsDialog.Builder(activity).message(R.string.delete_this_document_text).listener(object : OptionsDialog.Listener {
                override fun performNegativeAction(purpose: Int, backpack: Bundle?) {

                }

                override fun performPositiveAction(purpose: Int, backpack: Bundle?) {

                    // The field is set on the listener before the delete call, because
                    // deleteCustomFieldDocument receives only the index within this field's list.
                    customViewListener.setCustomFieldPosition(customField)
                    customViewListener.deleteCustomFieldDocument(position)
                    Log.e(TAG, "Position :: $position")

                }

            }).build()
            optionsDialog.show()

        }
    }

    /**
     * ViewHolder class for RecyclerView.ViewHolder
     */
    inner class ViewHolder(snapshotView: View) : RecyclerView.ViewHolder(snapshotView) {

        val imgSnapshot: ImageView = snapshotView.findViewById(R.id.imgSnapshot)
        /**
         * Container for the upload spinner. onBindViewHolder toggles its visibility and then
         * checks it to decide whether to set the name.
         */
        val rlProgressBar: RelativeLayout = snapshotView.findViewById(R.id.rlProgress)
        val llDeleteImage: LinearLayout = snapshotView.findViewById(R.id.llDeleteImage)
        val tvName: TextView = snapshotView.findViewById(R.id.tvName)

    }
}
