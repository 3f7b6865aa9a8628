/*
 * Builds one cell of a table-style custom field inside TableItemsActivity and keeps it in step
 * with the Body it shows. The cell's widget depends on the head's type: a dropdown spinner,
 * number, phone or location text, or an image thumbnail. render must run first, because it stores
 * the Body, Head, edit flag and fallback map that the click handlers, text watcher and image
 * listeners read later. User input flows back into the Body: a spinner choice or a text edit
 * writes updatedValue and val, and deleting an image clears val. Clicks dial a phone number, open
 * navigation or launch the address picker for a result, and image taps either show the stored
 * image or start the picker.
 */
package com.obvalin.customview

import android.app.Activity
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.obvalin.R
import com.obvalin.activities.TableItemsActivity
import com.obvalin.activities.addNewTask.GetAddress
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.dialog.AddImagesDialog
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.ImageText
import com.obvalin.model.Task
import com.obvalin.model.subtask.Body
import com.obvalin.model.subtask.Head
import com.obvalin.model.subtask.Location
import com.obvalin.plugin.MaterialEditText
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

/**
 * Serves as its own click listener and text watcher, so every handler reaches the same Body and
 * Head stored by render.
 */
class TableField(private val context: TableItemsActivity) : CustomField.Listener, View.OnClickListener, TextWatcher {

    private val TAG = TableField::class.java.simpleName
    private var lastData: String? = null
    private var activity: TableItemsActivity? = null
    /**
     * This init block must stay above the view property, because Kotlin runs initializers in
     * declaration order; if it moved below, activity!! at inflation would throw.
     */
    init {
        if (context is TableItemsActivity) {
            activity = context
        }
    }

    /**
     * Inflated with a null parent, so the root's layout params only take effect once the caller
     * adds the view to a container.
     */
    private val view: View = LayoutInflater.from(this.activity!!).inflate(R.layout.layout_table_field, null)
    private val tvTableLabel = view.findViewById<TextView>(R.id.tvTableLabel)
    private val llCustomTableField = view.findViewById<LinearLayout>(R.id.llCustomTableField)
    private val llTableValue = view.findViewById<LinearLayout>(R.id.llTableValue)
    private val etTableValue = view.findViewById<EditText>(R.id.tvTableValue)
    private val imgTableFieldType = view.findViewById<ImageView>(R.id.imgTableFieldType)
    private val rlTableFieldParent = view.findViewById<RelativeLayout>(R.id.rlTableFieldParent)
    private val vEditableLine = view.findViewById<View>(R.id.vEditableLine)

    private var task: Task? = null
    private var bodyHead: Head? = null
    private var body: Body? = null

    private var event: Constants.ActionEvent? = null
    private var isEditTask = false
    private var materialEditText: MaterialEditText? = null
    private var latlng: LatLng? = null
    private var linkedTreeMap: LinkedTreeMap<String, String>? = null
    /**
     * The last known position is read once, at construction; it may be null, and onClick only puts
     * coordinates in the picker bundle when it is not.
     */
    init {
        llCustomTableField.isClickable = false
        rlTableFieldParent.setOnClickListener(this)
        latlng = LocationUtils.getLastLatLng(context)
    }

    private var imageUtils: ImageUtils? = null
    private val imageViewTable = view.findViewById<ImageView>(R.id.image_view)
    private val constraintImageView = view.findViewById<ConstraintLayout>(R.id.constraint_image)

    private val imageViewDelete = view.findViewById<ImageView>(R.id.image_view_delete)
    private val imageProgressBar = view.findViewById<ProgressBar>(R.id.image_progress_bar)

    /**
     * True only while a stored image is shown; image taps use it to choose between opening the
     * viewer and starting the picker.
     */
    private var isImageUploaded = false

    /**
     * The Listener overloads taking a CustomField do nothing here; table cells are built through
     * the four-argument render below.
     */
    override fun render(instance: CustomField): View? {
        return null
    }

    override fun reflect(customField: CustomField) {
    }

    /**
     * Returns the TableField itself rather than a View; getItemView returns the inflated layout.
     */
    override fun getView(): Any {
        return this
    }

    /**
     * Fills the cell in two passes. The first chooses between a spinner and the EditText and loads
     * the current value. The second, the when on type, adds type-specific input modes, icons and
     * click behaviour. It returns the same inflated view on every call.
     */
    fun render(fieldBody: Body, bodyHead: Head, isEditTask: Boolean, linkedTreeMap: LinkedTreeMap<String, String>?): View {
        this.body = fieldBody
        this.bodyHead = bodyHead
        this.isEditTask = isEditTask
        this.linkedTreeMap = linkedTreeMap

        // Mandatory fields get a red asterisk through HTML; for example, "Name" is shown as "Name
        // *" with the star in red.
        tvTableLabel.text = Utils.fromHtml(if (bodyHead.isMandatory) (bodyHead.displayName + " <font color=\"red\">*</font>") else bodyHead.displayName)

        // The parent starts disabled so it fires no clicks; only the phone (view mode) and
        // location branches below enable it again.
        rlTableFieldParent.isEnabled = false

        // A field is editable only when both the body and the head allow it; a non-editable
        // dropdown falls through to the text branch and shows its stored value.
        val isFieldEditable = fieldBody.isEditable && bodyHead.isEditable
        if (Utils.assign(bodyHead.type).equals("dropdown", ignoreCase = true) && isFieldEditable) {
            val dropdownSpinner = Spinner(activity)
            dropdownSpinner.background.setColorFilter(context.resources.getColor(R.color.text_color), PorterDuff.Mode.SRC_ATOP)
            dropdownSpinner.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // When dropdown is null or empty, no spinner is added, and the EditText stays visible
            // with no text set.
            if (bodyHead.dropdown != null) {
                var values: Array<String?>?
                if (bodyHead.dropdown.isNotEmpty()) {
                    // Slot 0 holds the placeholder prompt, so the options shift by one; for
                    // example, dropdown [A, B] becomes [prompt, A, B].
                    values = arrayOfNulls(bodyHead.dropdown.size + 1)
                    values[0] = Restring.getString(activity, R.string.select_text)
                    for (i in bodyHead.dropdown.indices) values[i + 1] = bodyHead.dropdown[i]
                    dropdownSpinner.adapter = ArrayAdapter(activity!!, R.layout.layout_kyc_spinner_item, values)
                    dropdownSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        // Spinner reports an initial selection when it is first laid out. This
                        // flag stops that first position-0 callback from wiping a stored value;
                        // later choices of the prompt do clear it.
                        private var isFirstSelection = true

                        override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                            if (position == 0) {
                                if (!isFirstSelection) {
                                    body?.updatedValue = ""
                                    body?.`val` = ""
                                }
                            } else {
                                // Subtracts one to undo the placeholder offset; for example,
                                // spinner position 2 maps to dropdown[1].
                                val selectedValue = bodyHead.dropdown[position - 1]
                                body?.updatedValue = selectedValue
                                body?.`val` = selectedValue
                                val textView: TextView = dropdownSpinner.selectedView as TextView
                                textView.setTextColor(context.resources.getColor(R.color.text_color))
                            }
                            isFirstSelection = false
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {

                        }
                    }
                    // The index is taken in the array that includes the placeholder, so it already
                    // has the offset; when no match is found (-1), the spinner stays on the
                    // prompt.
                    val index = values.indexOf(body?.getVal(bodyHead.type))
                    if (index != -1) {
                        dropdownSpinner.setSelection(index)
                    }
                    // The spinner takes the place of the EditText and its underline, which are
                    // hidden.
                    llTableValue.addView(dropdownSpinner)
                    etTableValue.visibility = View.GONE
                    vEditableLine.visibility = View.GONE
                }
            }
        } else {
            etTableValue.isEnabled = isFieldEditable
            if (isEditTask) {
                if (isFieldEditable) {
                    // Row clicks are wired only when editing an editable field; in view mode only
                    // the parent's enabled state decides clicks.
                    llCustomTableField.setOnClickListener(this@TableField)
                }
            }
            // The text is set before the watcher is added at the next step, so loading the stored
            // value does not write it back into the Body.
            etTableValue.setText(body?.getVal(bodyHead.type))

            if (isFieldEditable) {
                etTableValue.addTextChangedListener(this@TableField)
            }

            if (bodyHead.isEditable) {
                // The hint depends on the head's editability alone, so it can appear even when the
                // body itself is read-only.
                etTableValue.hint = getHint(bodyHead.type)
            }
        }


        // This when runs for every type, dropdowns included; a dropdown reaches the else branch,
        // which hides the type icon.
        when (Utils.assign(bodyHead.type)) {
            "number" -> {
                // Allows decimal input and lets the text wrap across lines.
                etTableValue.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                etTableValue.isSingleLine = false
            }

            "phone" -> {
                // The parent is enabled only in view mode, so tapping a phone cell dials only when
                // the task is not being edited.
                etTableValue.inputType = InputType.TYPE_CLASS_PHONE
                imgTableFieldType.visibility = View.VISIBLE
                imgTableFieldType.setBackgroundResource(R.drawable.call)
                if (isEditTask) {
                    rlTableFieldParent.isEnabled = false
                } else {
                    rlTableFieldParent.isEnabled = true
                }

            }

            "location" -> {
                imgTableFieldType.visibility = View.VISIBLE
                imgTableFieldType.setBackgroundResource(R.drawable.directions)
                // Needs a non-null body; when the stored location is empty, nothing here runs and
                // the text from the earlier step stays.
                val value = body!!.getVal("location")
                if (value.length > 0) {
                    try {
                        val gson = Gson()
                        if (isEditTask) {
                            if (isFieldEditable) {
                                // In edit mode the text can take neither focus nor clicks, so taps
                                // fall through to the enabled parent, which opens the address
                                // picker.
                                etTableValue.isFocusable = false
                                etTableValue.isClickable = false
                                rlTableFieldParent.isEnabled = true
                                rlTableFieldParent.isClickable = true
                            }
                            try {
                                // Shows the add field of the stored Location JSON. If parsing
                                // fails, the "add" entry of linkedTreeMap is used: an empty string
                                // shows body.loc, null shows blank, and any other value is shown
                                // as is.
                                etTableValue.setText(
                                    gson.fromJson(
                                        body?.getVal("location"),
                                        Location::class.java
                                    ).add
                                )
                            } catch (e: Exception) {
                                // If linkedTreeMap itself is null, !! throws here and the outer
                                // catch blanks the text.
                                if (linkedTreeMap!!.get("add")
                                        .equals(
                                            "",
                                            ignoreCase = true
                                        )
                                ) {
                                    etTableValue.setText(body?.loc)
                                } else if (linkedTreeMap.get("add") == null) {
                                    etTableValue.setText("")
                                } else {
                                    etTableValue.setText(
                                        linkedTreeMap.get(
                                            "add"
                                        )
                                    )
                                }
                            }
                        } else {
                            // View mode shows the parsed address and enables the parent, so a tap
                            // opens navigation.
                            etTableValue.setText(
                                gson.fromJson(
                                    body?.getVal("location"),
                                    Location::class.java
                                ).add
                            )
                            rlTableFieldParent.isEnabled = true
                        }
                    } catch (e: Exception) {
                        // Any failure in the location branch leaves the text blank instead of
                        // showing raw JSON.
                        etTableValue.setText("")
                        e.printStackTrace()
                    }

                }
            }

            "image" -> {
                // Stays empty when no image is stored, and the listener in the empty-value branch
                // captures it as it stands then.
                var imagePath = ""
                if (null != body?.`val` && "${body?.`val`}".isNotEmpty()) {

                    val gson = Gson()

                    // The value is serialized back to JSON before parsing; for example, a
                    // one-element list of maps becomes [{...}], and stripping the brackets leaves
                    // a single object.
                    val str = gson.toJson(body?.`val`)
                    var imageURLs: String? = str
                    // Strip list brackets so a single stored image object can be parsed
                    if ("${body?.`val`}".contains("[")) {
                        imageURLs = imageURLs?.replace("[", "")
                        imageURLs = imageURLs?.replace("]", "")
                    }

                    try {
                        if (imageURLs!!.isNotEmpty()) {
                            // Only JSON that contains '{' is treated as an image object; otherwise
                            // the cell stays as the text view.
                            if (imageURLs.contains("{")) {
                                val inputImageObj: ImageText = gson.fromJson(imageURLs, ImageText::class.java)
                                imagePath = inputImageObj.text
                                etTableValue.visibility = View.GONE
                                constraintImageView.visibility = View.VISIBLE
                                // Marks the stored image as shown, so the first tap opens the
                                // viewer instead of the picker.
                                isImageUploaded = true
                                Glide.with(context)
                                    .asBitmap()
                                    .load(imagePath)
                                    .apply(
                                        RequestOptions()
                                            .centerCrop()
                                            .fitCenter()
                                            .placeholder(R.mipmap.image_placeholder)
                                    )
                                    .into(imageViewTable)
                                // The delete button appears only when both the head and the body
                                // are editable.
                                if (bodyHead.isEditable && fieldBody.isEditable) {
                                    imageViewDelete.visibility = View.VISIBLE
                                } else {
                                    imageViewDelete.visibility = View.GONE
                                }
                                imageViewTable.setOnClickListener {
                                    // Taps are ignored while the progress bar is visible.
                                    if (imageProgressBar.visibility != View.VISIBLE) {
                                        if (isImageUploaded) {
                                            val imageList = arrayListOf<String>()
                                            imageList.add(imagePath)
                                            viewImages(imageList)
                                        } else {
                                            // Tells the activity which Body the picked image
                                            // belongs to before the picker starts.
                                            context.selectedBody(body!!)
                                            selectImage()
                                        }
                                    }
                                }
                                imageViewDelete.setOnClickListener {
                                    // Deleting clears the stored value and shows the add-images
                                    // icon; the flag reset makes the next tap open the picker.
                                    imageViewDelete.visibility = View.GONE
                                    isImageUploaded = false
                                    body?.`val` = ""
                                    imageViewTable.setImageDrawable(context.getDrawable(R.drawable.add_images))
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // A parse failure is only logged, and any view changes made before it stay
                        // in place.
                        Log.e(TableField::class.java.simpleName, "Exception: ${e.message}")
                    }
                } else {
                    // An empty image field gets the add-image placeholder only when editable;
                    // otherwise the plain text view stays visible.
                    if (bodyHead.isEditable && fieldBody.isEditable) {
                        etTableValue.visibility = View.GONE
                        constraintImageView.visibility = View.VISIBLE
                        imageViewDelete.visibility = View.GONE
                        isImageUploaded = false
                        // Turns a null value into an empty string, so later emptiness checks see
                        // "".
                        body?.`val` = ""
                        imageViewTable.setImageDrawable(context.getDrawable(R.drawable.add_images))
                        imageViewTable.setOnClickListener {
                            if (imageProgressBar.visibility != View.VISIBLE) {
                                if (isImageUploaded) {
                                    val imageList = arrayListOf<String>()
                                    imageList.add(imagePath)
                                    viewImages(imageList)
                                } else {
                                    context.selectedBody(body!!)
                                    selectImage()
                                }
                            }
                        }
                    }
                }

            }

            else -> imgTableFieldType.visibility = View.INVISIBLE
        }
        return view
    }

    /**
     * Copies the paths into a new list and opens the image dialog at the first image.
     */
    private fun viewImages(imageList: ArrayList<String>) {
        val images = ArrayList<String>()
        for (imagePath in imageList) {
            images.add(imagePath)
        }

        activity.let {
            AddImagesDialog.Builder(it)
                .images(images)
                .title("Images")
                .position(0)
                .build()
                .show()
        }

    }

    /**
     * Dispatches first on the clicked view id, then on the head type; the other types do nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.llCustomTableField, R.id.rlTableFieldParent -> when (bodyHead!!.type) {
                "phone" -> if (!isEditTask) {
                    AppManager.getInstance().logFirebaseEvent("custom_field_table_call")
                    // Dialing happens only in view mode, matching the render branch that enables
                    // the parent only then.
                    Utils.openCallDialer(activity, body?.getVal(""))

                }


                "location" -> if (isEditTask) {
                    // A missing map key only shows a snack bar; the address picker below is still
                    // launched.
                    val fleetDetails = AppManager.getInstance().fleetInfo
                    var googleKey: String? = null
                    if (null != fleetDetails.map) {
                        googleKey = fleetDetails.map.getGoogleKey()
                    }
                    if (null == fleetDetails.map || Utils.isEmpty(googleKey)) {
                        Utils.snackBar(
                            context,
                            Restring.getString(context, R.string.google_map_key_is_empty)
                        )
                    }
                    // Carries the last known coordinates (when present), the current address text,
                    // the body's position and the edit flag to the address picker.
                    val bundle = Bundle()
                    if (null != latlng) {
                        bundle.putDouble("obvalin_latitude", latlng!!.latitude)
                        bundle.putDouble("obvalin_longitude", latlng!!.longitude)
                    }
                    bundle.putString("address", Utils.get(materialEditText))
                    bundle.putBoolean("isFromHistory", true)
                    bundle.putInt(
                        "position",
                        body!!.position
                    )
                    bundle.putBoolean(
                        "is_edit_task",
                        isEditTask
                    )
                    // The picker starts for a result with request code 520, so the result returns
                    // to the hosting activity.
                    Transition.transitForResult(context as Activity, GetAddress::class.java, 520, bundle)
                } else {
                    try {
                        AppManager.getInstance().logFirebaseEvent("custom_field_table_navigation")
                        val gson = Gson()
                        // In view mode, the stored Location JSON is parsed and its coordinates go
                        // to a navigation app; a parse failure only prints the stack trace.
                        val location = gson.fromJson(body?.getVal("location"), Location::class.java)
                        Utils.openNavigationApp(activity, location.getLatLng())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    private fun enableControls(isEnabled: Boolean) {
        etTableValue.isEnabled = isEnabled
    }

    override fun getStatus(): Constants.ActionEvent? {
        return event
    }

    override fun getItemView(): View {
        return view
    }

    override fun onTextChanged(userInput: CharSequence, start: Int, before: Int, count: Int) {
        // Every keystroke updates updatedValue, and afterTextChanged then copies the same text
        // into val, so both hold the latest input.
        body?.updatedValue = userInput.toString()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun afterTextChanged(s: Editable) {
        body?.`val` = etTableValue.text.toString()
    }

    /**
     * Builds the placeholder text; for example, type "number" gives the add text, then " number ",
     * then the here text, and a dropdown gets the select-a-value prompt.
     */
    private fun getHint(type: String): String {
        return if (type.equals("dropdown", ignoreCase = true)) {
            Restring.getString(activity, R.string.select_a_value)
        } else Restring.getString(activity, R.string.add_text) + " " + type + " " + Restring.getString(activity, R.string.here_text)
    }

    private fun selectImage() {
        // Creates the ImageUtils on first use and reuses it for every later pick from this cell.
        if (null == imageUtils) {
            imageUtils = ImageUtils(context as Activity)
        }
        imageUtils!!.pickImage(514, 515, 0)
    }
}
