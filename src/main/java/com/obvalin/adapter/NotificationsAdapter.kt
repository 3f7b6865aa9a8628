/*
 * Lists task notifications in a RecyclerView, one row per AppNotification in the given list. Each
 * row shows time and task type, optional job id, a status word, and the customer name with
 * address. onBindViewHolder builds this text through several branches, taking strings from
 * Restring with the activity as context. Delivery and pick-up notifications also get a date and
 * type label, while others show only the time.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.NotificationsActivity
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.model.AppNotification
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

class NotificationsAdapter(private val activity: NotificationsActivity,
                           private val appNotificationList: ArrayList<AppNotification>) : RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {
    private val TAG = javaClass.simpleName
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val vi = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = vi.inflate(R.layout.layout_new_notification_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val appNotification = appNotificationList[position]
        // For delivery or pick-up, only the part of the date text before the first comma is kept.
        // For example, "12 Jan, Mon" shows as "12 Jan". The task type's label is then added.
        if (appNotification.job_type == Constants.TaskType.DELIVERY || appNotification.job_type == Constants.TaskType.PICK_UP) {
            val dateAndDay = Utils.assign(appNotification.getDate(activity)).split(",").toTypedArray()
            val date = dateAndDay[0]
            viewHolder.tvTaskTimeAndType.text = appNotification.getTime(activity) + ", " + date + " - " + Restring.getString(activity, appNotification.job_type.resourceId)
        } else {
            viewHolder.tvTaskTimeAndType.text = appNotification.getTime(activity)
        }
        // The job id goes on a new line under the time, and only when it is positive.
        if (appNotification.job_id > 0) {
            viewHolder.tvTaskTimeAndType.append("\n" + appNotification.job_id)
        }
        // Flag 4 shows the deleted text and any other flag the updated text. Both use the same
        // status color.
        if (appNotification.flag == 4) {
            viewHolder.tvTaskStatus.text = Restring.getString(activity, R.string.deleted)
        } else {
            viewHolder.tvTaskStatus.text = Restring.getString(activity, R.string.updated_text)
        }
        viewHolder.tvTaskStatus.setTextColor(ContextCompat.getColor(activity, R.color.status_assigned))
        Log.e(TAG, "Address of notification :: " + appNotification.address)
        val customerName = appNotification.cust_name
        // An empty customer name drops the name and its comma. In both branches the regex removes
        // newline characters, so the address stays on one line.
        if (customerName.length == 0) {
            viewHolder.tvTaskAddress.text = appNotification.address.replace("\\n".toRegex(), "")
        } else {
            viewHolder.tvTaskAddress.text = customerName + ", " + appNotification.address.replace("\\n".toRegex(), "")
        }
    }

    override fun getItemCount(): Int {
        return appNotificationList.size
    }

    /**
     * Views are found once when the row is inflated and reused on each bind.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTaskTimeAndType: TextView = itemView.findViewById(com.truckfix.driver.R.id.tvTimeAndType)
        val tvTaskAddress: TextView = itemView.findViewById(com.truckfix.driver.R.id.tvAddress)
        val tvTaskStatus: TextView = itemView.findViewById(R.id.tvTaskStatus)
    }
}
