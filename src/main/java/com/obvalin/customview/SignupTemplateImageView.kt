/*
 * Shows one image-list field of a signup form and keeps its stored value in step with the images
 * shown. render reads the field's stored value into imagesList and the horizontal RecyclerView. A
 * tap on the add area hands the field to the activity and starts image picking through ImageUtils.
 * Permission results lead to compressing the picked image, adding it to the list and uploading it.
 * Most list changes are written back into the field as a JSON array by updateCustomField, and the
 * add area is hidden once six images are held. render must run first, because the click handler
 * and the upload path dereference customField with !!.
 */
package com.obvalin.customview

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.adapter.SignupTemplateImageAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.listener.AWSUploadListener
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

import java.util.Arrays

/**
 * Inflates its layout once in init and returns that same view from render and getItemView; render
 * also registers this object as the field's listener.
 */
class SignupTemplateImageView(private val verificationActivity: VerificationActivity) : CustomField.Listener {
    private val TAG = SignupTemplateImageView::class.java.simpleName
    var customField: CustomField? = null
    private val view: View
    private val tvCustomFieldLabel: TextView
    private val rlAddImages: RelativeLayout
    private val llImages: LinearLayout
    private val rvAddedImages: RecyclerView
    /**
     * The adapter holds this same list object, so additions and removals here appear after
     * notifyDataSetChanged.
     */
    var imagesList = ArrayList<ImageListItem>()
    var customFieldImageAdapter: SignupTemplateImageAdapter? = null
    var imageUtils: ImageUtils

    init {
        val inflater =
            verificationActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent, so the root's layout params are not applied until a host adds
        // the view.
        view = inflater.inflate(R.layout.layout_signup_template_image, null)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        rlAddImages = view.findViewById(R.id.rlAddImages)
        llImages = view.findViewById(R.id.llImages)
        rvAddedImages = view.findViewById(R.id.rvImages)
        rvAddedImages.layoutManager = LinearLayoutManager(verificationActivity, RecyclerView.HORIZONTAL, false)
        imagesList.clear()
        imageUtils = ImageUtils(verificationActivity as Activity)
        // cField!! throws if the add area is tapped before render has set customField.
        Utils.setOnClickListener({
            val cField = customField
            verificationActivity.setCustomFieldPosition(cField!!)
            Utils.hideSoftKeyboard(
                verificationActivity as Activity,
                tvCustomFieldLabel
            )
            // 512: camera request code, 563: gallery request code
            imageUtils.pickImage(
                512,
                563,
                cField.attribute
            )
        }, rlAddImages)
    }

    override fun render(instance: CustomField): View {
        this.customField = instance
        this.customField!!.setListener(this)
        var data = customField!!.fleet_data
        // fleet_data is preferred, and data is used when fleet_data is null, empty or the text
        // "[]" in any letter case.
        if (data.isNullOrEmpty() || data.equals("[]", ignoreCase = true)) {
            data = customField!!.data
        }

        val mSButtonLabel = SpannableStringBuilder()
        mSButtonLabel.append(instance.getLabelName(verificationActivity))
        // The span covers only the appended asterisk; for a label "Photos", start is 6 and end is
        // 7.
        if (customField!!.isMandatory) {
            val start = mSButtonLabel.length
            mSButtonLabel.append("*")
            val end = mSButtonLabel.length
            mSButtonLabel.setSpan(
                ForegroundColorSpan(Color.RED),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        tvCustomFieldLabel.text = mSButtonLabel
            var list: ArrayList<String>?
            try {
                // A null result from Gson adds no items, because the loop below runs only when
                // list is non-null.
                list = Gson().fromJson(data, object : TypeToken<ArrayList<String>>() {
                }.type)
            } catch (e: Exception) {
                data = Utils.assign(data)
                // A value starting with '[' has every bracket removed and is split on commas, so
                // "[a, b]" gives "a" and " b" with its space kept; any other value becomes one
                // entry.
                if (!Utils.isEmpty(data) && data[0] == '[') {
                    val stripped = data.replace("[\\[\\]]".toRegex(), "")
                    val images =
                        stripped.split(",".toRegex()).toTypedArray()
                    val imagesList = Arrays.asList(*images)
                    list = ArrayList(imagesList)
                } else {
                    list = ArrayList()
                    list.add(data)
                }
            }
            Log.e(TAG, "fleet_data: $data")
            // This replaces the list rather than clearing it, so an adapter built by an earlier
            // render is replaced when there is at least one image and detached when there is none.
            imagesList = ArrayList()
            if (list != null) {
                for (path in list) {
                    // Each stored path serves as both the item's path and its server URL, and it
                    // starts in the LOADING state.
                    val item = ImageListItem(path)
                    item.setServerUrl(path)
                    item.event = Constants.ActionEvent.LOADING
                    imagesList.add(item)
                }
            }
        // One or more images get a fresh adapter over the new list; none hides the image row and
        // detaches any old adapter.
        if (imagesList.size > 0) {
            llImages.visibility = View.VISIBLE
            customFieldImageAdapter =
                SignupTemplateImageAdapter(verificationActivity, imagesList, customField)
            rvAddedImages.adapter = customFieldImageAdapter
        } else {
            llImages.visibility = View.GONE
            customFieldImageAdapter = null
            rvAddedImages.adapter = null
        }
        // The read-only check must come after this call, since checkForImageUpload can make the
        // add area visible again.
        checkForImageUpload()
        if (instance.isReadOnly) {
            rlAddImages.visibility = View.GONE
        }
        return view
    }

    override fun getItemView(): View {
        return view
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>?,
        grantResults: IntArray
    ) {
        // Only the first grant result is checked, so any denial or empty result shows the
        // snackbar, whatever the request code.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                PERM_CAMERA -> {
                    imageUtils.setCameraRequestCode(512)
                    imageUtils.startCamera()
                }
                // Both the save-bitmap and read-file permissions lead to the same
                // compress-and-upload step.
                PERM_SAVE_BITMAP -> compressAndSaveImageBitmap()
                PERM_OPEN_GALLERY -> {
                    imageUtils.setGalleryRequestCode(563)
                    imageUtils.openGallery()
                }
                PERM_READ_FILE -> compressAndSaveImageBitmap()
            }
        } else {
            Utils.snackBar(
                verificationActivity as Activity,
                Restring.getString(verificationActivity, R.string.permission_was_not_granted_text),
                rlAddImages,
                0
            )
        }
    }

    /**
     * The item is added as UPLOADING and written into the field at once, before the upload
     * completes; its outcome later marks it uploaded with its URL or removes it.
     */
    private fun uploadCustomFieldImage(path: String) {
        val listItem = ImageListItem(path)
        listItem.event = Constants.ActionEvent.UPLOADING
        imagesList.add(listItem)
        llImages.visibility = View.VISIBLE
        if (customFieldImageAdapter != null) {
            customFieldImageAdapter!!.notifyDataSetChanged()
            checkForImageUpload()
        } else {
            customFieldImageAdapter =
                SignupTemplateImageAdapter(verificationActivity, imagesList, customField)
            rvAddedImages.adapter = customFieldImageAdapter
        }
        updateCustomField()
        AppManager.getInstance().uploadFile(verificationActivity as Activity, path, "task_images",
            object : AWSUploadListener {
                override fun onUploaded(url: String) {
                    listItem.event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
                    customFieldImageAdapter!!.notifyDataSetChanged()
                    checkForImageUpload()
                    customField!!.setNeedsUpdate(false)
                    listItem.setServerUrl(url)
                    // listItem is the object already in the list, so set rewrites the same slot;
                    // indexOf gives -1 if the item was deleted in the meantime, and then nothing
                    // is rewritten.
                    val index = imagesList.indexOf(listItem)
                    if (index >= 0) {
                        imagesList.set(index, listItem)
                    }
                    updateCustomField()
                }

                override fun onError(error: String) {
                    // A failed upload drops the item, so the field's stored array no longer lists
                    // it.
                    imagesList.remove(listItem)
                    customFieldImageAdapter!!.notifyDataSetChanged()
                    checkForImageUpload()
                    updateCustomField()
                }
            })
    }

    fun checkForImageUpload() {
        // The add area shows while fewer than six images are held: at five it stays visible, and
        // adding a sixth hides it.
        if (imagesList.size >= 6) {
            rlAddImages.visibility = View.GONE
        } else {
            rlAddImages.visibility = View.VISIBLE
        }
    }

    fun compressAndSaveImageBitmap() {
        val path = imageUtils.compressImage()
        Log.e(TAG, "Image Path: $path")
        if (path == null) {
            Utils.snackBar(
                verificationActivity as Activity,
                Restring.getString(
                    verificationActivity,
                    R.string.could_not_read_from_source_text
                ),
                rlAddImages,
                0
            )
        } else {
            uploadCustomFieldImage(path)
        }
    }

    override fun getStatus(): Constants.ActionEvent {
        // An empty list reports NONE, the first item still processing decides the result, and
        // otherwise the field counts as uploaded; for example, [SUCCESSFULLY_UPLOADED, UPLOADING]
        // returns UPLOADING.
        if (imagesList.isEmpty()) {
            return Constants.ActionEvent.NONE
        }
        var event: Constants.ActionEvent? = null
        for (item in imagesList) {
            event = item.event
            if (event.isProcessing) {
                return event
            }
        }
        return if (event == null || !event.isProcessing) {
            Constants.ActionEvent.SUCCESSFULLY_UPLOADED
        } else event
    }

    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    /**
     * Delete the image
     */
    fun deleteImage(position: Int) {
        // position must be a valid index, or removeAt throws; the adapter must already exist
        // because of the !! call.
        imagesList.removeAt(position)
        this.customFieldImageAdapter!!.notifyDataSetChanged()
        checkForImageUpload()
        // When the last image is removed, both stored values become an empty string rather than
        // "[]", and render then falls back from fleet_data to data.
        if (imagesList.size <= 0) {
            llImages.visibility = View.GONE
            customField!!.setFleet_data("")
            customField!!.setData("")
        } else {
            updateCustomField()
        }
    }

    fun updateCustomField() {
        // Server URLs are collected in list order and written as one JSON array, such as
        // ["u1","u2"], to both fleet_data and data.
        val arrayList = ArrayList<String>()
        for (item in imagesList) {
            arrayList.add(item.getServerUrl())
        }
        val json = Gson().toJson(arrayList, object : TypeToken<ArrayList<String>>() {}.type)
        customField!!.setFleet_data(json)
        customField!!.setData(json)
    }
    override fun getView(): Any {
        return this
    }

    companion object {
        /**
         * Permission request codes matched in onRequestPermissionsResult; they are separate from
         * the camera and gallery codes 512 and 563.
         */
        private const val PERM_CAMERA = 201
        private const val PERM_READ_FILE = 202
        private const val PERM_OPEN_GALLERY = 203
        private const val PERM_SAVE_BITMAP = 204
    }

}
