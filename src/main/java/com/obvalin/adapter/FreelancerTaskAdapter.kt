/*
 * Binds a list of freelancer task offers to RecyclerView rows in one of three layouts: pickup
 * only, delivery only, or a combined pickup-and-delivery card. getItemViewType picks the layout
 * from each task's flags. onCreateViewHolder inflates that layout and stores the parent's context.
 * onBindViewHolder then fills the row through setTaskData, the key-value builders and
 * setButtonText. Accept and decline taps go to OnJobStatusChangedListener with the row's task and
 * position. updateList replaces the whole backing list and redraws every row.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants.TaskStatus
import com.obvalin.appdata.Constants.TaskType
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.listener.OnJobStatusChangedListener
import com.obvalin.location.LocationUtils
import com.obvalin.metering.utils.MapUtils
import com.obvalin.model.FreeLancerTaskModel.FreelancerTask
import com.obvalin.model.NewTask
import com.obvalin.utility.Utils
import java.text.DecimalFormat
import java.text.NumberFormat

class FreelancerTaskAdapter(private val onJobStatusChangedListener: OnJobStatusChangedListener,
                            private val activity: Activity,
                            private var allFreelancerTaskList: ArrayList<FreelancerTask>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder; the three values must stay distinct.
     */
    private val singlePickUp = 0
    private val singleDelivery = 1
    private val bothPickupAndDelivery = 2
    /**
     * Set from the parent on every onCreateViewHolder call. Because RecyclerView always creates a
     * holder before binding it, the bind helpers can rely on this being initialised.
     */
    private lateinit var context: Context
    /**
     * Shared scratch builder, reassigned for each key-value line, so it holds only the most recent
     * label.
     */
    private lateinit var spannableString: SpannableStringBuilder

    /**
     * Each view type gets its own layout and holder class. Any unknown type falls through to the
     * combined pickup-and-delivery card.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        return when (viewType) {
            singlePickUp -> SinglePickUp(LayoutInflater.from(parent.context).inflate(R.layout.layout_pickup_task_item, parent, false))
            singleDelivery -> SingleDelivery(LayoutInflater.from(parent.context).inflate(R.layout.layout_delivery_task_item, parent, false))
            else -> BothPickUpAndDelivery(LayoutInflater.from(parent.context).inflate(R.layout.layout_freelancer_task_item, parent, false))
        }
    }

    /**
     * Each branch reads element 0 of pickups and/or deliveries and casts it to NewTask. The row's
     * FreelancerTask must therefore have a non-empty list for every side its view type shows.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val itemViewType = viewHolder.itemViewType
        if (itemViewType == singlePickUp) {
            val task = allFreelancerTaskList[position].pickups[0] as NewTask
            if (viewHolder is SinglePickUp) {
                setTaskData(task,
                        viewHolder.tvPickUpTimeAndType,
                        viewHolder.tvPickUpAddress,
                        viewHolder.tvPickUpTaskDistance,
                        viewHolder.tvPickupCount
                )
            }
            // The key-value lines for the pickup side are rebuilt from scratch on each bind, so
            // recycled rows do not keep lines from an earlier task.
            setPickUpKeyValue(allFreelancerTaskList[position], viewHolder)

            setButtonText(viewHolder, task)

            // The listeners capture the bind-time position. updateList calls notifyDataSetChanged,
            // which rebinds every row and so refreshes the captured positions.
            viewHolder.itemView.findViewById<LinearLayout>(R.id.llAcceptPickUp).setOnClickListener { apiChangeJobStatus(task, position) }
            viewHolder.itemView.findViewById<LinearLayout>(R.id.llDeclinePickUp).setOnClickListener { apiDeclineJob(task, position) }
        } else if (itemViewType == singleDelivery) {
            val task = allFreelancerTaskList[position].deliveries[0] as NewTask
            if (viewHolder is SingleDelivery) {
                setTaskData(task,
                        viewHolder.tvDeliveryTimeAndType,
                        viewHolder.tvDeliveryAddress,
                        viewHolder.tvDeliveryTaskDistance,
                        viewHolder.tvDeliveryCount
                )
            }
            // The holder is cast here without a check, so a delivery-only view type must always
            // come with a SingleDelivery holder, which onCreateViewHolder guarantees.
            setDeliveryKeyValue(allFreelancerTaskList[position], viewHolder as SingleDelivery)

            setButtonText(viewHolder, task)

            viewHolder.itemView.findViewById<LinearLayout>(R.id.llAcceptDelivery).setOnClickListener { apiChangeJobStatus(task, position) }
            viewHolder.itemView.findViewById<LinearLayout>(R.id.llDeclineDelivery).setOnClickListener { apiDeclineJob(task, position) }
        } else if (itemViewType == bothPickupAndDelivery) {
            // The combined card fills both halves from the first pickup and the first delivery.
            val task = allFreelancerTaskList[position].pickups[0] as NewTask
            val task1 = allFreelancerTaskList[position].deliveries[0] as NewTask
            if (viewHolder is BothPickUpAndDelivery) {
                setTaskData(task,
                        viewHolder.tvPickUpTimeAndType,
                        viewHolder.tvPickUpAddress,
                        viewHolder.tvPickUpTaskDistance,
                        viewHolder.tvPickupCount
                )
                setTaskData(task1,
                        viewHolder.tvDeliveryTimeAndType,
                        viewHolder.tvDeliveryAddress,
                        viewHolder.tvDeliveryTaskDistance,
                        viewHolder.tvDeliveryCount
                )
            }
            setPickUpKeyValue(allFreelancerTaskList[position], viewHolder)

            setDeliveryKeyValue(allFreelancerTaskList[position], viewHolder)

            // On the combined card, the button text and both callbacks use only the pickup task.
            // The delivery task is used only for display.
            setButtonText(viewHolder, task)

            viewHolder.itemView.findViewById<LinearLayout>(R.id.llAcceptPickAndDel).setOnClickListener { apiChangeJobStatus(task, position) }
            viewHolder.itemView.findViewById<LinearLayout>(R.id.llDeclinePickAndDel).setOnClickListener { apiDeclineJob(task, position) }
        }
    }

    /**
     * Replaces the list reference rather than copying its contents, then asks RecyclerView to
     * rebind all rows.
     */
    fun updateList(allFreelancerTaskList: ArrayList<FreelancerTask>) {
        this.allFreelancerTaskList = allFreelancerTaskList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return allFreelancerTaskList.size
    }

    /**
     * isPickUpOnly is checked first, so a task with both flags set is shown as pickup only. A task
     * with neither flag gets the combined card.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            allFreelancerTaskList[position].isPickUpOnly -> {
                singlePickUp
            }
            allFreelancerTaskList[position].isDeliveryOnly -> {
                singleDelivery
            }
            else -> {
                bothPickupAndDelivery
            }
        }
    }

    /**
     * accept_button is parsed as an integer and drives both buttons. For example, 1 gives the
     * ACCEPTED label with a visible decline button, while 0 or 2 hide the decline button. A null
     * or non-numeric value throws; the exception is printed and the labels and visibility are left
     * as they were.
     */
    private fun setButtonText(viewHolder: RecyclerView.ViewHolder, task: NewTask?) {
        try {
            val i = task!!.accept_button!!.toInt()
            when (viewHolder) {
                is SinglePickUp -> {
                    viewHolder.tvAccept.text = getPositiveButtonText(i)
                    viewHolder.tvDecline.text = Restring.getString(activity, R.string.decline_text)
                    if (i != 1) {
                        viewHolder.llDecline.visibility = View.GONE
                    } else {
                        viewHolder.llDecline.visibility = View.VISIBLE
                    }
                }
                is SingleDelivery -> {
                    viewHolder.tvAccept.text = getPositiveButtonText(i)
                    viewHolder.tvDecline.text = Restring.getString(activity, R.string.decline_text)
                    if (i != 1) {
                        viewHolder.llDecline.visibility = View.GONE
                    } else {
                        viewHolder.llDecline.visibility = View.VISIBLE
                    }
                }
                is BothPickUpAndDelivery -> {
                    viewHolder.tvAccept.text = getPositiveButtonText(i)
                    viewHolder.tvDecline.text = Restring.getString(activity, R.string.decline_text)
                    if (i != 1) {
                        viewHolder.llDecline.visibility = View.GONE
                    } else {
                        viewHolder.llDecline.visibility = View.VISIBLE
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clears the pickup key-value container, then adds one TextView per key/value pair taken from
     * the first pickup's m string.
     */
    private fun setPickUpKeyValue(freelancerTask: FreelancerTask, viewHolder: RecyclerView.ViewHolder) {
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(0, -Utils.dpToPx(context, 20f), 0, 0)
        val paramsBullet = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        paramsBullet.setMargins(0, Utils.dpToPx(context, 9f), 0, 0)
        val singlePickUp = viewHolder is SinglePickUp
        if (singlePickUp) {
            (viewHolder as SinglePickUp).llKeyValuePickup.removeAllViews()
        } else if (viewHolder is BothPickUpAndDelivery) {
            viewHolder.llKeyValuePickup.removeAllViews()
        }
        val m = (freelancerTask.pickups[0] as NewTask).m
        if (Utils.hasData(m)) {
            // custom fields come as "key|value|key|value..."
            val split = m.split(Regex("\\|")).dropLastWhile { it.isEmpty() }.toTypedArray()
            // An odd count, such as "a|b|c", means a key has no value, and the whole block is
            // skipped with nothing shown.
            if (split.size % 2 == 0) {
                var i = 0
                while (i < split.size) {
                    val tv = TextView(context)
                    // The special key "t_d" is shown with the localised description label. Any
                    // other key is shown as it stands.
                    spannableString = if (split[i] == "t_d") {
                        SpannableStringBuilder(context.getString(R.string.description) + ": ")
                    } else {
                        SpannableStringBuilder(split[i] + ": ")
                    }
                    val boldSpan = StyleSpan(Typeface.BOLD)
                    // The span stops one character short, so it bolds the key and colon but not
                    // the trailing space. For "Size: " (length 6), it covers indices 0 to 5, which
                    // is "Size:".
                    spannableString.setSpan(boldSpan, 0, spannableString.length - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    tv.text = spannableString
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tv.setTextAppearance(R.style.CustomTextAppearance_Bold)
                    }
                    // The value is appended after the bold label, and the text size and colour are
                    // then applied to the whole line.
                    tv.append(split[i + 1])
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    tv.setTextColor(activity.resources.getColor(R.color.text_color))
                    if (singlePickUp) {
                        (viewHolder as SinglePickUp).llKeyValuePickup.addView(tv)
                    } else when (viewHolder) {
                        is SingleDelivery -> {
                            viewHolder.llKeyValueDelivery.addView(tv)
                        }
                        is BothPickUpAndDelivery -> {
                            viewHolder.llKeyValuePickup.addView(tv)
                        }
                    }
                    i += 2
                }
            }
        }
    }

    /**
     * Mirror of setPickUpKeyValue for the first delivery's m string, filling llKeyValueDelivery on
     * delivery-only and combined holders.
     */
    private fun setDeliveryKeyValue(freelancerTask: FreelancerTask, viewHolder: RecyclerView.ViewHolder) {
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(0, -Utils.dpToPx(context, 20f), 0, 0)
        val paramsBullet = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        paramsBullet.setMargins(0, Utils.dpToPx(context, 9f), 0, 0)
        val singleDelivery = viewHolder is SingleDelivery
        if (singleDelivery) {
            (viewHolder as SingleDelivery).llKeyValueDelivery.removeAllViews()
        } else if (viewHolder is BothPickUpAndDelivery) {
            viewHolder.llKeyValueDelivery.removeAllViews()
        }
        val m = (freelancerTask.deliveries[0] as NewTask).m
        if (Utils.hasData(m)) {
            // custom fields come as "key|value|key|value..."
            val split = m.split(Regex("\\|")).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Same even-count rule as on the pickup side: a key without its value suppresses every
            // line for this delivery.
            if (split.size % 2 == 0) {
                var i = 0
                while (i < split.size) {

                    val tv = TextView(context)
                    spannableString = if (split[i] == "t_d") {
                        SpannableStringBuilder(context.getString(R.string.description) + ": ")
                    } else {
                        SpannableStringBuilder(split[i] + ": ")
                    }
                    val boldSpan = StyleSpan(Typeface.BOLD)
                    spannableString.setSpan(boldSpan, 0, spannableString.length - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    tv.text = spannableString

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        tv.setTextAppearance(R.style.CustomTextAppearance_Bold)
                    }
                    tv.setTextColor(activity.resources.getColor(R.color.text_color))
                    tv.append(split[i + 1])
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    if (singleDelivery) {
                        (viewHolder as SingleDelivery).llKeyValueDelivery.addView(tv)
                    } else if (viewHolder is BothPickUpAndDelivery) {
                        viewHolder.llKeyValueDelivery.addView(tv)
                    }
                    i += 2
                }
            }
        }
    }

    /**
     * Fills one side of a card (time/type, address, distance and extra-job count) into whichever
     * holder's views are passed in. The pickup and delivery halves share this code.
     */
    private fun setTaskData(currentJob: NewTask, tvTimeAndType: TextView, tvAddress: TextView, tvDistance: TextView, tvCount: TextView) {
        /* time and type of task set */
        if (currentJob.isTaxiTask) {
            // Taxi tasks show only the type text. Pickup and delivery tasks show "time - type",
            // and all other types show the time alone.
            tvTimeAndType.text = currentJob.getTaskTypeText(activity)
        } else {
            if (currentJob.taskType == TaskType.DELIVERY || currentJob.taskType == TaskType.PICK_UP) {
                tvTimeAndType.text = currentJob.getTimeAndDateOfTask(activity) + " - " + currentJob.getTaskTypeText(activity)
            } else {
                tvTimeAndType.text = currentJob.getTimeAndDateOfTask(activity)
            }
        }
        /* set Address and customer Name */
        if (currentJob.customerName.isNotEmpty()) {
            // The regex "\n" matches newline characters, so multi-line addresses are joined onto
            // one line. The customer name, when present, is put in front and followed by a comma.
            tvAddress.text = currentJob.customerName + ", " + currentJob.jobAddress.replace("\\n".toRegex(), "")
        } else {
            tvAddress.text = currentJob.jobAddress.replace("\\n".toRegex(), "")
        }
        if (isShowDistance(currentJob.taskType)) {
            tvDistance.visibility = View.VISIBLE
            // calculateDistance returns an empty string on any failure. In that case the distance
            // view is hidden instead of showing blank text.
            val distance = calculateDistance(currentJob)
            if (distance.isEmpty()) {
                tvDistance.visibility = View.GONE
            } else {
                tvDistance.visibility = View.VISIBLE
            }
            tvDistance.text = distance
        } else {
            tvDistance.visibility = View.GONE
        }
        // For appointment and mobile-workforce tasks, the count view's visibility is not touched
        // at all.
        if (currentJob.taskType != TaskType.APPOINTMENT && currentJob.taskType != TaskType.MOBILE_WORKFORCE) {
            if (currentJob.job_count > 1) {
                tvCount.visibility = View.VISIBLE
                val moreString: String = if (currentJob.taskType == TaskType.PICK_UP) {
                    Restring.getString(activity, R.string.more_pickup)
                } else {
                    Restring.getString(activity, R.string.more_delivery)
                }
                // The label counts the other jobs, not this one. For example, job_count 3 gives "2
                // " followed by the pickup or delivery suffix.
                tvCount.text = "${currentJob.job_count - 1} $moreString"
            } else {
                tvCount.visibility = View.GONE
            }
        }
    }

    /**
     * Measures from the device's last known location to the task, in miles or kilometres according
     * to fleetInfo. The result is scaled by distancefactor and formatted to two decimals in the
     * app's locale.
     */
    private fun calculateDistance(task: NewTask): String {
        try {
            val total_distance_text = if (AppManager.getInstance().fleetInfo!!.isDistanceIn == "MILE") {
                MapUtils.distanceInMiles(LocationUtils.getLastLatLng(activity), task.getLatLng())
            } else {
                MapUtils.distanceInKM(LocationUtils.getLastLatLng(activity), task.getLatLng())
            }

            // For example, 3.456 km with distancefactor 1.0 formats as "3.46", or "3,46" in a
            // locale that uses a decimal comma, followed by the km label.
            val currentDistance = total_distance_text * AppManager.getInstance().fleetInfo!!.distancefactor
            val df = NumberFormat.getNumberInstance(Dependencies.getLocale(activity)) as DecimalFormat
            df.applyPattern("0.00")

            return "${df.format(currentDistance)} ${if (AppManager.getInstance().fleetInfo!!.isDistanceIn == "MILE") {
                Restring.getString(activity, R.string.miles_away)
            } else {
                Restring.getString(activity, R.string.km_away)
            }}"
        } catch (e: Exception) {
            // Any failure here, such as missing fleetInfo, is logged through AppManager under the
            // event name "double_distance_parse_exception" with the message. The method then
            // returns "" so the caller hides the distance.
            val bundle = Bundle()
            bundle.putString("exception_message", e.message)
            AppManager.getInstance().logFirebaseEvent("double_distance_parse_exception", bundle)
            e.printStackTrace()
            return ""
        }
    }

    /**
     * Accept and decline share one listener method, told apart only by the boolean flag: true
     * here, false in apiDeclineJob.
     */
    private fun apiChangeJobStatus(task: NewTask, position: Int) {
        onJobStatusChangedListener.changeJobStatus(true, task, position)
    }

    private fun apiDeclineJob(task: NewTask, position: Int) {
        onJobStatusChangedListener.changeJobStatus(false, task, position)
    }

    /**
     * Maps the accept_button code to a status label: 0 gives ACKNOWLEDGED, 1 gives ACCEPTED, 2
     * gives OK, and any other value falls back to ACKNOWLEDGED.
     */
    private fun getPositiveButtonText(value: Int): String {
        return when (value) {
            0 -> TaskStatus.ACKNOWLEDGED.getActive(context)
            1 -> TaskStatus.ACCEPTED.getActive(context)
            2 -> TaskStatus.OK.getActive(context)
            else -> TaskStatus.ACKNOWLEDGED.getActive(context)
        }
    }

    /**
     * Distance is shown only for pickup and delivery tasks. setTaskData hides it for every other
     * type.
     */
    private fun isShowDistance(taskType: TaskType): Boolean {
        return taskType == TaskType.PICK_UP || taskType == TaskType.DELIVERY
    }

    /**
     * Holds the views of the pickup-only layout, looked up once when the holder is created.
     */
    inner class SinglePickUp(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvPickupCount: TextView = itemView.findViewById(R.id.tvCountPickUp)
        var llKeyValuePickup: LinearLayout = itemView.findViewById(R.id.llKeyValuePickup)
        var tvPickUpAddress: TextView = itemView.findViewById(R.id.tvPickUpAddress)
        var tvPickUpTimeAndType: TextView = itemView.findViewById(R.id.tvPickUpTimeAndType)
        var tvPickUpTaskDistance: TextView = itemView.findViewById(R.id.tvPickUpTaskDistance)
        var tvDecline: TextView = itemView.findViewById(R.id.tvDeclineLabel)
        var tvAccept: TextView = itemView.findViewById(R.id.tvAcceptPickup)
        var llDecline: LinearLayout = itemView.findViewById(com.truckfix.driver.R.id.llDeclinePickUp)
    }

    /**
     * Holds the views of the delivery-only layout. Its key-value container is llKeyValueD.
     */
    inner class SingleDelivery(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvDeliveryTimeAndType: TextView = itemView.findViewById(R.id.tvDTimeAndType)
        var tvDeliveryTaskDistance: TextView = itemView.findViewById(R.id.tvDTaskDistance)
        var tvDecline: TextView = itemView.findViewById(R.id.tvDeclineLabelDelivery)
        var tvAccept: TextView = itemView.findViewById(R.id.tvAcceptDelivery)
        var tvDeliveryAddress: TextView = itemView.findViewById(R.id.tvDAddress)
        var llDecline: LinearLayout = itemView.findViewById(com.truckfix.driver.R.id.llDeclineDelivery)
        var llKeyValueDelivery: LinearLayout = itemView.findViewById(R.id.llKeyValueD)
        var tvDeliveryCount: TextView = itemView.findViewById(R.id.tvDeliveryCountDelivery)
    }

    /**
     * Holds both halves of the combined card, each with its own address, time, distance, count and
     * key-value views, plus one shared pair of accept and decline buttons.
     */
    inner class BothPickUpAndDelivery(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvPickupCount: TextView = itemView.findViewById(R.id.tvCountPickUpPickAndDel)
        var llKeyValuePickup: LinearLayout = itemView.findViewById(R.id.llKeyValuePickupPickAndDel)
        var tvPickUpAddress: TextView = itemView.findViewById(R.id.tvPickUpAddressPickAndDel)
        var tvPickUpTimeAndType: TextView = itemView.findViewById(R.id.tvPickUpTimeAndTypePickAndDel)
        var tvPickUpTaskDistance: TextView = itemView.findViewById(R.id.tvPickUpTaskDistancePickAndDel)
        var tvDeliveryTimeAndType: TextView = itemView.findViewById(R.id.tvDTimeAndTypeDeliveryPickAndDel)
        var tvDeliveryTaskDistance: TextView = itemView.findViewById(R.id.tvTaskDistancePickAndDel)
        var tvDecline: TextView = itemView.findViewById(R.id.tvDeclineLabelPickAndDel)
        var tvAccept: TextView = itemView.findViewById(R.id.tvAcceptPickAndDel)
        var tvDeliveryAddress: TextView = itemView.findViewById(R.id.tvDeliveryAddressPickAndDel)
        var llDecline: LinearLayout = itemView.findViewById(com.truckfix.driver.R.id.llDeclinePickAndDel)
        var llKeyValueDelivery: LinearLayout = itemView.findViewById(R.id.llKeyValuePickAndDel)
        var tvDeliveryCount: TextView = itemView.findViewById(R.id.tvDCountPickAndDel)


    }
}
