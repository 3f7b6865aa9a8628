/*
 * Shows invoice HTML, passed in an Extras parcel, in a WebView with JavaScript enabled, and
 * returns RESULT_OK with an empty bundle whether the user leaves by the on-screen back button or
 * by system back.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.obvalin.appdata.Restring
import com.obvalin.model.Extras
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.truckfix.driver.R

class InvoiceWebView : BaseActivity(), View.OnClickListener {
    /**
     * The id comes from com.truckfix.driver.R, while the layout and title string come from
     * com.obvalin.R.
     */
    private val iBack = R.id.llBack
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.obvalin.R.layout.activity_ride_completed_web_view)
        val webView = findViewById<WebView>(R.id.webViewInvoice)
        webView.settings.javaScriptEnabled = true
        val bundle = intent.extras
        // The parcel is stored under the Extras class name; without extras or the parcel, the !!
        // throws.
        val extras = bundle!!.getParcelable<Extras>(Extras::class.java.name)
        webView.loadDataWithBaseURL(null, extras!!.invoice_html, "text/html", "utf-8", null)
        Utils.setOnClickListener(this, findViewById(iBack))
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = Restring.getString(this, com.obvalin.R.string.view_invoice)
    }

    override fun onClick(view: View) {
        if (view.id == iBack) {
            performBackAction()
        }
    }

    private fun performBackAction() {
        val returnIntent = Intent()
        val bundle = Bundle()
        // The bundle is empty, so the caller gets RESULT_OK with no data.
        returnIntent.putExtras(bundle)
        setResult(Activity.RESULT_OK, returnIntent)
        Transition.exit(this)
    }

    /**
     * System back takes the same path as the on-screen button.
     */
    override fun onBackPressed() {
        performBackAction()
    }
}
