/*
 * Shows one document-type custom field inside a VerificationActivity: render reads the stored file
 * URLs from the field, lists them in a horizontal RecyclerView, and wires the add button and the
 * expiry-date row. Files picked later come back through uploadCustomFieldDocAndImage or
 * compressAndSaveImageBitmap, which add an item, upload it through AppManager, and update its
 * state when the upload finishes. imagesList is owned here and handed to
 * SignupTemplateDocumentAdapter, so every change to it is followed by an adapter notify call.
 * updateCustomField writes the list's server URLs back into the field as JSON, and the expiry row
 * is only used for the DocumentWithExpiry data type. render must run first, because most methods
 * force-unwrap customField.
 */
package com.obvalin.customview

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.adapter.SignupTemplateDocumentAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants.ActionEvent
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.fragment.picker.DatePickerFragment
import com.obvalin.listener.AWSUploadListener
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.plugin.MaterialEditText
import com.obvalin.utility.DateUtils
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import java.io.File
import java.util.Calendar
import java.util.Locale

class SignupTemplateDocumentView(context: Context) : CustomField.Listener, DatePickerDialog.OnDateSetListener {

    var imageUtils: ImageUtils
    internal var customField: CustomField? = null
    /**
     * Holds the last date chosen in the picker, with month zero-based as the picker gives it.
     * openDatePicker only reuses these when all three are above zero.
     */
    private var day: Int = 0
    private var month: Int = 0
    private var retryUploadDoc: Int = 0
    private val TAG = SignupTemplateDocumentView::class.java.simpleName
    internal var signupTemplateDocumentAdapter: SignupTemplateDocumentAdapter? = null
    private var year: Int = 0
    /**
     * This same list instance is handed to the adapter, so items added or removed here appear in
     * the RecyclerView only after a notify call.
     */
    internal val imagesList = ArrayList<ImageListItem>()
    internal var activity: VerificationActivity? = null
    private val rootView: View
    private val tvCustomFieldLabel: TextView
    private val rlAddImages: RelativeLayout
    internal val llImages: LinearLayout
    private val rvAddedImages: RecyclerView
    private val llExpiryDate: LinearLayout
    private val etExpiryDate: MaterialEditText
    private val vDocumentSeparator: View
    private val mLocale: Locale

    init {
        // activity is set only when the context is a VerificationActivity. Any other context makes
        // the force-unwrap on the next line throw.
        if (context is VerificationActivity) {
            activity = context
        }
        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent. The caller attaches the view it gets from render or
        // getItemView.
        rootView = inflater.inflate(R.layout.layout_signup_template_document, null)
        tvCustomFieldLabel = rootView.findViewById(R.id.tvCustomFieldLabel)
        rlAddImages = rootView.findViewById(R.id.rlAddImages)
        llImages = rootView.findViewById(R.id.llImages)
        rvAddedImages = rootView.findViewById(R.id.rvImages)
        llExpiryDate = rootView.findViewById(R.id.llExpiryDate)
        etExpiryDate = rootView.findViewById(R.id.etExpiryDate)
        vDocumentSeparator = rootView.findViewById(R.id.vDocumentSeparator)
        mLocale = Dependencies.getLocale(activity!!)

        rvAddedImages.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        imageUtils = ImageUtils(activity)

        // One listener serves all three views and branches on the id of the clicked view.
        Utils.setOnClickListener(View.OnClickListener {
            when(it.id){
                R.id.rlAddImages -> {
                    Utils.hideSoftKeyboard(activity, tvCustomFieldLabel)
                    // The retry counter is reset, and the activity is given this field before any
                    // chooser opens.
                    retryUploadDoc = 0
                    activity!!.setCustomFieldPosition(customField!!)
                    if(isDocTypeExpiry()){
                        if(checkPermissionWithCamera()){
                            // With the expiry data type, the chooser is used only once the camera
                            // and storage permissions are granted, and it gets request code 547.
                            imageUtils.showDocumentTypeExpiryChooserDialog(547)
                        }
                    }else{
                        if(checkPermission()){
                            // Other document types open a system content picker for any MIME type,
                            // allowing one file, with request code 546.
                            val intent = Intent(Intent.ACTION_GET_CONTENT)
                            intent.type = "*/*"
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                            activity!!.startActivityForResult(intent, 546)

                        }
                    }
                }

                R.id.etExpiryDate, R.id.llExpiryDate -> openDatePicker()

            }
        }, rlAddImages, llExpiryDate, etExpiryDate)

    }

    /**
     * Sets minDate to now, so no past expiry date can be picked. The previous choice is
     * preselected only when year, month and day are all above zero.
     */
    private fun openDatePicker() {

        val dialogFragment = DatePickerFragment()
        dialogFragment.listener = this
        dialogFragment.minDate = System.currentTimeMillis()
        if (year > 0 && month > 0 && day > 0) {
            dialogFragment.day = day
            dialogFragment.month = month
            dialogFragment.year = year
        }
        dialogFragment.show(activity!!.supportFragmentManager, TAG)
    }

    /**
     * Asks AppManager for both storage permissions with request code 9. When this returns false,
     * the tap does nothing more.
     */
    private fun checkPermission(): Boolean {

            val perm = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return AppManager.getInstance().askUserToGrantPermission(activity, perm,
                null, 9)
    }

    private fun checkPermissionWithCamera(): Boolean {

        val perm = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA)
        return AppManager.getInstance().askUserToGrantPermission(activity, perm,
            null, 9)
    }

    /**
     * Example: data ["a.jpg","b.pdf"] gives two items in the LOADING state, the list becomes
     * visible, and a new adapter is attached.
     */
    override fun render(instance: CustomField): View? {

        customField = instance
        instance.listener = this
        val fields = instance
        // fleet_data is used unless it is null, empty or the text "[]", in which case the plain
        // data field is used.
        var data = if (instance.fleet_data != null && !instance.fleet_data.isEmpty() && !instance.fleet_data.equals(
                "[]",
                ignoreCase = true
            )
        )
            instance.fleet_data
        else
            instance.data

        val builder = SpannableStringBuilder()
        builder.append(instance.getLabelName(activity))
        // For a mandatory field, a red asterisk is added after the label, and the span covers only
        // that one character.
        if (fields.isMandatory) {
            val start = builder.length
            builder.append("*")
            val end = builder.length
            builder.setSpan(
                ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        tvCustomFieldLabel.text = builder

        var imagesList: ArrayList<String>? = null
        try {
            val listType = object : TypeToken<ArrayList<String>>() {

            }.type
            // Gson returns null for null input, which leaves imagesList null and adds no items.
            imagesList = Gson().fromJson(data, listType)
        } catch (e: Exception) {
            // Not valid JSON: fall back to a bracketed comma-separated list or a single value
            data = Utils.assign(data)
            if (!Utils.isEmpty(data) && data[0] == '[') {

                // Example: "[a,b]" loses its brackets and is split on commas into "a" and "b". Any
                // spaces around items are kept.
                val string = data.replace("[\\[\\]]".toRegex(), "")
                val stringValue = string.split(",".toRegex()).toTypedArray()
                imagesList = ArrayList(stringValue.asList())

            } else {
                imagesList = ArrayList()
                imagesList.add(data)
            }
        }

        Log.e(TAG, "fleet_data: $data")
        // The list is cleared first so that rendering twice does not duplicate items.
        this.imagesList.clear()
        if (imagesList != null) {
            for (imageUrl in imagesList) {
                val obj = ImageListItem(imageUrl)
                obj.serverUrl = imageUrl
                obj.event = ActionEvent.LOADING
                this.imagesList.add(obj)
            }
        }
        // When nothing parses into items, no new adapter is created, and the list keeps whatever
        // visibility it had.
        if (this.imagesList.size > 0) {
            llImages.visibility = View.VISIBLE
            signupTemplateDocumentAdapter = SignupTemplateDocumentAdapter(activity!!, this.imagesList, fields)
            rvAddedImages.adapter = signupTemplateDocumentAdapter
        }

        checkForImageUpload()

        // A read-only field hides the add button and disables the expiry inputs. An editable field
        // only enables the inputs and does not change the add button here.
        if (instance.isReadOnly) {
            rlAddImages.visibility = View.GONE
            vDocumentSeparator.visibility = View.VISIBLE
            etExpiryDate.isEnabled = false
            llExpiryDate.isEnabled = false
        } else {
            etExpiryDate.isEnabled = true
            llExpiryDate.isEnabled = true
        }

        checkExpiryVisibility()

        return rootView
    }

    override fun getItemView(): View =
        rootView

    /**
     * Appends a local item in the UPLOADING state, redraws, writes the field, and then uploads the
     * file to the "task_docs" or "task_images" folder depending on isDocument.
     */
    fun uploadCustomFieldDocAndImage(image: String, isDocument: Boolean) {
        val obj = ImageListItem(image)
        obj.event = ActionEvent.UPLOADING
        // Once the list is empty, the old adapter is dropped, so the else branch below attaches a
        // fresh one bound to imagesList.
        if(imagesList.size == 0){
            signupTemplateDocumentAdapter = null
        }
        imagesList.add(obj)
        llImages.visibility = View.VISIBLE
        val uploadFile = File(obj.imageUrl)
        if (signupTemplateDocumentAdapter != null) {
            // The new item is inserted at the last position; the matching scroll uses the same
            // index.
            signupTemplateDocumentAdapter!!.notifyItemInserted(imagesList.size - 1)
            rvAddedImages.smoothScrollToPosition(imagesList.size - 1)
            checkForImageUpload()
        } else {
            signupTemplateDocumentAdapter = SignupTemplateDocumentAdapter(activity!!, imagesList, customField)
            rvAddedImages.adapter = signupTemplateDocumentAdapter
        }
        // This write happens before the upload finishes, so the new item's serverUrl is still
        // null. For example, the field becomes ["url1",null] until onUploaded fills it in.
        updateCustomField()

        AppManager.getInstance().uploadFile(activity, image, if (isDocument) "task_docs" else "task_images", object : AWSUploadListener{
            override fun onError(error: String) {
                Utils.snackBar(activity, error)
                // On failure, the item is removed from the list and the field is written again
                // without it.
                imagesList.remove(obj)
                signupTemplateDocumentAdapter!!.notifyDataSetChanged()
                if (imagesList.size > 0) {
                    llImages.visibility = View.VISIBLE
                } else {
                    llImages.visibility = View.GONE
                }
                checkForImageUpload()
                updateCustomField()
            }

            override fun onUploaded(url: String) {
                obj.event = ActionEvent.SUCCESSFULLY_UPLOADED
                checkForImageUpload()
                // The URL is stored on the same object that the adapter shows, and the field is
                // then serialized again with the real URL.
                customField!!.needsUpdate = false
                obj.serverUrl = url
                // The row for this upload is looked up by identity, since the list may have grown
                // or shrunk since the upload started. Only that row is redrawn, if still present.
                val index = imagesList.indexOf(obj)
                if (index >= 0) {
                    imagesList[index] = obj
                    signupTemplateDocumentAdapter!!.notifyItemChanged(index)
                }
                updateCustomField()
            }
        })
    }

    internal fun checkForImageUpload() {
        // Limits the list to six files. Once it holds six, the add button is hidden.
        rlAddImages.visibility = if (imagesList.size >= 6) View.GONE else View.VISIBLE
    }

    /**
     * Returns the state of the first item that is still processing, or NONE for an empty list. For
     * example, items [SUCCESSFULLY_UPLOADED, UPLOADING] give UPLOADING. When no item is
     * processing, the result is SUCCESSFULLY_UPLOADED.
     */
    override fun getStatus(): ActionEvent {
            if (imagesList.isEmpty()) return ActionEvent.NONE
            var event: ActionEvent? = null
            for (item in imagesList) {
                event = item.event
                if (event!!.isProcessing) break
            }
            if (event != null && event!!.isProcessing) return event!!

            return ActionEvent.SUCCESSFULLY_UPLOADED
        }

    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    /**
     * position is an index into imagesList, as shown by the adapter. Removing the last item clears
     * the stored URLs and the expiry date instead of writing an empty JSON list.
     */
    fun deleteImage(position: Int) {
        imagesList.removeAt(position)
        signupTemplateDocumentAdapter!!.notifyDataSetChanged()
        checkForImageUpload()
        if (imagesList.size <= 0) {
            llImages.visibility = View.GONE
            customField!!.fleet_data = ""
            customField!!.data = ""
            etExpiryDate.setText("")
            customField!!.expiry_date = ""
            checkExpiryVisibility()
        } else {
            updateCustomField()
        }
    }

    /**
     * Serializes every item's serverUrl, nulls included, and writes the same JSON string to both
     * fleet_data and data so that render reads the same result from either one.
     */
    internal fun updateCustomField() {
        val urls = ArrayList<String?>()
        imagesList.forEach { urls.add(it.serverUrl) }
        val fleet = Gson().toJson(urls, object : TypeToken<ArrayList<String?>>() {

        }.type)
        customField!!.fleet_data = fleet
        customField!!.data = fleet
        checkExpiryVisibility()
    }

    /**
     * The expiry row is shown only for the DocumentWithExpiry type when at least one file exists.
     * A read-only field with no date hides the row as well.
     */
    private fun checkExpiryVisibility() {
        val customField = customField!!
        if (customField.data_type.equals("DocumentWithExpiry", true) &&
            Utils.hasData(imagesList)) {

            val expiryDate = customField.expiry_date
            if (!Utils.isEmpty(expiryDate)) {
                etExpiryDate.setText(expiryDate)
            }
            llExpiryDate.visibility = if(Utils.isEmpty(etExpiryDate)
                && customField.isReadOnly) View.GONE else View.VISIBLE
            vDocumentSeparator.visibility = View.GONE
        } else {
            llExpiryDate.visibility = View.GONE
            vDocumentSeparator.visibility = View.VISIBLE
        }
    }

    /**
     * monthOfYear is zero-based, which matches Calendar.set. So month 0 is formatted as 01 in the
     * "yyyy/MM/dd" text, which is shown in the field and stored as expiry_date.
     */
    private fun setDateVariables(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        this.year = year
        this.month = monthOfYear
        this.day = dayOfMonth
        val todayDate = Calendar.getInstance()
        Log.i("Year", "==$year===${todayDate.get(Calendar.YEAR)}")
        Log.i("month", "==$month===${todayDate.get(Calendar.MONTH)}")
        Log.i("day", "==$day===${todayDate.get(Calendar.DAY_OF_MONTH)}")
        todayDate.set(this.year, this.month, this.day)

        val formattedDateString = DateUtils.getInstance().getFormattedDate(todayDate.time, "yyyy/MM/dd")
        etExpiryDate.setText(formattedDateString)
        customField!!.expiry_date = formattedDateString
    }

    override fun onDateSet(datePicker: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        setDateVariables(year, monthOfYear, dayOfMonth)
    }

    fun isDocTypeExpiry(): Boolean {
        return customField!!.data_type.equals("DocumentWithExpiry",true)
    }

    /**
     * Compresses the captured image through imageUtils. A null path shows a short snackbar and
     * stops. Otherwise the file is uploaded as an image, not a document.
     */
    fun compressAndSaveImageBitmap() {
        val imagePath = imageUtils.compressImage()
        Log.e(TAG, "Image Path: $imagePath")
        if (imagePath == null) {
            Utils.snackBar(activity, Restring.getString(activity, R.string.could_not_read_from_source_text), Toast.LENGTH_SHORT)
            return
        }
        uploadCustomFieldDocAndImage(imagePath!!, false)
    }
    /**
     * Returns this object rather than an Android view. The inflated layout comes from render or
     * getItemView.
     */
    override fun getView(): Any =
        this

    companion object{
        const val PERM_READ_FILE = 202
        const val PERM_OPEN_GALLERY = 203
        const val PERM_SAVE_BITMAP = 204
        const val PERM_CAMERA = 201
    }
}
