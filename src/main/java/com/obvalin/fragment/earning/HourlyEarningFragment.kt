/*
 * Shows hourly earnings in a RecyclerView, with a shimmer placeholder while data loads and a
 * not-found text when the list is empty. The adapter is given this fragment's own
 * hourlyEarningList, so refreshData and notifyData clear and refill that same list and then notify
 * the adapter. The host calls refreshData to show the placeholder again and notifyData to deliver
 * results.
 */
package com.obvalin.fragment.earning

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.obvalin.R
import com.obvalin.activities.EarningsActivity
import com.obvalin.adapter.HourlyEarningAdapter
import com.obvalin.dialog.lifecycleActivity
import com.obvalin.model.earnings.HourlyEarningData

class HourlyEarningFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private var hourlyEarningAdapter: HourlyEarningAdapter? = null
    private lateinit var tvNoFound: TextView
    /**
     * Shared by reference with the adapter, so its contents change while the reference stays the
     * same.
     */
    private val hourlyEarningList = ArrayList<HourlyEarningData>()
    private var shimmerFrameLayoutRecycle: ShimmerFrameLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_hourly_earning, container, false)
        tvNoFound = rootView.findViewById(R.id.tvNoFound)
        recyclerView = rootView.findViewById(R.id.recyclerview)
        val mLayoutManager = LinearLayoutManager(lifecycleActivity)
        mLayoutManager.isAutoMeasureEnabled = true
        recyclerView.layoutManager = mLayoutManager
        // The hosting activity must be an EarningsActivity, or this cast throws.
        hourlyEarningAdapter = HourlyEarningAdapter(lifecycleActivity as EarningsActivity, hourlyEarningList)
        recyclerView.adapter = hourlyEarningAdapter
        shimmerFrameLayoutRecycle = rootView.findViewById(R.id.shimmer_view_container_recycler)
        // The shimmer starts at once as a loading placeholder; notifyData hides it when results
        // arrive, and it is hidden below if results are already present.
        shimmerFrameLayoutRecycle!!.setAutoStart(false)
        shimmerFrameLayoutRecycle!!.setDuration(1000)
        shimmerFrameLayoutRecycle!!.setRepeatCount(ValueAnimator.INFINITE)
        shimmerFrameLayoutRecycle!!.setRepeatDelay(0)
        shimmerFrameLayoutRecycle!!.setRepeatMode(ValueAnimator.RESTART)
        shimmerFrameLayoutRecycle!!.setBaseAlpha(0.1f)
        shimmerFrameLayoutRecycle!!.startShimmerAnimation()
        // If notifyData filled the list before this view existed, its adapter call was skipped.
        // This branch then hides both the placeholder and the not-found text; for example, with 3
        // stored items neither is shown.
        if (hourlyEarningList.size == 0) {
            tvNoFound.visibility = View.VISIBLE
        } else {
            tvNoFound.visibility = View.GONE
            shimmerFrameLayoutRecycle!!.visibility = View.GONE
        }
        return rootView
    }

    fun refreshData() {
        // A null shimmer means onCreateView has not run, so tvNoFound may not be set yet and the
        // call is ignored.
        if (shimmerFrameLayoutRecycle != null) {
            tvNoFound.visibility = View.GONE
            shimmerFrameLayoutRecycle!!.visibility = View.VISIBLE
            hourlyEarningList.clear()
            hourlyEarningAdapter!!.notifyDataSetChanged()
        }
    }

    fun notifyData(hourlyEarningList: ArrayList<HourlyEarningData>) {
        if (shimmerFrameLayoutRecycle != null) {
            shimmerFrameLayoutRecycle!!.visibility = View.GONE
            // Drops cached item views so rows are bound fresh for the new data.
            recyclerView.recycledViewPool.clear()
        }
        this.hourlyEarningList.clear()
        this.hourlyEarningList.addAll(hourlyEarningList)
        // The adapter is assigned only after tvNoFound, so tvNoFound is set inside this block;
        // before onCreateView only the list is updated.
        hourlyEarningAdapter?.apply {
            notifyDataSetChanged()
            if (this@HourlyEarningFragment.hourlyEarningList.size == 0) {
                tvNoFound.visibility = View.VISIBLE
            } else {
                tvNoFound.visibility = View.GONE
            }
        }
    }
}
