/*
 * Shows weekly task earnings in a list, with a shimmer placeholder and a progress bar while
 * loading and a not-found text for an empty result. The fragment owns weekTaskList and gives that
 * same list to the adapter. refreshData enters the loading state and clears the list, and
 * notifyData fills the list and hides the loaders; both then call notifyDataSetChanged. The
 * not-found text appears only when the list is empty and the hourly-earning add-on flag stored by
 * notifyData is true. The list's layout manager and every scroll event are passed on to
 * EarningsActivity.
 */
package com.obvalin.fragment.earning

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import com.obvalin.R
import com.obvalin.activities.EarningsActivity
import com.obvalin.adapter.EarningAdapter
import com.obvalin.dialog.lifecycleActivity
import com.obvalin.model.earnings.WeekTask

    class TaskEarningFragment : Fragment() {

        private lateinit var progressBar: ProgressBar
        private lateinit var tvNoFound: TextView

        private lateinit var recyclerView: RecyclerView
        private var earningAdapter: EarningAdapter? = null
        private val weekTaskList: ArrayList<WeekTask> = ArrayList()
        private var shimmerFrameLayoutRecycle: ShimmerFrameLayout? = null

        /**
         * Kept so onCreateView can use the last value notifyData sent. While it is false, the
         * not-found text stays hidden even for an empty list.
         */
        private var isAgentHourlyEarningAddonEnabled: Boolean = false

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val v: View?
            v = inflater.inflate(R.layout.fragment_task_earning, container, false)

            progressBar = v!!.findViewById(R.id.progressBar)
            tvNoFound = v.findViewById(R.id.tvNoFound)
            recyclerView = v.findViewById(R.id.recyclerview)

            // This same layout manager is also handed to EarningsActivity below.
            val layoutManager = LinearLayoutManager(lifecycleActivity)
            layoutManager.isAutoMeasureEnabled = true
            recyclerView.layoutManager = layoutManager
            earningAdapter = EarningAdapter(lifecycleActivity as EarningsActivity, weekTaskList)
            recyclerView.adapter = earningAdapter

            shimmerFrameLayoutRecycle = v.findViewById(R.id.shimmer_view_container_recycler)!!

            shimmerFrameLayoutRecycle!!.setAutoStart(false)
            shimmerFrameLayoutRecycle!!.setDuration(1000)
            shimmerFrameLayoutRecycle!!.setRepeatCount(ValueAnimator.INFINITE)
            shimmerFrameLayoutRecycle!!.setRepeatDelay(0)
            shimmerFrameLayoutRecycle!!.setRepeatMode(ValueAnimator.RESTART)
            shimmerFrameLayoutRecycle!!.setBaseAlpha(0.1f)
            shimmerFrameLayoutRecycle!!.startShimmerAnimation()

            (lifecycleActivity as EarningsActivity).setLinearLayoutManager(layoutManager)
            // Forwards each scroll, with its dx and dy, to the activity's onScrolled.
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    (lifecycleActivity as EarningsActivity).onScrolled(recyclerView, dx, dy)
                }
            })

            // The text shows only if both conditions hold. An empty list with the flag false, or a
            // filled list with the flag true, leaves it hidden.
            if (weekTaskList.size == 0 && isAgentHourlyEarningAddonEnabled) {
                tvNoFound.visibility = View.VISIBLE
            } else {
                tvNoFound.visibility = View.GONE
            }
            // Tasks delivered by notifyData before the view existed are shown without the shimmer.
            if (weekTaskList.size > 0) shimmerFrameLayoutRecycle!!.visibility = View.GONE

            return v
        }

        fun refreshData() {
            // Runs only after onCreateView. The shimmer and the progress bar both come back as the
            // loading state.
            if (shimmerFrameLayoutRecycle != null) {
                tvNoFound.visibility = View.GONE
                shimmerFrameLayoutRecycle!!.visibility = View.VISIBLE
                progressBar.visibility = View.VISIBLE
                weekTaskList.clear()
                earningAdapter!!.notifyDataSetChanged()
            }
        }

        fun notifyData(weekTaskList: ArrayList<WeekTask>, isAgentHourlyEarningAddonEnabled: Boolean) {
            // Stored first, even before the view exists, so onCreateView can apply it later.
            this.isAgentHourlyEarningAddonEnabled = isAgentHourlyEarningAddonEnabled
            if (shimmerFrameLayoutRecycle != null) {
                shimmerFrameLayoutRecycle!!.visibility = View.GONE
                progressBar.visibility = View.GONE
                // Drops cached row views so rows for the new data are built fresh.
                recyclerView.recycledViewPool.clear()
            }

            this.weekTaskList.clear()
            this.weekTaskList.addAll(weekTaskList)
            // Before the view exists, the list is filled but no visibility changes; onCreateView
            // handles that from the list size.
            if (earningAdapter != null) {
                earningAdapter!!.notifyDataSetChanged()

                if (this.weekTaskList.size == 0 && isAgentHourlyEarningAddonEnabled) {
                    tvNoFound.visibility = View.VISIBLE
                } else {
                    tvNoFound.visibility = View.GONE
                }
            }
        }

    }
