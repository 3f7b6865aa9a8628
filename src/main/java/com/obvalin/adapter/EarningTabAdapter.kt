/*
 * Builds the pages of a fragment pager for the earnings screen, adding a task, hourly and meal
 * earnings tab for each flag that is enabled. The tabs keep that fixed order, and the fragment
 * list and title list stay index-aligned. The owning activity pushes fresh data or a refresh
 * request through this adapter, which forwards it to each page by its fragment type.
 */
package com.obvalin.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.obvalin.R
import com.obvalin.activities.EarningsActivity
import com.obvalin.appdata.Restring
import com.obvalin.fragment.earning.HourlyEarningFragment
import com.obvalin.fragment.earning.MealEarningFragment
import com.obvalin.fragment.earning.TaskEarningFragment
import com.obvalin.model.earnings.AgentMealData
import com.obvalin.model.earnings.HourlyEarningData
import com.obvalin.model.earnings.WeekTask

import java.util.ArrayList

/**
 * The FragmentManager is forced non-null, so passing null throws at construction.
 */
class EarningTabAdapter(private val activity: EarningsActivity, fm: FragmentManager?,
                        isAgentHourlyEarningAddonEnabled: Boolean, isTaskEarningsEnable: Boolean, isMealEarningEnabled: Boolean) :
        FragmentStatePagerAdapter(fm!!) {
    private val mFragmentList = ArrayList<Fragment>()
    private val mFragmentTitleList = ArrayList<String>()


    init {
        // Tracks the next insertion slot. It starts at -1 so the first enabled tab goes to index
        // 0.
        var index = -1

        // With all three enabled the tabs are added at fixed indices 0, 1 and 2, which gives the
        // same result as the incremental branch below.
        if (isTaskEarningsEnable && isAgentHourlyEarningAddonEnabled && isMealEarningEnabled) {

            mFragmentList.add(0, TaskEarningFragment())
            mFragmentTitleList.add(Restring.getString(activity, R.string.task_earning))

            mFragmentList.add(1, HourlyEarningFragment())
            mFragmentTitleList.add(Restring.getString(activity, R.string.hourly_earning))

            mFragmentList.add(2, MealEarningFragment())
            mFragmentTitleList.add(Restring.getString(activity, R.string.meals))

        } else {
            // Each enabled flag advances index by one, so disabled tabs leave no gaps. For
            // example, with task and meal enabled but hourly disabled, task goes to 0 and meals to
            // 1.
            if (isTaskEarningsEnable) {
                index += 1
                mFragmentList.add(index, TaskEarningFragment())
                mFragmentTitleList.add(Restring.getString(activity, R.string.task_earning))

            }

            if (isAgentHourlyEarningAddonEnabled) {
                index += 1
                mFragmentList.add(index, HourlyEarningFragment())
                mFragmentTitleList.add(Restring.getString(activity, R.string.hourly_earning))
            }

            if (isMealEarningEnabled) {
                index += 1
                mFragmentList.add(index, MealEarningFragment())
                mFragmentTitleList.add(Restring.getString(activity, R.string.meals))
            }
        }
    }


    /**
     * Returns the instance built in init rather than a new one, so the data calls below reach the
     * fragments that were created here.
     */
    override fun getItem(position: Int): Fragment = mFragmentList[position]

    override fun getPageTitle(position: Int): CharSequence = mFragmentTitleList[position]

    override fun getCount(): Int = mFragmentList.size

    /**
     * Each page receives only the list for its own type. The task page also gets the activity's
     * current hourly add-on flag at the time of this call.
     */
    fun notifyDataSetChanged(weekTaskList: ArrayList<WeekTask>, hourlyEarningData: ArrayList<HourlyEarningData>, mealEarningData: ArrayList<AgentMealData>) {

        for (fragment in mFragmentList) {
            if (fragment is TaskEarningFragment) {
                fragment.notifyData(weekTaskList = weekTaskList, isAgentHourlyEarningAddonEnabled = activity.isAgentHourlyEarningAddonEnabled)
            }
            if (fragment is HourlyEarningFragment) {
                fragment.notifyData(hourlyEarningList = hourlyEarningData)
            }
            if (fragment is MealEarningFragment) {
                fragment.notifyData(mealEarningList = mealEarningData)
            }
        }
    }

    /**
     * Asks every page present in the list to reload; pages whose flags were off at construction
     * are simply absent.
     */
    fun refreshData() {
        for (fragment in mFragmentList) {
            if (fragment is TaskEarningFragment) {
                fragment.refreshData()
            }
            if (fragment is HourlyEarningFragment) {
                fragment.refreshData()
            }
            if (fragment is MealEarningFragment) {
                fragment.refreshData()
            }
        }

    }

}
