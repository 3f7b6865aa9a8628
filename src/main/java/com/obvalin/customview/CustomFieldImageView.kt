/*
 * Shows one image-type form field of a task, lists its images in a horizontal strip, and keeps the
 * field's stored value in step as images are added or removed. render parses the field's stored
 * list of image URLs into imagesList; picked, captured and captioned images come back through
 * updateMultipleImages, compressAndSaveImageBitmap and uploadMultipleImages, and deleteImage
 * removes one. Each new image is either cached in the local database, or uploaded file by file and
 * then reported in one server update; deletes make the same cache-or-server choice. imagesList is
 * the shared state: updateCustomField rewrites the field's data and fleet_data from it after each
 * change, and getStatus derives the field's status from its items' events. render must run before
 * the other methods, since they dereference the customField it sets.
 */
package com.obvalin.customview

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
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
import com.obvalin.activities.EditTaskActivity
import com.obvalin.adapter.CustomFieldImageAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants.ActionEvent
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.ProgressDialog
import com.obvalin.listener.AWSUploadListener
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.model.Task
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Date
import java.util.Locale

/**
 * This class is responsible for showing
 * custom field image field at the time of updating
 */
class CustomFieldImageView
/**
 * Function invoked at the time of creating this class
 * @param customViewListener: listener [CustomViewListener]
 */(
        private val customViewListener: CustomViewListener) : CustomField.Listener {
    private val TAG = CustomFieldImageView::class.java.simpleName
    // Inflated once in init; render and getItemView return this same instance every time.
    private val view : View
    // Read from the listener once at construction; later methods use it with !!.
    private val task: Task?

    private var activity: Activity? = null
    // Created on first need with the shared imagesList; afterwards changes to the list only call
    // notifyDataSetChanged on it.
    private var customFieldImageAdapter: CustomFieldImageAdapter? = null
    // Images in display order; this same list object is handed to the adapter and to the field via
    // setImageListItems, so changes made here are seen by both.
    private var imagesList: ArrayList<ImageListItem>? = null

    /**
     * Helper used for picking and compressing images
     */
    var imageUtils: ImageUtils
    // Null until render runs; reflect can swap it for another instance later.
    private var customField: CustomField? = null
    // True only when the listener is an EditTaskActivity; passed to isShowRequired and isEditable
    // so they can treat editing differently.
    private var isEditTask: Boolean = false

    // All looked up in init from the inflated layout.
    private val tvCustomFieldLabel: TextView
    private val tvRequired: TextView
    private val rlAddImages: RelativeLayout
    private val llImages: LinearLayout
    private val rvAddedImages : RecyclerView

    // activity is set only when the listener is an Activity; otherwise it stays null and every
    // later use goes through !!, ?. or is passed on as is.
    init {
        if (customViewListener is Activity) {
            activity = customViewListener as Activity
        }
        task = customViewListener.currentTask
        if (customViewListener is EditTaskActivity) {
            isEditTask = true
        }

        // Inflated with no parent, so the caller attaches the returned view to its own container.
        view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_image, null)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        tvRequired = view.findViewById(R.id.tvRequired)
        rlAddImages = view.findViewById(R.id.rlAddImages)
        llImages = view.findViewById(R.id.llImages)
        rvAddedImages = view.findViewById(R.id.rvImages)

        // Horizontal, not reversed, so images scroll sideways in the order of imagesList.
        rvAddedImages.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        imagesList = ArrayList()
        imageUtils = ImageUtils(activity)
    }


    /**
     * This method is responsible for handling UI of custom field image
     * @param instance : custom field
     * @return : required view to add to custom field layout
     */
    override fun render(instance: CustomField): View {
        customField = instance
        // Registers this view as the field's listener, so the field can reach reflect, getStatus
        // and the view getters.
        customField!!.setListener(this)
        // fleet_data wins when it has data and is not the literal "[]"; otherwise data is used.
        // Example: fleet_data "[]" and data "[\"a.jpg\"]" pick data.
        var fleet_data: String = if (Utils.hasData(customField!!.fleet_data) && !customField!!.fleet_data.equals("[]", ignoreCase = true)) {
            customField!!.fleet_data
        } else {
            customField!!.data
        }

        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        tvCustomFieldLabel.text = instance.getLabelName(activity)

        var fleetDataList : ArrayList<String>? = null

        try{
            val gson = Gson()
            // Expects a JSON array of strings; if parsing yields null, fleetDataList stays null
            // and no images are listed.
            fleetDataList = gson.fromJson<ArrayList<String>>(fleet_data, object : TypeToken<ArrayList<String>>() {}.type)
        }catch (e : Exception){
            // Fallback for text that is not valid JSON.
            fleet_data = Utils.assign(fleet_data)

            // Text starting with '[' has every bracket stripped and is split on commas. Example:
            // [a.jpg,b.jpg] becomes "a.jpg" and "b.jpg"; spaces after commas are kept.
            if(!Utils.isEmpty(fleet_data) && fleet_data[0] == '['){
                fleetDataList = ArrayList(Arrays.asList(*fleet_data.replace("[\\[\\]]".toRegex(), "").split(",".toRegex()).toTypedArray()))
            }else{
                // Any other value is kept whole as a single entry.
                fleetDataList = ArrayList()
                fleetDataList.add(fleet_data)
            }
        }

        Log.e(TAG, "fleet_data: $fleet_data")

        imagesList = ArrayList()
        if (fleetDataList != null) {
            for (serverImageUrl in fleetDataList) {
                val imageListItem = ImageListItem(serverImageUrl)
                // Images already on the field start in the LOADING event.
                imageListItem.event = ActionEvent.LOADING

                // Captions are matched by exact URL equality; the first match wins and an image
                // with no match keeps its default caption.
                if (customField!!.caption != null) {
                    for (caption in customField!!.caption) {
                        if (caption.image_url == serverImageUrl) {
                            imageListItem.caption = caption.caption_data
                            break
                        }
                    }
                }
                imagesList!!.add(imageListItem)
            }
        }

        // Records this field with the listener and hides the keyboard before opening the picker;
        // 512 and 513 are passed as given with the field's attribute.
        Utils.setOnClickListener({ v ->
            customViewListener.setCustomFieldPosition(customField!!)
            Utils.hideSoftKeyboard(activity, tvCustomFieldLabel)
            imageUtils.pickImage(512, 513, customField!!.attribute)
        }, rlAddImages)

        // The add button is shown only when the task allows editing this field.
        rlAddImages.visibility = if (task.isEditable(customField, isEditTask)) View.VISIBLE else View.GONE

        // The strip and adapter are set up only when there is at least one image; otherwise
        // llImages keeps its layout visibility.
        if (imagesList!!.size > 0) {
            llImages.visibility = View.VISIBLE
            customFieldImageAdapter = CustomFieldImageAdapter(customViewListener, imagesList!!, customField!!)
            rvAddedImages.adapter = customFieldImageAdapter
        }
        return view
    }

    /**
     * This method is responsible for adding the image to the list and
     * uploading it to the server or caching it
     *
     * @param imagePath : path of image
     * @param caption : caption of image
     */
    private fun updateAndSaveCustomField(imagePath: String, caption: String) {
        // Returns silently when neither network nor caching is available; nothing is added.
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)) {
            return
        }
        // The item is added as UPLOADING and shown at once, before any upload starts.
        val imageListItem = ImageListItem(imagePath, caption, ActionEvent.UPLOADING)
        imagesList!!.add(imageListItem)
        llImages.visibility = View.VISIBLE
        if (customFieldImageAdapter != null) {
            customFieldImageAdapter!!.notifyDataSetChanged()
        } else {
            customFieldImageAdapter = CustomFieldImageAdapter(customViewListener, imagesList!!, customField!!)
            rvAddedImages.adapter = customFieldImageAdapter
        }

        // The field is rewritten now, before serverUrl is known, so it already counts the new
        // image.
        updateCustomField()

        // In caching mode the image is saved locally and no upload is tried.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            val customImages = ArrayList<ImageListItem>()
            customImages.add(imageListItem)
            cacheUpdateCustomField(customImages)
            return
        }
        AppManager.getInstance().uploadFile(activity, imagePath, "task_images", object : AWSUploadListener {
            // After upload the server URL is stored on the item and a single-item server update is
            // sent.
            override fun onUploaded(awsUrl: String) {
                imageListItem.serverUrl = awsUrl
                val customImages = ArrayList<ImageListItem>()
                customImages.add(imageListItem)
                apiUpdateCustomField(customImages)
            }

            // The error is handled on the UI thread; caching is checked again, and only when it is
            // not required is the item dropped, the field rewritten and the required label
            // refreshed.
            override fun onError(errorMsg: String) {
                activity?.runOnUiThread {
                    if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                        val customImages = ArrayList<ImageListItem>()
                        customImages.add(imageListItem)
                        cacheUpdateCustomField(customImages)
                        return@runOnUiThread
                    }
                    Utils.snackBar(activity, errorMsg)
                    imagesList!!.remove(imageListItem)
                    customFieldImageAdapter!!.notifyDataSetChanged()
                    updateCustomField()
                    tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
                }
            }

        })
    }

    /**
     * This function is responsible for updating custom field according to the event of images and
     * add this update details in database.
     *
     * @param customFieldImages : list of user selected images
     */
    private fun cacheUpdateCustomField(customFieldImages: ArrayList<ImageListItem>) {
        // Each item is marked SUCCESSFULLY_UPLOADED and recorded in the database as a
        // "custom_field_image_added" entry under the task's job_id, with its local image URL and
        // caption.
        for (imageListItem in customFieldImages) {
            imageListItem.event = ActionEvent.SUCCESSFULLY_UPLOADED
            RealmOperations.updateRealmDatabase(activity!!, task)
            RealmOperations.insertImage(activity!! as Context, customField, "custom_field_image_added", task!!.job_id,
                    imageListItem.imageUrl, "", imageListItem.caption)


            // update list with new images status
            imagesList!![imagesList!!.indexOf(imageListItem)] = imageListItem
        }
        // Cleared here because the images are now held locally.
        customField!!.needsUpdate = false
        // The UI refresh is wrapped in runOnUiThread because imageUploadError in
        // uploadMultipleImages calls this method without switching threads itself.
        activity?.runOnUiThread {
            if (customFieldImageAdapter != null) {
                customFieldImageAdapter!!.notifyDataSetChanged()
            } else {
                customFieldImageAdapter = CustomFieldImageAdapter(customViewListener, imagesList!!, customField!!)
                rvAddedImages.adapter = customFieldImageAdapter
            }
            updateCustomField()
            tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        }
    }

    /**
     * This function is responsible to make server call to update custom field.
     * On failure the images are either cached or removed from the list.
     *
     * @param customFieldImagesList :  list of user selected images
     */
    private fun apiUpdateCustomField(customFieldImagesList: ArrayList<ImageListItem>) {
        Log.i(TAG, "Sending list to server ===> $customFieldImagesList")
        val paramsBuilder = CommonParamJson.Builder()
        // The field adds its own level-specific parameters; the empty second argument differs from
        // deleteImage, which passes the URL being removed.
        val params: CommonParamJson.Builder = customField!!.getParamsAccordingToLevel(paramsBuilder, "")
        // custom_url and caption are parallel lists built from the same items, so the nth caption
        // belongs to the nth URL.
        params.add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", task!!.job_id)
                .add("lat", LocationUtils.getLATITUDE(activity)).add("custom_url", customFieldImagesList.map { it.serverUrl })
                .add("caption", customFieldImagesList.map { it.caption })
                .add("lng", LocationUtils.getLONGITUDE(activity))

        // The two flags are passed to ResponseResolver as given.
        RestClient.getApiInterface(activity).updateCustomFields(params.build().map).enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
            override fun success(commonResponse: CommonResponse) {
                // Only the items sent in this call are marked SUCCESSFULLY_UPLOADED.
                for (imageListItem in customFieldImagesList) {
                    imageListItem.event = ActionEvent.SUCCESSFULLY_UPLOADED
                    imageListItem.serverUrl = imageListItem.serverUrl

                    // update list with new images status
                    imagesList!![imagesList!!.indexOf(imageListItem)] = imageListItem
                }
                customField!!.needsUpdate = false

                customFieldImageAdapter!!.notifyDataSetChanged()
                updateCustomField()
                // The stored task is updated only if it already exists in the database.
                RealmOperations.updateTaskIfExist(activity!!, task)

                tvRequired.visibility = if (!task!!.isShowRequired(customField, isEditTask)) View.GONE else View.VISIBLE
            }

            // A status code that calls for caching keeps the images locally; any other failure
            // removes every item of this call from the list and the field.
            override fun failure(error: APIError<*>) {
                if (AppManager.getInstance().isCachingRequiredForTask(activity, error.statusCode)) {
                    cacheUpdateCustomField(customFieldImagesList)
                } else {
                    imagesList!!.removeAll(customFieldImagesList)
                    customFieldImageAdapter!!.notifyDataSetChanged()
                    updateCustomField()

                    tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
                }
                // Whichever branch ran, a response saying the job was removed is passed to the
                // listener with the error message.
                val universalPojo = error.toResponseModel(UniversalPojo::class.java)
                if (universalPojo != null && activity != null && universalPojo.isJobRemoved) {
                    customViewListener.onTaskDeleted(error.message)
                }
            }
        })
    }

    /**
     * Function invoked to update image uris to the list of  Custom Field Image View
     *
     * @param imageUris : imageUris to be added to view
     */
    @Throws(IOException::class)
    fun updateMultipleImages(imageUris: ArrayList<Uri>) {
        // Does nothing once the activity is gone or finishing.
        if (activity == null || activity!!.isFinishing) {
            return
        }
        val compressedImages = ArrayList<String>()
        for (uri in imageUris) {
            // File name from the current time to the millisecond, with a 12-hour clock (hh).
            val path = "Image_" + SimpleDateFormat("ddMMyyyy_hhmmss_SSS", Locale.ENGLISH).format(Date()) + ".jpg"
            var imagePath: String? = null
            // imagePath is read right after copyFileFromUri returns, so only a value set by the
            // callback before that return is used.
            imageUtils.copyFileFromUri(uri, path, object : ImageUtils.CopyFileCallback {
                override fun onFileCopied(file: File?) {
                    imagePath = imageUtils.compressImage(file)
                }
            })
            // An unreadable source is skipped with a snackbar; the remaining URIs are still
            // processed.
            if (imagePath == null) {
                Utils.snackBar(activity, Restring.getString(activity, R.string.could_not_read_from_source_text), rlAddImages, 0)
                continue
            }
            compressedImages.add(imagePath!!)
        }
        (activity as BaseActivity).hideLoading()
        // Every item in one batch gets the same position: the list size before any of them is
        // added.
        val pendingList = ArrayList<ImageListItem>()
        for (imagePath in compressedImages) {
            val imageListItem = ImageListItem(imagePath)
            imageListItem.event = ActionEvent.UPLOADING
            imageListItem.caption = ""
            imageListItem.position = imagesList!!.size
            pendingList.add(imageListItem)
        }
        // If the task wants captions, the batch goes to the caption screen with 541 as given;
        // otherwise it is uploaded directly.
        if (task!!.hasImagesCaption()) {
            customViewListener.openAddCaptionsActivity(pendingList, 541)
        } else {
            uploadMultipleImages(pendingList)
        }
    }

    /**
     * Upload multiple images to this class.
     *
     * @param pendingList pending images ad their caption list.
     */
    fun uploadMultipleImages(pendingList: ArrayList<ImageListItem>?) {
        // A null list is ignored; an empty list still reaches updateCustomField below.
        pendingList ?: return

        // Items are shown as UPLOADING before any upload or caching.
        imagesList!!.addAll(pendingList)
        llImages.visibility = View.VISIBLE
        if (customFieldImageAdapter != null) {
            customFieldImageAdapter!!.notifyDataSetChanged()
        } else {
            customFieldImageAdapter = CustomFieldImageAdapter(customViewListener, imagesList!!, customField!!)
            rvAddedImages.adapter = customFieldImageAdapter
        }

        updateCustomField()

        if (pendingList.isEmpty()) {
            return
        }

        // In caching mode the whole batch is saved locally in one call.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            cacheUpdateCustomField(pendingList)
        } else {
            // Images upload one at a time. The server update is sent once, after every upload has
            // been tried, and holds only the images that uploaded.
            val failedImages = ArrayList<ImageListItem>()
            uploadMultipleImagesOnAws(pendingList, 0, object : ImageUtils.MultiImageUploadCallback<ImageListItem> {
                override fun allImagesUploaded() {
                    // The server update gets the batch minus the failures. Example: 3 images with
                    // the second failing send images 1 and 3; if all fail, no call is made.
                    val uploadedImages = ArrayList(pendingList)
                    uploadedImages.removeAll(failedImages)
                    if (uploadedImages.isNotEmpty()) {
                        apiUpdateCustomField(uploadedImages)
                    }
                }

                // A null URL leaves the item's serverUrl unchanged.
                override fun imageUploadSuccess(serverUrl: String?, image: ImageListItem) {
                    serverUrl?.let { image.serverUrl = serverUrl }
                }

                override fun imageUploadError(errorMessage: String?, image: ImageListItem) {
                    // A failed image is cached on its own. Images after it in the chain are still
                    // uploaded.
                    failedImages.add(image)
                    // The failed image was already added to failedImages, so even when it is
                    // cached here it stays out of the later server update.
                    if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                        val customImages = ArrayList<ImageListItem>()
                        customImages.add(image)
                        cacheUpdateCustomField(customImages)
                        return
                    }
                    // Without caching, the failed image is removed from the list and the field on
                    // the UI thread.
                    activity?.runOnUiThread {
                        Utils.snackBar(activity, errorMessage)
                        imagesList!!.remove(image)
                        customFieldImageAdapter!!.notifyDataSetChanged()
                        updateCustomField()
                        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
                    }
                }
            })
        }
    }

    /**
     * Upload multiple images on aws.
     *
     * @param imageList                  list of images.
     * @param position                   current uploading position.
     * @param multiImageUploadCallback   listener for the upload on aws.
     */
    private fun uploadMultipleImagesOnAws(imageList: ArrayList<ImageListItem>, position: Int, multiImageUploadCallback: ImageUtils.MultiImageUploadCallback<ImageListItem>) {

        // If this check fails partway through a batch, the chain stops there and allImagesUploaded
        // is never called.
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)) {
            return
        }

        // position must be in range; uploadMultipleImages starts at 0 only after returning on an
        // empty list.
        val imageListItem = imageList[position]
        // The next upload starts only after this one ends, whether it succeeded or failed. For 3
        // images the order is 0, 1, 2, then allImagesUploaded.
        fun uploadNext() {
            if (position < imageList.size - 1) {
                uploadMultipleImagesOnAws(imageList, position + 1, multiImageUploadCallback)
            } else {
                multiImageUploadCallback.allImagesUploaded()
            }
        }
        // Each file is uploaded from its local imageUrl into "task_images".
        AppManager.getInstance().uploadFile(activity, imageListItem.imageUrl, "task_images", object : AWSUploadListener {
            override fun onUploaded(awsUrl: String) {
                multiImageUploadCallback.imageUploadSuccess(awsUrl, imageListItem)
                uploadNext()
            }

            override fun onError(errorMsg: String) {
                multiImageUploadCallback.imageUploadError(errorMsg, imageListItem)
                uploadNext()
            }

        })
    }


    /**
     * Compress and save file that user has clicked by camera to bitmap
     */
    fun compressAndSaveImageBitmap() {
        // Does nothing once the activity is gone or finishing.
        if (activity == null || activity!!.isFinishing) {
            return
        }

        ProgressDialog.show(activity!!)
        // Handler() binds to the current thread's looper, so compression runs in a later message
        // on this thread, after the dialog is shown.
        Handler().post {
            // Uses the no-argument compressImage of imageUtils.
            val imagePath = imageUtils.compressImage()
            activity!!.runOnUiThread {
                ProgressDialog.dismiss()
                Log.e(TAG, "Image Path: $imagePath")
                if (imagePath == null) {
                    Utils.snackBar(activity, Restring.getString(activity, R.string.could_not_read_from_source_text), rlAddImages, 0)
                } else {
                    // With captions enabled, the single image goes to the caption screen with 541;
                    // otherwise it is added and uploaded or cached with an empty caption.
                    if (task!!.hasImagesCaption()) {
                        val tempImagesList = ArrayList<ImageListItem>()
                        tempImagesList.add(ImageListItem(imagePath, ActionEvent.UPLOADING))
                        customViewListener.openAddCaptionsActivity(tempImagesList, 541)
                    } else {
                        updateAndSaveCustomField(imagePath, "")
                    }
                }
            }
        }
    }


    override fun getItemView(): View {
        return view
    }

    // Returns this object itself, not the inflated layout.
    override fun getView(): Any {
        return this
    }


    // Empty or null list gives NONE; otherwise the event of the first item whose event is
    // processing, else SUCCESSFULLY_UPLOADED.
    override fun getStatus(): ActionEvent {
        if (imagesList == null) {
            return ActionEvent.NONE
        }
        if (imagesList!!.isEmpty()) {
            return ActionEvent.NONE
        }
        var imageStatus: ActionEvent? = null
        for (item in imagesList!!) {
            imageStatus = item.event
            if (imageStatus!!.isProcessing) {
                return imageStatus
            }
        }
        return if (imageStatus != null && imageStatus.isProcessing) {
            imageStatus
        } else ActionEvent.SUCCESSFULLY_UPLOADED
    }

    // Only swaps the field reference; nothing is re-rendered and the listener is not set again.
    override fun reflect(customField: CustomField) {
        this.customField = customField
    }


    /**
     * Removes the image at the given position and deletes it on the server or in the cache
     *
     * @param position : current position to be deleted
     */
    fun deleteImage(position: Int) {
        // Returns silently when neither network nor caching is available; nothing is removed.
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)) {
            return
        }
        var serverUrl: String
        try {
            // Any exception, such as a position out of range, ends the call with the list
            // unchanged.
            serverUrl = Utils.assign(imagesList!![position].serverUrl, imagesList!![position].imageUrl)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        Log.e(TAG, "server url :: $serverUrl")
        // The item leaves the list before the server call and is not restored if that call fails.
        imagesList!!.removeAt(position)
        customFieldImageAdapter!!.notifyDataSetChanged()
        // An empty list hides the strip and refreshes the required label.
        if (imagesList!!.size <= 0) {
            llImages.visibility = View.GONE

            tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        }

        val finalServerUrl = serverUrl


        // In caching mode the delete is only recorded locally; with no images left, data and
        // fleet_data are set directly instead of through updateCustomField.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            if (imagesList!!.size > 0) {
                updateCustomField()
            } else {
                customField!!.data = ""
                customField!!.fleet_data = ""
            }
            RealmOperations.updateRealmDatabase(activity!!, task)
            RealmOperations.deleteImage(activity!! as Context, finalServerUrl, customField, "delete", Utils.assign(task!!.job_id), finalServerUrl)

            tvRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
            return
        }


        val paramsBuilder = CommonParamJson.Builder()
        // The removed URL is given to the field's parameter builder and the request carries status
        // "delete".
        val params: CommonParamJson.Builder = customField!!.getParamsAccordingToLevel(paramsBuilder, serverUrl)
        params.add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", task!!.job_id)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("status", "delete").add("lng", LocationUtils.getLONGITUDE(activity))
        RestClient.getApiInterface(activity).updateCustomFields(params.build().map).enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
            // Same field update as the caching branch, then the delete is recorded in the database
            // and the stored task is updated if it exists.
            override fun success(commonResponse: CommonResponse) {
                if (imagesList!!.size > 0) {
                    updateCustomField()
                } else {
                    customField!!.fleet_data = ""
                    customField!!.data = ""
                }
                RealmOperations.deleteImage(activity!!, finalServerUrl, customField, "delete", Utils.assign(task.job_id), finalServerUrl)
                RealmOperations.updateTaskIfExist(activity!!, task)
                tvRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
            }

            override fun failure(error: APIError<*>) {
                // A status code that calls for caching records the delete locally; otherwise the
                // list keeps the removal and nothing is stored.
                if (AppManager.getInstance().isCachingRequiredForTask(activity, error.statusCode)) {
                    if (imagesList!!.size > 0) {
                        updateCustomField()
                    } else {
                        customField!!.fleet_data = ""
                        customField!!.data = ""
                    }
                    RealmOperations.deleteImage(activity!!, finalServerUrl, customField, "delete", Utils.assign(task.job_id), finalServerUrl)
                    RealmOperations.updateRealmDatabase(activity!!, task)
                }
                val universalPojo = error.toResponseModel(UniversalPojo::class.java)
                if (universalPojo != null && activity != null && universalPojo.isJobRemoved) {
                    customViewListener.onTaskDeleted(error.message)
                }
                // The required label is refreshed on every failure.
                tvRequired.visibility = if (task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
            }
        })
    }

    /**
     * Update custom field of form data
     */
    private fun updateCustomField() {
        // One string per item, from its serverUrl and imageUrl, in list order.
        val serverUrlListUpdated = ArrayList<String>()
        for (imageListItem in imagesList!!) {
            serverUrlListUpdated.add(Utils.assign(imageListItem.serverUrl, imageListItem.imageUrl))
        }
        val gson = Gson()
        // Serialized as a JSON array, e.g. two items give ["x","y"], which render reads back on
        // the next pass.
        val fleetData = gson.toJson(serverUrlListUpdated, object : TypeToken<ArrayList<String>>() {}.type)

        customField!!.setImageListItems(imagesList)
        // data and fleet_data always get the same string here.
        customField!!.fleet_data = fleetData
        customField!!.data = fleetData
    }
}
