/*
 * Lists languages for selection on a settings screen. Each row shows a label chosen by
 * Utils.assign from the language's localName and name. Tapping a row logs an analytics event with
 * that label and passes the label and the language code to the hosting SettingsActivity. The
 * context must be a SettingsActivity, or the cast throws ClassCastException on click.
 */
package com.obvalin.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.SettingsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.model.multilingual.Language
import com.obvalin.utility.Utils

class LanguageAdapter(private val context: Context, private val mArrayList: ArrayList<Language>) : RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {
    /**
     * This refers to the same list as mArrayList, not a copy. The rows and the count come from it
     * while the click handler reads mArrayList, and the two agree only because they are one
     * instance.
     */
    private val mFilteredList: ArrayList<Language> = mArrayList

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvLanguage: TextView = view.findViewById(R.id.tvLanguage)
        val llLanguageRow: LinearLayout = view.findViewById(R.id.layout_language_row)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.language_row, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val mLanguage = Utils.assign(mFilteredList[position].localName,
                mFilteredList[position].name)
        viewHolder.tvLanguage.text = mLanguage

        // The listener reads adapterPosition when the click happens, so it follows the row even if
        // positions shift after binding. The logged value and the name passed on are both taken
        // from the TextView's current text.
        viewHolder.llLanguageRow.setOnClickListener {
            val language: Language = mArrayList[viewHolder.adapterPosition]
            val params = Bundle()
            params.putString("language_selected", "" + viewHolder.tvLanguage.text)
            AppManager.getInstance().logFirebaseEvent("setting_select_language_selected", params)
            (context as SettingsActivity).onLanguageSelected(viewHolder.tvLanguage.text.toString(), language.code)
        }
    }

    override fun getItemCount(): Int {
        return mFilteredList.size
    }

    /**
     * The click path calls onLanguageSelected directly on the SettingsActivity cast, not through
     * this interface type.
     */
    interface LanguageSelected {
        fun onLanguageSelected(languageName: String?, languageCode: String?)
    }
}
