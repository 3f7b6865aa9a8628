/*
 * Gives subclass activities a shared lifecycle and shared helpers. onCreate calls init(0) and then
 * render, and onResume and onPause report each activity to the AppManager singleton. The
 * companion's currentClass works with BaseApplication.isKillState: onResume clears the flag and
 * onDestroy raises it. dispatchTouchEvent can drop overlay touches when the fleet settings ask for
 * it. showLoading and hideLoading share one lazily built dialog held in progressDialog.
 */
package com.obvalin.structure

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.plugin.ProgressWheel
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Utils

/**
 * BaseActivity: Activity class having common methods used in most of the activities
 * Contains the common methods among all the activities
 */
abstract class BaseActivity : AppCompatActivity() {
    val appManager: AppManager
        get() = AppManager.getInstance()
    private val TAG = BaseActivity::class.java.name
    private var progressDialog: Dialog? = null
    private var tvProgress: TextView? = null
    private var snackbar: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing 0 skips setContentView because the check needs a value above 0, so an override
        // of init must set the layout itself before render runs.
        init(0)
        render(savedInstanceState)
    }

    protected open fun init(layoutResourceId: Int) {
        if (layoutResourceId > 0) {
            setContentView(layoutResourceId)
        }
    }

    /**
     * Method used to perform rendering and initialization specific to the Activity
     *
     * @param savedInstanceState data bundle received
     */
    protected open fun render(savedInstanceState: Bundle?) {

    }

    override fun onResume() {
        super.onResume()
        // Clearing the flag and recording this class name lets onDestroy tell whether the activity
        // being destroyed was the last one resumed.
        BaseApplication.isKillState = false
        currentClass = this.componentName.className
        appManager.resume(this)
    }

    override fun onPause() {
        super.onPause()
        appManager.pause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The kill flag is raised only for the most recently resumed class. For example, if A
        // resumes, then B resumes, and then A is destroyed, currentClass is B and the flag stays
        // false.
        if (currentClass != null && currentClass == this.componentName.className)
            BaseApplication.isKillState = true
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        try {
            // After a push sets this flag, exactly one touch passes through unfiltered, because
            // the flag is reset before dispatching.
            if (AppManager.getInstance().isFirebasePush) {
                AppManager.getInstance().isFirebasePush = false
                return super.dispatchTouchEvent(event)
            }
            // 1. when block the overlay feature is enable then block the touch if the detected as the overlay
            return if (event != null && appManager.getFleetInfo() != null && appManager.getFleetInfo().isBlockOverlay()) {
                // A pointer with an unknown tool type is treated as an overlay touch. Returning
                // false here means the event is never passed to super.
                if (event.getToolType(0) == MotionEvent.TOOL_TYPE_UNKNOWN) {//tool type of the touch is unknown
                    Log.e(TAG, "Overlay Touch")
                    // The snackbar is built once and reused, and it is shown again only when it is
                    // not already visible.
                    if (snackbar == null) {
                        val root = window.decorView
                        // Every match of the agent_en text in the message is replaced with the
                        // fleet's own name. Because the text goes through toRegex, any regex
                        // characters in it act as patterns.
                        snackbar = Snackbar.make(root, Restring.getString(this, R.string.please_disable_external_overlay_apps).replace(getString(R.string.agent_en).toRegex(), appManager.getFleetInfo().getCallFleetAs(this)), Snackbar.LENGTH_LONG).setDuration(2000)
                        val textView = snackbar!!.view.findViewById<TextView>(R.id.snackbar_text)
                        textView.maxLines = 3
                        textView.gravity = Gravity.CENTER_HORIZONTAL
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                            textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                        textView.setTextAppearance(this, R.style.CustomTextAppearance_Light)
                        textView.setTextColor(ContextCompat.getColor(this, R.color.white))
                        snackbar!!.view.setBackgroundColor(ContextCompat.getColor(this, R.color.snackbar_bg_color_error))
                    }
                    if (!snackbar!!.isShown) snackbar!!.show()
                    false
                } else super.dispatchTouchEvent(event)
            } else super.dispatchTouchEvent(event)
        } catch (e: Exception) {
            // Any exception while filtering drops the touch instead of dispatching it.
            return false
        }

    }

    /**
     * Returns the online state and, when the device is offline, also shows a snackbar.
     */
    fun checkInternet(): Boolean {
        val isInternetOn = NetworkUtils.isDeviceOnline(this)
        if (!isInternetOn) {
            Utils.snackBar(this, R.string.not_connected_to_internet_text)
        }
        return isInternetOn
    }


    /**
     * Method used to show loading view
     *
     * @param message Message to be displayed below the loader
     */
    fun showLoading(message: String = Restring.getString(this, R.string.loading_text)) {
        try {
            // Later calls reuse the dialog: they make the wheel visible, replace the text and show
            // the dialog again.
            if (progressDialog != null) {
                progressDialog!!.findViewById<ProgressWheel>(R.id.progress_wheel).visibility = View.VISIBLE
                tvProgress!!.text = message
                progressDialog!!.show()
            } else {
                // On the first call the dialog is built with a 0.6 dim behind it and cannot be
                // cancelled by back or by an outside tap, so only hideLoading closes it.
                progressDialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
                progressDialog!!.setContentView(R.layout.dialog_progress)
                tvProgress = progressDialog!!.findViewById(R.id.tvProgress)
                tvProgress!!.text = message
                (progressDialog!!.findViewById<View>(R.id.progress_wheel) as ProgressWheel).spin()
                val window = progressDialog!!.window
                val wlp = window!!.attributes
                wlp!!.dimAmount = 0.6f
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                progressDialog!!.setCancelable(false)
                progressDialog!!.setCanceledOnTouchOutside(false)
                progressDialog!!.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Exception: " + e.message)
        }

    }

    /**
     * Method to hide the loading view
     */
    fun hideLoading() {
        // Dismisses the dialog only while it is showing. The instance is kept so showLoading can
        // reuse it.
        if (progressDialog != null)
            if (progressDialog!!.isShowing)
                try {
                    progressDialog!!.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

    }

    /**
     * Being in the companion, currentClass is one value shared by every activity instance.
     */
    companion object {
        /**
         *  currentClass and isKillState works both
         *  when we need to check whether the app is in background or foreground
         * */
        private var currentClass: String? = null
    }

    fun onFragmentInitialized() {

    }
}
