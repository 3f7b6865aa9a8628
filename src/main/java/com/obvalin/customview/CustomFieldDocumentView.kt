/*
 * Builds the view for a document-type custom field on a task and keeps the field's stored value in
 * step with a horizontal list of attached files. render parses the stored value into ImageListItem
 * entries, shows them through CustomFieldDocumentAdapter, and wires the add button to a file
 * picker. uploadCustomFieldDocument appends the picked file and then either queues it in the local
 * Realm store or uploads it and posts its URL through apiUpdateDocumentField. deleteDocument
 * removes an entry and reports the removal locally or to the server. imagesList is the shared
 * state: the adapter shows it, and updateCustomField writes it back into the field after each
 * change.
 */
package com.obvalin.customview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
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
import com.obvalin.adapter.CustomFieldDocumentAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants.ActionEvent
import com.obvalin.appdata.Dependencies
import com.obvalin.database.RealmOperations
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
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import java.io.File
import java.io.IOException
import java.util.Arrays

class CustomFieldDocumentView(
	private val customViewListener: CustomViewListener) : CustomField.Listener {
	private val TAG = CustomFieldDocumentView::class.java.simpleName
	/**
	 * Set only when the listener is itself an Activity; inflation and every activity!! call below
	 * depend on it being set.
	 */
	private var activity: Activity? = null
	private lateinit var customField: CustomField
	/**
	 * True only when hosted by EditTaskActivity; it is passed to isShowRequired and isEditable to
	 * decide the required marker and the add button.
	 */
	private var isEditTask: Boolean = false
	/**
	 * Read once at construction from the listener, so a later change of the listener's current
	 * task is not seen here.
	 */
	private val task: Task?

	private val view: View
	private val rvAddedImages: RecyclerView
	/**
	 * The list the adapter displays. render replaces it, while upload and delete change it in
	 * place, so an existing adapter keeps seeing the same instance.
	 */
	private var imagesList: ArrayList<ImageListItem>?
	private val tvCustomFieldLabel: TextView
	private val rlAddImages: RelativeLayout
	/**
	 * Stays null until the list first has entries, either in render or on the first upload.
	 */
	private var customFieldDocumentAdapter: CustomFieldDocumentAdapter? = null
	private val llImages: LinearLayout
	private val tvRequired: TextView


	init {
		if (customViewListener is Activity) {
			this.activity = customViewListener
		}
		if(customViewListener is EditTaskActivity){
			this.isEditTask=true
		}
		this.task = customViewListener.getCurrentTask()
		this.view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_document, null)

		this.tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
		this.rlAddImages = view.findViewById(R.id.rlAddImages)
		this.llImages = view.findViewById(R.id.llImages)
		this.rvAddedImages = view.findViewById(R.id.rvImages)
		rvAddedImages.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
		this.imagesList = ArrayList()
		tvRequired = view.findViewById(R.id.tvRequired)
	}

	@SuppressWarnings("unchecked")
	override fun render(instance: CustomField): View {
		// Registering as the field's listener and assigning customField here means render, or
		// reflect, must run before upload or delete, since customField is lateinit.
		this.customField = instance
		this.customField.listener = this

		var fleet: String
		// fleet_data wins unless it is null, empty or "[]". For example, fleet_data "[]" with data
		// "[\"a.pdf\"]" makes data the source.
		fleet = if (this.customField.fleet_data != null && this.customField.fleet_data.isNotEmpty()
			&& !this.customField.fleet_data.equals("[]", ignoreCase = true)) {
			this.customField.fleet_data
		} else {
			this.customField.data
		}
		tvRequired.visibility = if(task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE

		this.tvCustomFieldLabel.text = this.customField.getLabelName(activity)

		var imgsUrlList: ArrayList<String>? = null
		try {
			// A JSON array of strings parses directly. For an empty string Gson returns null
			// rather than throwing, so no entries are built below.
			imgsUrlList = Gson().fromJson(fleet, object : TypeToken<ArrayList<String>>() {}.type)
		} catch (e: Exception) {
			// Not a JSON array: read it as a bracketed comma separated list or as a single url
			fleet = Utils.assign(fleet)
			// For example, "[a.pdf,b.pdf]" is not valid JSON because it is unquoted, so the
			// brackets are stripped and the text is split on commas into "a.pdf" and "b.pdf".
			if (!Utils.isEmpty(fleet) && fleet[0] == '[') {
				val temp = fleet.replace("[\\[\\]]".toRegex(), "")
				imgsUrlList = ArrayList(Arrays.asList(*temp.split(",".toRegex()).toTypedArray()))
			} else {
				imgsUrlList = ArrayList()
				imgsUrlList.add(fleet)
			}
		}

		Log.e(TAG, "fleet_data: $fleet")

		this.imagesList = ArrayList()
		if (imgsUrlList != null) {
			for (i in imgsUrlList.indices) {
				val image = ImageListItem(imgsUrlList[i])
				image.setEvent(ActionEvent.LOADING)
				// A caption is attached only when its image_url equals the entry exactly; the
				// first match wins.
				if (this.customField.caption != null) {
					val caption = this.customField.caption
							.firstOrNull { it.image_url == imgsUrlList[i] }
					if (caption != null)
						image.caption = caption.caption_data
				}
				this.imagesList!!.add(image)
			}
		}

		val onClickListener = View.OnClickListener {
			if (checkPermission()) {
				// Records which field opened the picker, so the host can send the picked file back
				// to this field when the request code 546 result arrives.
				customViewListener.setCustomFieldPosition(customField)
				val intent = Intent(Intent.ACTION_GET_CONTENT)
				intent.type = "*/*"
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					// EXTRA_ALLOW_MULTIPLE exists only from API 18, so older devices get the
					// picker without it.
					intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
				}
				activity!!.startActivityForResult(intent, 546)
			}
		}

		// The add button is hidden when the field is not editable, but the existing entries are
		// still listed.
		this.rlAddImages.visibility = if (task!!.isEditable(this.customField, isEditTask)) View.VISIBLE else View.GONE
		Utils.setOnClickListener(onClickListener, this.rlAddImages)

		// With no entries the adapter stays null and the list area keeps its layout default until
		// an upload creates both.
		if (this.imagesList!!.size > 0) {
			this.llImages.visibility = View.VISIBLE
			customFieldDocumentAdapter = CustomFieldDocumentAdapter(customViewListener, this.imagesList!!, customField)
			this.rvAddedImages.adapter = customFieldDocumentAdapter
		}
		return view
	}

	fun uploadCustomFieldDocument(documentPath: String, caption: String) {
		// The size check and the network-or-cache check both return before anything is added to
		// the list.
		if(!isFileSizeValid(File(documentPath))) {
			Utils.snackBar(activity!!, activity!!.getString(R.string.file_size_is_too_large))
			return
		}

		if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)) return

		var customFieldImage: ImageListItem
		// An emptied list drops any old adapter, so the branch below builds a new one on the same
		// list.
		if (imagesList!!.size == 0) {
			customFieldDocumentAdapter = null
		}

		customFieldImage = ImageListItem(documentPath)
		customFieldImage.setEvent(ActionEvent.UPLOADING)
		// The position is the index this entry takes when it is appended.
		customFieldImage.position = imagesList!!.size
		customFieldImage.caption = caption
		imagesList!!.add(customFieldImage)

		llImages.visibility = View.VISIBLE
		if (customFieldDocumentAdapter != null) {
			customFieldDocumentAdapter!!.notifyItemChanged(imagesList!!.size - 1)
			rvAddedImages.smoothScrollToPosition(imagesList!!.size)
		} else {
			customFieldDocumentAdapter = CustomFieldDocumentAdapter(customViewListener, imagesList!!, customField)
			rvAddedImages.adapter = customFieldDocumentAdapter
		}

		// The field's data is rewritten now, before the upload finishes, so it already includes
		// the pending entry.
		updateCustomField()

		val documentUrl = customFieldImage.imageUrl

		val file = File(documentUrl)
		// A missing file is created empty, so name and MIME type are still read from a path that
		// exists; an IOException is only printed.
		if (!file.exists()) {
			try {
				file.createNewFile()
			} catch (e: IOException) {
				e.printStackTrace()
			}

		}
		val fileName = file.name
		val mimeType = Utils.getMimeType(documentUrl)
		// Caption format: local path && file name && mime type
		val modifiedCaption = customFieldImage.imageUrl + "&&" + fileName + "&&" + mimeType

		// With caching required, no upload is tried and the entry is stored locally with its local
		// path.
		if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
			cacheUpdateDocumentField(customFieldImage, documentUrl, modifiedCaption)
		} else {
			AppManager.getInstance().uploadFile(activity, documentUrl, "task_docs", object : AWSUploadListener {
				override fun onUploaded(awsUrl: String) {
					apiUpdateDocumentField(customFieldImage, awsUrl, modifiedCaption)
				}

				// Caching is checked again on error; otherwise the entry is kept in the list
				// marked FAILED on the UI thread.
				override fun onError(error: String) {
					if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
						cacheUpdateDocumentField(customFieldImage, documentUrl, modifiedCaption)
					} else {
						activity?.runOnUiThread {
							customFieldDocumentAdapter!!.notifyDataSetChanged()
							customFieldImage.setEvent(ActionEvent.FAILED)
							updateCustomField()
							Utils.snackBar(activity, error)
						}
					}
				}

			})
		}
	}

	/**
	 * Sends the uploaded URL with is_doc set to 1. An empty string is passed to
	 * getParamsAccordingToLevel, where delete passes the server URL.
	 */
	private fun apiUpdateDocumentField(customFieldImage: ImageListItem, documentUrl: String, modifiedCaption: String) {

		val paramBuilder = customField.getParamsAccordingToLevel(CommonParamJson.Builder(), "")
		paramBuilder.add("access_token", Dependencies.getAccessToken(activity))
				.add("job_id", task!!.job_id)
				.add("lat", LocationUtils.getLATITUDE(activity))
				.add("lng", LocationUtils.getLONGITUDE(activity))
				.add("custom_url", documentUrl)
				.add("is_doc", 1)
				.add("caption", modifiedCaption)

		val call = RestClient.getApiInterface(activity).updateCustomFields(paramBuilder.build().map)
		call.enqueue(object : ResponseResolver<CommonResponse>(activity, false, false) {
			override fun success(commonResponse: CommonResponse) {
				customFieldImage.setEvent(ActionEvent.SUCCESSFULLY_UPLOADED)
				customField.needsUpdate = false
				// Storing the server URL before updateCustomField makes it available when the
				// field's data is rebuilt.
				customFieldImage.setServerUrl(documentUrl)
				customFieldImage.caption = modifiedCaption
				// The item is looked up by identity, since the list may have been shortened since
				// upload began.
				val index = imagesList!!.indexOfFirst { it === customFieldImage }
				if (index >= 0) {
					imagesList!![index] = customFieldImage
					customFieldDocumentAdapter!!.notifyItemChanged(index)
				}
				updateCustomField()

				RealmOperations.updateTaskIfExist(activity!!, task)
				tvRequired.visibility = if(task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
			}

			override fun failure(error: APIError<*>) {
				// Only status codes that call for caching fall back to the local store; any other
				// failure removes the entry from the list entirely.
				if (AppManager.getInstance().isCachingRequiredForTask(activity, error.statusCode)) {
					cacheUpdateDocumentField(customFieldImage, documentUrl, modifiedCaption)
				} else {
					customFieldImage.setEvent(ActionEvent.FAILED)
					imagesList!!.remove(customFieldImage)
					updateCustomField()
					Log.e(TAG, "Document List Size :: " + imagesList!!.size)
					customFieldDocumentAdapter!!.notifyDataSetChanged()

					Utils.snackBar(activity, error.message)
				}

				tvRequired.visibility = if(task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
				// When the error body says the job was removed, the host is told the task was
				// deleted, whether or not the entry was cached.
				val responseModel = error.toResponseModel(UniversalPojo::class.java)
				if (responseModel != null) {
					if (activity != null && responseModel.isJobRemoved) {
						customViewListener.onTaskDeleted(error.message)
					}
				}
			}
		})

	}

	/**
	 * Marks the entry uploaded at once and queues a "custom_field_doc_added" record. documentUrl
	 * is the local path when called from the upload flow and the uploaded URL when called after an
	 * API failure.
	 */
	private fun cacheUpdateDocumentField(customFieldImage: ImageListItem, documentUrl: String, modifiedCaption: String) {
		customFieldImage.setEvent(ActionEvent.SUCCESSFULLY_UPLOADED)
		customFieldDocumentAdapter!!.notifyDataSetChanged()
		customField.needsUpdate = false
		RealmOperations.updateRealmDatabase(activity!!, task)
		customFieldImage.caption = modifiedCaption
		RealmOperations.insertImage(activity!!, customField, "custom_field_doc_added", task!!.job_id, documentUrl, "", modifiedCaption)
		updateCustomField()
		tvRequired.visibility = if(task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
	}

	override fun getItemView(): View {
		return this.view
	}

	override fun getView(): Any {
		return this
	}

	/**
	 * Returns the first processing event found in list order. For example, [SUCCESSFULLY_UPLOADED,
	 * UPLOADING] gives UPLOADING. If no entry is processing, the result is SUCCESSFULLY_UPLOADED
	 * whatever the entries' events are.
	 */
	override fun getStatus(): ActionEvent {
		if (imagesList == null) {
			return ActionEvent.NONE
		} else if (imagesList!!.isEmpty()) {
			return ActionEvent.NONE
		} else {
			var status: ActionEvent = ActionEvent.NONE
			for (imageListItem in imagesList!!) {
				status = imageListItem.event
				if (status.isProcessing) {
					break
				}
			}
			return if (status.isProcessing) status else ActionEvent.SUCCESSFULLY_UPLOADED
		}
	}

	/**
	 * Only swaps the field object; it neither re-renders nor registers this view as the new
	 * field's listener.
	 */
	override fun reflect(customField: CustomField) {
		this.customField = customField
	}

	fun deleteDocument(position: Int) {
		if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)) return

		// The removal is keyed by the server URL, with the local path passed to Utils.assign
		// alongside it.
		val serverUrl = Utils.assign(imagesList!![position].serverUrl, imagesList!![position].imageUrl)
		Log.e(TAG, "server url :: $serverUrl")

		// The entry is removed from the list before any request, and it is not restored if the
		// request fails.
		this.imagesList!!.removeAt(position)
		customFieldDocumentAdapter!!.notifyDataSetChanged()
		if (this.imagesList!!.size <= 0) {
			this.llImages.visibility = View.GONE
			tvRequired.visibility = if(task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
		}

		// In cache mode, removing the last entry sets both data fields to an empty string instead
		// of the "[]" that updateCustomField would write.
		if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
			if (this.imagesList!!.size > 0) {
				updateCustomField()
			} else {
				customField.data = ("")
				customField.fleet_data = ("")
			}
			RealmOperations.updateRealmDatabase(activity!!, task)
			RealmOperations.deleteImage(activity!!, serverUrl, customField, "delete", Utils.assign(task!!.job_id), serverUrl)
			tvRequired.visibility = if(task.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
			return
		}


		val paramBuilder = customField.getParamsAccordingToLevel(CommonParamJson.Builder(), serverUrl)
		paramBuilder.add("access_token", Dependencies.getAccessToken(activity))
				.add("job_id", task!!.job_id)
				.add("lat", LocationUtils.getLATITUDE(activity))
				.add("status", "delete")
				.add("lng", LocationUtils.getLONGITUDE(activity))

		val call = RestClient.getApiInterface(activity).updateCustomFields(paramBuilder.build().map)
		// Unlike the upload request, this resolver is built with both flags true.
		call.enqueue(object : ResponseResolver<CommonResponse>(activity, true, true) {
			override fun success(commonResponse: CommonResponse) {
				if (imagesList!!.size > 0) {
					updateCustomField()
				} else {
					customField.fleet_data = ("")
					customField.data = ("")
				}

				RealmOperations.deleteImage(activity!!, serverUrl, customField, "delete", Utils.assign(task!!.job_id), serverUrl)
				RealmOperations.updateTaskIfExist(activity!!, task)
				tvRequired.visibility = if(task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE

			}

			override fun failure(error: APIError<*>) {
				// As in the cache branch above, a cache-worthy status code updates the field and
				// queues the delete in Realm; other failures only refresh the required marker.
				if (AppManager.getInstance().isCachingRequiredForTask(activity, error.statusCode)) {
					if (imagesList!!.size > 0) {
						updateCustomField()
					} else {
						customField.fleet_data = ("")
						customField.data = ("")
					}
					RealmOperations.deleteImage(activity!!, serverUrl, customField, "delete", Utils.assign(task!!.job_id), serverUrl)
					RealmOperations.updateRealmDatabase(activity!!, task)
				}


				val responseModel = error.toResponseModel(UniversalPojo::class.java)
				if (responseModel != null) {
					if (activity != null && responseModel.isJobRemoved) {
						customViewListener.onTaskDeleted(error.message)
					}
				}
				tvRequired.visibility = if(task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
			}
		})
	}

	/**
	 * Rebuilds the field value from imagesList as a JSON string array, one entry per item in list
	 * order. The same string goes into fleet_data and data, so render reads it back whichever of
	 * the two it picks.
	 */
	private fun updateCustomField() {
		val imgsUrlList = ArrayList<String>()
		for (i in this.imagesList!!.indices) {
			imgsUrlList.add(Utils.assign(this.imagesList!![i].serverUrl, this.imagesList!![i].imageUrl))
		}
		val imagesUrls = Gson().toJson(imgsUrlList, object : TypeToken<ArrayList<String>>() {

		}.type)
		this.customField.fleet_data = (imagesUrls)
		this.customField.data = (imagesUrls)
	}

	private fun checkPermission(): Boolean {
		val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		// Asks for both storage permissions with request code 9; the picker opens only when this
		// returns true.
		return AppManager.getInstance().askUserToGrantPermission(activity, permissions, null, 9)
	}

	private fun isFileSizeValid(file: File): Boolean {
		// The limit is strict: a file of exactly 6000 KB is rejected.
		return Utils.getFileSizeinKB(file) < DOC_SIZE
	}

	companion object {
		private const val DOC_SIZE = 6000L  //  kb
	}
}
