/*
 * Shows a web page in a WebView, with the page URL and title read from the launching intent's
 * extras and a close control that returns RESULT_OK. Each load hides the swipe-refresh container
 * and runs a shimmer placeholder. The inner WebViewClient reverses this once the page finishes.
 * Pull-to-refresh reloads the starting URL, and tapped links load in the same view.
 */
package com.obvalin.activities

import android.animation.ValueAnimator
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.facebook.shimmer.ShimmerFrameLayout
import com.obvalin.R
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class DynamicSideMenuWebView : BaseActivity(), View.OnClickListener {

    private lateinit var webView: WebView
    private lateinit var swipeContainer: SwipeRefreshLayout
    private lateinit var shimmerFrameLayout: ShimmerFrameLayout
    /**
     * The same id registers the click listener and is matched in onClick.
     */
    private val iCloseMenu = R.id.llCloseMenu

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dynamic_web_view)
        webView = findViewById<View>(com.truckfix.driver.R.id.webViewInvoice) as WebView
        swipeContainer = findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container)
        // Auto-start is off because reloadWebView starts the shimmer. It then sweeps every 1000 ms
        // with no delay, repeating until hidden.
        shimmerFrameLayout.setAutoStart(false)
        shimmerFrameLayout.setDuration(1000)
        shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE)
        shimmerFrameLayout.setRepeatDelay(0)
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART)
        shimmerFrameLayout.setBaseAlpha(0.1f)
        var lblTitle = findViewById<View>(R.id.tvLabel) as TextView

        // Both stay empty when there are no extras, and getString gives null for a missing key.
        var title: String? = ""
        var iUrl: String? = ""

        val args = this.intent.extras
        if (args != null) {
            title = args.getString("header_webview")
            iUrl = args.getString("url_webview")
        }
        webView.setWebViewClient(MyWebViewClient())
        webView.setWebChromeClient(WebChromeClient())
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        val webSettings = webView.settings
        webSettings.setAppCacheEnabled(true)
        webSettings.setLoadsImagesAutomatically(true)
        webSettings.setJavaScriptEnabled(true)
        webSettings.setDomStorageEnabled(true)
        lblTitle.text = title

        Utils.setOnClickListener(this, findViewById<View>(iCloseMenu))
        // With a null URL, no page loads and no refresh listener is set.
        if (iUrl != null) {
            reloadWebView(iUrl)
            // The lambda captures the starting URL, so refreshing returns to it rather than to a
            // page reached by a link.
            swipeContainer.setOnRefreshListener {
                reloadWebView(iUrl)
            }
        }
    }

    /**
     * Content is hidden and the shimmer started before loadUrl, because onPageFinished undoes
     * exactly these two steps.
     */
    private fun reloadWebView(iUrl: String) {
        swipeContainer.setVisibility(View.GONE)
        shimmerFrameLayout.setVisibility(View.VISIBLE)
        shimmerFrameLayout.startShimmerAnimation()
        webView.loadUrl(iUrl)
    }

    override fun onClick(view: View) {
        if (view.id == iCloseMenu) {
            performBackAction()
        }
    }

    override fun onBackPressed() {
        performBackAction()
    }

    /**
     * Both the close control and back press end here, so the caller gets RESULT_OK either way.
     */
    private fun performBackAction() {
        setResult(Activity.RESULT_OK)
        Transition.exit(this)
    }

    // Keeps all navigation inside this WebView and swaps the shimmer for the content once loaded
    private inner class MyWebViewClient : WebViewClient() {
        /**
         * Loading the URL here and returning true keeps navigation in this WebView instead of
         * handing it off.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.loadUrl(request.url.toString())
                Log.e("URL", "${request.url}")
            }
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            Log.e("URL", "$url")
            return true
        }

        /**
         * Also clears the swipe spinner that a pull-to-refresh left running.
         */
        override fun onPageFinished(view: WebView, url: String) {
            shimmerFrameLayout.setVisibility(View.GONE)
            swipeContainer.setVisibility(View.VISIBLE)
            swipeContainer.setRefreshing(false)
        }
    }
}
