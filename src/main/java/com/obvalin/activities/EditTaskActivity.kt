/*
 * Lets the user change an existing task's description, contact details, address, start and end
 * date-times and custom fields, then posts the changes to the server. onCreate loads the task
 * named by the "job_id" extra, fills the form according to the task type and, with the right
 * access, renders one view per visible custom field. Pickers and other screens report back through
 * onActivityResult and the date/time callbacks, and each writes into currentTask and this
 * activity's fields. On save, the dates and details are checked, getCommonBuilder turns the task
 * and its custom fields into a request map, and apiEditJob sends it.
 */
package com.obvalin.activities

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.TimePicker
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.internal.LinkedTreeMap
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.obvalin.R
import com.obvalin.activities.addNewTask.GetAddress
import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.CustomFieldAudioView
import com.obvalin.customview.CustomFieldCalendarView
import com.obvalin.customview.CustomFieldCheckBox
import com.obvalin.customview.CustomFieldCheckList
import com.obvalin.customview.CustomFieldConditionalView
import com.obvalin.customview.CustomFieldDocumentView
import com.obvalin.customview.CustomFieldDropDownView
import com.obvalin.customview.CustomFieldImageView
import com.obvalin.customview.CustomFieldSignature
import com.obvalin.customview.CustomFieldTextView
import com.obvalin.customview.CustomFieldVerifyBarcodeView
import com.obvalin.dialog.OptionsDialog
import com.obvalin.fragment.picker.DatePickerFragment
import com.obvalin.fragment.picker.TimePickerFragment
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField
import com.obvalin.model.CustomFieldTableValue
import com.obvalin.model.ImageListItem
import com.obvalin.model.Task
import com.obvalin.model.subtask.TableData
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import kotlinx.android.synthetic.main.activity_edit_task.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

/**
 * Also serves as the CustomViewListener for the custom field views it creates, so their scan,
 * audio and deletion callbacks arrive here.
 */
class EditTaskActivity : BaseActivity(), View.OnClickListener,
	DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, MediaPlayer.OnCompletionListener,
	CustomViewListener {
	/**
	 * Used both as the log tag and as the fragment tag for the date and time pickers.
	 */
	private val TAG = CreateTaskActivity::class.java.name
	/**
	 * Becomes true once a 521 result arrives; getCommonBuilder reads it when deciding whether to
	 * add a top-level fleet_data entry.
	 */
	private var returnFromSubTask: Boolean = false
	/**
	 * Start date and time parts as the pickers deliver them; zero (or -1 for minutes) means
	 * nothing has been picked yet, and the pickers are preset only from positive values.
	 */
	private var year: Int = 0
	private var month: Int = 0
	private var day: Int = 0
	private var hour: Int = 0
	private var endHour: Int = 0
	private var minute: Int = -1
	private var endMinute: Int = -1
	private lateinit var currentTask: Task
	private var taskDeleted = false
	/**
	 * Stays false until a time is picked, and isValidDateAndTime skips every date check while it
	 * is false. A save without touching the pickers therefore sends the stored dates unchecked.
	 */
	private var performValidation = false
	/**
	 * Set only by an address-picker result (520) and passed back to the picker as its starting
	 * point on the next open.
	 */
	private var latlng: LatLng? = null
	private var isAddressUpdated: Boolean = false
	/**
	 * Chooses whether the date and time callbacks write the start fields or the end fields; set by
	 * the click that opened the picker.
	 */
	private var isStartDate: Boolean = false
	private var endYear: Int = 0
	private var endMonth: Int = 0
	private var endDay: Int = 0
	private var mLocale: Locale? = null
	private var templatesArray: Array<String>? = null
	/**
	 * The custom field that last reported itself through setCustomFieldPosition; barcode,
	 * checklist and audio results are sent to its view.
	 */
	private var customFieldViewPosition: CustomField? = null
	/**
	 * Start and end as strings, first taken from the task's getters and then replaced by
	 * "yyyy-MM-dd HH:mm:ss" values after each pick; isValidDateAndTime parses these.
	 */
	private var startDate = ""
	private var endDate = ""
	/**
	 * Both barcode paths, the scan result and manual entry, act only while this equals 525.
	 */
	private var barcodeRequestCode = 525
	private var customFieldTable: CustomField? = null

	/**
	 * getBundleData has to run before showEditDetailsUI and applyAccessControl, because both read
	 * the lateinit currentTask and would throw if it were unset.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_edit_task)
		setOnClickListeners()
		mLocale = Dependencies.getLocale(this)
		getBundleData()
		showEditDetailsUI()
		applyAccessControl()
	}

	/**
	 * The template box shows the template_id of the first custom field. The field views are built
	 * only if the user may update custom fields, so without that access the container stays empty.
	 */
	private fun applyAccessControl() {
		if (currentTask.hasCustomFields()) {
			et_templateEditTask.setText(currentTask.fields!!.custom_field[0]?.template_id)
		}
		if (currentTask.hasCustomFields()) {
			if (AccessControl.isUpdateCustomField(this)) {
				showCustomField()
			}
		}
	}


	private fun setOnClickListeners() {
		Utils.setOnClickListener(this, llBackEditTask, btnSaveDetailsEditTask, metAddressEditTask, llAddressEditTask, llStartTimeEditTask, metStartTimeEditTask, llEndTimeEditTask, metEndTimeEditTask)
	}

	/**
	 * The !! throws when AppManager has no task for the given job_id, so onCreate fails instead of
	 * showing an empty form.
	 */
	private fun getBundleData() {
		currentTask = AppManager.getInstance().getCurrentTask(this, intent.getStringExtra("job_id"))!!
		startDate = currentTask.getStartDateTime(this)
		endDate = currentTask.getEndDateTime(this)
	}

	/**
	 * The container is cleared first so that a repeat call does not stack duplicate views. Each
	 * field with isShow gets a view class chosen by its data_type. A visible field with an unknown
	 * type gets no view and has required set to "0". Hidden fields are skipped and keep their
	 * required value.
	 */
	private fun showCustomField() {
		llCustomFieldsEditTask.removeAllViews()
		val item = currentTask.fields!!.custom_field

		for (i in item.indices) {
			var view: View? = null
			val field = item[i]!!
			Log.e(TAG, field.toString())
			if (field.isShow) {
				when (field.data_type) {
					"Text", "Number", "Email", "URL", "Telephone", "Barcode" -> {
						val customFieldView = CustomFieldTextView(this).render(field)
						view = customFieldView
					}
					"BarcodeVerification" -> {
						val customFieldView = CustomFieldVerifyBarcodeView(this).render(field)
						view = customFieldView
					}

					"Checklist", "Table" -> {

						val customFieldView = CustomFieldCheckList(this).render(field)
						view = customFieldView
					}

					"Signature" -> {
						val customFieldView = CustomFieldSignature(this).render(field)
						view = customFieldView
					}
					"Conditional-Dropdown", "Conditional-Checkbox" -> {
						val customFieldView = CustomFieldConditionalView(this).render(field)
						view = customFieldView
					}
					"Dropdown" -> {
						val customFieldView = CustomFieldDropDownView(this).render(field)
						view = customFieldView
					}
					"Date", "Date-Future", "Datetime-Past", "Datetime-Future", "Date-Today", "Date-Past", "Date-Time" -> {
						val customFieldView = CustomFieldCalendarView(this).render(field)
						view = customFieldView
					}
					"Audio" -> {
						val customFieldView = CustomFieldAudioView(this).render(field)
						view = customFieldView
					}

					"Image" -> {
						val customFieldView = CustomFieldImageView(this).render(field)
						view = customFieldView
					}

					"DocumentWithExpiry", "Document" -> {

						val customFieldView = CustomFieldDocumentView(this).render(field)
						view = customFieldView
					}
					"Checkbox" -> {
						val customFieldView = CustomFieldCheckBox(this).render(field)
						view = customFieldView
					}
					else -> field.required = "0"
				}
			}
			if (view != null) {
				llCustomFieldsEditTask.addView(view)
			}
		}
	}

	/**
	 * The start text is filled for every type before the branch. Appointment and workforce tasks
	 * show both the start and end rows. Pick-up hides the end row. Delivery hides the start row
	 * and labels the end row as its deadline.
	 */
	private fun showEditDetailsUI() {
		metDescriptionEditTask.setText(currentTask.job_description)
		Utils.blockCharacter(metDescriptionEditTask)
		metStartTimeEditTask.setText(currentTask.getStartDateTime(this))
		metPhoneEditTask.setText(currentTask.phoneNumber)
		metEmailEditTask.setText(currentTask.customer_email)
		metUserNameEditTask.setText(currentTask.customerName)
		metAddressEditTask.setText(currentTask.jobAddress)

		when (currentTask.taskType.value) {
			Constants.TaskType.APPOINTMENT.value -> {
				btnSaveDetailsEditTask.text = Restring.getString(this, R.string.save_appointment)
				llEndTimeEditTask.visibility = View.VISIBLE
				metEndTimeEditTask.setText(currentTask.getEndDateTime(this))
				tvTaskIdEditTask.text = getString(R.string.edit_appointment)
				metStartTimeEditTask.setFloatingLabelText(getString(R.string.start_time))
				metEndTimeEditTask.setFloatingLabelText(getString(R.string.end_time))
			}
			Constants.TaskType.MOBILE_WORKFORCE.value -> {
				btnSaveDetailsEditTask.text = Restring.getString(this, R.string.save_fos)
				llEndTimeEditTask.visibility = View.VISIBLE
				metEndTimeEditTask.setText(currentTask.getEndDateTime(this))
				tvTaskIdEditTask.text = getString(R.string.edit_field_workforce)
				metStartTimeEditTask.setFloatingLabelText(getString(R.string.start_time))
				metEndTimeEditTask.setFloatingLabelText(getString(R.string.end_time))
			}
			Constants.TaskType.PICK_UP.value -> {
				btnSaveDetailsEditTask.text = Restring.getString(this, R.string.save_pickup_point)
				llEndTimeEditTask.visibility = View.GONE
				tvTaskIdEditTask.text = getString(R.string.edit_pick_up)
				metStartTimeEditTask.setFloatingLabelText(getString(R.string.pickup_before))
			}
			Constants.TaskType.DELIVERY.value -> {
				btnSaveDetailsEditTask.text = Restring.getString(this, R.string.save_delivery_point)
				llEndTimeEditTask.visibility = View.VISIBLE
				llStartTimeEditTask.visibility = View.GONE
				tvTaskIdEditTask.text = getString(R.string.edit_delivery)
				metEndTimeEditTask.setFloatingLabelText(getString(R.string.deliver_before))
				metEndTimeEditTask.setText(currentTask.getEndDateTime(this))
			}
		}
	}

	/**
	 * Only RESULT_OK results are handled. Any other result code is dropped without reaching
	 * super.onActivityResult.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (resultCode == RESULT_OK) {
			val bundle = data?.extras
			val result: IntentResult?
			when (requestCode) {
				// An edited custom field comes back here and replaces the first field with the
				// same label. It inherits that field's listener so the existing view can reflect
				// the new values. A null result can only match a field with a null label, and the
				// !! then throws into the catch.
				517 -> {
					val customField = data?.getParcelableExtra<CustomField>(CustomField::class.java.name)
					Log.e(TAG, "CustomField Received: $customField")
					val itemslist = currentTask.fields!!.custom_field
					for (cf in itemslist.indices) {
						val cField = itemslist[cf]
						if (cField.label == customField?.label) {
							try {
								customField?.listener = cField.listener
								customField?.listener?.reflect(customField)
								itemslist[cf] = customField!!
								Log.e(TAG, "CustomField Changed")
							} catch (e: Exception) {
								e.printStackTrace()
							}
							break
						}
					}
					// The checklist view of the recorded field is updated even when no label
					// matched.
					getCustomFieldChecklist()?.updateCustomField(customField)
				}

				// The new address always replaces the text. The task's coordinates change only
				// when the picker returned some, otherwise the earlier latLng is what gets sent.
				520 -> {
					metAddressEditTask.setText(bundle?.getString("selected_address"))
					val latlng = bundle?.getParcelable<LatLng>("selected_latlng")
					this.latlng = latlng
					isAddressUpdated = true
					if (latlng != null) {
						currentTask.let { it.latLng = latlng }
					}
				}

				// Works like 517 but also flags returnFromSubTask and has no try: a matched field
				// whose listener is null makes the !! throw.
				521 -> {
					returnFromSubTask = true
					val cusField: CustomField? = data?.getParcelableExtra(CustomField::class.java.name)
					if (cusField != null) {
						Log.e(TAG, "CustomField Received: $cusField")
						val itemslist = currentTask.fields!!.custom_field
						for (cf in itemslist.indices) {
							val cField = itemslist[cf]
							if (cField.label == cusField.label) {
								cusField.listener = cField.listener
								cusField.listener!!.reflect(cusField)
								itemslist[cf] = cusField
								Log.e(TAG, "CustomField Changed")
								break
							}
						}
					}
					getCustomFieldChecklist()?.updateCustomField(cusField)
				}

				else -> {
					// Every other request code goes to the ZXing parser. A non-null result is
					// treated as a scan, and its contents go to the barcode view only when
					// present. Only results that are not scans reach super.
					result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
					if (result != null) {
						if (result.contents != null) {
							if (barcodeRequestCode == 525)
								getCustomFieldBarcode()?.addBarcode(result.contents)
						}
					} else
						super.onActivityResult(requestCode, resultCode, data)
				}
			}
		}
	}


	override fun onClick(v: View?) {
		when (v?.id) {
			R.id.et_templateEditTask -> {
				val intent = Intent(this, SearchTemplateActivity::class.java)
					.putExtra("templates_array", templatesArray)
				startActivityForResult(intent, 537)
			}
			R.id.llBackEditTask -> Transition.exit(this)
			R.id.btnSaveDetailsEditTask -> {
				// The date check runs first, and because of the && short circuit the detail checks
				// run only if it passes, so at most one error shows per tap.
				if (isValidDateAndTime() && isValidDetails()) apiEditJob()
			}
			R.id.llAddressEditTask, R.id.metAddressEditTask -> {
				// The address picker needs a map key from the fleet info; without one, the user
				// sees a snackbar and the picker never opens.
				val map = appManager.getFleetInfo().map
				if (map == null || Utils.isEmpty(map.googleKey)) {
					Utils.snackBar(this@EditTaskActivity, getString(R.string.google_map_key_is_empty))
					return
				}
				val bundle = Bundle()
				latlng?.let {
					bundle.putDouble("obvalin_latitude", it.latitude)
					bundle.putDouble("obvalin_longitude", it.longitude)
				}
				bundle.putString("address", Utils.get(metAddressEditTask))
				// Pick-up tasks send "pickup", delivery tasks send "delivery", and any other type,
				// including a null taskType, sends "address".
				when (currentTask.taskType?.value) {
					Constants.TaskType.PICK_UP.value -> bundle.putString("address_type", "pickup")
					Constants.TaskType.DELIVERY.value -> bundle.putString("address_type", "delivery")
					else -> bundle.putString("address_type", "address")
				}

				Transition.transitForResult(this, GetAddress::class.java, 520, bundle)
			}
			R.id.metStartTimeEditTask, R.id.llStartTimeEditTask -> {
				isStartDate = true
				openDatePicker()
			}
			R.id.llEndTimeEditTask, R.id.metEndTimeEditTask -> {
				isStartDate = false
				openDatePicker()
			}
		}
	}


	/**
	 * The minimum date is the current moment, so past days cannot be chosen. The picker is preset
	 * only when year, month and day of the chosen side are all positive.
	 */
	private fun openDatePicker() {
		val datePickerFragment = DatePickerFragment()
		datePickerFragment.setListener(this)
		datePickerFragment.setMinDate(System.currentTimeMillis())
		if (isStartDate) {
			if (year > 0 && month > 0 && day > 0) {
				datePickerFragment.setDay(day)
				datePickerFragment.setMonth(month)
				datePickerFragment.setYear(year)
			}
		} else {
			if (endYear > 0 && endMonth > 0 && endDay > 0) {
				datePickerFragment.setDay(endDay)
				datePickerFragment.setMonth(endMonth)
				datePickerFragment.setYear(endYear)
			}
		}
		datePickerFragment.show(supportFragmentManager, TAG)
	}

	/**
	 * Turns the fields into a JSON array: shared keys first, then keys that depend on data_type.
	 * For conditional fields it calls itself on each child's items. A null list gives an empty
	 * array. A JSONException ends the loop, and the array goes back holding only the fields added
	 * before the failure.
	 */
	private fun getCustomFieldJSONArray(selectedCustomFieldItems: ArrayList<CustomField>?): JSONArray {
		val fleetData = JSONArray()
		try {
			if (selectedCustomFieldItems != null) {
				for (i in selectedCustomFieldItems.indices) {
					val field = selectedCustomFieldItems[i]
					val customField = JSONObject()
					customField.put("input", field.input)
					customField.put("label", field.label)
					customField.put("data_type", field.data_type)
					customField.put("app_side", field.app_sideString)
					// required is sent as an integer through Utils.toInt, not as the model's
					// string.
					customField.put("required", Utils.toInt(field.required))
					customField.put("value", field.value)
					customField.put("template_id", field.template_id)
					customField.put("display_name", field.displayName)
					customField.put("appCheck", field.appCheck)
					// The boolean is sent as 1 or 0.
					customField.put("before_start", if (field.isBeforeStart) 1 else 0)
					when (field.data_type) {
						"Checklist" -> {
							customField.put("data", field.data)
							customField.put("fleet_data", field.fleet_data)
						}
						"Conditional-Dropdown", "Conditional-Checkbox" -> {
							customField.put("data", field.data)
							customField.put("fleet_data", field.fleet_data)
							// Each child option adds an entry under child_items that carries its
							// own serialized items, plus a plain id/value option. The options go
							// under "dropdown" or "checkbox" to match the data type. With no
							// children, none of these three keys is written.
							val conditionalChild = JSONArray()
							val conditionOptions = JSONArray()
							if (Utils.hasData(field.childItemList)) {
								val size = field.childItemList.size
								for (j in 0 until size) {
									val childeItem = JSONObject()
									val optionInner = JSONObject()
									childeItem.put("id", field.childItemList[j].id)
									childeItem.put("value", field.childItemList[j].value)
									childeItem.put("items", getCustomFieldJSONArray(field.childItemList[j].items))
									optionInner.put("id", field.childItemList[j].id)
									optionInner.put("value", field.childItemList[j].value)
									conditionOptions.put(optionInner)
									conditionalChild.put(childeItem)
								}
								if (field.data_type == "Conditional-Dropdown") {
									customField.put("dropdown", conditionOptions)
								} else {
									customField.put("checkbox", conditionOptions)
								}
								customField.put("child_items", conditionalChild)
							}
						}

						"Dropdown" -> {
							// input is put again here, which overwrites the same key set above
							// with the same value.
							customField.put("show_dropdown", true)
							customField.put("input", field.input)
							customField.put("data", field.data)
							customField.put("fleet_data", field.fleet_data)
							val dropDownItemList = JSONArray()
							val size = field.dropdown.size
							for (index in 0 until size) {
								val item = field.dropdown[index]
								val dropDownItem = JSONObject()
								dropDownItem.put("id", item.id)
								dropDownItem.put("value", item.value)
								dropDownItemList.put(dropDownItem)
							}
							customField.put("dropdown", dropDownItemList)
						}

						"Table" -> {
							// putTableData replaces input, data and fleet_data with a rebuilt
							// table object. If it fails, the object keeps only the shared keys.
							putTableData(field, customField)
						}

						"Date", "Date-Future", "Datetime-Past", "Datetime-Future", "Date-Today", "Date-Past", "Date-Time" -> {
							// Empty values are left out as well, so the data and fleet_data keys
							// may be missing from the object altogether.
							customField.put("input", field.input)
							// an all-zero date means no value was set
							if (!Utils.isEmpty(field.data) && !field.data.equals("0000-00-00 00:00:00", true))
								customField.put("data", Utils.assign(field.data))
							if (!Utils.isEmpty(field.fleet_data) && !field.fleet_data.equals("0000-00-00 00:00:00", true))
								customField.put("fleet_data", Utils.assign(field.fleet_data))
						}

						else -> {
							customField.put("input", field.input)
							customField.put("data", Utils.assign(field.data))
							customField.put("fleet_data", Utils.assign(field.fleet_data))
						}
					}
					fleetData.put(customField)
				}
			}
		} catch (e: JSONException) {
			e.printStackTrace()
		}

		return fleetData
	}

	/**
	 * Combines fleet_data and data through Utils.assign, parses the result into TableData and
	 * rebuilds it as JSON. Every head column also adds a subHead entry with an empty val. Any
	 * failure, such as a parse error, a non-numeric status or a row longer than head, is caught
	 * and leaves customField without table keys.
	 */
	private fun putTableData(field: CustomField, customField: JSONObject) {

		try {
			// drop escaping backslashes before parsing the table JSON
			val input = Utils.assign(field.fleet_data, field.data).replace("\\\\", "").replace("\\\\", "")
			val gson = Gson()
			val tableData = gson.fromJson(input, TableData::class.java)
			val tableData_1 = JSONObject()
			val head = JSONArray()
			val body = JSONArray()
			val other = JSONArray()
			val subHead = JSONArray()

			for (headVal in tableData.head) {
				val headObj = JSONObject()
				headObj.put("label", headVal.label)
				headObj.put("display_name", headVal.displayName)
				headObj.put("type", headVal.type)
				headObj.put("arth", headVal.arth)
				headObj.put("id", headVal.id)
				headObj.put("show", headVal.show)
				headObj.put("app_side", headVal.app_side)
				headObj.put("required", headVal.required)
				head.put(headObj)

				val subHeadObj = JSONObject()
				subHeadObj.put("val", "")
				subHeadObj.put("id", headVal.id)
				subHeadObj.put("head", headVal.label)
				subHead.put(subHeadObj)
			}

			for (bodyObj in tableData.body) {
				val body_1 = JSONArray()
				// The cell index i also indexes tableData.head, so each cell takes its column type
				// from the head entry in the same position.
				for (i in bodyObj.indices) {
					val bodyValObject = JSONObject()
					bodyValObject.put("id", bodyObj[i].id)
					bodyValObject.put("head", bodyObj[i].head)
					if (tableData.head[i].type == "location" && bodyObj[i].`val` != null && bodyObj[i].`val`.toString().isNotEmpty()) {
						bodyValObject.put("loc", bodyObj[i].loc)
						// The string form of the cell is tried as JSON first. If Gson rejects it,
						// the value is read as a LinkedTreeMap using its add, lat and lng entries,
						// and a missing add throws into the outer catch.
						val cellLocation: CustomFieldTableValue = try {
							gson.fromJson(bodyObj[i].`val`.toString(), CustomFieldTableValue::class.java)
						} catch (e: JsonSyntaxException) {
							val map = bodyObj[i].`val` as LinkedTreeMap<*, *>
							val address = map["add"]!!.toString()
							CustomFieldTableValue(address, map["lat"], map["lng"])
						}
						val locationValue = JSONObject()
						locationValue.put("add", cellLocation.add)
						locationValue.put("lat", cellLocation.lat)
						locationValue.put("lng", cellLocation.lng)
						bodyValObject.put("val", locationValue)

					} else if (tableData.head[i].type == "status" && bodyObj[i].`val` != null && bodyObj[i].`val`.toString().isNotEmpty()) {
						// Status cells are floored to an integer, so "2.0" becomes 2 and "3.7"
						// becomes 3.
						val value =  Math.floor(bodyObj[i].`val`.toString().toDouble())
						bodyValObject.put("val", value.toInt())
					} else {
						bodyValObject.put("val", bodyObj[i].`val`)
					}
					body_1.put(bodyValObject)
				}
				body.put(body_1)
			}

			tableData_1.put("head", head)
			tableData_1.put("other", other)
			tableData_1.put("body", body)
			tableData_1.put("subHead", subHead)
			// The same table object is stored under all three keys.
			customField.put("input", tableData_1)
			customField.put("data", tableData_1)
			customField.put("fleet_data", tableData_1)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * Builds the field map for the edit request from currentTask and the form's current text. The
	 * map carries shared task keys, an optional meta_data object with the serialized custom
	 * fields, and address and contact keys whose names depend on the task type.
	 */
	private fun getCommonBuilder(): HashMap<String, Any> {
		val builder = HashMap<String, Any>()
		builder["access_token"] = Dependencies.getAccessToken(this)
		builder["job_description"] = Utils.get(metDescriptionEditTask)
		builder["fleet_id"] = Dependencies.getFleetId(this) ?: ""
		builder["barcode"] = Utils.assign(currentTask.barcode)
		builder["job_id"] = Utils.toInt(currentTask.job_id)
		builder["has_pickup"] = currentTask.hasPickup()
		builder["has_delivery"] = currentTask.hasDelivery()
		builder["current_date"] = Utils.getConvertedDate(Locale.ENGLISH, Calendar.getInstance().time, "yyyy-MM-dd HH:mm:ss")
		builder["pickup_delivery_relationship"] = currentTask.getPickupDeliveryRelationship()
		// The value from Dependencies is sent with its sign flipped.
		builder["timezone"] = -Dependencies.getTimeZoneInMinutes()
		builder["job_status"] = Utils.toInt(currentTask.jobStatus)
		builder["job_type"] = currentTask.jobType
		builder["order_id"] = Utils.assign(currentTask.order_id)
		// This replaces the fleet_id written above, so the task's own fleet id as an integer is
		// the one sent.
		builder["fleet_id"] = Utils.toInt(currentTask.fleet_id)
		// A top-level fleet_data is added only after a 521 result and only while customFieldTable
		// is non-null.
		if (returnFromSubTask && customFieldTable != null)
			builder["fleet_data"] = getCustomFieldJSONArray(currentTask.fields!!.custom_field)

		// meta_data holds an empty extras object and either the serialized custom fields or ""
		// under items. It is attached only when the user may update custom fields.
		val metaDataObject = JSONObject()
		metaDataObject.put("extras", JSONObject())
		if (currentTask.fields != null) {
			if (currentTask.fields!!.custom_field != null) {
				val fleetData1 = getCustomFieldJSONArray(currentTask.fields!!.custom_field)
				metaDataObject.put("items", fleetData1)
			} else {
				metaDataObject.put("items", "")
			}

		} else {
			metaDataObject.put("items", "")
		}

		if (AccessControl.isUpdateCustomField(this)) {
			builder["meta_data"] = metaDataObject
		}
		builder["tags"] = currentTask.tags ?: ""

		// Pick-up tasks use job_pickup_* keys. Delivery, appointment and workforce tasks use
		// customer_* keys with plain latitude and longitude. Coordinates are left out when the
		// task has none. NONE adds no address keys.
		when (currentTask.taskType) {
			Constants.TaskType.PICK_UP -> {
				currentTask.latLng?.let {
					builder["job_pickup_latitude"] = it.latitude
					builder["job_pickup_longitude"] = it.longitude
				}
				builder["job_pickup_address"] = Utils.get(metAddressEditTask)
				builder["job_pickup_phone"] = Utils.get(metPhoneEditTask)
				builder["job_pickup_email"] = Utils.get(metEmailEditTask)
				builder["job_pickup_name"] = Utils.get(metUserNameEditTask)
				builder["job_pickup_datetime"] = currentTask.jobPickupDatetime
			}

			Constants.TaskType.DELIVERY -> {
				currentTask.latLng?.let {
					builder["latitude"] = it.latitude
					builder["longitude"] = it.longitude
				}
				builder["customer_address"] = Utils.get(metAddressEditTask)
				builder["customer_phone"] = Utils.get(metPhoneEditTask)
				builder["customer_email"] = Utils.get(metEmailEditTask)
				builder["customer_username"] = Utils.get(metUserNameEditTask)
				builder["job_delivery_datetime"] = currentTask.jobDeliverDatetime
			}
			Constants.TaskType.APPOINTMENT, Constants.TaskType.MOBILE_WORKFORCE -> {
				currentTask.latLng?.let {
					builder["latitude"] = it.latitude
					builder["longitude"] = it.longitude
				}
				builder["customer_address"] = Utils.get(metAddressEditTask)
				builder["customer_phone"] = Utils.get(metPhoneEditTask)
				builder["customer_email"] = Utils.get(metEmailEditTask)
				builder["customer_username"] = Utils.get(metUserNameEditTask)
				builder["job_pickup_datetime"] = currentTask.jobPickupDatetime
				builder["job_delivery_datetime"] = currentTask.jobDeliverDatetime
			}
			Constants.TaskType.NONE -> {}
		}
		return builder
	}

	/**
	 * When offline, only a snackbar is shown and nothing is queued. The server response is handled
	 * by EditTaskApiEditJobResolver.
	 */
	private fun apiEditJob() {
		if (NetworkUtils.isDeviceOnline(this)) {
			RestClient.getApiInterface(this).editTask(getCommonBuilder()).enqueue(EditTaskApiEditJobResolver(this))
		} else Utils.snackBar(this, R.string.not_connected_to_internet_text)
	}

	override fun onBackPressed() {
		Transition.exit(this)
	}

	/**
	 * Checks run in order: phone, then email, then address. The first failure shows an error,
	 * focuses its field and returns false.
	 */
	private fun isValidDetails(): Boolean {
		// Everything but digits and dots is stripped, so "+1 (555) 010-2000" becomes
		// "15550102000". An empty result skips the phone check, and an exception from the
		// validator counts as invalid.
		var phoneNumber = Utils.get(metPhoneEditTask).replace("[^\\d.]".toRegex(), "")
		if (phoneNumber.isNotEmpty()) {
			var isValidPhone    =   false
			try {
				isValidPhone =  Utils.isValidPhoneNumber(phoneNumber)
			} catch (ex:Exception) {
				Log.e("TAG", "Validating Phone Number: $ex")
			}


			if ( !isValidPhone) {
				Utils.setErrorOn(metPhoneEditTask, Restring.getString(this, R.string.invalid_phone_number))
				metPhoneEditTask.requestFocus()
				return false
			}
		}
		// Email is optional, but a non-empty value must pass Utils.isEmailValid.
		if (metEmailEditTask.text.toString()
				.isNotEmpty() && !Utils.isEmailValid(metEmailEditTask.text.toString())
		) {
			metEmailEditTask.error = Restring.getString(this, R.string.invalid_email)
			metEmailEditTask.requestFocus()
			return false
		}

		if (metAddressEditTask.text.toString().isEmpty()) {
			metAddressEditTask.error = Restring.getString(this, R.string.required)
			metAddressEditTask.requestFocus()
			return false
		}
		return true
	}

	/**
	 * The date is stored for the side chosen by isStartDate. The time picker follows only while
	 * the date picker view is still shown, and a null picker makes the !! throw.
	 */
	override fun onDateSet(datePicker: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
		setDateVariables(year, monthOfYear, dayOfMonth)
		if (datePicker!!.isShown) {
			showTimePicker()
		}
	}

	/**
	 * The time picker is preset only when both the hour and the minute of that side are positive.
	 */
	private fun showTimePicker() {
		val timePickerFragment = TimePickerFragment()
		timePickerFragment.is24Format = Dependencies.is24HourFormat(this)
		timePickerFragment.listener = this
		if (isStartDate) {
			if (hour > 0 && minute > 0) {
				timePickerFragment.hour = hour
				timePickerFragment.minute = minute
			}
		} else {
			if (endHour > 0 && endMinute > 0) {
				timePickerFragment.hour = endHour
				timePickerFragment.minute = endMinute
			}
		}
		timePickerFragment.show(supportFragmentManager, TAG)
	}

	private fun setDateVariables(year: Int, monthOfYear: Int, dayOfMonth: Int) {
		if (isStartDate) {
			this.year = year
			month = monthOfYear
			day = dayOfMonth
		} else {
			endYear = year
			endMonth = monthOfYear
			endDay = dayOfMonth
		}
	}

	/**
	 * Picking a time turns on date validation for later saves. The log lines compare the picked
	 * values with the current clock (Calendar.HOUR is the 12-hour field), and then the time is
	 * stored and shown.
	 */
	override fun onTimeSet(timePicker: TimePicker?, hour: Int, minute: Int) {
		performValidation = true
		val calendar = Calendar.getInstance()
		Log.i("Year", "==" + year + "===" + calendar.get(Calendar.YEAR))
		Log.i("month", "==" + month + "===" + calendar.get(Calendar.MONTH))
		Log.i("day", "==" + day + "===" + calendar.get(Calendar.DAY_OF_MONTH))
		Log.i("hour", "==" + hour + "===" + calendar.get(Calendar.HOUR))
		Log.i("minute", "==" + minute + "===" + calendar.get(Calendar.MINUTE))
		setTimeVariables(hour, minute)
		setDateTimeText()
	}

	private fun setTimeVariables(hour: Int, minute: Int) {
		if (isStartDate) {
			this.hour = hour
			this.minute = minute
		} else {
			endHour = hour
			endMinute = minute
		}
	}

	/**
	 * Calendar.set with five arguments leaves the seconds of the current clock in place, so the
	 * stored "yyyy-MM-dd HH:mm:ss" string carries those seconds. The start value goes to
	 * jobPickupDatetime and the end value to the delivery datetime. Each is shown in the user's
	 * date format, with English as the fallback locale.
	 */
	private fun setDateTimeText() {
		val cal = Calendar.getInstance()
		if (isStartDate) {
			cal.set(year, month, day, hour, minute)
                        startDate= DateUtils.getInstance().getFormattedDate(cal.time,
                                "yyyy-MM-dd HH:mm:ss")
			currentTask.jobPickupDatetime=startDate

			metStartTimeEditTask.setText( DateUtils.getInstance().parseDateAs(startDate
                                ,"yyyy-MM-dd HH:mm:ss",Dependencies.getDateAndTimeFormat(this),mLocale?:Locale.ENGLISH))

		} else {
			cal.set(endYear, endMonth, endDay, endHour, endMinute)
                          endDate= DateUtils.getInstance().getFormattedDate(cal.time, "yyyy-MM-dd HH:mm:ss")
			  currentTask.setJobDeliveryDatetime(endDate)
			metEndTimeEditTask.setText( DateUtils.getInstance().parseDateAs(endDate
                                ,"yyyy-MM-dd HH:mm:ss",Dependencies.getDateAndTimeFormat(this),mLocale?:Locale.ENGLISH))
		}

	}

	/**
	 * Both strings are parsed for every type. For appointment and workforce tasks, the check fails
	 * when the end is in the past or the start is not before the end. If start is before end, the
	 * failure can only be a past end, which shows the start_time_shuld_be message; otherwise
	 * invalid_end_date is shown. Other types check only the side picked last against the current
	 * time.
	 */
	private fun isValidDateAndTime(): Boolean {
		val fromDate = DateUtils.getInstance().getDate(startDate, this)
		val toDate = DateUtils.getInstance().getDate(endDate, this)
		when (currentTask.taskType.value) {
			Constants.TaskType.APPOINTMENT.value, Constants.TaskType.MOBILE_WORKFORCE.value ->
				if (performValidation && ((toDate.time < System.currentTimeMillis()) || (fromDate >= toDate))) {
					if ((fromDate < toDate)) {
						Utils.snackBar(this, Restring.getString(this, R.string.start_time_shuld_be), metStartTimeEditTask, 2)
						return false
					}
					Utils.snackBar(this, Restring.getString(this, R.string.invalid_end_date), metStartTimeEditTask, 2)
					return false
				}
			else -> if (performValidation) {
				if (isStartDate) {
					if (fromDate.time < System.currentTimeMillis()) {
						Utils.snackBar(this, Restring.getString(this, R.string.pickup_time_should_be), metStartTimeEditTask, 2)
						return false
					}
				} else {
					if (toDate.time < System.currentTimeMillis()) {
						Utils.snackBar(this, Restring.getString(this, R.string.delivery_time_should_be), metEndTimeEditTask, 2)
						return false
					}
				}
			}
		}

		return true
	}

	override fun deleteCustomFieldImage(position: Int) {
	}

	override fun deleteCustomFieldDocument(position: Int) {
	}

	override fun openAddCaptionsActivity(imageListItems: ArrayList<ImageListItem>, requestCode: Int) {

	}

	/**
	 * The field stored here decides which view the barcode, checklist and audio helpers below cast
	 * to.
	 */
	override fun setCustomFieldPosition(customFieldViewPosition: CustomField) {
		this.customFieldViewPosition = customFieldViewPosition
	}

	/**
	 * Walks every custom field and stops any audio view that is playing, not only the one recorded
	 * in customFieldViewPosition.
	 */
	override fun stopPlayer() {
		if (currentTask.fields != null && currentTask.fields!!.custom_field != null && !currentTask.fields!!.custom_field.isEmpty()) {
			val cusFields = currentTask.fields!!.custom_field
			for (cusFieldItr in cusFields) {
				if (cusFieldItr.view != null && cusFieldItr.view is CustomFieldAudioView) {
					val view = cusFieldItr.view as CustomFieldAudioView
					if (view.audioPlayer.isAudioPlaying) view.stopAudioPlayer(true)
				}
			}
		}
	}

	/**
	 * Each of these helpers returns null when the recorded field has no view of the expected
	 * class, and callers then skip the action.
	 */
	private fun getCustomFieldBarcode(): CustomFieldTextView? {
		return customFieldViewPosition?.view as? CustomFieldTextView
	}

	private fun getCustomFieldChecklist(): CustomFieldCheckList? {
		return customFieldViewPosition?.view as? CustomFieldCheckList
	}

	private fun getCustomFieldAudioView(): CustomFieldAudioView? {
		return customFieldViewPosition?.view as? CustomFieldAudioView
	}

	/**
	 * The result is set before leaving so that the calling screen sees RESULT_OK.
	 */
	override fun onTaskDeleted(message: String) {
		taskDeleted = true
		setResult(RESULT_OK)
		onBackPressed()
	}

	override fun getCurrentTask(): Task? {
		return currentTask
	}

	override fun setBarcodeRequestCode(barcodeRequestCode: Int) {

	}

	override fun setBarcodeView(view: View) {}

	override fun increaseHitCount(message: String, uniqueId: String, fieldType: Int) {
		TODO("not implemented")
	}

	override fun decreaseHitCount(uniqueId: String) {
		TODO("not implemented")
	}

	/**
	 * Scan starts a ZXing capture with the orientation unlocked, and its result comes back through
	 * onActivityResult's fallback branch. Manual opens the soft keyboard and lets the recorded
	 * barcode view take typed input.
	 */
	override fun scanBarcodePopup(message: String) {
		appManager.logFirebaseEvent("barcode_add")
		OptionsDialog.Builder(this).message(message)
				.positiveButton(R.string.scan)
				.negativeButton(R.string.manually)
				.listener(object : OptionsDialog.Listener {
					override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
						appManager.logFirebaseEvent("barcode_add_scan")
						val integrator = IntentIntegrator(this@EditTaskActivity)
						integrator.setOrientationLocked(false)
						integrator.initiateScan()
					}

					override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
						appManager.logFirebaseEvent("barcode_add_manual")
						if (barcodeRequestCode == 525) {
							Utils.showSoftKeyboard(this@EditTaskActivity)
							val view = getCustomFieldBarcode()
							view?.addBarcodeManually()
						}

					}

				}).build().show()
	}

	/**
	 * When playback ends, the audio view recorded in customFieldViewPosition is told to stop its
	 * player.
	 */
	override fun onCompletion(mediaPlayer: MediaPlayer?) {
		getCustomFieldAudioView()?.stopAudioPlayer(true)
	}
}
