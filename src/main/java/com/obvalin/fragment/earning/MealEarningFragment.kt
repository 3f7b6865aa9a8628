/*
 * Shows meal earnings in a list, with a shimmer placeholder while data loads and a not-found text
 * when there are no results. The fragment owns mealEarningList and passes that same list to the
 * adapter. refreshData and notifyData therefore change the list in place and then call
 * notifyDataSetChanged. refreshData is the loading step: it empties the list and shows the shimmer
 * again. notifyData then swaps in the results and hides the shimmer. Either call made before the
 * view exists only touches the list, and onCreateView later sets the visibility from the list's
 * size.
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
import com.obvalin.adapter.MealEarningAdapter
import com.obvalin.dialog.lifecycleActivity
import com.obvalin.model.earnings.AgentMealData

    class MealEarningFragment : Fragment() {
        private lateinit var recyclerView: RecyclerView
        private lateinit var tvNoFound: TextView
        private var mealEarningAdapter: MealEarningAdapter? = null
        private var shimmerFrameLayoutRecycle: ShimmerFrameLayout? = null
        /**
         * The adapter reads this same instance, so it is only cleared and refilled, never
         * reassigned.
         */
        private val mealEarningList: ArrayList<AgentMealData> = ArrayList()

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val v: View? = inflater.inflate(R.layout.fragment_meal_earning, container, false)

            tvNoFound = v!!.findViewById(R.id.tvNoFound)
            recyclerView = v.findViewById(R.id.recyclerview)

            val layoutManager = LinearLayoutManager(lifecycleActivity)
            layoutManager.isAutoMeasureEnabled = true
            recyclerView.layoutManager = layoutManager
            mealEarningAdapter =
                MealEarningAdapter(lifecycleActivity as EarningsActivity, mealEarningList)
            recyclerView.adapter = mealEarningAdapter

            shimmerFrameLayoutRecycle = v.findViewById(R.id.shimmer_view_container_recycler)!!
            // Auto start is off because the shimmer is started by hand below; it loops forever
            // with no pause between 1000 ms runs.
            shimmerFrameLayoutRecycle!!.setAutoStart(false)
            shimmerFrameLayoutRecycle!!.setDuration(1000)
            shimmerFrameLayoutRecycle!!.setRepeatCount(ValueAnimator.INFINITE)
            shimmerFrameLayoutRecycle!!.setRepeatDelay(0)
            shimmerFrameLayoutRecycle!!.setRepeatMode(ValueAnimator.RESTART)
            shimmerFrameLayoutRecycle!!.setBaseAlpha(0.1f)
            shimmerFrameLayoutRecycle!!.startShimmerAnimation()

            // Data that arrived through notifyData before this view existed hides the shimmer at
            // once. An empty list shows the not-found text while the shimmer keeps running.
            if (mealEarningList.size == 0) {
                tvNoFound.visibility = View.VISIBLE
            } else {
                tvNoFound.visibility = View.GONE
                shimmerFrameLayoutRecycle!!.visibility = View.GONE
            }

            return v
        }

        fun refreshData() {
            // Does nothing until onCreateView has run.
            if (shimmerFrameLayoutRecycle != null) {
                tvNoFound.visibility = View.GONE
                shimmerFrameLayoutRecycle!!.visibility = View.VISIBLE
                mealEarningList.clear()
                if (mealEarningAdapter != null)
                    mealEarningAdapter!!.notifyDataSetChanged()
            }
        }

        fun notifyData(mealEarningList: ArrayList<AgentMealData>) {
            if (shimmerFrameLayoutRecycle != null) {
                shimmerFrameLayoutRecycle!!.visibility = View.GONE
                // Drops cached row views so rows for the new data are built fresh.
                recyclerView.recycledViewPool.clear()
            }
            this.mealEarningList.clear()
            this.mealEarningList.addAll(mealEarningList)
            // Before the view exists there is no adapter, so only the list is updated;
            // onCreateView sets the not-found text later from its size.
            if (this.mealEarningAdapter != null) {
                this.mealEarningAdapter!!.notifyDataSetChanged()

                if (this.mealEarningList.size == 0) {
                    this.tvNoFound.visibility = View.VISIBLE
                } else {
                    this.tvNoFound.visibility = View.GONE
                }
            }
        }
    }
