/*
 * Backs a two-page pager with Today and History tabs. Fragment instances and localized titles are
 * kept in parallel lists indexed by position. instantiateItem replaces each stored fragment with
 * the one FragmentStatePagerAdapter actually returns. This means notifyDataSetChanged with
 * arguments reaches the fragments on screen, which may have been restored, rather than only the
 * ones created in init.
 */
package com.obvalin.adapter

import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.obvalin.R
import com.obvalin.activities.AgentTagBasedIncentivesActivity
import com.obvalin.appdata.Restring
import com.obvalin.fragment.tagbasedincentives.HistoryTagIncentivesFragment
import com.obvalin.fragment.tagbasedincentives.TodayTagIncentivesFragment
import com.obvalin.model.incentive.TagIncentive

/**
 * The FragmentManager is force-unwrapped, so passing null throws at construction.
 */
class IncentiveTagBasedTabAdapter(activity: AgentTagBasedIncentivesActivity, fm: FragmentManager?) : FragmentStatePagerAdapter(fm!!) {
    private val mFragmentList = ArrayList<Fragment>()
    private val mFragmentTitleList: MutableList<String> = ArrayList()


    /**
     * The order sets the positions: 0 is Today and 1 is History. The title list must be filled in
     * the same order so getPageTitle matches getItem.
     */
    init {
        mFragmentList.add(TodayTagIncentivesFragment())
        mFragmentTitleList.add(Restring.getString(activity, R.string.today))
        mFragmentList.add(HistoryTagIncentivesFragment())
        mFragmentTitleList.add(Restring.getString(activity, R.string.history))
    }

    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    /**
     * After state restoration, super can return an existing fragment instead of calling getItem.
     * Storing it keeps later refresh calls pointed at the live instance.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position)
        if (fragment is Fragment) {
            mFragmentList[position] = fragment
        }
        return fragment
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mFragmentTitleList[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    /**
     * This overload does not call the base notifyDataSetChanged. It checks each stored fragment's
     * type and sends today's total to the Today fragment and the history list to the History
     * fragment.
     */
    fun notifyDataSetChanged(incentiveHistoryList: List<TagIncentive>, todayIncentive: Double) {
        for (fragment in mFragmentList) {
            if (fragment is TodayTagIncentivesFragment) {
                fragment.refreshData(todayIncentive)
            }
            if (fragment is HistoryTagIncentivesFragment) {
                fragment.refreshData(incentiveHistoryList)
            }
        }
    }
}
