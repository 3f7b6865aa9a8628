/*
 * Inflates the today-incentive layout; refreshData then writes the localized label followed by the
 * amount as a whole number into its text view.
 */
package com.obvalin.fragment.tagbasedincentives

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.obvalin.R

class TodayTagIncentivesFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_today_tag_incentives, container, false)
    }

    /**
     * Throws NullPointerException if the view is not created yet; the amount is truncated, so 45.7
     * shows as 45.
     */
    fun refreshData(todayIncentive: Double) {
        (view?.findViewById<AppCompatTextView>(R.id.tvtodayIncentives))!!.text = resources.getString(R.string.today_s_incentive) + " " + todayIncentive.toInt()
    }
}
