/*
 * Shows a disclosure document in a WebView and makes the user acknowledge it before moving on to
 * AuthorizationActivity. initView sets the translated texts and starts loading the document.
 * setListener wires Next, back, logout and the checkbox. Next proceeds only when the box is
 * checked. Otherwise it tints the box red and shows a snackbar, and checking the box later
 * restores the normal tint.
 */
package com.obvalin.activities

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class DisclosureActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disclosure)
        initView()
        setListener()
    }

    private fun setListener() {
        findViewById<Button>(R.id.btnNext).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The checkbox is read at click time, and it can only have been ticked after
                // onPageFinished enabled it.
                if (findViewById<AppCompatCheckBox>(R.id.cbDisclosure).isChecked) {
                    Transition.startActivity(
                        this@DisclosureActivity,
                        AuthorizationActivity::class.java
                    )
                } else {
                    // buttonTintList needs Lollipop or later, so older devices get the snackbar
                    // without the red tint.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        findViewById<AppCompatCheckBox>(R.id.cbDisclosure).buttonTintList =
                            ContextCompat.getColorStateList(this@DisclosureActivity, R.color.red)
                    }
                    Utils.snackBar(
                        this@DisclosureActivity,
                        getString(R.string.please_acknowledge_to_proceed)
                    )
                }
            }
        })
        findViewById<LinearLayout>(R.id.llBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
        findViewById<TextView>(R.id.tvLogout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                appManager.askUserToLogout(this@DisclosureActivity)
            }
        })
        findViewById<AppCompatCheckBox>(R.id.cbDisclosure).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Unchecking leaves the current tint alone; only checking switches it from red
                // back to the normal button colour.
                if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    findViewById<AppCompatCheckBox>(R.id.cbDisclosure).buttonTintList =
                        ContextCompat.getColorStateList(
                            this@DisclosureActivity,
                            R.color.app_button_normal_color
                        )
                }
            }
        })
    }

    override fun onBackPressed() {
        // Back leaves through Transition.exit instead of the default back handling.
        Transition.exit(this)
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvDisclosureHeader).text =
            Restring.getString(this, R.string.disclosure)
        findViewById<AppCompatCheckBox>(R.id.cbDisclosure).text = Restring.getString(this,R.string.i_achknowlodge_receipt_of_the_disclosure)
        findViewById<Button>(R.id.btnNext).text = Restring.getString(this,R.string.next_text)
        findViewById<TextView>(R.id.tvLogout).text = Restring.getString(this,R.string.logout)
        // the checkbox is enabled only once the document has finished loading
        findViewById<AppCompatCheckBox>(R.id.cbDisclosure).isEnabled = false
        findViewById<WebView>(R.id.webDocument).settings.setAppCacheEnabled(true)
        findViewById<WebView>(R.id.webDocument).settings.javaScriptEnabled = true
        // The URL is the second value of checkerDocumentUrl with company_name appended; Uri.encode
        // percent-encodes the name, e.g. "A&B Co" becomes "A%26B%20Co", so it cannot break the
        // query.
        findViewById<WebView>(R.id.webDocument).loadUrl(
            appManager.fleetInfo.checkerDocumentUrl.second + "?company_name=" + Uri.encode(appManager.fleetInfo.companyName))
        // The page stays hidden behind the progress bar until onPageFinished swaps the two back.
        findViewById<WebView>(R.id.webDocument).visibility = View.GONE
        findViewById<ProgressBar>(R.id.pbWebLoader).visibility = View.VISIBLE
        findViewById<WebView>(R.id.webDocument).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                findViewById<WebView>(R.id.webDocument).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.pbWebLoader).visibility = View.GONE
                findViewById<AppCompatCheckBox>(R.id.cbDisclosure).isEnabled = true
            }
        }
    }
}
