/*
 * A tab pager whose tab count and titles come from the array it was given; position 0 is the
 * history fragment and every other position is the payment methods fragment.
 */
package com.obvalin.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.obvalin.fragment.PayTmHistoryFragment
import com.obvalin.fragment.PayTmMethodsFragment

/**
 * The payout screen's two tabs, in the order of the titles given: history, then payment method.
 */
class PayTmPayoutAdapter(private val titles: Array<String>, fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    /**
     * A new fragment each time the pager asks. A titles array longer than two would repeat the
     * methods tab.
     */
    override fun getItem(position: Int): Fragment =
        if (position == 0) PayTmHistoryFragment.newInstance() else PayTmMethodsFragment.newInstance()

    override fun getPageTitle(position: Int): CharSequence = titles[position]

    override fun getCount(): Int = titles.size
}
