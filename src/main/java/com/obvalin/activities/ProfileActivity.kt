/*
 * Shows the agent's profile from the fleet info held by appManager: company, selected team and a
 * one-line vehicle summary. The signup button packs the fleet info, the template name and data,
 * and a profile-mode flag into a bundle for VerificationActivity. Whether the template can be
 * edited there follows AccessControl. Back leaves through Transition.exit.
 */
package com.obvalin.activities

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.obvalin.R
import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.Restring
import com.obvalin.model.FleetInfo
import com.obvalin.model.SignupTemplateData
import com.obvalin.model.UniversalPojo
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

/**
 * The agent's profile: fleet, team and vehicle, and the submitted signup template, which opens in
 * VerificationActivity's profile mode, editable when the fleet's agent rules allow updates.
 */
class ProfileActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // Read once in onCreate, so changes made elsewhere show only when the screen opens again.
        val fleetInfo = appManager.fleetInfo
        findViewById<TextView>(R.id.tvTitle).text = Restring.getString(this, R.string.profile)
        findViewById<TextView>(R.id.tvCompany).text = Utils.assign(fleetInfo.companyName)
        findViewById<TextView>(R.id.tvTeam).text = fleetInfo.getSelectedTeam(this)
        findViewById<TextView>(R.id.tvVehicle).text =
                listOf(fleetInfo.transport_desc, fleetInfo.license, fleetInfo.color).filter { !Utils.isEmpty(it) }.joinToString(" · ")
        findViewById<Button>(R.id.btnSignupDetails).apply {
            text = Restring.getString(this@ProfileActivity, R.string.signup_details)
            setOnClickListener { openSignupTemplate(fleetInfo) }
        }
        // The back control goes through onBackPressed, so both ways out use the same exit
        // transition.
        findViewById<android.view.View>(com.truckfix.driver.R.id.llBack).setOnClickListener { onBackPressed() }
    }

    private fun openSignupTemplate(fleetInfo: FleetInfo) {
        val bundle = Bundle().apply {
            putParcelable(FleetInfo::class.java.name, fleetInfo)
            // The flag keyed by ProfileActivity's class name is what puts VerificationActivity in
            // profile mode.
            putBoolean(ProfileActivity::class.java.name, true)
            // Editing follows the fleet's agent rules at the moment of the tap.
            putBoolean("is_editable", AccessControl.isUpdateProfileData(this@ProfileActivity))
            putString(SignupTemplateData::class.java.name, fleetInfo.signup_template_name)
            putParcelableArrayList(UniversalPojo::class.java.name, fleetInfo.signup_template_data)
        }
        // Started without a result, so nothing here reloads when the agent returns.
        Transition.startActivity(this, VerificationActivity::class.java, bundle)
    }

    override fun onBackPressed() {
        // Leaves through Transition's exit animation.
        Transition.exit(this)
    }
}
