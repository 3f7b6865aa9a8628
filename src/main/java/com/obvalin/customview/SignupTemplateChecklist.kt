/*
 * Shows a collapsible checklist for a CustomField that holds its items as JSON. render sets the
 * label, attaches this object as the field's listener and parses the items. The parsed list is
 * written back to fleet_data as JSON and handed, with the field, to
 * SignupTemplateChecklistAdapter. Tapping the header slides the list open or shut and turns the
 * arrow icon half a turn. The animations are created in init before the click listener is set, so
 * the first tap always finds them loaded.
 */
package com.obvalin.customview

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.adapter.SignupTemplateChecklistAdapter
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.model.CustomField
import com.obvalin.model.CustomFieldCheckListItem
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

/**
 * Class create views dynamically.
 */
class SignupTemplateChecklist(private val activity: VerificationActivity) : View.OnClickListener, CustomField.Listener {

    /**
     * Set by render. setAdapter and its helpers dereference it with !!, so they depend on render
     * running first.
     */
    private var customField: CustomField? = null
    private val view: View = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        .inflate(R.layout.layout_signup_template_checklist, null)

    /**
     * This is the same list instance passed to the adapter, and performSaveAction serializes it
     * into fleet_data.
     */
    private var checkListItems: ArrayList<CustomFieldCheckListItem>? = null


    private val rlCheckList: RelativeLayout =
        view.findViewById(R.id.rlCheckList)
    private val ivCheckList: ImageView =
        view.findViewById(R.id.ivChecklist)
    private val tvCustomFieldLabel: TextView =
        view.findViewById(R.id.tvCustomFieldLabel)
    private val rvCheckList: RecyclerView =
        view.findViewById(R.id.rvCheckList)

    private var animationUp: Animation? = null
    private var animationDown: Animation? = null
    private var rotateAnimation: RotateAnimation? = null

    /**
     * The order matters: the animations must exist before a tap can call startAnimation with them.
     */
    init {
        setAnimations()
        Utils.setOnClickListener(this, rlCheckList)
    }

    /**
     * this method will set the view up and down animation
     */
    private fun setAnimations() {
        animationUp = AnimationUtils.loadAnimation(activity, R.anim.slide_up)
        animationDown = AnimationUtils.loadAnimation(activity, R.anim.slide_down)
        // Only the collapse animation has an end action. The list is hidden after sliding up, so
        // it stays visible for the whole slide.
        animationUp!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                rvCheckList.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        // Turns the arrow 0 to 180 degrees around its own centre (0.5, 0.5 of its size) in 250 ms.
        rotateAnimation = RotateAnimation(
            0f,
            180f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        rotateAnimation!!.duration = 250
        rotateAnimation!!.interpolator = LinearInterpolator()
        rotateAnimation!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            // A RotateAnimation alone does not change the view's rotation property, so this flips
            // that property between 0 and 180. That keeps the arrow pointing the new way after
            // each tap.
            override fun onAnimationEnd(animation: Animation) {
                if (ivCheckList.rotation == 180f) {
                    ivCheckList.rotation = 0f
                } else {
                    ivCheckList.rotation = 180f
                }
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
    }

    override fun render(instance: CustomField): View {
        this.customField = instance
        // Registers this object as the field's listener. The getStatus, getView and reflect
        // callbacks below answer it.
        this.customField!!.setListener(this)
        val builder = SpannableStringBuilder()
        builder.append(this.customField!!.getLabelName(activity))
        if (this.customField!!.isMandatory) {
            val pos = builder.length
            builder.append("*")
            builder.setSpan(ForegroundColorSpan(Color.RED), pos, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tvCustomFieldLabel.text = builder
        // The list is laid out vertically and rebuilt on each render.
        rvCheckList.layoutManager = LinearLayoutManager(activity)
        setAdapter()
        return view
    }

    override fun getItemView(): View {
        return view
    }

    private fun setAdapter() {
        try {
            // Any parse failure, or a null customField, lands in the catch block below and shows a
            // parse_problem snackbar instead of a list.
            checkListItems = getChecklist(customField)
            if (checkListItems != null) {
                // Writing the parsed items back means fleet_data is non-empty afterwards, so later
                // calls to getChecklist read fleet_data, not data.
                performSaveAction()
                val checkListAdapter =
                    SignupTemplateChecklistAdapter(activity, checkListItems!!, customField!!)
                rvCheckList.adapter = checkListAdapter
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Utils.snackBar(activity as Activity, Restring.getString(activity, R.string.parse_problem), rlCheckList, 0)
        }
    }

    private fun performSaveAction() {
        val gson = Gson()
        // The explicit TypeToken serializes the list as an ArrayList of CustomFieldCheckListItem,
        // the same type that getChecklist parses back.
        val json = gson.toJson(checkListItems, object : TypeToken<ArrayList<CustomFieldCheckListItem>?>() {}.type)
        customField!!.fleet_data = json
    }

    private fun getChecklist(customField: CustomField?): ArrayList<CustomFieldCheckListItem> {
        Log.e("ContentValues", "CustomField: $customField")
        Log.e("ContentValues", "CustomField Data: " + customField!!.data)
        val gson = Gson()

        // fleet_data wins when it is non-null and non-empty. When it is null or "", the items come
        // from data instead.
        if (customField.fleet_data == null) {
            return gson.fromJson(customField.data, object : TypeToken<ArrayList<CustomFieldCheckListItem>?>() {}.type)
        } else if (customField.fleet_data.equals("")) {
            return gson.fromJson(customField.data, object : TypeToken<ArrayList<CustomFieldCheckListItem>?>() {}.type)
        } else {
            return gson.fromJson(customField.fleet_data, object : TypeToken<ArrayList<CustomFieldCheckListItem>?>() {}.type)
        }
    }

    override fun getStatus(): Constants.ActionEvent? {
        // No action event is reported for checklists.
        return null
    }

    override fun getView(): Any {
        // Returns this object, not the inflated row; getItemView returns the row.
        return this
    }

    override fun reflect(customField: CustomField) {
    }

    override fun onClick(view: View) {
        if (view.id == R.id.rlCheckList) {
            // The tap is dropped whenever Utils.isClickable() returns false.
            if (!Utils.isClickable()) {
                return
            }
            // A shown list slides up and is hidden by the animation's end action.
            if (rvCheckList.isShown) {
                rvCheckList.startAnimation(animationUp)
            } else {
                // The list is made visible before sliding down; otherwise the animation would run
                // on a GONE view.
                rvCheckList.visibility = View.VISIBLE
                rvCheckList.startAnimation(animationDown)
            }
            // The arrow turns on every accepted tap, both opening and closing.
            ivCheckList.startAnimation(rotateAnimation)
        }
    }
}
