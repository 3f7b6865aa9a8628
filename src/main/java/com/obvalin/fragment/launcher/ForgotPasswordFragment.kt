/*
 * Shows a password-reset screen inside LauncherActivity: the user enters an email, and a valid
 * address is sent to the fleet forgot-password endpoint. Submit can come from a button tap or from
 * the keyboard's Done action, and both paths go through onClick. While the request runs the button
 * is locked; a failure unlocks it, and a success shows the server message in a dialog whose
 * dismissal returns to sign-in. A single cached instance is shared through the companion object.
 */
package com.obvalin.fragment.launcher

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.obvalin.LauncherActivity
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseFragmentX
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

class ForgotPasswordFragment : BaseFragmentX(), View.OnClickListener, OptionsDialog.Listener, TextView.OnEditorActionListener {


    private lateinit var etEmail: EditText
    lateinit var btnSubmit: Button
    /**
     * The submit button id comes from the com.truckfix.driver R class while the layout and other
     * ids come from com.obvalin.R; onClick compares against this same value, so both must name the
     * one button.
     */
    private val iSubmit = com.truckfix.driver.R.id.btnSubmit
    @JvmField
    var activity: LauncherActivity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is not a LauncherActivity throws ClassCastException here.
        activity = context as LauncherActivity
    }

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        return layoutInflater.inflate(R.layout.fragment_forgot_password, viewGroup, false)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        init(view)
    }

    private fun init(view: View) {
        Log.e(TAG, "init")
        etEmail = view.findViewById<EditText>(R.id.etEmail).apply {
            setOnEditorActionListener(this@ForgotPasswordFragment)
        }
        // btnSubmit must be assigned before setStrings runs, because setStrings writes its text.
        btnSubmit = view.findViewById<Button>(iSubmit).apply {
            setOnClickListener(this@ForgotPasswordFragment)
        }
        setStrings(view)
        etEmail.requestFocus()
    }

    private fun setStrings(view: View) {
        try {
            view.findViewById<TextView>(R.id.tvInformationText).apply {
                text = Restring.getString(activity, R.string.enter_your_forgot_password_information)
            }
            view.findViewById<TextView>(R.id.tvForgotPasswordText).apply {
                text = Restring.getString(activity, R.string.forgot_password)
            }
            btnSubmit.text = Restring.getString(activity, R.string.submit)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This runs on every start, so coming back to the screen overwrites typed text with the
     * argument value.
     */
    override fun onStart() {
        super.onStart()
        try {
            // requireArguments throws when no arguments were given; the catch then leaves the
            // field and its hint untouched.
            val email = requireArguments().getString("email", "")
            // Only a valid address is prefilled, so an argument such as "abc" leaves the field
            // empty.
            etEmail.setText(Utils.assign(if (Utils.isEmailValid(email)) email else ""))
            etEmail.hint = Restring.getString(activity, R.string.email)
            Utils.adjustCursor(etEmail)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            iSubmit -> {
                AppManager.getInstance().logFirebaseEvent("sign_in_forgot_password_submit")
                sendRequestToResetPassword()
            }
        }
    }

    private fun sendRequestToResetPassword() {
        // Invalid input never reaches the network; it only shows an error on the field.
        val email = Utils.get(etEmail)
        if (Utils.isEmailValid(email)) {
            performResetPasswordAction()
        } else {
            try {
                Utils.setErrorOn(etEmail, Restring.getString(activity, R.string.please_enter_valid_email_text))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private fun performResetPasswordAction() {
        // This locks the button before the call; only failure unlocks it.
        lockVisibilityAccess(true)
        val commonParams = CommonParams.Builder()
                .add("email", Utils.get(etEmail))
                .build()
        RestClient.getApiInterface(activity)
                .fleetForgotPassword(commonParams.map)
                .enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
                    override fun success(commonResponse: CommonResponse) {
                        AlertDialog.Builder(activity)
                                .message(commonResponse.message)
                                .listener(object : AlertDialog.Listener {
                                    override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                                        performBackAction()
                                    }
                                })
                                .build().show()
                        try {
                            btnSubmit.text = Restring.getString(activity, R.string.done_capital_text)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }

                    override fun failure(error: APIError<*>) {
                        lockVisibilityAccess(false)
                    }
                })
    }

    internal fun lockVisibilityAccess(isLocked: Boolean) {
        btnSubmit.isClickable = !isLocked
        try {
            btnSubmit.text = Restring.getString(activity, if (isLocked) R.string.please_wait_text else R.string.submit)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun performBackAction() {
        // The local copy lets the null check smart-cast the mutable field.
        val activity = this.activity
        if (activity != null) {
            activity.showSignInScreen(this, false)
        }
    }

    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
        when (purpose) {
            // Purpose 606 re-sends the same request with the email currently in the field.
            606 -> performResetPasswordAction()
        }
    }

    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {

    }

    override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            btnSubmit.performClick()
        }
        // Returning false leaves the action unconsumed, so the keyboard's default Done handling
        // still runs after the click.
        return false
    }

    companion object {
        private const val TAG = "ForgotPasswordFragment"
        private var forgotPasswordFragment: ForgotPasswordFragment? = null


        /**
         * The first call creates the instance. Arguments are attached only while none are set, so
         * later calls with different args keep the first bundle.
         */
        fun getInstance(args: Bundle?): ForgotPasswordFragment? {
            if (forgotPasswordFragment == null) {
                forgotPasswordFragment = ForgotPasswordFragment()
            }
            if (forgotPasswordFragment!!.arguments == null && args != null) {
                forgotPasswordFragment!!.arguments = args
            }
            return forgotPasswordFragment
        }

        fun setInstance(instance: Fragment?) {
            // Passing null clears the cache; any other Fragment type throws ClassCastException.
            forgotPasswordFragment = instance as ForgotPasswordFragment?
        }
    }
}
