/*
 * Hosts two tabs, history and payment method, over a ViewPager and reports the selected transfer
 * mode back to the caller. selectedMethod starts from the "transferMode" extra. It changes when a
 * result with request code 560 brings updated PayoutDetails, and onPayoutDelete resets it to -1.
 * performBackAction returns it under "payout_mode" with RESULT_OK. Details from that result are
 * passed to a listener registered through OnPaymentMethodChangeListener, so that listener must be
 * set before such a result arrives.
 */
package com.obvalin.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.obvalin.R
import com.obvalin.adapter.PayTmPayoutAdapter
import com.obvalin.appdata.Restring
import com.obvalin.listener.OnPayoutDelete
import com.obvalin.listener.PayoutMethodListener
import com.obvalin.model.PayoutDetails
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class PayoutActivity : BaseActivity(), View.OnClickListener, OnPayoutDelete {

    private lateinit var vpPaytm: ViewPager
    private lateinit var tbPaytm: TabLayout
    private var payTmPayoutAdapter: PayTmPayoutAdapter? = null
    private var payoutMethodListener: PayoutMethodListener? = null
    /**
     * This value stays -1 when the intent has no extras, and goes back to -1 after a delete.
     */
    private var selectedMethod = -1;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paytm_payout)

        val bundle = intent.extras
        if (bundle != null) {
            // If extras exist but lack "transferMode", getInt gives 0, not -1.
            selectedMethod = bundle.getInt("transferMode")
        }

        vpPaytm = findViewById(R.id.paytm_payout_view_pager)
        tbPaytm = findViewById(R.id.tabPaytmPayout)
        val closeMenuLayout = findViewById<LinearLayout>(R.id.llCloseMenu)
        Utils.setOnClickListener(this, closeMenuLayout)

        setupAdapter()
    }

    private fun setupAdapter() {
        // The adapter is built only once; later calls leave the existing pager and tabs unchanged.
        if (payTmPayoutAdapter == null) {
            var fragmentTitles = arrayOf(Restring.getString(this, R.string.history), Restring.getString(this, R.string.payment_method))

            payTmPayoutAdapter = PayTmPayoutAdapter(fragmentTitles, supportFragmentManager)
            vpPaytm.adapter = payTmPayoutAdapter
            // setupWithViewPager creates one tab per adapter page and keeps the tab selection and
            // the page in step.
            tbPaytm.setupWithViewPager(vpPaytm)
        }
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.llCloseMenu -> performBackAction()
        }
    }

    override fun onBackPressed() {
        performBackAction()
    }

    private fun performBackAction() {
        val bundle = Bundle()
        bundle.putInt("payout_mode", selectedMethod)

        val intent = Intent()
        intent.putExtras(bundle)
        setResult(RESULT_OK, intent)
        Transition.exit(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results that are RESULT_OK and have request code 560 are handled; all others are
        // ignored.
        if (resultCode == RESULT_OK && requestCode == 560) {
            if (data != null) {
                val bundle = data.extras

                if (bundle != null && bundle.getBoolean("is_data_updated", false)) {
                    // On this incoming result, "payout_mode" holds a PayoutDetails parcel; the
                    // outgoing result uses the same key for an int.
                    val payoutDetails = bundle.getParcelable<PayoutDetails>("payout_mode")
                    if (payoutDetails != null) {
                        selectedMethod = payoutDetails.transferMode
                        // This throws if no listener was registered through
                        // OnPaymentMethodChangeListener.
                        payoutMethodListener!!.payoutMethod(payoutDetails)
                    }
                }
            }
        }
    }

    fun OnPaymentMethodChangeListener(payMethodListener: PayoutMethodListener) {
        this.payoutMethodListener = payMethodListener
    }

    override fun onPayoutDelete() {
        // After a delete, leaving the screen reports -1.
        selectedMethod = -1
    }
}
