/*
 * This class has no state or behavior of its own and only serves as the namespace of the Listener
 * interface.
 */
package com.obvalin.dialog

import android.os.Bundle

/**
 * Screens that list tasks implement its Listener to be told, on the UI thread, that a task's
 * status changed (for example by a push), so they reload.
 */
class TaskNotificationDialog {

    interface Listener {
        fun onTaskStatusChanged(purpose: Int, backpack: Bundle?)
    }
}
