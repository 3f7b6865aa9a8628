/*
 * The fragment reads its labels and hints through Restring when its view is created, and forwards
 * both clicks to the hosting LauncherActivity it took in onAttach. One shared instance lives in
 * the companion object: getInstance creates it on first use, and setInstance replaces or clears
 * it. The activity can therefore keep addressing the same fragment, for example to call
 * manageVisibilityAccess while a login request runs.
 */
package com.obvalin.fragment.launcher

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.obvalin.LauncherActivity
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.structure.BaseFragmentX
import com.obvalin.utility.Utils

/**
 * Sign-in screen: email and password go to LauncherActivity.loginViaEmailPassword; the link opens
 * the forgot password screen with the typed email.
 */
class LoginFragment : BaseFragmentX(), View.OnClickListener {

    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnSignIn: Button
    private var activity: LauncherActivity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException under any other activity, so this fragment can only
        // be attached to LauncherActivity.
        activity = context as LauncherActivity
    }

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        return layoutInflater.inflate(R.layout.fragment_login, viewGroup, false)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        etEmail = view.findViewById(R.id.etEmail)
        etPassword = view.findViewById(R.id.etPassword)
        btnSignIn = view.findViewById(R.id.btnSignIn)
        val tvForgotPassword = view.findViewById<TextView>(R.id.tvForgotPassword)
        // Both views share this fragment as their click listener, and onClick tells them apart by
        // id.
        Utils.setOnClickListener(this, btnSignIn, tvForgotPassword)
        etEmail.hint = Restring.getString(activity, R.string.email)
        etPassword.hint = Restring.getString(activity, R.string.password)
        tvForgotPassword.text = Restring.getString(activity, R.string.forgot_password)
        btnSignIn.text = Restring.getString(activity, R.string.sign_in)
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Nothing is validated in this fragment, so the values go to loginViaEmailPassword
            // exactly as read.
            R.id.btnSignIn -> activity!!.loginViaEmailPassword(Utils.get(etEmail), Utils.get(etPassword))
            // The typed email travels in the argument bundle under the key "email".
            R.id.tvForgotPassword -> activity!!.showForgotPasswordScreen(
                    ForgotPasswordFragment.getInstance(Bundle().apply { putString("email", Utils.get(etEmail)) }))
        }
    }

    /** Locks the sign-in button while a login is in flight; a failed login unlocks it. */
    fun manageVisibilityAccess(isLocked: Boolean) {
        // Only clickability changes, not isEnabled, so the button keeps its normal look while its
        // text shows the wait message.
        btnSignIn.isClickable = !isLocked
        btnSignIn.text = Restring.getString(activity, if (isLocked) R.string.please_wait_text else R.string.sign_in)
    }

    companion object {
        private var loginFragment: LoginFragment? = null

        fun getInstance(): LoginFragment? {
            if (loginFragment == null) loginFragment = LoginFragment()
            return loginFragment
        }

        fun setInstance(instance: Fragment?) {
            loginFragment = instance as LoginFragment?
        }
    }
}
