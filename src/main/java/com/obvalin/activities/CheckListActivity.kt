/*
 * Shows one custom field's checklist for a task in a RecyclerView and hands the field back to the
 * caller with the checklist re-serialized into it. init reads the CustomField, Task and edit flag
 * from saved state or intent extras. setAdapter parses the list through getChecklist and binds
 * CheckListAdapter. performBackAction writes checkListItems back as JSON and sets the result.
 * Leaving is refused while the adapter reports it is busy.
 */
package com.obvalin.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.adapter.CheckListAdapter
import com.obvalin.model.CustomField
import com.obvalin.model.CustomFieldCheckListItem
import com.obvalin.model.Task
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.truckfix.driver.R

class CheckListActivity : BaseActivity(), View.OnClickListener {
    private var checkListAdapter: CheckListAdapter? = null
    /**
     * Shared by the adapter and performBackAction; stays null if getChecklist throws, because the
     * assignment in setAdapter never happens.
     */
    private var checkListItems: ArrayList<CustomFieldCheckListItem>? = null
    private val TAG = CheckListActivity::class.java.name
    var currentTask: Task? = null
        private set
    var currentTaskCustomField: CustomField? = null
        private set
    private var isEditTask = false
    private val iBack = R.id.llBack
    private lateinit var rvCheckList: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.obvalin.R.layout.activity_check_list)
        init(savedInstanceState)
    }

    override fun onClick(view: View) {
        when (view.id) {
            iBack -> performBackAction()
        }
    }

    private fun init(savedInstanceState: Bundle?) {
        Log.e(TAG, "init")
        // Saved state wins over intent extras, so after recreation the Bundle from
        // onSaveInstanceState is read, not the original launch extras.
        val extras = savedInstanceState ?: intent.extras
        if (extras != null) {
            currentTaskCustomField = extras.getParcelable(CustomField::class.java.name)
            currentTask = extras.getParcelable(Task::class.java.name)
            // isEditTask is read here and written by onSaveInstanceState, so it survives
            // recreation.
            isEditTask = extras.getBoolean("is_edit_task")
        }
        val tvTitle: TextView = findViewById(R.id.tvTitle)
        findViewById<View>(iBack).setOnClickListener(this)

        rvCheckList = findViewById(com.obvalin.R.id.rvCheckList)
        rvCheckList.layoutManager = LinearLayoutManager(this)

        setAdapter()
        // A CustomField must be present in the extras; without one, the !! here throws.
        tvTitle.text = currentTaskCustomField!!.getLabelName(this)
    }

    fun performBackAction() {
        // While getStatus returns true the screen stays open, the user gets a wait snackbar and no
        // result is set.
        if (checkListAdapter != null && checkListAdapter!!.getStatus()) {
            Utils.snackBar(this, getString(com.obvalin.R.string.please_wait_while_updating_data_text), findViewById<View>(com.obvalin.R.id.rlParent), 2)
            return
        }
        // The TypeToken keeps the generic list type so Gson writes each item's fields; the JSON
        // always lands in data, even when the list was parsed from fleet_data.
        val json: String = Gson().toJson(checkListItems, object : TypeToken<ArrayList<CustomFieldCheckListItem?>?>() {}.type)
        currentTaskCustomField!!.data = json
        // return activity result and finish current activity
        val returnIntent = Intent()
        val bundle = Bundle()
        bundle.putParcelable(CustomField::class.java.name, currentTaskCustomField)
        Log.e(TAG, "CustomField Sent: $currentTaskCustomField")
        returnIntent.putExtras(bundle)
        setResult(RESULT_OK, returnIntent)
        Transition.exit(this)
    }

    override fun onBackPressed() {
        performBackAction()
    }

    private fun setAdapter() {
        try {
            // Any exception from parsing, including a missing field, is caught below, so no
            // adapter is bound and a parse-problem snackbar is shown.
            checkListItems = getChecklist(currentTaskCustomField)
            if (checkListItems != null) {
                checkListAdapter = CheckListAdapter(this, checkListItems!!, isEditTask, currentTaskCustomField!!)
                rvCheckList.adapter = checkListAdapter
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Utils.snackBar(this, getString(com.obvalin.R.string.parse_problem), findViewById<View>(com.obvalin.R.id.rlParent), 0)
        }
    }

    /**
     * Worked cases: fleet_data null parses data; fleet_data "" also parses data; fleet_data
     * holding a JSON array parses that array and ignores data.
     */
    private fun getChecklist(customField: CustomField?): ArrayList<CustomFieldCheckListItem> {
        Log.e(TAG, "CustomField: $customField")
        Log.e(TAG, "CustomField Data: " + customField!!.data)
        val parsedData: ArrayList<CustomFieldCheckListItem>

        // fleet data takes precedence over the default data when present
        if (customField.fleet_data == null) {
            parsedData = Gson().fromJson(customField.data, object : TypeToken<ArrayList<CustomFieldCheckListItem?>?>() {}.type)
        } else if (customField.fleet_data.equals("", ignoreCase = true)) {
            parsedData = Gson().fromJson(customField.data, object : TypeToken<ArrayList<CustomFieldCheckListItem?>?>() {}.type)
        } else {
            parsedData = Gson().fromJson(customField.fleet_data, object : TypeToken<ArrayList<CustomFieldCheckListItem?>?>() {}.type)
        }

        return parsedData
    }

    /**
     * checkListItems is not saved itself; after recreation the list is re-parsed from the saved
     * CustomField, whose data changes only in performBackAction.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(Task::class.java.name, currentTask)
        outState.putParcelable(CustomField::class.java.name, currentTaskCustomField)
        outState.putBoolean("is_edit_task", isEditTask)
        super.onSaveInstanceState(outState)
    }
}
