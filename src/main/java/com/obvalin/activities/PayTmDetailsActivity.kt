/*
 * Collects payout details for one of three transfer modes (1 UPI, 2 bank account, 3 Paytm) picked
 * by the caller, registers them with the server and hands the details back as the activity result.
 * onCreate reads the mode and any stored PayoutDetails from the intent extras, then binds views,
 * sets hints and prefills fields, in that order, because setStrings and setData use the lateinit
 * views that initViews assigns. Save runs validate, then getRequestParams, which builds the
 * request and also writes the entered values into payoutDetails. A successful response, back press
 * or the close view all end in performBackAction, which rebuilds payoutDetails from the visible
 * fields and finishes with RESULT_OK.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.PayoutDetails
import com.obvalin.plugin.MaterialEditText
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

/**
 * Activity that edits payout details for the single mode given in the launching intent and returns
 * them to the caller.
 */
class PayTmDetailsActivity : BaseActivity(), View.OnClickListener {
    private lateinit var metName: MaterialEditText
    private lateinit var metUpiPhoneNumber: MaterialEditText
    private lateinit var metVPA: MaterialEditText
    private lateinit var metAccountNumber: MaterialEditText
    private lateinit var metBankPhoneNumber: MaterialEditText
    private lateinit var metIfsc: MaterialEditText
    private lateinit var metPaytmNumber: MaterialEditText
    private lateinit var metPaytmEmail: MaterialEditText
    private lateinit var vPaytmDetails: View
    private lateinit var vUpiDetails: View
    private lateinit var vBankDetails: View
    // 1 = UPI, 2 = bank account, 3 = Paytm
    private var selectedMode = -1
    /**
     * Null when the caller passed none; getRequestParams creates one on the first save so the
     * result can carry it.
     */
    private var payoutDetails: PayoutDetails? = null
    private lateinit var btnSave: Button

    /**
     * If no extras arrive, selectedMode stays -1, so no section is shown and validate has no
     * mode-specific checks to run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paytm_details)
        val bundle = intent.extras
        if (bundle != null) {
            selectedMode = bundle.getInt("payout_mode")
            payoutDetails = bundle.getParcelable("payment_details_data")
        }
        initViews()
        setStrings()
        setData()
    }

    private fun initViews() {
        vPaytmDetails = findViewById(R.id.vPaytmDetails)
        vUpiDetails = findViewById(R.id.vUpiDetails)
        vBankDetails = findViewById(R.id.vBankDetails)
        btnSave = findViewById(R.id.btnSavePaymentDetails)
        metName = findViewById(R.id.metPaytmFirstName)
        metUpiPhoneNumber = findViewById(R.id.metUpiPhoneNumber)
        metAccountNumber = findViewById(R.id.metBankDetailsAccountNumber)
        metVPA = findViewById(R.id.metUpiVpa)
        metPaytmNumber = findViewById(R.id.metPaytmPhoneNumber)
        metPaytmEmail = findViewById(R.id.metPaytmEmail)
        metIfsc = findViewById(R.id.metBankDetailsIfsc)
        metBankPhoneNumber = findViewById(R.id.metBankDetailPhone)
        // onClick dispatches on the ids of these two views.
        Utils.setOnClickListener(this, btnSave, findViewById<LinearLayout>(R.id.llCloseMenu))
    }

    /**
     * Shows only the section for selectedMode, then prefills from the stored details by their own
     * transferMode. Example: selectedMode 1 with stored mode 3 shows the UPI section, clears the
     * UPI fields, and fills the hidden Paytm fields.
     */
    private fun setData() {
        when (selectedMode) {
            1 -> vUpiDetails.visibility = View.VISIBLE
            2 -> vBankDetails.visibility = View.VISIBLE
            3 -> vPaytmDetails.visibility = View.VISIBLE
        }
        payoutDetails?.let {
            if (selectedMode != it.transferMode) {
                clearPreviousData(selectedMode)
            }
        }
        payoutDetails?.let {
            // Fields are chosen by the stored mode, not by selectedMode, so a stored mode that
            // differs fills a section that stays hidden.
            when (it.transferMode) {
                1 -> {
                    metUpiPhoneNumber.setText(it.beneficiaryPhoneNo)
                    metVPA.setText(it.beneficiaryVPA)
                }
                2 -> {
                    metAccountNumber.setText(it.beneficiaryAccount)
                    metBankPhoneNumber.setText(it.beneficiaryPhoneNo)
                    metIfsc.setText(it.beneficiaryIFSC)
                }
                3 -> {
                    // An email takes precedence: name and phone are prefilled only when no email
                    // is stored.
                    if (!Utils.isEmpty(it.beneficiaryEmail)) metPaytmEmail.setText(it.beneficiaryEmail)
                    else {
                        metName.setText(it.beneficiaryName)
                        metPaytmNumber.setText(it.beneficiaryPhoneNo)
                    }
                }
            }
        }
    }

    private fun setStrings() {
        // Each hint gets Utils.asterisk appended and is parsed as HTML, while the floating label
        // shows the plain string.
        metName.hint = Html.fromHtml(Restring.getString(this, R.string.name) + Utils.asterisk)
        metName.setFloatingLabelText(Restring.getString(this, R.string.name))
        metAccountNumber.hint = Html.fromHtml(Restring.getString(this, R.string.account_number) + Utils.asterisk)
        metAccountNumber.setFloatingLabelText(Restring.getString(this, R.string.account_number))
        metIfsc.hint = Html.fromHtml(Restring.getString(this, R.string.ifsc) + Utils.asterisk)
        metIfsc.setFloatingLabelText(Restring.getString(this, R.string.ifsc))
        metBankPhoneNumber.hint = Html.fromHtml(Restring.getString(this, R.string.phone) + Utils.asterisk)
        metBankPhoneNumber.setFloatingLabelText(Restring.getString(this, R.string.phone))
        metUpiPhoneNumber.hint = Html.fromHtml(Restring.getString(this, R.string.phone) + Utils.asterisk)
        metUpiPhoneNumber.setFloatingLabelText(Restring.getString(this, R.string.phone))
        metPaytmNumber.hint = Html.fromHtml(Restring.getString(this, R.string.phone) + Utils.asterisk)
        metPaytmNumber.setFloatingLabelText(Restring.getString(this, R.string.phone))
        metPaytmEmail.hint = Html.fromHtml(Restring.getString(this, R.string.email) + Utils.asterisk)
        metPaytmEmail.setFloatingLabelText(Restring.getString(this, R.string.email))
        metVPA.hint = Html.fromHtml(Restring.getString(this, R.string.vpa) + Utils.asterisk)
        metVPA.setFloatingLabelText(Restring.getString(this, R.string.vpa))
    }

    /**
     * Nothing is sent when validation fails; validate has already shown the reason in a snackbar.
     */
    private fun registerPaymentMethod() {
        if (!validate()) {
            return
        }
        RestClient.getApiInterface(this).registerPaytmAccount(getRequestParams().build().map).enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
            override fun success(commonResponse: CommonResponse) {
                // Only a successful response returns with is_data_updated true.
                performBackAction(true)
            }

            // A failed request leaves the user on this screen with the entered values intact.
            override fun failure(error: APIError<*>) {
            }
        })
    }

    /**
     * Besides building the request, this creates payoutDetails if it was null and overwrites its
     * fields for the current mode, so it changes activity state even before the request completes.
     */
    private fun getRequestParams(): CommonParams.Builder {
        val payoutDetails = payoutDetails ?: PayoutDetails()
        this.payoutDetails = payoutDetails
        val commonParams = CommonParams.Builder()
        commonParams.add("access_token", Dependencies.getAccessToken(this))
        commonParams.add("transferMode", selectedMode)
        when (selectedMode) {
            1 -> {
                commonParams.add("beneficiaryPhoneNo", Utils.get(metUpiPhoneNumber))
                commonParams.add("beneficiaryVPA", Utils.get(metVPA))
                payoutDetails.transferMode = 1
                payoutDetails.beneficiaryPhoneNo = Utils.get(metUpiPhoneNumber)
                payoutDetails.beneficiaryVPA = Utils.get(metVPA)
            }
            2 -> {
                commonParams.add("beneficiaryPhoneNo", Utils.get(metBankPhoneNumber))
                commonParams.add("beneficiaryAccount", Utils.get(metAccountNumber))
                commonParams.add("beneficiaryIFSC", Utils.get(metIfsc))
                payoutDetails.transferMode = 2
                payoutDetails.beneficiaryAccount = Utils.get(metAccountNumber)
                payoutDetails.beneficiaryPhoneNo = Utils.get(metBankPhoneNumber)
                payoutDetails.beneficiaryIFSC = Utils.get(metIfsc)
            }
            3 -> {
                payoutDetails.transferMode = 3
                if (Utils.isEmpty(Utils.get(metPaytmEmail))) {
                    commonParams.add("beneficiaryName", Utils.get(metName))
                    commonParams.add("beneficiaryPhoneNo", Utils.get(metPaytmNumber))
                    payoutDetails.beneficiaryName = Utils.get(metName)
                    payoutDetails.beneficiaryPhoneNo = Utils.get(metPaytmNumber)
                } else {
                    commonParams.add("beneficiaryEmail", Utils.get(metPaytmEmail))
                    payoutDetails.beneficiaryEmail = Utils.get(metPaytmEmail)
                }
            }
        }
        return commonParams
    }

    /**
     * Returns false on the first failed check and shows one snackbar; a selectedMode outside 1 to
     * 3 passes.
     */
    private fun validate(): Boolean {
        when (selectedMode) {
            1 -> {
                if (Utils.isEmpty(Utils.get(metUpiPhoneNumber)) || Utils.isEmpty(Utils.get(metVPA))) {
                    Utils.snackBar(this, Restring.getString(this, R.string.please_enter_required_fields))
                    return false
                }
            }
            2 -> {
                if (Utils.isEmpty(Utils.get(metAccountNumber)) || Utils.isEmpty(Utils.get(metBankPhoneNumber)) || Utils.isEmpty(Utils.get(metIfsc))) {
                    Utils.snackBar(this, Restring.getString(this, R.string.please_enter_required_fields))
                    return false
                }
            }
            3 -> run {
                // Paytm needs either name and phone, or an email
                if (Utils.isEmpty(Utils.get(metName)) || Utils.isEmpty(Utils.get(metPaytmNumber)))
                    // Fails only when name or phone is missing and email is also empty. Example:
                    // name "A", phone empty, email empty fails; name empty, email filled passes to
                    // the email check.
                    if (Utils.isEmpty(Utils.get(metPaytmEmail))) {
                        Utils.snackBar(this, Restring.getString(this, R.string.please_enter_required_fields))
                        return false
                    }
                // A non-empty email must be valid even when name and phone are both filled.
                if (!Utils.isEmpty(Utils.get(metPaytmEmail))) {
                    if (!Utils.isEmailValid(Utils.get(metPaytmEmail))) {
                        Utils.snackBar(this, Restring.getString(this, R.string.invalid_email))
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * Returns RESULT_OK with is_data_updated false rather than a cancelled result.
     */
    override fun onBackPressed() = performBackAction(false)

    /**
     * Every beneficiary field is blanked first, so values belonging to any mode other than
     * selectedMode are dropped from the returned details. The fields are then refilled from the
     * screen even on back or close, so unsaved edits are still carried back, flagged by isUpdated
     * false. If payoutDetails is still null (none passed and never saved), the result carries
     * null.
     */
    private fun performBackAction(isUpdated: Boolean) {
        payoutDetails?.let {
            it.beneficiaryEmail = ""
            it.beneficiaryPhoneNo = ""
            it.beneficiaryName = ""
            it.beneficiaryIFSC = ""
            it.beneficiaryAccount = ""
            it.beneficiaryVPA = ""
            when (selectedMode) {
                1 -> {
                    it.transferMode = 1
                    it.beneficiaryPhoneNo = Utils.get(metUpiPhoneNumber)
                    it.beneficiaryVPA = Utils.get(metVPA)
                }
                2 -> {
                    it.transferMode = 2
                    it.beneficiaryAccount = Utils.get(metAccountNumber)
                    it.beneficiaryPhoneNo = Utils.get(metBankPhoneNumber)
                    it.beneficiaryIFSC = Utils.get(metIfsc)
                }
                3 -> {
                    it.transferMode = 3
                    // Same email-first rule as getRequestParams, so a saved object and a returned
                    // object agree.
                    if (Utils.isEmpty(Utils.get(metPaytmEmail))) {
                        it.beneficiaryName = Utils.get(metName)
                        it.beneficiaryPhoneNo = Utils.get(metPaytmNumber)
                    } else {
                        it.beneficiaryEmail = Utils.get(metPaytmEmail)
                    }
                }
            }
        }
        // The keyboard is hidden before the exit transition so it does not stay over the calling
        // screen.
        Utils.hideSoftKeyboard(this)
        val bundle = Bundle().apply {
            putBoolean("is_data_updated", isUpdated)
            putParcelable("payout_mode", payoutDetails)
        }
        val intent = Intent().putExtras(bundle)
        setResult(Activity.RESULT_OK, intent)
        Transition.exit(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnSavePaymentDetails -> registerPaymentMethod()
            R.id.llCloseMenu -> performBackAction(false)
        }
    }

    /**
     * The parameter shadows the field of the same name; only the fields of the given mode are
     * emptied.
     */
    private fun clearPreviousData(selectedMode: Int) {
        when (selectedMode) {
            1 -> {
                metUpiPhoneNumber.setText("")
                metVPA.setText("")
            }
            2 -> {
                metAccountNumber.setText("")
                metBankPhoneNumber.setText("")
                metIfsc.setText("")
            }
            3 -> {
                metPaytmEmail.setText("")
                metName.setText("")
                metPaytmNumber.setText("")
            }
        }
    }
}
