/*
 * Waits for the agent's OTP during registration and sends it to the server. The verify button
 * calls verifyOtp, and a success passes the returned registration status to moveOn. A push takes
 * the same way through updateRegistrationStatus, which runs on the UI thread and first copies the
 * admin message. moveOn saves the changed FleetInfo and hands it to LoginDataParser, so routing
 * continues from the new status.
 */
package com.obvalin.activities

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.LoginDataParser
import com.obvalin.appdata.Restring
import com.obvalin.model.AppNotification
import com.obvalin.model.FleetInfo
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Utils

/**
 * Registration status 2: the agent enters the OTP; once the server verifies it, or a push brings a
 * new registration status, the agent is routed on as after login.
 */
class OTPActivity : BaseActivity() {
    /**
     * Taken from the intent or appManager; moveOn and updateRegistrationStatus need it non-null.
     */
    private var fleetInfo: FleetInfo? = null
    private lateinit var etOtp: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)
        // The intent's FleetInfo, keyed by class name, wins over the one appManager holds.
        fleetInfo = intent.extras?.getParcelable(FleetInfo::class.java.name) ?: appManager.fleetInfo
        etOtp = findViewById(R.id.etOtp)
        etOtp.hint = Restring.getString(this, R.string.otp)
        findViewById<TextView>(R.id.tvOtpMessage).text = Restring.getString(this, R.string.enter_otp_message)
        findViewById<Button>(R.id.btnVerify).apply {
            text = Restring.getString(this@OTPActivity, R.string.verify)
            // Each tap sends whatever the field holds; nothing is checked on the device.
            setOnClickListener { verifyOtp() }
        }
    }

    private fun verifyOtp() {
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("otp", Utils.get(etOtp))
                .build()
        RestClient.getApiInterface(this).verifyFleetOtp(params.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
                    override fun success(response: CommonResponse) {
                        // The status in the response decides the next step; a 2 leaves the agent
                        // here.
                        moveOn(response.toResponseModel(UniversalPojo::class.java)!!.registrationStatus)
                    }

                    override fun failure(error: APIError<*>?) {
                        // A rejected code is cleared so the agent can type a new one.
                        etOtp.setText("")
                    }
                })
    }

    fun updateRegistrationStatus(appNotification: AppNotification) {
        // Pushes may arrive off the main thread.
        runOnUiThread {
            // The admin message is copied before routing, so the next screen gets it with the rest
            // of the fleet info.
            fleetInfo!!.admin_action_message = appNotification.admin_action_message
            moveOn(appNotification.registration_status)
        }
    }

    /** Routes by the new status; status 2 is this screen, so it stays. */
    private fun moveOn(registrationStatus: Int) {
        // Example: a push with status 2 does nothing; status 3 is written into fleetInfo, saved,
        // and routed on.
        if (registrationStatus == 2) return
        val fleetInfo = fleetInfo!!
        fleetInfo.registration_status = registrationStatus
        // Saved before routing, so later reads of the stored fleet info see the new status.
        Dependencies.saveFleetInfo(this, fleetInfo)
        LoginDataParser(this).enBundleAndPassData(fleetInfo)
    }
}
