/*
 * Shows a grid of time slots for one day, each coloured by its availability status, and lets a tap
 * toggle a slot between its plain and selected states. The saved day is loaded from Prefs under
 * "current_day_slots" and serves as the baseline. After each toggle, the adapter compares the
 * displayed slots with that baseline and tells EditScheduleActivity whether to show its reset and
 * save controls.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.activities.EditScheduleActivity
import com.obvalin.appdata.Constants.AvailableStatus
import com.obvalin.model.availability.Day
import com.obvalin.model.availability.Slot
import com.obvalin.utility.Prefs

import java.util.ArrayList

/**
 * Works to display the list on the availability screen for a particular day
 */
class EditAvailabilityAdapter(private val activity: EditScheduleActivity, val slots: ArrayList<Slot>) :
        RecyclerView.Adapter<EditAvailabilityAdapter.ViewHolder>() {

    /**
     * Read once at construction and forced non-null, so constructing the adapter throws if no day
     * has been stored under that key.
     */
    private var day: Day = Prefs.with(activity).getObject("current_day_slots", Day::class.java)!!

    /**
     * Replaces the contents of the shared slots list in place and redraws the grid.
     */
    fun reset(actualSlots: ArrayList<Slot>) {
        slots.clear()
        slots.addAll(actualSlots)
        notifyDataSetChanged()
    }

    /**
     * Replaces the slots like reset but does not notify, so the grid keeps its old drawing until
     * something else triggers a redraw.
     */
    fun resetOnError(actualSlots: ArrayList<Slot>) {
        slots.clear()
        slots.addAll(actualSlots)
    }

    /**
     * Reloads the baseline day after it is stored again, so later comparisons run against the new
     * saved state.
     */
    fun updateDay() {
        day = Prefs.with(activity).getObject("current_day_slots", Day::class.java)!!
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rlChild: RelativeLayout = itemView.findViewById(R.id.rlChild)
        val imgLock: ImageView = itemView.findViewById(R.id.imgLock)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
            (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                    .inflate(R.layout.edit_availability_item, parent, false))


    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val slot = slots[position]

        // The background and the lock image come from the same status lookup, so both always
        // reflect the slot's current code.
        viewHolder.rlChild.setBackgroundResource(AvailableStatus.getStatusByCode(slot.availableStatus).background)
        viewHolder.imgLock.setBackgroundResource(AvailableStatus.getStatusByCode(slot.availableStatus).centreImageBackground)

        // Each tap flips the slot between a status and its selected form, in both directions. Any
        // other status ignores the tap.
        viewHolder.rlChild.setOnClickListener {
            when (AvailableStatus.getStatusByCode(slot.availableStatus)) {
                AvailableStatus.AVAILABLE -> {
                    slot.availableStatus = AvailableStatus.AVAILABLE_SELECTED.status
                    notifyDataSetChanged()
                    compare()
                }

                AvailableStatus.UNAVAILABLE -> {
                    slot.availableStatus = AvailableStatus.UNAVAILABLE_SELECTED.status
                    notifyDataSetChanged()
                    compare()
                }
                AvailableStatus.AVAILABLE_SELECTED -> {
                    slot.availableStatus = AvailableStatus.AVAILABLE.status
                    notifyDataSetChanged()
                    compare()
                }

                AvailableStatus.UNAVAILABLE_SELECTED -> {
                    slot.availableStatus = AvailableStatus.UNAVAILABLE.status
                    notifyDataSetChanged()
                    compare()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Walks the baseline's indices and reads the same index in slots, so slots must be at least as
     * long as day.slots. An empty baseline leaves isSame true, and the controls are hidden.
     */
    private fun compare() {
        var isSame = true
        for (i in 0..(day.slots.size.minus(1))) {
            if (day.slots[i].availableStatus != slots[i].availableStatus) {
                isSame = false
                break
            }
        }
        // The reset and save controls are shown only when at least one slot differs from the saved
        // day.
        activity.setResetSaveVisibility(!isSame)
    }

    override fun getItemCount(): Int = slots.size
}
