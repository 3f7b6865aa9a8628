/*
 * Shows each row of a table custom field as a RecyclerView item: every non-status cell is drawn by
 * TableField, and the status column decides whether the row shows complete/cancel buttons or a
 * completed/cancelled badge. Clicking complete, cancel or undo writes "1", "2" or "0" into that
 * row's status cell. In edit mode the click only updates the activity's subTasks and re-serializes
 * them into fleet_data, then returns early. Otherwise performSaveAction either stores the change
 * locally through updateDatabase and RealmOperations or sends it to the server. hitCount tracks
 * saves still in progress, which getStatus reports, and the adapter relies on the activity being a
 * TableItemsActivity whose currentTask, currentTaskCustomField and subTasks are set.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.obvalin.R
import com.obvalin.activities.TableItemsActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.TableField
import com.obvalin.database.RealmOperations
import com.obvalin.location.LocationUtils
import com.obvalin.model.BodyList
import com.obvalin.model.subtask.Body
import com.obvalin.model.subtask.Head
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

/**
 * bodyList holds one row per adapter position, and each row is a list of cells indexed in parallel
 * with head, so head[i] describes cell i of every row.
 */
class TableItemsAdapter(activity: Activity, private var bodyList: List<BodyList>, private val head: List<Head>, private var isEditTask: Boolean) : RecyclerView.Adapter<TableItemsAdapter.ViewHolder>() {

    private var context: Context? = null
    /**
     * Set by the init cast below, so constructing the adapter with any other Activity throws a
     * ClassCastException.
     */
    private val activity: TableItemsActivity
    private var event: Constants.ActionEvent? = null
    private val TAG = TableItemsAdapter::class.java.simpleName
    /**
     * Incremented once per performSaveAction and decremented once when that save finishes: on
     * success, inside updateDatabase when caching, or on a non-cached failure.
     */
    private var hitCount: Int = 0
    /**
     * Passed to every TableField render; it stays null until updateAdapter supplies one.
     */
    private var linkedTreeMap:LinkedTreeMap<String,String> ?=null


    init {
        this.activity = activity as TableItemsActivity
    }

    /**
     * The list is swapped in full, but only the given position is rebound; other rows keep their
     * old views until something else rebinds them.
     */
    fun updateAdapter(bodyList: List<BodyList>,linkedTreeMap: LinkedTreeMap<String, String>?, position: Int) {
        this.bodyList = bodyList
        this.linkedTreeMap = linkedTreeMap
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Cached from the first parent so onBindViewHolder can resolve button labels through
        // Restring.
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.layout_table_item, null)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bodies = bodyList[position]
        // In edit mode each cell records the row index it belongs to before it is rendered.
        if (isEditTask) {
            for (i in 0 until bodies.size) {
                bodies[i].position = position
            }
        }
        // Holders are recycled, so fields left over from a previously bound row must be cleared or
        // they would pile up.
        holder.llTableFields.removeAllViews()
        holder.btnComplete.text = Restring.getString(context,R.string.complete)
        holder.btnCancel.text = Restring.getString(context,R.string.cancel)

        // Requires head to have at least bodies.size entries, because head[i] is read for every
        // cell.
        for (i in 0 until bodies.size) {
            // Non-status columns become visible fields; the status column adds no field and only
            // drives the action area.
            if (!Utils.assign(head[i].type).equals("status", ignoreCase = true)) {
                val tableField = TableField(activity).render(bodies[i], head[i], isEditTask,linkedTreeMap)
                holder.llTableFields.addView(tableField)
            } else {
                // Status value: "1" completed, "2" cancelled, anything else still open
                if (isEditTask) {
                    val stat: String = bodies[i].getVal("")
                    if (stat == "1") {
                        holder.linearTaskCompleted.visibility = View.VISIBLE
                        holder.llCompleteCancel.visibility = View.GONE
                        holder.btnAction.setBackgroundResource(R.drawable.table_action_completed_button_background)
                        holder.btnAction.text =   Restring.getString(activity,R.string.completed)
                    } else if (stat == "2") {
                        holder.linearTaskCompleted.visibility = View.VISIBLE
                        holder.llCompleteCancel.visibility = View.GONE
                        holder.btnAction.setBackgroundResource(R.drawable.table_action_button_background)
                        holder.btnAction.text =  Restring.getString(activity,R.string.canceled_text)
                    } else {
                        holder.llCompleteCancel.visibility = View.VISIBLE
                        holder.linearTaskCompleted.visibility = View.GONE
                    }
                } else {
                    // When the task cannot be edited, both action areas are hidden. A completed
                    // task then shows only a badge for status "1" or "2", with the undo control
                    // hidden.
                    if (!activity.currentTask.isEditable(activity.currentTaskCustomField,isEditTask)) {
                        holder.llCompleteCancel.visibility = View.GONE
                        holder.linearTaskCompleted.visibility = View.GONE
                        if (activity.currentTask.isCompleted) {
                            holder.rlUndo.visibility = View.GONE
                            holder.linearTaskCompleted.visibility = View.VISIBLE
                            val status:String = bodies[i].getVal("")
                            if (status == "1") {
                                holder.btnAction.setBackgroundResource(R.drawable.table_action_completed_button_background)
                                holder.btnAction.text =  Restring.getString(activity, R.string.completed)
                            } else if (status == "2") {
                                holder.btnAction.setBackgroundResource(R.drawable.table_action_button_background)
                                holder.btnAction.text =  Restring.getString(activity, R.string.canceled_text)
                            } else {
                                holder.linearTaskCompleted.visibility = View.GONE
                            }
                        }
                    } else {
                        // An editable task outside edit mode follows the same rule as edit mode:
                        // "1" or "2" shows the badge, and anything else shows the complete/cancel
                        // buttons.
                        val stat:String = bodies[i].getVal("")
                        if (stat == "1") {
                            holder.linearTaskCompleted.visibility = View.VISIBLE
                            holder.llCompleteCancel.visibility = View.GONE
                            holder.btnAction.setBackgroundResource(R.drawable.table_action_completed_button_background)
                            holder.btnAction.text =  Restring.getString(activity,R.string.completed)
                        } else if (stat == "2") {
                            holder.linearTaskCompleted.visibility = View.VISIBLE
                            holder.llCompleteCancel.visibility = View.GONE
                            holder.btnAction.setBackgroundResource(R.drawable.table_action_button_background)
                            holder.btnAction.text =   Restring.getString(activity,R.string.canceled_text)
                        } else {
                            holder.llCompleteCancel.visibility = View.VISIBLE
                            holder.linearTaskCompleted.visibility = View.GONE
                        }
                    }
                }
            }
            // This runs for every cell in column order, so an editable cell hides both areas. A
            // status column that comes later can still show them again.
            if (bodies[i].isEditable) {
                holder.llCompleteCancel.visibility = View.GONE
                holder.linearTaskCompleted.visibility = View.GONE
            }
        }

    }

    override fun getItemCount(): Int {
        return bodyList.size
    }

    /**
     * One holder listens to complete, cancel and undo; the clicked view's id picks which status
     * code is written.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val btnComplete = itemView.findViewById<Button>(R.id.btnComplete)
        val btnCancel = itemView.findViewById<Button>(R.id.btnCancel)
        val btnAction = itemView.findViewById<Button>(R.id.btnAction)
        val rlUndo = itemView.findViewById<RelativeLayout>(R.id.rlRevert)
        val llTableFields = itemView.findViewById<LinearLayout>(R.id.llTablesItems)
        val linearTaskCompleted = itemView.findViewById<LinearLayout>(R.id.linearTaskCompleted)
        val llCompleteCancel = itemView.findViewById<LinearLayout>(R.id.llCompleteCancel)


        init {
            btnComplete.setOnClickListener(this)
            btnCancel.setOnClickListener(this)
            rlUndo.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            Log.d(TAG, "onClick " + adapterPosition + " ")
            val statusPosition = adapterPosition
            // The row may have been removed or not yet laid out; without this check the lookups
            // below would index with -1.
            if (statusPosition == RecyclerView.NO_POSITION) return
            val INITIAL = "INITIAL"
            val COMPLETED = "COMPLETED"
            val CANCELLED = "CANCELLED"
            val CANCEL_CODE = "2"
            // The old status is read before anything changes so a failed server save can restore
            // it.
            val status = bodyList[statusPosition][getStatusPosition(bodyList[statusPosition])].getVal("")


            val bundle = Bundle()
            when (v.id) {
                 // For example, clicking complete on row 3 whose status column is 2 sets
                 // bodyList[3][2] to "1" and, outside edit mode, calls performSaveAction(2, 3,
                 // "1", old status).
                 btnComplete.id->{
                     try {
                         bundle.putString("action", COMPLETED)
                         bodyList[statusPosition][getStatusPosition(bodyList[statusPosition])].setVal("1")
                         if (isEditTask) {
                             try {
                                 val subTask = activity.subTasks
                                 // Edit mode changes the same cell in the activity's subTasks and
                                 // stores the JSON in fleet_data without any network call. If that
                                 // throws, execution falls through to performSaveAction.
                                 subTask!!.body[statusPosition][getStatusPosition(bodyList[statusPosition])].setVal("1")
                                 activity.currentTaskCustomField.fleet_data = Gson().toJson(subTask)
                                 notifyDataSetChanged()
                                 return
                             } catch (e: Exception) {
                                 e.printStackTrace()
                             }
                         }
                         // The column index goes first and the row index second, matching
                         // performSaveAction's pos and parentPos.
                         performSaveAction(getStatusPosition(bodyList[statusPosition]), statusPosition, "1", status)
                     } catch (jsonException: Exception) {
                         jsonException.printStackTrace()
                     }
                }
                btnCancel.id->{
                    try {
                        bundle.putString("action", CANCELLED)
                        bodyList[statusPosition][getStatusPosition(bodyList[statusPosition])].setVal(CANCEL_CODE)
                        if (isEditTask) {
                            try {
                                val subTask = activity.subTasks
                                subTask.body[statusPosition][getStatusPosition(bodyList[statusPosition])].setVal(CANCEL_CODE)
                                activity.currentTaskCustomField.fleet_data = Gson().toJson(subTask)
                                notifyDataSetChanged()
                                return
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                        performSaveAction(getStatusPosition(bodyList[statusPosition]), statusPosition, CANCEL_CODE, status)
                    } catch (jsonException: Exception) {
                        jsonException.printStackTrace()
                    }
                }

                rlUndo.id->{
                    try {
                        bundle.putString("action", INITIAL)
                        // "0" falls into the neither-1-nor-2 branch of onBindViewHolder, so the
                        // row shows the complete/cancel buttons again.
                        bodyList[statusPosition][getStatusPosition(bodyList[statusPosition])].setVal("0")
                        if (isEditTask) {
                            try {
                                val subTask = activity.subTasks
                                subTask.body[statusPosition][getStatusPosition(bodyList[statusPosition])].setVal("0")
                                activity.currentTaskCustomField.fleet_data = Gson().toJson(subTask)
                                notifyDataSetChanged()
                                return
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                        performSaveAction(getStatusPosition(bodyList[statusPosition]), statusPosition, "0", status)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }



            }
            // Reached only when the edit-mode branch did not return, so edit-mode clicks are not
            // logged.
            AppManager.getInstance().logFirebaseEvent("custom_field_table_status", bundle)
            notifyDataSetChanged()
        }
    }

    /**
     * pos is the status column and parentPos the row. currentStatus is the value before the click
     * and is restored if the server rejects the change without caching.
     */
    private fun performSaveAction(pos: Int, parentPos: Int, status: String, currentStatus: String) {
        hitCount++
        event = Constants.ActionEvent.UPDATING
        // When the task must be cached, the change is saved to the local copy and recorded as a
        // subtask update in Realm. The server is not contacted here.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            updateDatabase(status, parentPos, pos)
            RealmOperations.updateSubTask(activity, activity.currentTaskCustomField.label, activity.currentTask.job_id, status, "" + parentPos, "" + pos)
            return
        }
        val commonParamsBuilder = CommonParams.Builder()
        // The server gets the field label, the new status as data, the job id, the row and column
        // indexes and the device's current coordinates.
        val params = commonParamsBuilder.add("access_token", Dependencies.getAccessToken(activity)).add("custom_field_label", activity.currentTaskCustomField.label).add("data", status).add("job_id", activity.currentTask.job_id).add("row", parentPos).add("col", pos).add("lat", LocationUtils.getLATITUDE(activity)).add("lng", LocationUtils.getLONGITUDE(activity)).build()
        val call = RestClient.getApiInterface(activity).updateTableFields(params.map)
        call.enqueue(object : ResponseResolver<CommonResponse>(activity, false, true) {
            override fun success(commonResponse: CommonResponse) {
                event = Constants.ActionEvent.SUCCESSFUL
                try {
                    val task = activity.subTasks
                    // After the server accepts the change, the same cell in subTasks is updated so
                    // fleet_data matches what was sent.
                    task!!.body[parentPos][pos].setVal(status)
                    activity.currentTaskCustomField.fleet_data = Gson().toJson(task)
                    Log.e(TAG, "performSaveAction: $task")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                hitCount--
            }

            override fun failure(error: APIError<*>) {
                // The failure's status code decides whether to fall back to the same local save as
                // the caching path.
                if (AppManager.getInstance().isCachingRequiredForTask(activity, error.statusCode)) {
                    // updateDatabase already decrements hitCount for this request
                    updateDatabase(status, parentPos, pos)
                    RealmOperations.updateSubTask(activity, activity.currentTaskCustomField.label, activity.currentTask.job_id, status, "" + parentPos, "" + pos)
                } else {
                    event = Constants.ActionEvent.FAILED
                    // The row reverts to the status it had before the click and all rows are
                    // redrawn, which undoes the optimistic change made in onClick.
                    bodyList[parentPos][pos].setVal(currentStatus)
                    notifyDataSetChanged()
                    hitCount--
                }
            }
        })
    }

    /**
     * Writes the new status into subTasks, serializes them into the current custom field and
     * replaces the matching custom field in currentTask. It then persists the whole task.
     */
    private fun updateDatabase(status: String, parentPos: Int, pos: Int) {
        event = Constants.ActionEvent.SUCCESSFUL
        val field = activity.currentTaskCustomField
        try {
            val task = activity.subTasks
            task!!.body[parentPos][pos].setVal(status)
            field.fleet_data = Gson().toJson(task)
            Log.e(TAG, "performSaveAction: $task")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Decremented here even if the JSON update above threw, so every caller's matching
        // increment is balanced.
        hitCount--
        var i = 0
        // Only the first custom field whose label matches the current one is replaced; if none
        // matches, the task is saved unchanged.
        val size = activity.currentTask.fields.custom_field.size
        while (i < size) {
            val customField = activity.currentTask.fields.custom_field[i]
            if (customField.label == field.label) {
                activity.currentTask.fields.custom_field[i] = field
                Log.e(TAG, "CustomField Changed")
                break
            }
            i++
        }
        RealmOperations.updateRealmDatabase(activity, activity.currentTask)
    }

    /**
     * True while at least one save started by performSaveAction has not finished. Cached saves
     * finish at once, so only server calls keep this true for any length of time.
     */
    fun getStatus(): Boolean {
        return hitCount > 0
    }

    /**
     * Returns the first column up to bodies.size whose head type is "status", ignoring case. If no
     * column matches, it returns 0, so clicks would write into column 0.
     */
    private fun getStatusPosition(bodies: List<Body>): Int {
        for (i in 0 until bodies.size) {
            if (head[i].type.equals("status", ignoreCase = true)) {
                return i
            }
        }
        return 0
    }
}
