/*
 * Shows meal-earning records in a RecyclerView, one row per AgentMealData entry in the list passed
 * in. Each row is inflated from layout_meal_earning, and its three text views are looked up once
 * in ViewHolder. onBindViewHolder then fills them from the entry at that position. The adapter
 * holds the caller's list itself, so outside changes to it need a matching notify call.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.model.earnings.AgentMealData
import com.obvalin.utility.DateUtils

class MealEarningAdapter(
        private val context: Activity,
        private val mealEarningList: ArrayList<AgentMealData>) : RecyclerView.Adapter<MealEarningAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val vi = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = vi.inflate(R.layout.layout_meal_earning, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        val agentMealData = mealEarningList[position]
        // The stored date is reformatted by DateUtils to the day plus abbreviated month pattern,
        // using the activity as context.
        viewHolder.dateTV.text = DateUtils.getInstance().parseDateAs(agentMealData.date, "dd MMM", context)
        // The labels here are fixed English text, not string resources.
        viewHolder.numberOfMealsTV.text = "Number of Meals: " + agentMealData.mealsEaten
        viewHolder.earningTV.text = "Amount: " + agentMealData.amount

    }

    override fun getItemCount(): Int {
        return mealEarningList.size
    }

    /**
     * Caches the row's views so findViewById runs once per inflated row, not on every bind.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateTV:TextView
        val numberOfMealsTV:TextView
        val earningTV:TextView

        init {
            dateTV = itemView.findViewById(R.id.dateTV)
            numberOfMealsTV = itemView.findViewById(R.id.numberOfMealsTV)
            earningTV = itemView.findViewById(R.id.earningTV)


        }
    }
}
