/*
 * Shows stored notifications newest first in a pull-to-refresh list, with a confirm-then-clear-all
 * control and a close control that finishes with a slide-down transition. Each load reads the
 * adapter property, whose getter fetches every notification from the lazily created database
 * helper, refills the shared list in reverse and builds a fresh adapter over it. Pull-to-refresh,
 * clearing and task-status changes all run the same reload, then recompute the empty-state message
 * and clear label from the list size. The list is also saved with the instance state; on
 * recreation it is restored before initData, whose adapter load then refills it from the database.
 */
package com.obvalin

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obvalin.adapter.NotificationsAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.database.NotificationOperations
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.model.AppNotification
import com.obvalin.structure.BaseActivity

import java.util.ArrayList

class NotificationsActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, TaskNotificationDialog.Listener {
    private lateinit var tvMessage: TextView
    private lateinit var tvClearNotifications: TextView
    private lateinit var srlRefreshNotification: SwipeRefreshLayout
    private lateinit var rvNotificationsList: RecyclerView
    /**
     * Ids are kept as fields so onClick compares the clicked view's id against the same values
     * used to find and wire these views.
     */
    private val iClearNotifications = R.id.tvClearNotifications
    private val iClose = R.id.llCloseMenu

    /**
     * Bundle key for the saved list; the !! in onCreate assumes any restored bundle contains it.
     */
    private val APP_NOTIFICATIONS_LIST = "app_notifications_list"

    /**
     * Stays null until notificationsDatabase first creates it, then that one helper is reused.
     */
    private var operations: NotificationOperations? = null
    /**
     * The adapter getter clears and refills this same instance, so each adapter it returns is
     * backed by this list, and setMessage reads its size.
     */
    private var appNotificationsList: ArrayList<AppNotification> = ArrayList()
    private var appManagerInstance: AppManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        savedInstanceState?.let {
            // getParcelableArrayList gives null when the key is absent, and the !! then throws.
            appNotificationsList = it.getParcelableArrayList<AppNotification>(APP_NOTIFICATIONS_LIST)!!
        }
        initData()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList(APP_NOTIFICATIONS_LIST, appNotificationsList)
        super.onSaveInstanceState(outState)
    }

    private fun initData() {
        appManagerInstance = appManager
        srlRefreshNotification = findViewById<SwipeRefreshLayout>(R.id.srlRefreshNotification)
        tvClearNotifications = findViewById<TextView>(iClearNotifications)
        tvClearNotifications.setOnClickListener(this)
        tvMessage = findViewById<TextView>(R.id.tvMessage)
        rvNotificationsList = findViewById<RecyclerView>(R.id.rvNotificationsList)
        rvNotificationsList.layoutManager = LinearLayoutManager(this)
        // Reading adapter runs its getter, which queries the database and fills
        // appNotificationsList; setMessage below depends on that having happened first.
        rvNotificationsList.adapter = adapter
        srlRefreshNotification.setOnRefreshListener(this)
        findViewById<LinearLayout>(iClose).setOnClickListener(this)
        setMessage()
        setStrings()
    }

    private fun setStrings() {
        tvClearNotifications.text = Restring.getString(this, R.string.clear_all_text)
        findViewById<TextView>(R.id.tvNotificationText).text = Restring.getString(this, R.string.notifications_text)
    }

    // Newest notifications first
    private val adapter: RecyclerView.Adapter<*>
        get() {
            // Every read of this property queries the database and rebuilds the list, walking
            // indices from last to first: stored [a, b, c] gives i = 2, 1, 0 and the list [c, b,
            // a]. With no rows i starts at -1, the loop is skipped and the list stays empty.
            val appNotifications = notificationsDatabase.allNotifications
            appNotificationsList.clear()
            var i = appNotifications.size - 1
            if (i >= 0) {
                do {
                    appNotificationsList.add(appNotifications[i])
                    i--
                } while (i >= 0)
            }
            // A new adapter is built on each read rather than notifying the previous one.
            return NotificationsAdapter(this, appNotificationsList)
        }

    private val notificationsDatabase: NotificationOperations
        get() {
            if (operations == null)
                operations = NotificationOperations(this)
            // operations was set just above if it was null, so this cast cannot fail.
            return operations as NotificationOperations
        }


    private fun askUserToClearAllNotifications() {
        OptionsDialog.Builder(this)
            .message(R.string.clear_all_notifications_text)
            .positiveButton(R.string.clear_text)
            .negativeButton(R.string.cancel_text)
            .listener(object : OptionsDialog.Listener {
                override fun performPositiveAction(dialogId: Int, bundle: Bundle?) {
                    // After deleting, onRefresh reloads an empty list, so setMessage shows the
                    // no-notifications text and blanks the clear label.
                    notificationsDatabase.deleteAllNotifications()
                    onRefresh()
                }

                override fun performNegativeAction(dialogId: Int, bundle: Bundle?) {}
            })
            .build()
            .show()
    }

    private fun setMessage() {
        // The two labels are exclusive: an empty list shows the no-notifications text and blanks
        // the clear label; a non-empty list blanks the message and shows the clear-all text.
        tvMessage.text = if (appNotificationsList.isEmpty()) Restring.getString(this, R.string.no_notifications_for_now) else Restring.getString(this, R.string.empty)
        tvClearNotifications.text = if (!appNotificationsList.isEmpty()) Restring.getString(this, R.string.clear_all_text) else Restring.getString(this, R.string.empty)
    }

    override fun onRefresh() {
        refreshNotificationsData()
    }

    private fun refreshNotificationsData() {
        appNotificationsList.clear()
        // Assigning adapter rebuilds the list from the database through the getter.
        rvNotificationsList.adapter = adapter
        // Stops the spinner even when the reload came from clearing or a task-status change rather
        // than a swipe.
        srlRefreshNotification.isRefreshing = false
        setMessage()
    }

    override fun onBackPressed() {
        performBackAction()
    }

    private fun performBackAction() {
        // Reports RESULT_OK to the caller; the transition override follows finish so the exit uses
        // the slide-down animation.
        setResult(RESULT_OK)
        finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down)
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == iClearNotifications)
            askUserToClearAllNotifications()
        else if (id == iClose)
            performBackAction()
    }

    /**
     * Reloads from the database so a status changed in the task dialog shows in the list.
     */
    override fun onTaskStatusChanged(dialogId: Int, bundle: Bundle?) {
        refreshNotificationsData()
    }
}
