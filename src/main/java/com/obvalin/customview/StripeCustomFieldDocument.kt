/*
 * Builds the document-upload row of the Stripe form: a document-type spinner, an add button, and a
 * preview with a delete action, all reporting to the activity through OnStripListener. render
 * wires the views and must run before the other methods, since they read stripeDocumentList and
 * imageUtils, which it sets. A tap on add checks permissions, then openDocumentDialog offers
 * camera, gallery or file picker depending on the selected type. The chosen file is later handed
 * to uploadCustomFieldDocument, which switches the row to preview mode. Changing the type or
 * deleting the preview resets the row and sends an empty document path.
 */
package com.obvalin.customview

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import com.obvalin.R
import com.obvalin.activities.StripeActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Constants.StripeDocumentType
import com.obvalin.appdata.Restring
import com.obvalin.listener.OnStripListener
import com.obvalin.model.kycdetails.StripeCustomField
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.PicassoUtils

@SuppressLint("ViewConstructor")
class StripeCustomFieldDocument(private val activity: Activity) : StripeCustomField.StripeCustomFieldListener {
    private var imageUtils: ImageUtils? = null
    /**
     * In additional-document mode the type dropdown is hidden, the label is fixed, and this flag
     * is passed along with every document update.
     */
    private var isAdditionalDoc = false
    /**
     * Filled by render with every StripeDocumentType in declaration order, so a spinner position
     * maps directly to a type.
     */
    private var stripeDocumentList: ArrayList<StripeDocumentType>? = null
    private val listener: OnStripListener
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.layout_stripe_doument, null)
    private val imgSnapshot: ImageView = view.findViewById(R.id.imgSnapshot)
    private val rlProgress: RelativeLayout = view.findViewById(R.id.rlProgress)
    private val rlDocumentParent: RelativeLayout = view.findViewById(R.id.rlDocumentParent)
    private val rlAddDocument: RelativeLayout
    private val tvRequired: TextView
    private val tvCustomFieldLabel: TextView = view.findViewById(R.id.tvCustomFieldLabel)
    private val rlDocumentSelector: RelativeLayout = view.findViewById(R.id.rlDocumentSelector)
    private val spnDocument: Spinner = view.findViewById(R.id.spnDocument)
    private val tvDocumentValue: TextView = view.findViewById(R.id.tvDocumentValue)
    private val llDeleteImage: LinearLayout = view.findViewById(R.id.llDeleteImage)

    init {
        listener = activity as OnStripListener
        rlAddDocument = view.findViewById(R.id.rlAddDocument)
        tvRequired = view.findViewById(R.id.tvRequired)
    }

    private fun checkPermission(): Boolean {
        // PCI_DOCUMENT goes straight to the file picker in openDocumentDialog and never uses the
        // camera, so CAMERA is requested only for the other types.
        val permissions: Array<String?> = if (stripeDocumentList!![spnDocument.selectedItemPosition] == StripeDocumentType.PCI_DOCUMENT) {
            arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE
                    , Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE
                    , Manifest.permission.WRITE_EXTERNAL_STORAGE
                    , Manifest.permission.CAMERA)
        }
        // When this returns false, the click handler stops here and the choice dialog is not
        // opened.
        return AppManager.getInstance().askUserToGrantPermission(activity, permissions, null, 11, true)
    }

    @SuppressLint("SetTextI18n")
    fun render(imageUtils: ImageUtils?, stripeCustomField: StripeCustomField, isRequired: Boolean, isAdditionalDoc: Boolean): View {
        this.imageUtils = imageUtils
        this.isAdditionalDoc = isAdditionalDoc
        tvRequired.visibility = if (isRequired) View.VISIBLE else View.GONE
        tvCustomFieldLabel.text = Restring.getString(activity, R.string.document_type)
        rlAddDocument.setOnClickListener {
            val hasPermission = checkPermission()
            if (hasPermission) {
                openDocumentDialog()
            }
        }
        // Deleting restores the empty state and clears the stored path with an empty string, but
        // only when the host is a StripeActivity.
        llDeleteImage.setOnClickListener {
            if (activity is StripeActivity) {
                rlAddDocument.visibility = View.VISIBLE
                rlDocumentParent.visibility = View.GONE
                tvRequired.visibility = if (isRequired) View.VISIBLE else View.GONE
                listener.updateDocument("", isAdditionalDoc)
            }
        }
        stripeCustomField.listener = this
        // The additional row keeps a fixed label and cannot open the type dropdown.
        if (isAdditionalDoc) {
            view.findViewById<View>(R.id.rlDropDown).visibility = View.GONE
            rlDocumentSelector.isClickable = false
            rlDocumentSelector.isFocusable = false
            tvDocumentValue.setText(R.string.additional_document)
        }
        val docTypeList = StripeDocumentType.values()
        val items = ArrayList<String>()
        for (docType in docTypeList) {
            items.add(activity.getString(docType.label))
        }
        // Kept parallel to items: index i of both lists refers to the same type. checkPermission
        // and openDocumentDialog rely on this when they read selectedItemPosition.
        stripeDocumentList = ArrayList(listOf(*docTypeList))
        val adapter = ArrayAdapter(activity, R.layout.layout_kyc_spinner_item, items)
        spnDocument.adapter = adapter
        // Preselects index 3, the fourth constant in declaration order.
        spnDocument.setSelection(3)
        spnDocument.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Each type change reports the type's id under the DOCUMENT key and discards any
                // file already chosen, returning the row to its add state.
                if (isAdditionalDoc.not()) {
                    tvDocumentValue.text = items[position]
                }
                listener.onCustomFieldUpdated(Constants.StripeField.DOCUMENT.id,
                        stripeDocumentList!![spnDocument.selectedItemPosition].id)
                rlAddDocument.visibility = View.VISIBLE
                rlDocumentParent.visibility = View.GONE
                tvRequired.visibility = if (isRequired) View.VISIBLE else View.GONE
                listener.updateDocument("", isAdditionalDoc)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit

        }
        // Only the main row forwards selector taps to the spinner.
        if (isAdditionalDoc.not()) {
            rlDocumentSelector.setOnClickListener { spnDocument.performClick() }
        }
        return view
    }

    fun openDocumentDialog() {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setTitle(activity.getString(R.string.choose_a_type))
        // The when below has no else branch, so as an expression it must cover all six
        // StripeDocumentType constants; a new constant needs its own branch here to compile.
        val documentType = stripeDocumentList!![spnDocument.selectedItemPosition]
        val choiceList = when (documentType) {
            StripeDocumentType.BUSINESS_LOGO,
            StripeDocumentType.CUSTOMER_SIGNATURE,
            StripeDocumentType.IDENTITY_DOCUMENT -> {
                arrayOf(Restring.getString(activity, R.string.pick_from_camera)
                        , Restring.getString(activity, R.string.pick_from_gallary))
            }

            StripeDocumentType.DISPUTE_EVIDENCE,
            StripeDocumentType.TAX_DOCUMENT_USER_UPLOAD -> {
                arrayOf(Restring.getString(activity, R.string.select_a_file)
                        , Restring.getString(activity, R.string.pick_from_camera)
                        , Restring.getString(activity, R.string.pick_from_gallary))
            }

            // PCI documents skip the dialog entirely and open the file picker at once.
            StripeDocumentType.PCI_DOCUMENT -> {
                addDocument()
                return
            }
        }
        alertDialogBuilder.setItems(choiceList) { _, which ->
            listener.isAdditionalDocSelected(isAdditionalDoc)
            when (documentType) {
                StripeDocumentType.BUSINESS_LOGO,
                StripeDocumentType.CUSTOMER_SIGNATURE,
                StripeDocumentType.IDENTITY_DOCUMENT -> {
                    // The index of the tapped item follows the array order built above; here 0 is
                    // the camera and any other index is the gallery.
                    if (which == 0) {
                        imageUtils!!.startCamera()
                    } else {
                        imageUtils!!.openGallery()
                    }
                }

                StripeDocumentType.DISPUTE_EVIDENCE,
                StripeDocumentType.TAX_DOCUMENT_USER_UPLOAD -> when (which) {
                    0 -> addDocument()

                    1 -> imageUtils!!.startCamera()
                    2 -> imageUtils!!.openGallery()
                }

                else -> Unit
            }
        }
        alertDialogBuilder.show()
    }

    private fun addDocument() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        activity.startActivityForResult(intent, 546)
    }

    @SuppressLint("SetTextI18n")
    fun uploadCustomFieldDocument(documentPath: String, mimeType: String?) {
        // Switches to preview mode: the preview is shown, and both the required marker and the add
        // button are hidden.
        rlDocumentParent.visibility = View.VISIBLE
        tvRequired.visibility = View.GONE
        rlAddDocument.visibility = View.GONE
        // The path is forwarded only when the host is a StripeActivity; the preview is updated
        // either way.
        if (activity is StripeActivity) {
            listener.updateDocument(documentPath, isAdditionalDoc)
        }
        rlProgress.visibility = View.GONE
        // Clears any earlier image before the new file is shown.
        imgSnapshot.setImageDrawable(null)
        when (mimeType) {
            // A null MIME type leaves the cleared preview without a new image or icon.
            null -> Unit

            "image/png",
            "image/pjpeg",
            "image/jpeg" -> {
                // Image types load the file itself, rounded, and return early. Other listed types
                // get a matching icon as background, for example application/pdf sets ic_doc_pdf,
                // and any unlisted type gets the placeholder.
                PicassoUtils.loadRoundedImage(documentPath, imgSnapshot)
                return
            }

            "image/gif" -> imgSnapshot.setBackgroundResource(R.drawable.ic_gif)
            "text/comma-separated-values",
            "text/csv" -> imgSnapshot.setBackgroundResource(R.drawable.ic_doc_csv)

            "application/msword" -> imgSnapshot.setBackgroundResource(R.drawable.ic_doc_doc)
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> imgSnapshot.setBackgroundResource(R.drawable.ic_doc_docx)
            "application/vnd.ms-excel" -> imgSnapshot.setBackgroundResource(R.drawable.ic_doc_xls)
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> imgSnapshot.setBackgroundResource(R.drawable.ic_doc_xlsx)
            "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> imgSnapshot.setBackgroundResource(R.drawable.ic_doc_pptx)
            "application/pdf" -> imgSnapshot.setBackgroundResource(R.drawable.ic_doc_pdf)
            "text/plain" -> imgSnapshot.setBackgroundResource(R.drawable.ic_doc_txt)

            else -> imgSnapshot.setBackgroundResource(R.mipmap.image_placeholder)
        }
    }

    override fun getView(): Any {
        return this
    }
}
