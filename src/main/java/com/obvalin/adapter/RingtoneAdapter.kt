/*
 * Lists the device's ringtones after one tone bundled with the app, marks the row whose saved name
 * matches, and saves a new choice when a row or its radio button is used. The name and URI lists
 * are filled together by getRingtoneList during construction and stay index-aligned, so one
 * position picks both label and URI. Saving goes through setRingtone, which resets notification
 * state held in MyFirebaseMessagingService before storing through AppManager. The context must be
 * a SettingsActivity, since both tap paths cast it to that class.
 */
package com.obvalin.adapter

import android.content.Context
import android.media.RingtoneManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.SettingsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.fcm.MyFirebaseMessagingService
import com.obvalin.utility.Log

class RingtoneAdapter(private val context: Context) : RecyclerView.Adapter<RingtoneAdapter.ViewHolder>() {
    private var ringtoneManager: RingtoneManager? = null
    private var selectedRadioButton: AppCompatRadioButton? = null
    /**
     * Parallel to ringtoneNameList: index 0 is the bundled tone's resource URI and each later
     * index is a cursor row's URI.
     */
    private val ringtoneUriList = ArrayList<String>()
    private val ringtoneNameList = ArrayList<String>()
    /**
     * Built while fields initialize, so the two lists above must be declared first or
     * getRingtoneList would touch them before they exist.
     */
    private val mArrayList: ArrayList<String> = getRingtoneList()
    private val mFilteredList: ArrayList<String>
    private val appManager: AppManager

    init {

        // Shares the same list rather than copying it, so both names refer to ringtoneNameList.
        mFilteredList = mArrayList
        appManager = AppManager.getInstance()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RingtoneAdapter.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.ringtone_row, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RingtoneAdapter.ViewHolder, position: Int) {
        viewHolder.tvRingtone.text = mFilteredList[position]
        // Selection is matched by the saved name, not the URI; every row whose title equals that
        // name is drawn as selected.
        if (appManager.getNotificationToneName(context) == mFilteredList[position]) {
            viewHolder.imgRightArrow.setImageResource(R.drawable.ic_right_traingle_blue)
            // The listener is detached before checking the button so that a recycled holder's old
            // listener does not save a ringtone during binding.
            viewHolder.playRingtoneRB.setOnCheckedChangeListener(null)
            viewHolder.playRingtoneRB.isChecked = true
            selectedRadioButton = viewHolder.playRingtoneRB
        } else {
            viewHolder.imgRightArrow.setImageResource(R.drawable.ic_right_triangle_black)
            // Any listener still attached acts only on true, so unchecking here saves nothing.
            viewHolder.playRingtoneRB.isChecked = false
        }
        viewHolder.rlRingtone.tag = viewHolder
        viewHolder.rlRingtone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val holder = view!!.tag as RingtoneAdapter.ViewHolder
                setRingtone(position)
                (context as SettingsActivity).closeNotificationSoundChooser(holder.tvRingtone.text.toString())
            }
        })
        viewHolder.playRingtoneRB.tag = viewHolder
        viewHolder.playRingtoneRB.setOnCheckedChangeListener { compoundButton, checked ->
            if (checked) {
                val holder = compoundButton!!.tag as ViewHolder
                // Only one button stays checked: the earlier one is cleared, and its own listener
                // ignores the resulting false event.
                val previousSelectedRadioButton = selectedRadioButton
                if (previousSelectedRadioButton != null) {
                    previousSelectedRadioButton.setChecked(false)
                }
                selectedRadioButton = holder.playRingtoneRB

                setRingtone(position)
                (context as SettingsActivity).ringtone(holder.tvRingtone.text.toString(), ringtoneUriList[position],context)
            }
        }
    }

    private fun setRingtone(position: Int) {
        // Any exception or NoClassDefFoundError, here or in the nested block, is printed and
        // swallowed, so callers get no sign of failure.
        try {
            MyFirebaseMessagingService.clearNotification(context)
            try {
                if (MyFirebaseMessagingService.notificationChannel != null) {
                    MyFirebaseMessagingService.notificationChannel = null
                }
                if (MyFirebaseMessagingService.notificationManager != null) {
                    MyFirebaseMessagingService.notificationManager = null
                }
            } catch (error: NoClassDefFoundError) {
                error.printStackTrace()
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            // The position indexes both parallel lists, so the stored URI and name belong to the
            // same row.
            appManager.setNotificationTone(context, ringtoneUriList[position])
            appManager.setNotificationToneName(context, ringtoneNameList[position])
        } catch (error: NoClassDefFoundError) {
            error.printStackTrace()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return mFilteredList.size
    }

    private fun getRingtoneList(): ArrayList<String> {
        // Later calls return the cached names; with no cursor the list stays empty and the adapter
        // shows no rows.
        if (ringtoneNameList.size > 0) return ringtoneNameList
        ringtoneManager = RingtoneManager(context)
        ringtoneManager?.setType(RingtoneManager.TYPE_RINGTONE)
        val cursor = ringtoneManager?.cursor
        if (cursor == null) return ringtoneNameList
        ringtoneUriList.clear()
        ringtoneNameList.clear()
        val ringtoneName = Restring.getString(context, R.string.default_text)

        // The first entry is the tone bundled with the app
        ringtoneNameList.add(ringtoneName)
        ringtoneUriList.add("android.resource://${context.packageName}/${R.raw.nineties}")
        while (cursor.moveToNext()) {
            val notificationTitle: String = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)
            Log.e("getRingtoneList: ", notificationTitle)
            // Uses the cursor's current row position so that the URI lines up with the title read
            // just above.
            val notificationUri = "" + ringtoneManager?.getRingtoneUri(cursor.position)
            Log.e("getRingtoneUriList: ", notificationUri)
            ringtoneNameList.add(notificationTitle)
            ringtoneUriList.add(notificationUri)
        }
        return ringtoneNameList
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvRingtone: TextView = view.findViewById(R.id.tvRingtone)
        val rlRingtone: RelativeLayout = view.findViewById(R.id.rlRingtone)
        val imgRightArrow: ImageView = view.findViewById(R.id.imgRightArrow)
        val playRingtoneRB: AppCompatRadioButton = view.findViewById(R.id.playRingtoneRB)

    }

    interface RingtoneSelected {
        fun closeNotificationSoundChooser(ringtoneName: String?)
    }
}
