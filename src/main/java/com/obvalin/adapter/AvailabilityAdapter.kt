/*
 * Shows one row per availability entry, each with up to four status dots colored by the entry's
 * nested per-slot statuses. The view holder records each dot's layout background when created, and
 * binding restores those before applying new colors. Tapping a row asks the host
 * ScheduleActivity's access check and, if allowed, opens EditScheduleActivity for the matching
 * day. Calling updateList replaces the backing list and redraws every row.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.activities.EditScheduleActivity
import com.obvalin.activities.ScheduleActivity
import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.model.availability.AvailabilityCustomData
import com.obvalin.model.availability.AvailabilityData
import com.obvalin.model.availability.Day
import com.obvalin.utility.Transition
import java.io.Serializable

class AvailabilityAdapter(private val activity: Activity, private var availabilityList: ArrayList<AvailabilityCustomData>) : RecyclerView.Adapter<AvailabilityAdapter.ViewHolder>() {

    /**
     * Inflation passes the parent for layout params but does not attach, since RecyclerView
     * attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvailabilityAdapter.ViewHolder {
        return ViewHolder(
            (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    ).inflate(R.layout.availability_item, parent, false).apply {
                // A 600-pixel minimum width, which the layout's fixed 60 dp cell width overrides.
                this.minimumWidth = 600
            }
        )
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        val availabilityCustomData = availabilityList[i]
        val day : List<AvailabilityCustomData> = availabilityCustomData.availabilityCustomDatas
        var view: View? = null
        val dots = listOf(viewHolder.vStatus, viewHolder.vStatus2, viewHolder.vStatus3, viewHolder.vStatus4)
        // Recycled holders keep the colors of the row they showed before, so each dot first gets
        // back the background captured when the holder was created.
        for (d in dots.indices) dots[d].background = viewHolder.statusBackgrounds[d]
        if(day.isNotEmpty()) {
            for (x in day.indices) {
                // Entry index x selects dot x.
                when (x) {
                    0 -> view = viewHolder.vStatus
                    1 -> view = viewHolder.vStatus2
                    2 -> view = viewHolder.vStatus3
                    3 -> view = viewHolder.vStatus4
                }
                val availableStatus = Constants.AvailableStatus.getStatusByCode(day[x].availableStatus)
                // Codes that map to none of the three statuses leave that dot's
                // background from the layout.
                when (availableStatus) {
                    Constants.AvailableStatus.AVAILABLE -> view!!.setBackgroundResource(R.drawable.available_oval)
                    Constants.AvailableStatus.UNAVAILABLE -> view!!.setBackgroundResource(R.drawable.unavailable_oval)
                    Constants.AvailableStatus.BUSY -> view!!.setBackgroundResource(R.drawable.busy_oval)
                    else -> {}
                }
            }
        }
        viewHolder.llParent.setOnClickListener {
            // The casts mean the adapter only works inside ScheduleActivity, whose
            // availabilityData must be set; the edit screen opens only when AccessControl allows
            // an update for that schedule's isEdit flag.
            if (AccessControl.isUpdateSchedule(activity as Context, (activity as ScheduleActivity).availabilityData!!.isEdit)) {
                AppManager.getInstance().logFirebaseEvent("sched_date_selected")
                val bundle = Bundle()
                // Positions past the schedule length wrap back onto the day list
                val position = if (i >= (activity as ScheduleActivity).NO_OF_DAYS)
                    i % (activity as ScheduleActivity).NO_OF_DAYS
                else
                    i
                // The chosen Day travels in the bundle keyed by the Day class name, with 528 as
                // the request code.
                bundle.putSerializable(Day::class.java.name, (activity as ScheduleActivity).availabilityData!!.days[position] as Serializable)
                Transition.transitForResult(activity, EditScheduleActivity::class.java, 528, bundle)
            }
        }
    }

    override fun getItemCount(): Int {
        return availabilityList.size
    }

    /**
     * Swaps the list reference rather than copying it, and redraws all rows instead of diffing.
     */
    fun updateList(availabilityList: ArrayList<AvailabilityCustomData>) {
        this.availabilityList = availabilityList
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val llParent: RelativeLayout
        var vStatus: View
        var vStatus2: View
        var vStatus3: View
        var vStatus4: View

        init {
            this.llParent = itemView.findViewById(R.id.llParent)
            this.vStatus = itemView.findViewById(com.truckfix.driver.R.id.vStatus)
            this.vStatus2 = itemView.findViewById(R.id.vStatus2)
            this.vStatus3 = itemView.findViewById(R.id.vStatus3)
            this.vStatus4 = itemView.findViewById(R.id.vStatus4)
        }

        /**
         * Kotlin runs initializers in declaration order, so this runs after init has found the
         * four views; it keeps each dot's original background for the reset in onBindViewHolder.
         */
        val statusBackgrounds = listOf(vStatus, vStatus2, vStatus3, vStatus4).map { it.background }
    }

}
