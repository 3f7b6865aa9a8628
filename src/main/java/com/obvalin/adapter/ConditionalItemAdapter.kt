/*
 * Picks a custom view for each CustomField from its data_type and gives that view's itemView to
 * the RecyclerView as a row. getItemViewType turns the type string into a number, and
 * onCreateViewHolder maps numbers to view classes, with several numbers sharing one class. The
 * backing list can be emptied or replaced, and both redraw every row.
 */
package com.obvalin.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.customview.CustomFieldAudioView
import com.obvalin.customview.CustomFieldCalendarView
import com.obvalin.customview.CustomFieldCheckBox
import com.obvalin.customview.CustomFieldCheckList
import com.obvalin.customview.CustomFieldDocumentView
import com.obvalin.customview.CustomFieldDropDownView
import com.obvalin.customview.CustomFieldImageView
import com.obvalin.customview.CustomFieldVerifyBarcodeView
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField

class ConditionalItemAdapter(
    private val customViewListener: CustomViewListener,
    private var fieldList: ArrayList<CustomField>
) :
    RecyclerView.Adapter<ConditionalItemAdapter.CustomItemHolder>() {

    fun clearAllItems() {
        // Empties the list object given to the constructor in place, so any other holder of that
        // list sees it empty too.
        fieldList.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomItemHolder {
        var view: View? = null
        // Built before the switch, so any number not listed, including -1 for an unknown type,
        // ends up with the barcode view.
        view = CustomFieldVerifyBarcodeView(customViewListener).itemView
        when (viewType) {
            // Number, Text, Telephone, Email, URL, Barcode and BarcodeVerification all share the
            // barcode view.
            0, 1, 6, 7, 8, 17, 20 -> view = CustomFieldVerifyBarcodeView(customViewListener)
                .itemView
            2 -> view = CustomFieldImageView(customViewListener).itemView
            // Every date and date-time variant shares the calendar view.
            3, 9, 10, 11, 14, 15, 16 -> view = CustomFieldCalendarView(customViewListener)
                .itemView
            4 -> view = CustomFieldDropDownView(customViewListener).itemView
            5 -> view = CustomFieldCheckBox(customViewListener).itemView
            // Checklist and Table share the checklist view.
            12, 13 -> view = CustomFieldCheckList(customViewListener).itemView

            18 -> view = CustomFieldAudioView(customViewListener).itemView
            19 -> view = CustomFieldDocumentView(customViewListener).itemView
        }
        return CustomItemHolder(view!!)
    }

    override fun onBindViewHolder(holder: CustomItemHolder, position: Int) {
        val customField = fieldList[holder.adapterPosition]
    }

    override fun getItemViewType(position: Int): Int {
        // Matching is exact and case-sensitive: "date" does not match "Date" and falls through to
        // -1.
        when (fieldList[position].data_type) {
            "Number" -> return 0
            "Text" -> return 1
            "Image" -> return 2
            "Date" -> return 3
            "Dropdown" -> return 4
            "Checkbox" -> return 5
            "Telephone" -> return 6
            "Email" -> return 7
            "URL" -> return 8
            "Date-Future" -> return 9
            "Date-Past" -> return 10
            "Date-Today" -> return 11
            "Checklist" -> return 12
            "Table" -> return 13
            "Date-Time" -> return 14
            "Datetime-Future" -> return 15
            "Datetime-Past" -> return 16
            "Barcode" -> return 17
            "Audio" -> return 18
            "Document" -> return 19
            "BarcodeVerification" -> return 20
        }
        return -1
    }

    override fun getItemCount(): Int {
        return fieldList.size
    }

    /**
     * Holds only the row view; no child views are looked up.
     */
    inner class CustomItemHolder(view: View) : RecyclerView.ViewHolder(view)


    fun updateAdapter(items: ArrayList<CustomField>) {
        /**
         * Empties the old list before taking the new one, so the caller's previous list ends up
         * empty. Passing the same list that is already held keeps its items.
         */
        if (fieldList !== items) fieldList.clear()
        fieldList = items
        notifyDataSetChanged()
    }
}
