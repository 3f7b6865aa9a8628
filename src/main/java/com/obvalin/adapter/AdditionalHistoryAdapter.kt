/*
 * Shows a list of key/value rows and formats each value by its type: type 2 as an amount through
 * the money format, type 1 as a status name, and any other type as the raw text. The context is
 * saved when a view holder is created, and getValue uses it, so rows can only be bound after
 * onCreateViewHolder has run.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.adapter.AdditionalResponseModel.Datum
import com.obvalin.appdata.Constants
import com.obvalin.databinding.LayoutAddtionalInfoBinding
import com.obvalin.utility.Utils

class AdditionalHistoryAdapter: RecyclerView.Adapter<AdditionalHistoryAdapter.ViewHolder> {
    private var context: Context? = null
    /**
     * The list may be null, in which case getItemCount reports zero rows and nothing is bound.
     */
    private val arrayList: ArrayList<Datum>?

    constructor(arrayList: ArrayList<Datum>?) {
        this.arrayList = arrayList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // Saved here for getValue, which needs it to read string resources and the money format.
        context = parent.context
        val itemView = LayoutInflater.from(context)
                .inflate(R.layout.layout_addtional_info, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.additionalInfoBinding!!.tvText.text = arrayList!![position].key
        holder.additionalInfoBinding.tvTextValue.text = getValue(position)
    }

    /**
     * For type 2 the value is parsed with parseDouble, so it must be numeric text such as "1500".
     * For type 1 the value is mapped through getStatusByValue to its status label.
     */
    private fun getValue(position: Int): String {
        val type = arrayList!![position].type
        var value:String? = arrayList[position].value
        if (type != null && type == 2)
            value = context!!.getString(R.string.rupees_value_format, Utils.getMoneyDecimalFormat(context!!).format(java.lang.Double.parseDouble(value)))
        else
            value = if (type != null && type == 1) Constants.StatusType.getStatusByValue(value!!).statusType else value
        return value!!
    }

    override fun getItemCount(): Int {

        // A null list reports no items.
        return arrayList?.size ?: 0
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * This may be null if the view is not a layout_addtional_info row. onBindViewHolder
         * asserts that it is non-null.
         */
        val additionalInfoBinding: LayoutAddtionalInfoBinding? = LayoutAddtionalInfoBinding.bind(itemView)
    }

    companion object {
        private val TAG = AdditionalHistoryAdapter::class.java.simpleName
    }
}
