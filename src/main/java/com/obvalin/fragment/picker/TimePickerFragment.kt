/*
 * Shows a time-picker dialog preset to hour and minute, which start at the current local time when
 * the fragment is constructed, using the Holo dark theme when UiManager reports dark mode and the
 * Holo light theme otherwise.
 */
package com.obvalin.fragment.picker

import android.app.AlertDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.obvalin.dialog.lifecycleActivity
import com.obvalin.utility.UiManager

import java.util.Calendar

class TimePickerFragment : DialogFragment() {

    var listener: TimePickerDialog.OnTimeSetListener? = null
    var hour: Int
    var minute: Int
    var is24Format = false

    /**
     * These values are not saved to the Bundle, so a fragment recreated by the system starts again
     * from the current time.
     */
    init {
        val c: Calendar = Calendar.getInstance()
        hour = c.get(Calendar.HOUR_OF_DAY)
        minute = c.get(Calendar.MINUTE)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return if(UiManager.isDarkModeEnabled()){
            TimePickerDialog(lifecycleActivity, AlertDialog.THEME_HOLO_DARK, listener, hour, minute, is24Format)
        }else{
            TimePickerDialog(lifecycleActivity, AlertDialog.THEME_HOLO_LIGHT, listener, hour, minute, is24Format)
        }
    }
}
