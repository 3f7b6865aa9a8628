package com.obvalin.utility.placeapi

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.utility.placeapi.model.Predictions

/**
 * The places found for the search text, one a row (name over address); a tap hands the place to
 * the listener.
 */
class PlaceSearchAdapter(private val onItemListener: OnItemListener,
                         private var predictionList: ArrayList<Predictions>?) :
        RecyclerView.Adapter<PlaceSearchAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_place_search, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val prediction = predictionList!![position]
        holder.tvPlaceName.text = prediction.name
        holder.tvPlaceName.visibility = if (prediction.name.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.tvPlaceAddress.text = prediction.address
        holder.itemView.setOnClickListener { onItemListener.onAddressSelected(prediction) }
    }

    override fun getItemCount(): Int = predictionList?.size ?: 0

    fun refreshAdapterDataSet(predictionList: ArrayList<Predictions>?) {
        this.predictionList = predictionList
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvPlaceName: TextView = itemView.findViewById(R.id.tvPlaceName)
        val tvPlaceAddress: TextView = itemView.findViewById(R.id.tvPlaceAddress)
    }

    interface OnItemListener {
        fun onAddressSelected(prediction: Predictions)
    }
}
