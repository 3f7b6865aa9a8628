/*
 * Shows an agent's progress through a plan of bulk task targets, plus an optional per-task
 * incentive that starts after a given task count. onCreateView inflates the layout and keeps
 * references to its views. Then refreshData, called with an IncentiveData, fills those views. It
 * works out how many targets have been reached, and the gap and reward for the next one. It then
 * rebuilds the StepsView from parallel arrays of target counts and rewards. refreshData
 * dereferences the view fields with !!, so it must only run after onCreateView has returned.
 */
package com.obvalin.fragment.incentive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.dialog.lifecycleActivity
import com.obvalin.model.incentive.IncentiveData
import com.obvalin.utility.customseekbar.StepsView

class IncentiveFragment : Fragment() {
    private var mStepsView: StepsView? = null
    private var nextGoalLL: LinearLayout? = null
    private var planLL: LinearLayout? = null
    private var noPlanLL: LinearLayout? = null
    private var afterLL: LinearLayout? = null
    private var afterTV: TextView? = null
    private var afterIncentiveTV: TextView? = null
    private var nextTasks: TextView? = null
    private var nextIncentive: TextView? = null
    private var totalCompletedTasks: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View = inflater.inflate(R.layout.fragment_incentive, container, false)
        mStepsView = v.findViewById(R.id.stepsView)
        nextGoalLL = v.findViewById(R.id.nextGoalLL)
        planLL = v.findViewById(R.id.planLL)
        noPlanLL = v.findViewById(R.id.noPlanLL)
        afterLL = v.findViewById(R.id.afterLL)
        afterTV = v.findViewById(R.id.afterTV)
        afterIncentiveTV = v.findViewById(R.id.afterIncentiveTV)
        nextTasks = v.findViewById(R.id.nextTasks)
        nextIncentive = v.findViewById(R.id.nextIncentive)
        totalCompletedTasks = v.findViewById(R.id.totalCompletedTasks)
        return v
    }


    /**
     * The plan views are filled only when planInfo exists and has at least one bulk target;
     * otherwise only noPlanLL is made visible. The context!! calls also require the fragment to be
     * attached.
     */
    fun refreshData(incentiveData: IncentiveData) {
        if (incentiveData.planInfo != null && incentiveData.planInfo.bulkTaskTarget.size > 0) {
            planLL!!.visibility = View.VISIBLE
            val completedTasks: Int = incentiveData.completedTasks
            // labelsArray and footerArray are parallel. Slot i holds the task count and the reward
            // of target i, and StepsView receives both in that order.
            val labelsArray = Array(incentiveData.planInfo.bulkTaskTarget.size) { "0" }
            val footerArray = Array(incentiveData.planInfo.bulkTaskTarget.size) { "0" }
            incentiveData.planInfo.bulkTaskTarget.forEachIndexed { index, bulkTaskTarget ->
                labelsArray[index] = bulkTaskTarget.targetTask
                footerArray[index] = bulkTaskTarget.incentive
            }

            // Number of targets already reached, i.e. the index of the next target
            var completedIndex = 0

            // completedIndex ends as one past the last target whose count is at most
            // completedTasks. For targets 10, 20, 30 and 15 completed, only 10 qualifies, so it is
            // 1. With 0 completed the loop is skipped and it stays 0.
            if (completedTasks > 0) {
                for (i in labelsArray.indices) {
                    // Target counts are parsed with toInt(), so a count that is not numeric throws
                    // NumberFormatException here.
                    if (labelsArray[i].toString().toInt() <= completedTasks) {
                        completedIndex = i + 1
                    }
                }
            }

            // The count of the final bulk target; reaching it means no next goal remains.
            val lastTask =
                incentiveData.planInfo.bulkTaskTarget[incentiveData.planInfo.bulkTaskTarget.size - 1].targetTask.toInt()

            nextGoalLL!!.visibility = if (completedTasks >= lastTask) View.GONE else View.VISIBLE
            // For targets 10, 20, 30 and 15 completed, the next goal shows 20 - 15 = 5 tasks for
            // footerArray[1]. With 30 completed, completedIndex is 3, past the last slot, and this
            // guard skips the array lookup.
            if (completedTasks < lastTask) {
                val task: String = (labelsArray[completedIndex].toString()
                    .toInt() - completedTasks).toString()
                val incentive = footerArray[completedIndex]
                nextTasks!!.text = task
                nextIncentive!!.text = incentiveData.currency + incentive
            }
            // Clears whatever an earlier refreshData call drew into the StepsView before it is set
            // up and drawn again.
            mStepsView!!.removeAllViews()
            mStepsView!!.init()
                .setCompletedPosition(completedIndex)
                .setLabels_2(labelsArray)
                .setFooters(footerArray)
                .setCurrency(incentiveData.currency)
                .setBarColorIndicator_2(context!!.resources.getColor(R.color.bar_top_value_color))
                .setProgressColorIndicator_2(context!!.resources.getColor(R.color.status_bar_color))
                .setLabelColorIndicator_2(context!!.resources.getColor(R.color.black))
                .drawView()
            totalCompletedTasks!!.text = " $completedTasks"

            // The per-task row appears only when pertaskTarget exists and its incentive is above
            // zero. It shows the starting task count and the currency, amount and per-task label.
            if (incentiveData.planInfo.pertaskTarget != null && incentiveData.planInfo.pertaskTarget.incentive > 0) {
                afterLL!!.visibility = View.VISIBLE
                afterTV!!.text =
                    Restring.getString(lifecycleActivity, R.string.after) + " " + incentiveData.planInfo.pertaskTarget.startFromTask
                afterIncentiveTV!!.text =
                    incentiveData.currency + incentiveData.planInfo.pertaskTarget.incentive + "/" + Restring.getString(
                        lifecycleActivity,
                        R.string.task_incentive
                    )
            } else
                afterLL!!.visibility = View.GONE

        } else
            noPlanLL!!.visibility = View.VISIBLE
    }
}
