/*
 * The pager shows the two fragments and titles built in init, in the same order. instantiateItem
 * swaps in any fragment the pager restored, so notifyDataSetChanged reaches the instances actually
 * on screen. The host pushes each new IncentiveData through that method instead of through the
 * pager's own refresh.
 */
package com.obvalin.adapter

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.obvalin.R
import com.obvalin.activities.AgentIncentivesActivity
import com.obvalin.appdata.Restring
import com.obvalin.fragment.incentive.IncentiveFragment
import com.obvalin.fragment.incentive.IncentiveHistoryFragment
import com.obvalin.model.incentive.IncentiveData

/**
 * Two fixed tabs, the current plan's progress then the weekly history; both fragments are made
 * once and kept.
 */
class IncentiveTabAdapter(activity: AgentIncentivesActivity, fm: FragmentManager?) : FragmentStatePagerAdapter(fm!!) {
    /**
     * Index equals tab position: 0 is the plan progress, 1 is the history.
     */
    private val mFragmentList = ArrayList<Fragment>()
    private val mFragmentTitleList: MutableList<String> = ArrayList()

    /**
     * Titles are added in step with the fragments, so each title index matches its fragment.
     */
    init {
        mFragmentList.add(IncentiveFragment())
        mFragmentTitleList.add(Restring.getString(activity, R.string.weekly))
        mFragmentList.add(IncentiveHistoryFragment())
        mFragmentTitleList.add(Restring.getString(activity, R.string.history))
    }

    /**
     * Returns the kept instance; the pager asks only when it has no saved fragment for the
     * position.
     */
    override fun getItem(position: Int): Fragment = mFragmentList[position]

    /** A recreated screen's pager hands back the fragments it restored; those are the ones refreshed. */
    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).also { if (it is Fragment) mFragmentList[position] = it }

    override fun getPageTitle(position: Int): CharSequence = mFragmentTitleList[position]

    override fun getCount(): Int = mFragmentList.size

    /**
     * Hands the report to both fragments; each takes its own part of it.
     */
    fun notifyDataSetChanged(incentiveData: IncentiveData) {
        // Every fragment in the list gets the data, including a tab that is not currently visible.
        for (fragment in mFragmentList) {
            if (fragment is IncentiveFragment) fragment.refreshData(incentiveData)
            if (fragment is IncentiveHistoryFragment) fragment.refreshData(incentiveData)
        }
    }
}
