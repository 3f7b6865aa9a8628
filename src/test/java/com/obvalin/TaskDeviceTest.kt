/*
 * Shared steps for the task tests on top of DeviceTest. They find a task's tile on Home, tap it
 * after a pause, and close screens the way the system does, handing each finishing screen's result
 * to the one beneath it.
 */
package com.obvalin

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The device of the task tests: a task's tile on Home, results handed back, and the task as the server holds it. */
abstract class TaskDeviceTest : DeviceTest() {
    protected fun tile(home: HomeActivity, text: String): View {
        // Only children the RecyclerView has laid out are searched, so the wait is for the text to
        // appear among them.
        waitFor("the tile $text") { texts(home.findViewById(R.id.rvTasks)).any { text in it } }
        val rv = home.findViewById<RecyclerView>(R.id.rvTasks)
        // Returns the first laid-out row whose texts contain [text]; when several rows match, the
        // topmost wins.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { v -> texts(v).any { text in it } }
    }

    /** Taps a task's tile, a second after the last tap, as an agent would. */
    protected fun tapTile(home: HomeActivity, text: String) {
        // Idling the main looper one second first lets delayed work before the tap run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tile(home, text).findViewById<View>(R.id.rlTask).performClick()
    }

    /** [action] closes [a]: its result goes to the screen below, and so on down while those close too, as the system hands them. */
    protected fun closes(a: Activity, action: () -> Unit) {
        // The stack is captured before [action], so the closing screen's position is known even
        // after it leaves.
        val order = stack.map { it.get() }
        action()
        waitFor("${a.javaClass.simpleName} to close") { a.isFinishing || a.isDestroyed }
        var i = order.indexOf(a)
        // Walks down while each screen is finishing. With Home, details and summary stacked, if
        // the summary closes and the details finish in response, the summary's result goes to
        // details and then details' result goes to Home.
        while (i > 0 && order[i].isFinishing) {
            handBack(order[i], order[i - 1])
            i--
        }
        follow()
    }
}
