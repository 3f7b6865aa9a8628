/*
 * Shows a completed ride's HTML, from an Extras parcel, in a WebView with JavaScript enabled. Both
 * the on-screen back button and system back go to HomeActivity, carrying the fleet info from
 * Dependencies, instead of returning a result to the caller.
 */
package com.obvalin.activities

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.Extras
import com.obvalin.model.FleetInfo
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class RideCompletedWebView : BaseActivity(), View.OnClickListener {
    /**
     * The back button id comes from the com.truckfix.driver R class, but the layout comes from
     * com.obvalin.R.
     */
    private val iBack = com.truckfix.driver.R.id.llBack
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_completed_web_view)
        val webView = findViewById<WebView>(R.id.webViewInvoice)
        webView.settings.javaScriptEnabled = true
        val bundle = intent.extras
        // The intent must carry the Extras parcel under its class name, or the !! here or on the
        // load below throws.
        val extras = bundle!!.getParcelable<Extras>(Extras::class.java.name)
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = Restring.getString(this, R.string.ride_completed)
        webView.loadDataWithBaseURL(null, extras!!.invoice_html, "text/html", "utf-8", null)
        Utils.setOnClickListener(this, findViewById(iBack))
    }

    override fun onClick(view: View) {
        if (view.id == iBack) {
            performBackAction()
        }
    }

    private fun performBackAction() {
        val bundle = Bundle()
        // The fleet info is put under the FleetInfo class name for HomeActivity to read.
        bundle.putParcelable(FleetInfo::class.java.name, Dependencies.getFleetInfo(this))
        // No setResult call is made on this path, unlike InvoiceWebView.
        Transition.transit(this, HomeActivity::class.java, true, bundle)
    }

    /**
     * Back never just closes this screen; it always navigates to HomeActivity through
     * performBackAction.
     */
    override fun onBackPressed() {
        performBackAction()
    }
}
