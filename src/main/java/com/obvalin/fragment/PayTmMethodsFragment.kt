/*
 * Shows the user's saved payout method (UPI, bank account or Paytm) and lets them switch, change
 * or delete it. When the view is created it binds the widgets and, if attached, registers itself
 * with the host PayoutActivity for payout-method updates and keeps the host as the delete
 * callback. It then fetches the current details from the server, and both outcomes of that fetch
 * end in setData. The payoutDetails and selectedMode fields are shared state: the fetch, the
 * payoutMethod callback and a successful delete write them, while the checkbox and button handlers
 * read them to choose between redrawing the current underlay and opening PayTmDetailsActivity with
 * request code 560.
 */
package com.obvalin.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import com.obvalin.R
import com.obvalin.activities.PayTmDetailsActivity
import com.obvalin.activities.PayoutActivity
import com.obvalin.appdata.Dependencies
import com.obvalin.dialog.lifecycleActivity
import com.obvalin.listener.OnPayoutDelete
import com.obvalin.listener.PayoutMethodListener
import com.obvalin.model.PayoutDetails
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseFragmentX
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class PayTmMethodsFragment : BaseFragmentX(), PayoutMethodListener {

    lateinit var vUpiUnderLay: LinearLayout
    lateinit var vBankDetailsUnderLay: LinearLayout
    lateinit var vPaytmUnderLay: LinearLayout
    lateinit var tvPaytmInfo1: TextView
    lateinit var tvPaytmInfo2: TextView
    lateinit var tvUpiInfo1: TextView
    lateinit var tvUpiInfo2: TextView
    lateinit var tvBankInfo1: TextView
    lateinit var tvBankInfo2: TextView
    lateinit var tvBankInfo3: TextView
    lateinit var btnPaytmChange: Button
    lateinit var btnPaytmDelete: Button
    lateinit var btnUpiChange: Button
    lateinit var btnUpiDelete: Button
    lateinit var btnBankChange: Button
    lateinit var btnBankDelete: Button
    lateinit var cbUpi: CheckBox
    lateinit var cbBankDetails: CheckBox
    lateinit var cbPaytm: CheckBox
    /**
     * Assigned only when lifecycleActivity is non-null in onCreateView, so a delete success on a
     * detached fragment would throw UninitializedPropertyAccessException.
     */
    lateinit var onPayoutDelete: OnPayoutDelete
    private var mContext: Context? = null
     /**
      * Null until the fetch succeeds or the host calls payoutMethod, and reset to null after a
      * delete; it is passed, possibly null, to the details screen as "payment_details_data".
      */
     var payoutDetails: PayoutDetails? = null
     /**
      * Holds -1 when no method is saved, otherwise the transferMode (1 to 3) of the loaded
      * details. It leaves -1 only together with a non-null payoutDetails, which the !! in
      * setUnderLayVisibility relies on.
      */
     var selectedMode = -1

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_paytm_methods, container, false)
        initView(rootView)
        // The host must be a PayoutActivity that also implements OnPayoutDelete, or these casts
        // throw.
        if (lifecycleActivity != null) {
            (lifecycleActivity as PayoutActivity?)?.OnPaymentMethodChangeListener(this)
            this.onPayoutDelete = lifecycleActivity as OnPayoutDelete
        }
        // Runs after initView because both fetch callbacks touch the lateinit views.
        getPaytmDetails()
        return rootView
    }

    private fun initView(rootView: View) {
        vUpiUnderLay = rootView.findViewById(R.id.vUpiUnderLay)
        vBankDetailsUnderLay = rootView.findViewById(R.id.vBankDetailsUnderLay)
        vPaytmUnderLay = rootView.findViewById(R.id.vPaytmUnderLay)
        tvPaytmInfo1 = rootView.findViewById(R.id.tvPaytmInfo1)
        tvPaytmInfo2 = rootView.findViewById(R.id.tvPaytmInfo2)
        tvUpiInfo1 = rootView.findViewById(R.id.tvUpiInfo1)
        tvUpiInfo2 = rootView.findViewById(R.id.tvUpiInfo2)
        tvBankInfo1 = rootView.findViewById(R.id.tvBankInfo1)
        tvBankInfo2 = rootView.findViewById(R.id.tvBankInfo2)
        tvBankInfo3 = rootView.findViewById(R.id.tvBankInfo3)
        btnPaytmChange = rootView.findViewById(R.id.btnPaytmChange)
        btnPaytmDelete = rootView.findViewById(R.id.btnPaytmDelete)
        btnUpiChange = rootView.findViewById(R.id.btnUpiChange)
        btnUpiDelete = rootView.findViewById(R.id.btnUpiDelete)
        btnBankChange = rootView.findViewById(R.id.btnBankChange)
        btnBankDelete = rootView.findViewById(R.id.btnBankDelete)
        cbUpi = rootView.findViewById(R.id.rbUpi)
        cbBankDetails = rootView.findViewById(R.id.rbBankDetails)
        cbPaytm = rootView.findViewById(R.id.rbPaytm)
        // Each change button opens PayTmDetailsActivity for result with request code 560 and its
        // own payout_mode: 3 for Paytm, 2 for bank, 1 for UPI.
        btnPaytmChange.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("payout_mode", 3)
            bundle.putParcelable("payment_details_data", payoutDetails)
            Transition.transitForResult(requireActivity(), PayTmDetailsActivity::class.java, 560, bundle)
        }
        btnBankChange.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("payout_mode", 2)
            bundle.putParcelable("payment_details_data", payoutDetails)
            Transition.transitForResult(requireActivity(), PayTmDetailsActivity::class.java, 560, bundle)
        }
        btnUpiChange.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("payout_mode", 1)
            bundle.putParcelable("payment_details_data", payoutDetails)
            Transition.transitForResult(requireActivity(), PayTmDetailsActivity::class.java, 560, bundle)
        }
        // All three delete buttons share one request that carries only the access token, so the
        // call does not name which method to remove.
        btnPaytmDelete.setOnClickListener { deletePaymentMethod() }
        btnUpiDelete.setOnClickListener { deletePaymentMethod() }
        btnBankDelete.setOnClickListener { deletePaymentMethod() }
    }

    /**
     * On success, every underlay is hidden, every box unchecked, payoutDetails nulled and
     * selectedMode set to -1 before the host is told. On failure the screen and state stay as they
     * were.
     */
    private fun deletePaymentMethod() {
        val params: CommonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(requireActivity()))
                .build()
        val call = RestClient.getApiInterface(lifecycleActivity as Context?).deletePayoutAccount(params.map)
        call.enqueue(object : ResponseResolver<CommonResponse?>(lifecycleActivity, true, true) {
            override fun success(deletePayout: CommonResponse?) {
                vUpiUnderLay.visibility = View.GONE
                vBankDetailsUnderLay.visibility = View.GONE
                vPaytmUnderLay.visibility = View.GONE
                cbPaytm.isChecked = false
                cbBankDetails.isChecked = false
                cbUpi.isChecked = false
                payoutDetails = null 
                selectedMode = -1
                onPayoutDelete.onPayoutDelete()
            }

            override fun failure(error: APIError<*>) {}
        })
    }

    private fun getPaytmDetails() {
        val params: CommonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(lifecycleActivity as Context?))
                .build()
        val paytmDetails = RestClient.getApiInterface(lifecycleActivity as Context?).getPaytmDetails(params.map)
        paytmDetails.enqueue(object : ResponseResolver<CommonResponse?>(lifecycleActivity, true, false) {
            override fun success(commonResponse: CommonResponse?) {
                // Converts the response body into PayoutDetails, then renders it through setData.
                payoutDetails = commonResponse?.toResponseModel(PayoutDetails::class.java) as PayoutDetails
                setData()
            }

            override fun failure(error: APIError<*>) { 
                // setData still runs so the checkbox listeners get attached. payoutDetails keeps
                // its prior value, which is null on first load, so no underlay appears.
                setData()
            }
        })
    }

    /**
     * Reattaches the listeners on every call (setOnClickListener replaces the previous one). Only
     * non-null details move selectedMode and the visible underlay; with null nothing on screen
     * changes.
     */
    internal fun setData() {
        setListeners()
        payoutDetails?.let {
            selectedMode = it.transferMode
            setUnderLayVisibility(it.transferMode)
        }
    }

    private fun setListeners() {
        // A CompoundButton toggles before onClick, so isChecked here is the new state. In the else
        // branch the tap has just unchecked the box, and flipping it back means a checked box
        // cannot be cleared by tapping it. Example: with UPI saved, tapping UPI toggles it to
        // false, and the else branch sets it true again.
        cbUpi.setOnClickListener { v -> if ((v as CompoundButton).isChecked) {
            cbBankDetails.isChecked = false
            cbPaytm.isChecked = false
            // If this box's mode is already the saved one, the stored details are redrawn.
            // Otherwise all underlays are hidden and the details screen opens. Example: with mode
            // 1 saved, tapping bank gives 1 != 2, so the screen opens with payout_mode 2.
            if (selectedMode != 1) {
                vUpiUnderLay.visibility = View.GONE
                vBankDetailsUnderLay.visibility = View.GONE
                vPaytmUnderLay.visibility = View.GONE
                val bundle = Bundle()
                bundle.putInt("payout_mode", 1)
                bundle.putParcelable("payment_details_data", payoutDetails)
                Transition.transitForResult(requireActivity(), PayTmDetailsActivity::class.java, 560, bundle)
            } else setUnderLayVisibility(1)
        } else cbUpi.isChecked = !cbUpi.isChecked }
        // Same pattern for the bank box, with mode 2.
        cbBankDetails.setOnClickListener { v -> if ((v as CompoundButton).isChecked) {
            cbUpi.isChecked = false
            cbPaytm.isChecked = false
            if (selectedMode != 2) {
                vUpiUnderLay.visibility = View.GONE
                vBankDetailsUnderLay.visibility = View.GONE
                vPaytmUnderLay.visibility = View.GONE
                val bundle = Bundle()
                bundle.putInt("payout_mode", 2)
                bundle.putParcelable("payment_details_data", payoutDetails)
                Transition.transitForResult(requireActivity(), PayTmDetailsActivity::class.java, 560, bundle)
            } else setUnderLayVisibility(2)
        } else cbBankDetails.isChecked = !cbBankDetails.isChecked }
        // Same pattern for the Paytm box, with mode 3.
        cbPaytm.setOnClickListener { v -> if ((v as CompoundButton).isChecked) {
            cbUpi.isChecked = false
            cbBankDetails.isChecked = false
            if (selectedMode != 3) {
                vUpiUnderLay.visibility = View.GONE
                vBankDetailsUnderLay.visibility = View.GONE
                vPaytmUnderLay.visibility = View.GONE
                val bundle = Bundle()
                bundle.putInt("payout_mode", 3)
                bundle.putParcelable("payment_details_data", payoutDetails)
                Transition.transitForResult(requireActivity(), PayTmDetailsActivity::class.java, 560, bundle)
            } else setUnderLayVisibility(3)
        } else cbPaytm.isChecked = !cbPaytm.isChecked }
    }

    // Transfer modes: 1 = UPI, 2 = bank account, 3 = Paytm
    private fun setUnderLayVisibility(paymentMode: Int) {
        // Any value outside 1 to 3, such as -1, matches no branch and leaves the screen unchanged.
        // Each branch checks exactly one box and shows exactly one underlay. The !! holds because
        // both callers reach here only with non-null details.
        when (paymentMode) {
            1 -> {
                cbUpi.isChecked = true
                cbBankDetails.isChecked = false
                cbPaytm.isChecked = false
                vUpiUnderLay.visibility = View.VISIBLE
                vPaytmUnderLay.visibility = View.GONE
                vBankDetailsUnderLay.visibility = View.GONE
                payoutDetails!!.apply {
                    tvUpiInfo1.text = beneficiaryPhoneNo
                    tvUpiInfo2.text = beneficiaryVPA
                }
            }
            2 -> {
                cbUpi.isChecked = false
                cbBankDetails.isChecked = true
                cbPaytm.isChecked = false
                vBankDetailsUnderLay.visibility = View.VISIBLE
                vUpiUnderLay.visibility = View.GONE
                vPaytmUnderLay.visibility = View.GONE
                payoutDetails!!.apply {
                    tvBankInfo1.text = beneficiaryAccount
                    tvBankInfo2.text = beneficiaryPhoneNo
                    tvBankInfo3.text = beneficiaryIFSC
                }
            }
            3 -> {
                cbUpi.isChecked = false
                cbBankDetails.isChecked = false
                cbPaytm.isChecked = true
                vPaytmUnderLay.visibility = View.VISIBLE
                vBankDetailsUnderLay.visibility = View.GONE
                vUpiUnderLay.visibility = View.GONE
                payoutDetails!!.apply {
                    // An email, when present, is shown alone and the second line is hidden.
                    // Otherwise the name and phone number fill the two lines.
                    if (!Utils.isEmpty(beneficiaryEmail)) {
                        tvPaytmInfo1.text = beneficiaryEmail
                        tvPaytmInfo2.visibility = View.GONE
                    } else {
                        tvPaytmInfo1.text = beneficiaryName
                        tvPaytmInfo2.text = beneficiaryPhoneNo
                    }
                }
            }
        }
    }

    /**
     * The host calls this with new details once it has registered the fragment in onCreateView.
     * Passing null resets selectedMode, but setData then skips the underlay update, so the old
     * view stays visible.
     */
    override fun payoutMethod(payoutDetails: PayoutDetails?) {
        this.payoutDetails = payoutDetails
        if (payoutDetails == null) selectedMode = -1
        setData()
    }

    companion object {
        @JvmStatic
        fun newInstance(): PayTmMethodsFragment {
            return PayTmMethodsFragment()
        }
    }
}
