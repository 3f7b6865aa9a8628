/*
 * Shows a field's documents as a row of cards in a RecyclerView, each with a preview icon, a file
 * name and an optional delete button. For each item the path is chosen by Utils.assign from its
 * local and server URLs, and that path drives the preview, the shown name and what a tap opens.
 * Deleting goes through a confirmation dialog and then calls back into VerificationActivity, which
 * receives the field and the item's position. The item list is held by reference and refilled in
 * place by refreshAdapterDataSet.
 */
package com.obvalin.adapter

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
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
import com.obvalin.activities.VerificationActivity
import com.obvalin.appdata.Constants
import com.obvalin.dialog.AddImagesDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.utility.Log
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Utils

import java.io.File
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL

/**
 * Binds one card per entry of imagesList; a null customField or a read-only one hides every delete
 * button.
 */
class SignupTemplateDocumentAdapter(
    private val activity: VerificationActivity,
    private val imagesList: ArrayList<ImageListItem>,
    private val customField: CustomField?
) :
    RecyclerView.Adapter<SignupTemplateDocumentAdapter.ViewHolder>() {

    /**
     * Tag passed with each shown document name to the app's Log helper.
     */
    private val TAG = SignupTemplateDocumentAdapter::class.java.name

    init {
        val displaymetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displaymetrics)
    }

    /**
     * Holds the card's views, looked up once per inflated card so binding only changes their
     * contents.
     */
    inner class ViewHolder(private val snapshotView: View) : RecyclerView.ViewHolder(snapshotView) {

        val imgSnapshot: ImageView = snapshotView.findViewById(R.id.imgSnapshot)
        val rlProgressBar: RelativeLayout = snapshotView.findViewById(R.id.rlProgress)
        val llDeleteImage: LinearLayout = snapshotView.findViewById(R.id.llDeleteImage)
        val tvName: TextView = snapshotView.findViewById(R.id.tvName)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.horizontal_scroll_document_item, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * Builds each card from one path, doc: the preview is picked by its extension, the name is
     * taken from after its last slash, and a tap opens it as a local file or as a URL.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        val position = viewHolder.adapterPosition
        val document = imagesList.get(position)
        val doc = Utils.assign(document.imageUrl, document.serverUrl)
        // Only an item whose event is UPLOADING shows the progress overlay; any other event hides
        // it, since recycled cards may still have it shown.
        if (document.event == Constants.ActionEvent.UPLOADING) {
            viewHolder.rlProgressBar.visibility = View.VISIBLE
        } else {
            viewHolder.rlProgressBar.visibility = View.GONE
        }
        // Reset first, so a recycled card does not keep the previous item's picture.
        viewHolder.imgSnapshot.setImageResource(R.mipmap.image_placeholder)
        // The extension checks are case-sensitive, so "scan.JPG" or "scan.PDF" matches none of
        // them and falls through to the placeholder.
        if (doc.endsWith(".jpeg") || doc.endsWith(".jpg") || doc.endsWith(".png")) {
            PicassoUtils.loadRoundedImage(doc, viewHolder.imgSnapshot)
        } else {
            // Each check tests the whole suffix including the dot, so "report.docx" fails
            // endsWith(".doc") and reaches the ".docx" branch.
            if (doc.endsWith(".pdf")) {
                viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_pdf)
            } else if (doc.endsWith(".csv")) {
                viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_csv)
            } else if (doc.endsWith(".doc")) {
                viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_doc)
            } else if (doc.endsWith(".docx")) {
                viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_docx)
            } else if (doc.endsWith(".ppt")) {
                viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_ppt)
            } else if (doc.endsWith(".pptx")) {
                viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_pptx)
            } else if (doc.endsWith(".xls")) {
                viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_xls)
            } else if (doc.endsWith(".xlsx")) {
                viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_xlsx)
            } else if (doc.endsWith(".txt")) {
                viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_txt)
            } else {
                viewHolder.imgSnapshot.setImageResource(R.mipmap.image_placeholder)
            }
        }

        // The name is everything after the last slash; for "files/2/report.pdf" lastIndexOf gives
        // 7, so the substring from 8 is "report.pdf".
        if(doc.isNotEmpty() && doc.contains("/")){
            val i = doc.lastIndexOf("/")+1
            val docName = doc.substring(i)
            Log.e(TAG,docName)
            viewHolder.tvName.text = docName
        }

        // A path naming an existing file is opened directly; any other path is taken as a URL and
        // handed to whichever app can view it.
        viewHolder.imgSnapshot.setOnClickListener {
            try {
                val file = File(doc)
                if (file.exists()) {
                    val myMime = MimeTypeMap.getSingleton()
                    val newIntent = Intent(Intent.ACTION_VIEW)
                    // The MIME type comes from the extension Utils.fileExt returns and may be null
                    // when the map knows no type for it.
                    val mimeType = myMime.getMimeTypeFromExtension(Utils.fileExt(doc))
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            newIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            val fileUri = FileProvider.getUriForFile(
                                activity,
                                "com.truckfix.driver.provider",
                                file
                            )
                            newIntent.setDataAndType(fileUri, mimeType)
                        } else {
                            newIntent.setDataAndType(Uri.fromFile(file), mimeType)
                        }
                        activity.startActivity(newIntent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(
                            activity,
                            "No application to view this type of file.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                } else {
                    // Passing through URL and then URI rejects strings that are not well-formed
                    // URLs before any intent is sent.
                    val uri = Uri.parse(URL(doc).toURI().toString())
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()))
                    activity.startActivity(intent)

                }


            } catch (e: MalformedURLException) {
                // A path that is neither an existing file nor a well-formed URL ends here, and the
                // tap has no visible effect.
                e.printStackTrace()

            } catch (e: URISyntaxException) {
                e.printStackTrace()
            }
        }

        // Hidden for a null field as well as a read-only one; the non-null assertion in
        // checkDeleteStatus relies on this.
        if (customField == null || customField.isReadOnly) {
            viewHolder.llDeleteImage.visibility = View.GONE
        } else {
            viewHolder.llDeleteImage.visibility = View.VISIBLE
        }
        // Captures the bind parameter i; the name index declared inside the if block above is
        // scoped to that block and is not seen here.
        viewHolder.llDeleteImage.setOnClickListener {
            checkDeleteStatus(i)
        }
    }

    override fun getItemCount(): Int {
        return imagesList.size
    }


    private fun viewImages(position: Int) {
        val images = java.util.ArrayList<String>()
        for (item in imagesList) {
            images.add(item.imageUrl)
        }
        AddImagesDialog.Builder(activity)
            .images(images)
            .title("Images")
            .position(position)
            .build()
            .show()
    }


    /**
     * Refuses to delete an item that is still busy and otherwise asks for confirmation before the
     * activity deletes the document at position.
     */
    private fun checkDeleteStatus(position: Int) {
        val image = imagesList.get(position)
        if (!image.event.isIdle) {
            // Strips every "..." from the event's message and appends its own; a message
            // "Uploading..." would give "Please wait: Uploading is in progress...".
            val warningMessage = "Please wait: " + image.event.getMessage(activity)
                .replace("...", "") + " is in progress..."
            Utils.snackBar(activity, warningMessage, 2)
        } else {
            // Cancelling the dialog does nothing, and the list is left unchanged.
            OptionsDialog.Builder(activity)
                .message(R.string.delete_this_document_text)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(
                        purpose: Int,
                        backpack: Bundle
                    ) {
                        // customField is not null here, because the delete button is hidden when
                        // the adapter was built with a null field.
                        activity.setCustomFieldPosition(customField!!)
                        // The field is handed over first because this call receives only the
                        // position.
                        activity.deleteCustomFieldDocument(position)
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

    /**
     * Refresh adapter-DataSet
     *
     * @param imagesList ArrayList of CustomField Images
     */
    fun refreshAdapterDataSet(imagesList: ArrayList<ImageListItem>) {
        // clear() runs before addAll(), so passing the very list the adapter holds empties it; the
        // adapter's list is changed in place, and any other holder of that object sees the new
        // items.
        this.imagesList.clear()
        this.imagesList.addAll(imagesList)
        // Every card is rebound, so each position captured by click listeners refers to the new
        // list.
        notifyDataSetChanged()
    }

}
