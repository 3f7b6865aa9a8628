/*
 * Walks the user through a consent screen: it shows a document in a WebView, collects a social
 * security number and a typed signature, and sends them to the server. onCreate loads the layout,
 * starts the document load, wires the buttons and then fills in the labels. The submit button runs
 * validate and, only if that passes, submitAuthorization. On success, or after the user dismisses
 * the error dialog on failure, the shared fleet info is changed, stored through Dependencies and
 * passed to LoginDataParser.
 */
package com.obvalin.activities

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.LoginDataParser
import com.obvalin.appdata.Restring
import com.obvalin.dialog.AlertDialog
import com.obvalin.plugin.MaterialEditText
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class AuthorizationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authorization)
        initView()
        setListener()
        setStrings()
    }

    /**
     * Every visible label and hint is set from Restring rather than from the layout's own text, so
     * both floating label and hint of each edit field are overwritten here.
     */
    private fun setStrings() {
        (findViewById<View>(R.id.metSignature) as MaterialEditText).setFloatingLabelText(Restring.getString(this, R.string.electronic_signature))
        (findViewById<View>(R.id.metSignature) as MaterialEditText).hint = Restring.getString(this, R.string.electronic_signature)
        (findViewById<View>(R.id.metSSN) as MaterialEditText).setFloatingLabelText(Restring.getString(this, R.string.social_security_number))
        (findViewById<View>(R.id.metSSN) as MaterialEditText).hint = Restring.getString(this, R.string.social_security_number)
        (findViewById<View>(R.id.tvSSNLabel) as TextView).text = Restring.getString(this, R.string.enter_your_social_security_number)
        (findViewById<View>(R.id.tvSSNDescription) as TextView).text = Restring.getString(this, R.string.ssn_details_description)
        (findViewById<View>(R.id.tvSignatureLabel) as TextView).text = Restring.getString(this, R.string.include_first_middle_name)
        (findViewById<View>(R.id.tvDisclosureHeader) as TextView).text = Restring.getString(this, R.string.authorization)
        (findViewById<View>(R.id.cbAuthorization) as AppCompatCheckBox).text = Restring.getString(this, R.string.please_check_for_consumer_report)
        (findViewById<View>(R.id.tvElectronicSignature) as TextView).text = Restring.getString(this, R.string.electronic_signature)
        (findViewById<View>(R.id.btnSubmit) as Button).text = Restring.getString(this, R.string.submit)
    }

    /**
     * Submit only sends when validate returns true; logout is delegated to appManager, which
     * decides how to confirm it.
     */
    private fun setListener() {
        (findViewById<View>(R.id.btnSubmit) as Button).setOnClickListener { if (validate()) submitAuthorization() }
        (findViewById<View>(R.id.llBack) as LinearLayout).setOnClickListener { onBackPressed() }
        (findViewById<View>(R.id.tvLogout) as TextView).setOnClickListener { appManager.askUserToLogout(this) }
    }

    /**
     * Super is not called, so leaving this screen, from the hardware back key or the llBack view,
     * always goes through Transition.exit.
     */
    override fun onBackPressed() {
        Transition.exit(this)
    }

    /**
     * The SSN is checked first and the signature is not checked at all when the SSN check reports
     * empty; otherwise the result is simply the negation of the signature check.
     */
    private fun validate(): Boolean {
        return if (Utils.isEmpty((findViewById<View>(R.id.metSSN) as MaterialEditText), Restring.getString(this, R.string.ssn_can_not_be_empty))) {
            false
        } else !Utils.isEmpty((findViewById<View>(R.id.metSignature) as MaterialEditText), Restring.getString(this, R.string.electronic_signature_can_not_be_empty))
    }

    private fun initView() {
        // The checkbox stays disabled until the authorization document has loaded
        (findViewById<AppCompatCheckBox>(R.id.cbAuthorization)).isEnabled = false
        // JavaScript and the app cache are switched on before loading, so they apply to the
        // document page.
        val settings = findViewById<WebView>(R.id.webDocument).settings
        settings.setAppCacheEnabled(true)
        settings.javaScriptEnabled = true
        // The URL is the third element of checkerDocumentUrl with the company name appended as the
        // company_name query parameter.
        findViewById<WebView>(R.id.webDocument).loadUrl(appManager.fleetInfo.checkerDocumentUrl.third + "?company_name=" + appManager.fleetInfo.companyName)
        // The WebView stays hidden behind the spinner until onPageFinished below swaps them.
        findViewById<WebView>(R.id.webDocument).visibility = View.GONE
        findViewById<ProgressBar>(R.id.pbWebLoader).visibility = View.VISIBLE
        findViewById<WebView>(R.id.webDocument).webViewClient = object : WebViewClient() {
            // Reveals the page, hides the spinner and only then enables the checkbox, so the copy
            // request cannot be ticked before the document has loaded.
            override fun onPageFinished(view: WebView, url: String) {
                findViewById<WebView>(R.id.webDocument).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.pbWebLoader).visibility = View.GONE
                (findViewById<AppCompatCheckBox>(R.id.cbAuthorization)).isEnabled = true
            }
        }
    }

    private fun submitAuthorization() {
        val commonParams = CommonParams.Builder()
        commonParams.add("access_token", Dependencies.getAccessToken(this))
        // Both fields are sent as typed, after validate has rejected empty values.
        commonParams.add("signed_name", (findViewById<View>(R.id.metSignature) as MaterialEditText).text.toString())
        commonParams.add("ssn_number", (findViewById<View>(R.id.metSSN) as MaterialEditText).text.toString())
        // The checkbox is sent as the integer 1 when ticked and 0 otherwise.
        commonParams.add("copy_requested", if ((findViewById<AppCompatCheckBox>(R.id.cbAuthorization)).isChecked) 1 else 0)
        RestClient.getApiInterface(this).insertCheckerFleet(commonParams.build().map).enqueue(object : ResponseResolver<CommonResponse>(this, true, false) {
            override fun success(commonResponse: CommonResponse) {
                // Read, change, write back: the changed object is assigned to appManager,
                // persisted, then handed to LoginDataParser, in that order.
                val fleetInfo = appManager.fleetInfo
                fleetInfo.checkerAuthorization = 1
                appManager.fleetInfo = fleetInfo
                Dependencies.saveFleetInfo(this@AuthorizationActivity, fleetInfo)
                LoginDataParser(this@AuthorizationActivity).enBundleAndPassData(fleetInfo)
            }

            // Nothing changes until the user acts on the dialog showing the server's message; the
            // listener then clears checkerAuthorization, sets registration_status to 6 and runs
            // the same assign, save and pass sequence as the success path.
            override fun failure(error: APIError<*>) {
                AlertDialog.Builder(this@AuthorizationActivity).message(error.message).listener(object : AlertDialog.Listener {
                    override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                        val fleetInfo = appManager.fleetInfo
                        fleetInfo.checkerAuthorization = 0
                        fleetInfo.registration_status= 6
                        appManager.fleetInfo = fleetInfo
                        Dependencies.saveFleetInfo(this@AuthorizationActivity, fleetInfo)
                        LoginDataParser(this@AuthorizationActivity).enBundleAndPassData(fleetInfo)
                    }
                }).build().show()
            }
        })

    }
}
