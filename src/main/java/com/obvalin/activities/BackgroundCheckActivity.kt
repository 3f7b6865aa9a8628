/*
 * Shows a background check document in a WebView and requires the user to tick an acknowledgement
 * before going on to DisclosureActivity. Opening the screen logs an analytics event, and the back
 * control is hidden. Next either starts DisclosureActivity or, when the box is unticked, tints the
 * box red and shows a snackbar; ticking the box restores the normal tint. The checkbox is disabled
 * until the page finishes loading.
 */
package com.obvalin.activities

import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class BackgroundCheckActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disclosure)
        AppManager.getInstance().logFirebaseEvent("open_checkr_authorization")
        initView()
        setListener()
    }

    private fun setListener() {
        // The checkbox state is read at click time, so the only gate on moving forward is whether
        // it is ticked.
        findViewById<Button>(R.id.btnNext).setOnClickListener {
            if (findViewById<AppCompatCheckBox>(R.id.cbDisclosure).isChecked) {
                Transition.startActivity(this, DisclosureActivity::class.java)
            } else {
                // The red tint is only applied on API 21 and above; older devices only get the
                // snackbar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    findViewById<AppCompatCheckBox>(R.id.cbDisclosure)
                        .buttonTintList = ContextCompat.getColorStateList(this, R.color.red)
                }
                Utils.snackBar(this, getString(R.string.please_acknowledge_to_proceed))
            }
        }

        findViewById<TextView>(R.id.tvLogout).setOnClickListener {
            appManager.askUserToLogout(this)
        }

        // Only ticking resets the tint; unticking leaves whatever tint is current.
        findViewById<AppCompatCheckBox>(R.id.cbDisclosure).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    findViewById<AppCompatCheckBox>(R.id.cbDisclosure).buttonTintList =
                        ContextCompat.getColorStateList(this, R.color.app_button_normal_color)
                }
            }

        }

    }

    private fun initView() {
        (findViewById<TextView>(R.id.tvDisclosureHeader)).text = Restring.getString(this, R.string.background_check)
        findViewById<AppCompatCheckBox>(R.id.cbDisclosure).text = Restring.getString(this, R.string.i_achknowledge_receipt_of_the_summary)
        findViewById<Button>(R.id.btnNext).text = Restring.getString(this, R.string.next_text)
        // The back view is hidden here, so the layout offers no on-screen back control.
        findViewById<LinearLayout>(R.id.llBack).visibility = View.GONE
        // The acknowledgement checkbox stays disabled until the document has loaded
        (findViewById<AppCompatCheckBox>(R.id.cbDisclosure)).isEnabled = false
        findViewById<WebView>(R.id.webDocument)?.settings?.apply {
            this.setAppCacheEnabled(true)
            this.javaScriptEnabled = true
        }
        // This screen loads the first element of checkerDocumentUrl, with the company name
        // appended as the company_name query parameter.
        findViewById<WebView>(R.id.webDocument)?.loadUrl(appManager.fleetInfo.checkerDocumentUrl.first + "?company_name=" + appManager.fleetInfo.companyName)
        Log.e("Url", "Check Url :: ${findViewById<WebView>(R.id.webDocument).url}")
        findViewById<WebView>(R.id.webDocument)?.visibility = View.GONE
        findViewById<ProgressBar>(R.id.pbWebLoader)?.visibility = View.VISIBLE
        findViewById<WebView>(R.id.webDocument)?.webViewClient = object : WebViewClient() {
            // Enabling the checkbox here means the acknowledgement cannot be given before the
            // document has appeared.
            override fun onPageFinished(view: WebView, url: String) {
                findViewById<WebView>(R.id.webDocument).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.pbWebLoader).visibility = View.GONE
                (findViewById<AppCompatCheckBox>(R.id.cbDisclosure)).isEnabled = true
            }
        }
    }
}
