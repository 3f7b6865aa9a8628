/*
 * Shows where an account stands in signup verification and lets the user fill in, validate and
 * submit a template of custom fields. onCreate reads the intent extras and a FleetInfo, then
 * render() chooses one status layout from registration_status, or shows the template when opened
 * from the profile. showCustomFields builds one per-type SignupTemplate view per field into
 * llCustomFields. Camera, gallery, document, barcode and edit results come back through
 * onActivityResult and go to the view of the field last passed to setCustomFieldPosition.
 * Submitting runs checkTaskForCompletion before submitTemplate, and each network reply is handled
 * by its own resolver class.
 */
package com.obvalin.activities

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.integration.android.IntentIntegrator
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.adapter.VerificationDocumentsAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.LoginDataParser
import com.obvalin.appdata.Restring
import com.obvalin.customview.SignupFieldSignature
import com.obvalin.customview.SignupTemplateCheckbox
import com.obvalin.customview.SignupTemplateChecklist
import com.obvalin.customview.SignupTemplateConditionalView
import com.obvalin.customview.SignupTemplateDocumentView
import com.obvalin.customview.SignupTemplateDropDown
import com.obvalin.customview.SignupTemplateImageView
import com.obvalin.customview.SignupTemplateTextView
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.TaskMandatoryFieldsDialog
import com.obvalin.listener.AdvertisingIDListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.AppNotification
import com.obvalin.model.CustomField
import com.obvalin.model.FleetInfo
import com.obvalin.model.SignupTemplateData
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DocumentUtils
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.RootChecker
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import java.io.IOException

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements click and spinner-selection callbacks itself, so onClick tells buttons apart by view
 * id and onItemSelected serves only the team spinner that setTeams attaches.
 */
class VerificationActivity : BaseActivity(),
        View.OnClickListener, AdapterView.OnItemSelectedListener {

    lateinit var btnUploadDocuments: Button
    lateinit var btnRefresh: Button
    lateinit var progressbar: ProgressBar
    lateinit var tvDropDownValue: TextView
    private lateinit var tvReVerificationReason: TextView
    private lateinit var tvFailReason: TextView
    private lateinit var tvSignInText: TextView
    private lateinit var rvVerificationList: RecyclerView
    private lateinit var layoutEnterDetails: View
    private lateinit var layoutStartVerification: View
    lateinit var layoutReVerification: View
    lateinit var tvPendingMessage: TextView
    private lateinit var layoutVerificationPending: View
    private lateinit var layoutVerificationSuccessful: View
    private lateinit var layoutVerificationFailed: View
    private lateinit var llCustomFields: LinearLayout
    private lateinit var llBack: LinearLayout
    private lateinit var rlEnterVerification: RelativeLayout
    /**
     * The field whose view receives the next activity or permission result; the private getters at
     * the bottom cast its view to the image, document or barcode type the result needs.
     */
    private var signupTemplatePosition: CustomField? = null
    /**
     * Resolved in onCreate, and refilled by render() from AppManager when null; its
     * registration_status and admin_action_message decide what render() shows.
     */
    var fleetInfo: FleetInfo? = null
    /**
     * True when the intent carries a true boolean under ProfileActivity's class name; it switches
     * the screen from status layouts to showing the template for viewing or editing.
     */
    var isProfile: Boolean = false
    private var isEditable: Boolean = false
    /**
     * The fields that are rendered and submitted; in profile mode they come from the intent,
     * otherwise from getSignupTemplate().
     */
    var template_data: ArrayList<CustomField>? = null
    private var templateName: String? = null
    /**
     * Created each time the pending layout animates in, so the 5 s spinner timeout can be
     * cancelled when the logout dialog opens.
     */
    private var handler: Handler? = null
    private lateinit var layoutTeams: View
    private lateinit var tvLabel: TextView
    private lateinit var rlDropDownParent: RelativeLayout
    private lateinit var spnCustomFieldValues: Spinner
    /**
     * Team names from teamAndTagPojo; a spinner position indexes this list in onItemSelected.
     */
    private var dropdownList: ArrayList<String>? = null
    /**
     * Index of the team that matches the current selection; if no name matches it keeps its
     * earlier value, which starts at 0.
     */
    private var lastPosition: Int = 0
    private lateinit var ivTeams: ImageView
    /**
     * Read by showCustomFields: when teams are enabled and this holds a non-empty team list, the
     * team spinner is filled from it.
     */
    var teamAndTagPojo: UniversalPojo? = null
    /**
     * Set by setBarcodeRequestCode; a scan result is routed to a field only when this is 525.
     */
    private var barcodeRequestCode: Int = 0
    /**
     * View ids cached as fields so onClick and the click-listener setup compare against the same
     * values.
     */
    private val iStartVerification = R.id.btnStartVerification
    private val iUploadDocuments = R.id.btnUploadDocuments
    private val iRestartVerification = R.id.btnRestartVerification
    private val iAcknowledgeVerification = R.id.btnContinue
    private val iRefresh = R.id.btnRefresh
    /**
     * Keeps onRequestPermissionsResult from stacking a second settings dialog while one is open;
     * either dialog button clears it.
     */
    private var isPermissionDialogShowing: Boolean = false
    /**
     * Made lazily the first time every requested permission is granted; it then opens the camera
     * or the gallery.
     */
    private var imageUtils: ImageUtils? = null

    /**
     * The AppManager from BaseActivity, captured when the activity is constructed;
     * getSignupTemplate and onClick read fleetInfo through it.
     */
    val appManagerInstance: AppManager = appManager
    private val TAG = VerificationActivity::class.java.name

    /**
     * Order matters: views are bound in initId before any visibility is changed, FleetInfo is
     * resolved before the profile branch dereferences it, and render() runs before the strings are
     * set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)

        // With no extras the three flags keep their defaults, so the screen opens in non-profile,
        // non-editable mode.
        if (intent.extras != null) {
            isProfile = intent.extras!!.getBoolean(ProfileActivity::class.java.name)
            isEditable = intent.extras!!.getBoolean("is_editable")
            templateName = intent.extras!!.getString(SignupTemplateData::class.java.name)
        }
        initId()
        try {
            // Saved state wins over the intent, and the intent over AppManager; if the intent has
            // no extras the !! throws and the catch falls back to AppManager's copy.
            fleetInfo = savedInstanceState?.getParcelable<FleetInfo>(FleetInfo::class.java.name)
                    ?: intent.extras!!.getParcelable<FleetInfo>(FleetInfo::class.java.name)
                    ?: appManagerInstance.fleetInfo
            // Written back so that code reading AppManager, such as getSignupTemplate, sees the
            // same object.
            appManagerInstance.fleetInfo = fleetInfo
        } catch (e: Exception) {
            fleetInfo = appManagerInstance.fleetInfo
        }

        val param: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT)
        // Profile mode shows the entry form directly with the header strip, so the content is
        // pushed 67 dp down instead of 30 dp.
        if (isProfile) {
            template_data = intent.extras!!.getParcelableArrayList(UniversalPojo::class.java.name)
            // The profile's fields replace the FleetInfo template, so getSignupTemplate and
            // validation work on the same list that is shown.
            fleetInfo!!.signup_template_data = template_data
            tvSignInText.visibility = View.GONE
            rlEnterVerification.visibility = View.VISIBLE
            // A read-only profile hides the submit button; an editable one starts labelled Edit,
            // and onClick relies on that label to switch into editing.
            btnUploadDocuments.visibility = if (isEditable) View.VISIBLE else View.GONE
            btnUploadDocuments.text = if (isEditable)
                Restring.getString(this, R.string.edit)
            else Restring.getString(this, R.string.continue_text)
            param.setMargins(0, Utils.dpToPx(this, 67f), 0, 0)
            showEnterDocumentsUI()
        } else {
            rlEnterVerification.visibility = View.GONE
            template_data = getSignupTemplate()
            param.setMargins(0, Utils.dpToPx(this, 30f), 0, 0)
        }
        rvVerificationList.layoutManager = LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false)
        rvVerificationList.isNestedScrollingEnabled = false
        // The summary list takes only fields that are shown and not read-only, always from
        // getSignupTemplate rather than template_data.
        var arrayList = ArrayList<CustomField>()
        for (customField in getSignupTemplate()) if (customField.isShow && !customField.isReadOnly)
            arrayList.add(customField)
        rvVerificationList.adapter = VerificationDocumentsAdapter(this, arrayList)
        // Registers the buttons again, this time adding llBack, which initId leaves out.
        Utils.setOnClickListener(this, findViewById(iStartVerification),
                findViewById(iUploadDocuments),
                findViewById(iRestartVerification), findViewById(iAcknowledgeVerification),
                btnRefresh, llBack)
        render()
        // The margin params built above are applied only after render(), which may have started
        // the slide-in animation on the same layout.
        layoutEnterDetails.layoutParams = param
        // In profile mode the team is shown for reading only: the row is disabled and its arrow
        // swapped for a lock icon.
        if (isProfile) {
            layoutTeams.visibility = if (fleetInfo!!.isTeamEnabled) View.VISIBLE else View.GONE
            tvDropDownValue.text = fleetInfo!!.getSelectedTeam(this)
            rlDropDownParent.isEnabled = false
            ivTeams.setImageResource(R.drawable.ic_icon_lock_field)
        }
        setStrings()
    }

    /**
     * Fills every static label through Restring, so the text is looked up at runtime and not taken
     * straight from the layout.
     */
    private fun setStrings() {
        (findViewById<View>(R.id.tvAdditionInfo) as TextView).text = Restring.getString(this, R.string.additional_info)
        (findViewById<View>(R.id.tvSignInText) as TextView).text = Restring.getString(this, R.string.enter_info)
        (findViewById<View>(R.id.tvReVerification) as TextView).text = Restring.getString(this, R.string.re_verification_required)
        (findViewById<View>(R.id.btnRestartVerification) as Button).text = Restring.getString(this, R.string.restart_verification)
        (findViewById<View>(R.id.tvNeedForVerification) as TextView).text = Restring.getString(this, R.string.need_for_verification)
        (findViewById<View>(R.id.btnRestartVerification) as Button).text = Restring.getString(this, R.string.restart_verification)
        (findViewById<View>(R.id.btnStartVerification) as Button).text = Restring.getString(this, R.string.continue_text)
        (findViewById<View>(R.id.tvLogoutStartVerification) as TextView).text = Restring.getString(this, R.string.logout)
        (findViewById<View>(R.id.tvLogoutLabel) as TextView).text = Restring.getString(this, R.string.logout)
        (findViewById<View>(R.id.tvEnterAdditionInfo) as TextView).text = Restring.getString(this, R.string.enter_info)
        (findViewById<View>(R.id.tvSuccessfull) as TextView).text = Restring.getString(this, R.string.sucessfull_verification)
        (findViewById<View>(R.id.tvSuccessfulAccount) as TextView).text = Restring.getString(this, R.string.tap_continue_new)
        (findViewById<View>(iAcknowledgeVerification) as TextView).text = Restring.getString(this, R.string.continue_text)
        (findViewById<View>(R.id.tvLogoutSuccessful) as TextView).text = Restring.getString(this, R.string.logout)
        (findViewById<View>(R.id.tvVerificationFailed) as TextView).text = Restring.getString(this, R.string.verification_failed)
        (findViewById<View>(R.id.tvFailReason) as TextView).text = Restring.getString(this, R.string.verification_failed_message)
        (findViewById<View>(R.id.tvAccountReview) as TextView).text = Restring.getString(this, R.string.pending_verification)
        (findViewById<View>(R.id.tvAccountReview) as TextView).text = Restring.getString(this, R.string.pending_verification)
        (findViewById<View>(R.id.tvPendingLogout) as TextView).text = Restring.getString(this, R.string.logout)
        (findViewById<View>(R.id.btnLogutSuccess) as Button).text = Restring.getString(this, R.string.logout)
        btnRefresh.text = Restring.getString(this, R.string.refresh)
    }

    /**
     * Binds the views by id and wires the click listener, including the team dropdown row whose
     * tap opens the spinner.
     */
    private fun initId() {
        rvVerificationList = (findViewById(R.id.rvVerificationList))
        llCustomFields = (findViewById(R.id.llCustomFields))
        layoutEnterDetails = (findViewById(R.id.layoutEnterVerificationDetails))
        layoutStartVerification = (findViewById(R.id.layoutStartVerification))
        layoutVerificationPending = (findViewById(R.id.layoutVerificationPending))
        layoutReVerification = (findViewById(R.id.layoutReVerification))
        layoutVerificationSuccessful = (findViewById(R.id.layoutVerificationSuccessful))
        layoutVerificationFailed = (findViewById(R.id.layoutVerificationFailed))

        progressbar = (findViewById(R.id.progressBar))
        tvPendingMessage = (findViewById(R.id.tvMessage))
        tvFailReason = (findViewById(R.id.tvFailReason))
        llBack = (findViewById(com.truckfix.driver.R.id.llBack))
        tvSignInText = (findViewById(R.id.tvSignInText))
        btnRefresh = (findViewById(iRefresh))
        progressbar = (findViewById(R.id.progressBar))
        tvPendingMessage = (findViewById(R.id.tvMessage))
        tvReVerificationReason = (findViewById(R.id.tvReVerificationReason))
        tvFailReason = (findViewById(R.id.tvFailReason))
        rlEnterVerification = (findViewById(R.id.rlEnterVerification))
        layoutTeams = (findViewById(R.id.layoutTeams))
        tvLabel = (findViewById(R.id.tvLabel))
        tvDropDownValue = (findViewById(R.id.tvDropDownValue))
        spnCustomFieldValues = (findViewById(R.id.spnCustomFieldValues))
        rlDropDownParent = (findViewById(R.id.rlDropDownParent))
        ivTeams = (findViewById(R.id.vDownArrow))
        btnUploadDocuments = (findViewById(iUploadDocuments))
        Utils.setOnClickListener(this, findViewById(iStartVerification),
                findViewById(iUploadDocuments),
                findViewById(iRestartVerification), findViewById(iAcknowledgeVerification),
                btnRefresh, rlDropDownParent)
    }

    /**
     * Chooses the visible layout from registration_status; hiding all six first means at most one
     * is visible afterwards, and a status not handled below leaves them all hidden.
     */
    internal fun render() {
        if (fleetInfo == null) fleetInfo = AppManager.getInstance().fleetInfo
        Utils.setVisibility(View.GONE, layoutEnterDetails, layoutStartVerification,
                layoutVerificationPending, layoutReVerification,
                layoutVerificationSuccessful, layoutVerificationFailed)
        if (!isProfile) {
            // Statuses 3, 6 and 5 each show their own layout directly, with no
            // checker-authorization check.
            when (fleetInfo!!.registration_status) {
                3 ->
                    layoutStartVerification.visibility = View.VISIBLE
                6 ->
                    layoutReVerification.visibility = View.VISIBLE
                5 ->
                    layoutVerificationFailed.visibility = View.VISIBLE
                else ->
                    // a pending Checkr authorization takes precedence over the remaining statuses
                    if (fleetInfo!!.isCheckrEnable &&
                            fleetInfo!!.isCheckerAuthorizationPending &&
                            fleetInfo!!.signup_template_data != null && fleetInfo!!.signup_template_data!!.isNotEmpty())
                        // Hands the whole FleetInfo to LoginDataParser instead of showing any
                        // layout here.
                        LoginDataParser(this).enBundleAndPassData(fleetInfo!!)
                    else when (fleetInfo!!.registration_status) {
                        4 ->
                            showPendingVerificationUI()
                        7 ->
                            layoutVerificationSuccessful.visibility = View.VISIBLE
                        1 ->
                            goToHome()
                    }

            }
            // The message texts are filled on every render, whichever layout ended up visible.
            tvPendingMessage.text = fleetInfo!!.fleet_signup_info
            tvReVerificationReason.text = fleetInfo!!.admin_action_message
            tvFailReason.text = fleetInfo!!.admin_action_message
        } else {
            showTemplateDetails()
        }

    }

    /**
     * Sets the online state from is_available (an integer value of 1 means online) and passes
     * FleetInfo on; StripeActivity is opened only when bank info is required, the connect flag is
     * on and it was not skipped, and any other case, including null FleetInfo, goes home.
     */
    private fun goToHome() {
        val bundle: Bundle = Bundle()
        fleetInfo?.let {
            val isOnline = Utils.toInt(it.is_available) == 1
            appManagerInstance.setFleetStatus(this, isOnline)
            bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)

            if (it.isBankInfoRequired) {
                if (it.isStripeConnect && !Dependencies.isStripeConnectSkipped(this)) {
                    bundle.putInt("button_type", 0)
                    Transition.transit(this, StripeActivity::class.java, bundle)
                } else
                    Transition.transit(this, HomeActivity::class.java, bundle)
            } else
                Transition.transit(this, HomeActivity::class.java, bundle)
        } ?: Transition.transit(this, HomeActivity::class.java, bundle)
    }

    /**
     * Rebuilds the form from template_data; clearing first means repeated calls, such as the
     * switch to edit mode, do not add duplicate views.
     */
    internal fun showCustomFields(isEditable: Boolean) {
        llCustomFields.removeAllViews()
        for (customField in template_data!!) {
            Log.e(TAG, customField.toString())
            if (customField.isShow) {
                if (isProfile) {
                    // In profile mode the fields are made read-only unless isEditable is true, so
                    // the same views serve viewing and editing.
                    customField.setReadableFromProfile(!isEditable)
                }
                // Picks a view class by data_type; the many text-like types, dates included, share
                // SignupTemplateTextView, and a Table field gets no view.
                val customFieldView: View? = when (customField.data_type) {
                    "Image" -> SignupTemplateImageView(this).render(customField)
                    "Document", "DocumentWithExpiry" -> SignupTemplateDocumentView(this).render(customField)
                    "Barcode", "Number", "Text", "Email", "URL", "Telephone",
                    "Date", "Date-Future", "Date-Past", "Date-Today", "Date-Time",
                    "Datetime-Past", "Datetime-Future" -> SignupTemplateTextView(this).render(customField)
                    "Signature" -> SignupFieldSignature(this).render(customField)
                    "Dropdown" -> SignupTemplateDropDown(this).render(customField)
                    "Checklist" -> SignupTemplateChecklist(this).render(customField)
                    "Checkbox" -> SignupTemplateCheckbox(this).render(customField)
                    "Table" -> null
                    "Conditional-Checkbox", "Conditional-Dropdown" -> SignupTemplateConditionalView(this).render(customField)
                    else -> {
                        // An unrecognised type gets no view and has its required flag set to "0".
                        customField.setRequired("0")
                        null
                    }
                }
                if (customFieldView != null)
                    llCustomFields.addView(customFieldView)
            }
        }
        // The team picker appears only when the fleet has teams enabled and a non-empty team list
        // has been loaded into teamAndTagPojo.
        if (fleetInfo!!.isTeamEnabled && teamAndTagPojo != null && teamAndTagPojo?.teams != null && teamAndTagPojo!!.teams!!.isNotEmpty()) {
            setTeams(teamAndTagPojo!!)
        }
    }

    /**
     * Public with a View parameter so it can serve as a click handler; it only opens the
     * confirmation dialog.
     */
    fun logout(v: View) {
        askUserToLogout()
    }

    /**
     * Cancels the pending 5 s timeout and shows Refresh again before the dialog opens, so the
     * spinner does not keep running behind it.
     */
    private fun askUserToLogout() {
        if (handler != null) {
            handler!!.removeCallbacksAndMessages(null)
            progressbar.visibility = View.GONE
            btnRefresh.visibility = View.VISIBLE
        }
        OptionsDialog.Builder(this)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        performLogoutAction(this@VerificationActivity)
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        appManagerInstance.logFirebaseEvent("task_list_action_icon_logout_no")
                    }
                }).build().show()
    }

    /**
     * Sends only the access token; the reply, and with it the rest of the logout, is handled by
     * LogoutActionResolver.
     */
    private fun performLogoutAction(activity: Activity) {
        val logout = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .build()
        RestClient.getApiInterface(activity).fleetLogout(logout.map).enqueue(LogoutActionResolver(this, activity))
    }

    /**
     * Start and Restart share a path: with teams enabled the team list is fetched first, otherwise
     * the entry form opens at once.
     */
    override fun onClick(view: View) {
        val id = view.id
        if (id == iStartVerification || id == iRestartVerification) {
            if (appManagerInstance.fleetInfo.isTeamEnabled)
                getTeamandTagsDetails()
            else {
                layoutReVerification.visibility = View.GONE
                showEnterDocumentsUI()
            }
        } else if (id == iUploadDocuments) {
            // The button's current label picks the mode: Edit unlocks the fields and relabels the
            // button Save, and any other label validates, then submits.
            if (btnUploadDocuments.text.toString() == Restring.getString(this, R.string.edit)) {
                showCustomFields(true)
                btnUploadDocuments.text = Restring.getString(this, R.string.save)
            } else if (checkTaskForCompletion()) {
                submitTemplate()
            }
        } else if (id == iAcknowledgeVerification)
            acknowledgeVerification()
        else if (id == iRefresh)
            loginViaAccessToken()
        else if (id == com.truckfix.driver.R.id.llBack) {
            // Back in the header does something only in profile mode.
            if (isProfile)
                goToProfile()
        } else if (id == R.id.rlDropDownParent) {
            spnCustomFieldValues.performClick()
        }
    }

    private fun goToProfile() {
        Transition.exit(this)
    }

    /**
     * Outside profile mode the back press is consumed and nothing happens; in profile mode the
     * exit transition runs before the default back handling.
     */
    override fun onBackPressed() {
        if (isProfile) {
            goToProfile()
            super.onBackPressed()
        }
    }

    /**
     * Tells the server the user has seen the result; AcknowledgeVerificationResolver handles the
     * reply.
     */
    private fun acknowledgeVerification() {
        val acknowledgeVerification = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .build()
        RestClient.getApiInterface(this).acknowledgeSignupVerification(acknowledgeVerification.map)
                .enqueue(AcknowledgeVerificationResolver(this))
    }

    /**
     * Builds the request body: for example one field Licence with data "x" gives
     * {"access_token":…, "fields":[{"label":"Licence","data":"x"}], "team":…, "template_name":…,
     * "is_editable":0}.
     */
    private fun submitTemplate() {
        val jsonArray = JSONArray()
        for (customField in template_data!!) {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("label", customField.label)
                // The value sent is the one Utils.assign picks from fleet_data and data, the same
                // pair checkConditionalFieldsRequired reads.
                jsonObject.put("data", Utils.assign(customField.fleet_data, customField.data))
                if (customField.data_type.equals("DocumentWithExpiry", ignoreCase = true)) {
                    jsonObject.put("expiry_date", customField.expiry_date)
                }
                if (customField.data_type.equals("Conditional-Dropdown") || customField.data_type.equals("Conditional-Checkbox")) {
                    // Conditional fields also send their child item groups, turned to JSON with
                    // Gson and wrapped in an org.json array.
                    jsonObject.put("child_items", org.json.JSONArray(Gson().toJson(customField.childItemList)))
                }
                jsonArray.put(jsonObject)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        val jsonObject = JSONObject()
        jsonObject.put("access_token", Dependencies.getAccessToken(this))
        jsonObject.put("fields", jsonArray)
        // While the team row still shows the Select placeholder, the team is sent as the empty
        // string resource, not the placeholder text.
        jsonObject.put("team", if (tvDropDownValue.text.toString() == Restring.getString(this, R.string.select_text)) Restring.getString(this, R.string.empty) else tvDropDownValue.text)
        // An editable profile sends the template name it was opened with; otherwise the name comes
        // from FleetInfo.
        jsonObject.put("template_name", if (isEditable) templateName else Utils.assign(fleetInfo!!.signup_template_name))
        jsonObject.put("is_editable", if (isEditable) 1 else 0)
        // The org.json object is turned into text and parsed back as a Gson JsonObject, the type
        // the submit call takes.
        RestClient.getApiInterface(this).submitSignUpTemplate(JsonParser().parse(jsonObject.toString()) as JsonObject).enqueue(SubmitTemplateResolver(this))
    }

    /**
     * Slides the pending layout in over 400 ms; when the animation starts, the entry form is
     * hidden and the spinner replaces Refresh for 5 s.
     */
    private fun showPendingVerificationUI() {
        YoYo.with(Techniques.SlideInUp)
                .duration(400)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        layoutVerificationPending.visibility = View.VISIBLE
                        layoutEnterDetails.visibility = View.GONE
                        progressbar.visibility = View.VISIBLE
                        btnRefresh.visibility = View.GONE
                        // A fresh Handler is made on each call and kept in the field so
                        // askUserToLogout can remove its callbacks.
                        handler = Handler()
                        handler!!.postDelayed({
                            progressbar.visibility = View.GONE
                            btnRefresh.visibility = View.VISIBLE
                        }, 5000L)
                    }

                    override fun onAnimationEnd(animation: Animator) {}

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .playOn(layoutVerificationPending)
    }

    /**
     * Always rebuilds the form as read-only; outside profile mode it also slides the form in,
     * while profile mode leaves that to render().
     */
    internal fun showEnterDocumentsUI() {
        showCustomFields(false)
        if (!isProfile) {
            showTemplateDetails()
        }

    }

    /**
     * Makes the entry layout visible when the slide-in starts, so it is not shown before the
     * animation runs.
     */
    private fun showTemplateDetails() {
        YoYo.with(Techniques.SlideInUp)
                .duration(400)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        layoutEnterDetails.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animator) {}

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .playOn(layoutEnterDetails)
    }

    /**
     * Must be called before a field starts an action whose result comes back here; the later
     * result goes to this field's view.
     */
    fun setCustomFieldPosition(customField: CustomField) {
        this.signupTemplatePosition = customField
    }

    /**
     * Only RESULT_OK results are handled; a cancelled or failed result is dropped without calling
     * super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e(TAG, "onActivityResult==$requestCode")
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // 512 is the camera code set in onRequestPermissionsResult; the image view of the
                // current field saves the capture.
                512 -> {
                    val customFieldImageView = customFieldImageView
                    customFieldImageView?.compressAndSaveImageBitmap()
                }
                547 -> {
                    val customFieldDocumentView = customFieldDocumentView
                    customFieldDocumentView?.compressAndSaveImageBitmap()
                }
                // A picked document: for an expiry-type document whose URI resolves as an image,
                // the file is copied and saved as an image and the method returns; anything else
                // goes through the MIME check below.
                546 -> {
                    val fileUri = data!!.data
                    val documentView = customFieldDocumentView
                    if (documentView != null) {
                        if (documentView.isDocTypeExpiry()) {
                            val tempUri = Utils.checkImageUriExists(this, fileUri)
                            if (tempUri != null) {
                                try {
                                    documentView.imageUtils.copyFileFromUri(data.data)
                                    documentView.compressAndSaveImageBitmap()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                                return
                            }
                        }
                    }
                    // Resolves the URI to a path; without a path or a known MIME type the
                    // unsupported-document alert is shown.
                    val filePath = DocumentUtils.getFilePath(this, fileUri!!)
                    if (!Utils.isEmpty(filePath) && Utils.getMimeType(filePath!!) != null) {
                        // Allows PDF, CSV, Word, PowerPoint, Excel and plain text; a path whose
                        // MIME type is image/jpeg, for example, gets the alert, while
                        // application/pdf is uploaded.
                        if (Utils.getMimeType(filePath) != "application/pdf" && Utils.getMimeType(filePath) != "text/csv" &&
                                Utils.getMimeType(filePath) != "text/comma-separated-values" &&
                                Utils.getMimeType(filePath) != "application/msword" &&
                                Utils.getMimeType(filePath) != "application/vnd.openxmlformats-officedocument.wordprocessingml.document" &&
                                Utils.getMimeType(filePath) != "application/vnd.ms-powerpoint" &&
                                Utils.getMimeType(filePath) != "application/vnd.openxmlformats-officedocument.presentationml.presentation" &&
                                Utils.getMimeType(filePath) != "application/vnd.ms-excel" &&
                                Utils.getMimeType(filePath) != "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" &&
                                Utils.getMimeType(filePath) != "text/plain") {
                            AlertDialog.Builder(this@VerificationActivity)
                                    .message(Restring.getString(this@VerificationActivity,
                                            R.string.unsupported_documented_added))
                                    .button(R.string.ok_text)
                                    .listener(null).build().show()
                        } else {
                            documentView!!.uploadCustomFieldDocAndImage(filePath, true)
                        }
                    } else {
                        AlertDialog.Builder(this@VerificationActivity)
                                .message(Restring.getString(this@VerificationActivity,
                                        R.string.unsupported_documented_added))
                                .button(R.string.ok_text)
                                .listener(null).build().show()
                    }
                }
                // 563 is the gallery code set in onRequestPermissionsResult; a read failure shows
                // a snackbar instead of saving.
                563 -> {
                    val customFieldImageView = customFieldImageView
                    if (customFieldImageView != null) {
                        try {
                            customFieldImageView.imageUtils.copyFileFromUri(data!!.data)
                            customFieldImageView.compressAndSaveImageBitmap()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text) + " , " +
                                    Restring.getString(this, R.string.please_try_again_later), 0)
                        }
                    }
                }
                // An edited field comes back in the result; the first entry with the same label
                // takes its place, keeps the old listener and has reflect called so the view
                // updates. A missing extra ends the method.
                562 -> {
                    val field = data!!.getParcelableExtra<CustomField>(CustomField::class.java.name)
                            ?: return
                    Log.e(TAG, "SignupField Received: $field")
                    for (i in 0 until template_data!!.size) {
                        val customField = template_data!![i]
                        if (customField.label == field.label) {
                            try {
                                field.listener = customField.listener
                                field.listener.reflect(field)
                                template_data!![i] = field
                                Log.e(TAG, "SignupField Changed")
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                            break
                        }
                    }
                }
                else -> {
                    // Other codes are handed to the barcode scanner's parser, which returns null
                    // for results that are not scans, and those go to super.
                    val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
                    if (result != null) {
                        if (result.contents == null) {
                            Toast.makeText(this, Restring.getString(this, R.string.canceled_text), Toast.LENGTH_LONG).show()
                        } else {
                            // A scanned value goes to the current barcode field only when
                            // setBarcodeRequestCode was given 525.
                            when (barcodeRequestCode) {
                                525 -> {
                                    val customField = customFieldBarcode
                                    customField?.addBarcode(result.contents)
                                }
                            }
                        }
                    } else {
                        super.onActivityResult(requestCode, resultCode, data)
                    }
                }
            }
        }
    }

    /**
     * An empty permissions array ends the method with no action.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        Log.e(TAG, "onRequestPermissionsResult$requestCode")
        if (permissions.isNullOrEmpty())
            return
        // On any denial each permission is sorted: one that can still show a rationale, or is
        // already granted, is only logged, and the rest are taken as permanently denied.
        if (grantResults.any { i -> i != PackageManager.PERMISSION_GRANTED }) {
            var isAllowedPermission = false
            permissions.forEach { permission ->
                when {
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission) ->
                        Log.e("denied", permission)
                    ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED ->
                        Log.e("allowed", permission)
                    else -> {
                        Log.e("set to never ask again", permission)
                        isAllowedPermission = true
                    }
                }
            }
            // The settings dialog appears only for permanently denied permissions and only when
            // none is already open.
            if (isAllowedPermission && !isPermissionDialogShowing) {
                android.app.AlertDialog.Builder(this)
                        .setTitle("Permissions Required")
                        .setMessage("You have forcefully denied some of the required permissions " +
                                "for this action. Please open settings, go to permissions and allow them.")
                        .setPositiveButton("Settings") { _, _ ->
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", packageName, null))
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                            isPermissionDialogShowing = false
                        }
                        .setNegativeButton("Cancel") { _, _ ->
                            isPermissionDialogShowing = false
                        }
                        .setCancelable(false)
                        .create()
                        .show()
                // Set after show(); both buttons clear it, and the dialog cannot be cancelled any
                // other way.
                isPermissionDialogShowing = true
            }
        } else {
            // Every permission was granted, so the action behind the request code runs: 2 opens
            // the camera with result code 512, 3 and 5 save the current image, and 4 opens the
            // gallery with result code 563.
            if (imageUtils == null)
                imageUtils = ImageUtils(this)
            when (requestCode) {
                2 -> {
                    imageUtils!!.cameraRequestCode = 512
                    imageUtils!!.startCamera()
                }
                3, 5 -> {
                    val cf = customFieldImageView
                    cf!!.compressAndSaveImageBitmap()
                }
                4 -> {
                    imageUtils!!.setGalleryRequestCode(563)
                    imageUtils!!.openGallery()
                }
            }
        }
    }

    /**
     * Forwards to the current field's image view and does nothing when no field is set.
     */
    fun deleteCustomFieldImage(position: Int) {
        val customFieldImageView = customFieldImageView
        if (customFieldImageView != null) {
            customFieldImageView.deleteImage(position)
        }
    }

    fun deleteCustomFieldDocument(position: Int) {
        val customFieldDocumentView = customFieldDocumentView
        if (customFieldDocumentView != null) {
            customFieldDocumentView.deleteImage(position)
        }
    }

    /**
     * Runs on the UI thread so it may be called from another thread; the new status and message
     * are written into FleetInfo and render() is called.
     */
    fun updateRegistrationStatus(appNotification: AppNotification) {
        runOnUiThread {
            fleetInfo!!.registration_status = appNotification.registration_status
            fleetInfo!!.admin_action_message = appNotification.admin_action_message
            render()
        }
    }

    /**
     * Sends a fresh login with the stored access token and device details, and its reply refreshes
     * the screen.
     */
    private fun loginViaAccessToken() {
        // The spinner replaces the refresh button until RefreshResponseResolver handles the
        // reply.
        progressbar.visibility = View.VISIBLE
        btnRefresh.visibility = View.GONE
        var commonParams: CommonParams.Builder = CommonParams.Builder()
                .add("device_type", Dependencies.getDeviceType(this).toString())
                .add("access_token", Dependencies.getAccessToken(this))
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("latitude", LocationUtils.LATITUDE)
                .add("longitude", LocationUtils.LONGITUDE)
                .add("app_version", Dependencies.getAppVersionCode(this))
                .add("device_os", Dependencies.getDeviceOSVersion() + ", Rooted: " + RootChecker.getStatusOfRootedDevice())
                .add("imei_number", Dependencies.getDeviceId(this))
                .add("store_version", Dependencies.getAppVersionName(this))
                .add("bat_lvl", Utils.getBatteryLevel(this)).add("version", "v2").add("apk_validation", 1)
        // The request is sent only from onSuccess, after the advertising ID has been added to the
        // builder; a null builder sends a null map.
        Dependencies.getAdvertisingIDWithParam(this, commonParams, object : AdvertisingIDListener {
            override fun onSuccess(builder: CommonParams.Builder?) {
                RestClient.getApiInterface(this@VerificationActivity)
                        .fleetAccessTokenLogin(builder?.build()?.map)
                        .enqueue(getResponseResolver())
            }
        })
    }

    /**
     * Each call makes a new RefreshResponseResolver bound to this activity.
     */
    private fun getResponseResolver(): ResponseResolver<CommonResponse> {
        Log.e(TAG, "getResponseResolver")
        return RefreshResponseResolver(this)
    }

    fun setBarcodeRequestCode(barcodeRequestCode: Int) {
        this.barcodeRequestCode = barcodeRequestCode
    }

    /**
     * Scan starts the barcode scanner, whose result comes back through onActivityResult; Manually
     * adds a manual entry to the current barcode field and opens the keyboard.
     */
    fun scanBarcodePopup(message: String) {
        Utils.hideSoftKeyboard(this)
        OptionsDialog.Builder(this)
                .message(message)
                .positiveButton(R.string.scan)
                .negativeButton(R.string.manually)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        val integrator = IntentIntegrator(this@VerificationActivity)
                        integrator.setOrientationLocked(false)
                        integrator.initiateScan()
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        val cfBarcode = customFieldBarcode
                        Log.i("cfBarcode", "==" + cfBarcode)
                        if (cfBarcode != null) {
                            cfBarcode.addBarcodeManually()
                            Utils.showSoftKeyboard(this@VerificationActivity)
                        }
                    }
                })
                .build().show()
    }

    /**
     * Validates every field from getSignupTemplate, conditional children included, collects a line
     * for each problem, and shows them in one dialog before returning false.
     */
    private fun checkTaskForCompletion(): Boolean {
        var isCustmFieldsPassed = true
        val requiredCustomFields = ArrayList<String>()
        for (customField in getSignupTemplate()) {
            isCustmFieldsPassed = checkRequiredFields(customField, isCustmFieldsPassed, requiredCustomFields)
            if (customField.data_type.equals("Conditional-Checkbox") || customField.data_type.equals("Conditional-Dropdown")) {
                isCustmFieldsPassed = checkConditionalFieldsRequired(isCustmFieldsPassed, requiredCustomFields, customField)
            }
        }
        if (!isCustmFieldsPassed) {
            val dialog = TaskMandatoryFieldsDialog.Builder(this)
            dialog.message(Restring.getString(this, R.string.fields_mandatory_text))
            if (!isCustmFieldsPassed) {
                dialog.add(Restring.getString(this, R.string.custom_fields_text), requiredCustomFields.toTypedArray()) { _: View -> }
            }
            val dialog1 = dialog.itemBullet('*')
                    .subItemBullet('-')
                    .listener(null)
                    .build()
            dialog1.show()
        }
        return isCustmFieldsPassed
    }

    /**
     * Adds a message and returns false when the field is incomplete or its expiry date is missing;
     * otherwise it returns the flag it was given, so one failure stays false.
     */
    private fun checkRequiredFields(customField: CustomField, isCustomFieldPassed: Boolean,
                                    requiredCustomFields: ArrayList<String>): Boolean {
        var isCustomFieldPassed1 = isCustomFieldPassed
        if (customField.isInComplete) {
            val status = customField.status
            // A status other than NONE or SUCCESSFUL is added to the message, giving "Label
            // (<status message>...)".
            val incompleteStatus = if (status != null && status !== Constants.ActionEvent.NONE && status !== Constants.ActionEvent.SUCCESSFUL)
                " (" + status.getMessage(this) + "...)"
            else ""
            requiredCustomFields.add(customField.getLabelName(this) + incompleteStatus)
            isCustomFieldPassed1 = false

        }
        // An expiry-type document that is not read-only and has no expiry date fails when it is
        // mandatory or already holds data, so an optional document with a file but no date is
        // flagged too.
        if (customField.data_type.equals("DocumentWithExpiry", ignoreCase = true)) {
            if (!customField.isReadOnly && Utils.isEmpty(customField.expiry_date)) {
                if (customField.isMandatory
                        || !Utils.isEmpty(customField.data) || !Utils.isEmpty(customField.fleet_data)) {
                    val incompleteStatus = ": " + Restring.getString(this, R.string.expiry_date_text) + " " +
                            Restring.getString(this, R.string.is_mandatory)
                    requiredCustomFields.add(customField.getLabelName(this) + incompleteStatus)
                    isCustomFieldPassed1 = false
                }
            }
        }
        return isCustomFieldPassed1
    }

    /**
     * Checks only the child group whose value matches the field's current value, ignoring case,
     * and recurses into nested conditionals; an empty value checks no children.
     */
    private fun checkConditionalFieldsRequired(isCustomFieldPassed: Boolean, requiredCustomFields: ArrayList<String>,
                                               customField: CustomField): Boolean {
        var ic = isCustomFieldPassed
        if (Utils.hasData(Utils.assign(customField.fleet_data, customField.data))) {
            customField.childItemList.forEachIndexed { _, childItem ->
                if (childItem.value.equals(Utils.assign(customField.fleet_data, customField.data), ignoreCase = true)) {
                    childItem.items.forEach { item ->
                        ic = checkRequiredFields(item, ic, requiredCustomFields)
                        if (item.data_type.equals("Conditional-Checkbox") || item.data_type.equals("Conditional-Dropdown")) {
                            ic = checkConditionalFieldsRequired(ic, requiredCustomFields, item)
                        }
                    }
                }
            }
        }
        return ic
    }

    /**
     * Dials the number stored in the support_phone string resource.
     */
    fun callSupport(v: View) {
        val number = Restring.getString(this, R.string.support_phone)
        Utils.openCallDialer(this, number)
    }

    /**
     * Reads through AppManager rather than the fleetInfo field.
     */
    fun getSignupTemplate(): ArrayList<CustomField> {
        return appManagerInstance.fleetInfo.signup_template_data
    }

    /**
     * Only the access token is sent; TeamAndTagsResolver handles the team list that comes back.
     */
    private fun getTeamandTagsDetails() {
        val builder = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
        RestClient.getApiInterface(this).getTeamTagsOnSignup(builder.build().map).enqueue(TeamAndTagsResolver(this))
    }

    /**
     * Fills the spinner with the team names and preselects the one matching the current team after
     * trimming, ignoring case; for example " north " matches "North".
     */
    private fun setTeams(pojo: UniversalPojo) {
        layoutTeams.visibility = View.VISIBLE
        tvLabel.text = Restring.getString(this, R.string.select_your_team)
        dropdownList = pojo.teams
        spnCustomFieldValues.adapter = ArrayAdapter(this, R.layout.layout_custom_field_drop_down_list_item, dropdownList!!)
        spnCustomFieldValues.onItemSelectedListener = this
        for (j in dropdownList!!.indices) {
            if (fleetInfo!!.getSelectedTeam(this).trim().equals(dropdownList!![j]!!.trim(), ignoreCase = true)) {
                lastPosition = j
            }
        }
        spnCustomFieldValues.setSelection(lastPosition)
        // In profile mode the team row is disabled.
        layoutTeams.isEnabled = !isProfile
    }

    /**
     * Copies the chosen team into tvDropDownValue, which submitTemplate reads as the team.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        tvDropDownValue.text = dropdownList!![position]
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * Hides the keyboard when a release or move lands outside the focused EditText; any exception
     * makes the method return false.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        var ret = false
        try {
            val view = currentFocus
            if (ev != null && view != null) {
                val action = ev.action
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
                    if (view is EditText) {
                        val w = view
                        val locationOnScreen = IntArray(2)
                        w.getLocationOnScreen(locationOnScreen)
                        // Converts the screen point into the EditText's parent coordinates: with
                        // left 16 at screen x 16, a raw x of 300 gives 300, checked against left
                        // and right.
                        val x = ev.rawX + w.left - locationOnScreen[0]
                        val y = ev.rawY + w.top - locationOnScreen[1]
                        // Focus is cleared from the content view on every release or move while an
                        // EditText has focus, even a touch inside it.
                        findViewById<View>(android.R.id.content).isFocusableInTouchMode = true
                        findViewById<View>(android.R.id.content).clearFocus()
                        if (x < w.left || x > w.right || y < w.top || y > w.bottom) {
                            Utils.hideSoftKeyboard(this)
                        }
                    }
                }
            }
            ret = super.dispatchTouchEvent(ev)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ret
    }

    /**
     * Each getter casts the current field's view, so the caller must have registered a field whose
     * view has the matching type.
     */
    private val customFieldBarcode: SignupTemplateTextView?
        get() = if (signupTemplatePosition == null) null else signupTemplatePosition!!.view as SignupTemplateTextView?
    private val customFieldImageView: SignupTemplateImageView?
        get() = if (signupTemplatePosition == null) null else signupTemplatePosition!!.view as SignupTemplateImageView?

    private val customFieldDocumentView: SignupTemplateDocumentView?
        get() = if (signupTemplatePosition == null) null else signupTemplatePosition!!.view as SignupTemplateDocumentView?

}
