/*
 * Gives the jobs' device tests helpers that act as an agent would and then wait for the screen to
 * settle. A screen is reached through a Home menu entry and read back with top(). Each tap first
 * runs the main looper a second ahead. Rows, snackbars and pickers are read only once a waitFor
 * condition holds. A finished screen's result goes back through handBack, and the helper then
 * waits until the parent is on top again.
 */
package com.obvalin

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.LocalDate

/** The device's additions for the jobs' tests: the menu, taps on the screen's views and results handed back as the system does. */
abstract class JobsTest : DeviceTest() {
    /**
     * Returns whatever screen replaced Home on top; the wait rules out home itself, so the result
     * is always a newly started screen.
     */
    protected fun menu(home: HomeActivity, label: Int): Activity {
        menu(home, app.getString(label))
        waitFor("the screen") { top() !== home }
        return top()
    }

    /**
     * Inline and reified so that T's class is known at run time, both for the check in the wait
     * and for the cast that follows it.
     */
    protected inline fun <reified T : Activity> opened(): T {
        waitFor(T::class.java.simpleName) { top() is T }
        return top() as T
    }

    /** A tap as an agent makes it: a second after the last (the app ignores taps within 900 ms). */
    protected fun tap(v: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // performClick returns false when the view has no click listener, so the assert catches a
        // tap on a view that does nothing.
        assertTrue(v.performClick())
    }

    protected fun click(a: Activity, id: Int) = tap(a.findViewById(id))

    protected fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    protected fun item(list: RecyclerView, text: String): View {
        // A row matches when any of its texts contains the given text as a substring, so a short
        // text can match several rows; only laid-out children are searched.
        waitFor("'$text' listed") { (0 until list.childCount).any { i -> texts(list.getChildAt(i)).any { text in it } } }
        return (0 until list.childCount).map { list.getChildAt(it) }.first { row -> texts(row).any { text in it } }
    }

    /** The snackbar's text, if one shows. */
    protected fun snack(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>()
        .firstOrNull { it.id == com.google.android.material.R.id.snackbar_text }?.text?.toString()

    /** The agent answers the date picker, then the time picker, that the screen opened. */
    protected fun pickDateAndTime(day: LocalDate, hour: Int, minute: Int) {
        // DatePickerDialog counts months from zero, hence monthValue - 1: March, monthValue 3, is
        // passed as 2.
        waitFor("the date picker") { dialog() is DatePickerDialog }
        (dialog() as DatePickerDialog).apply { updateDate(day.year, day.monthValue - 1, day.dayOfMonth); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        waitFor("the time picker") { dialog() is TimePickerDialog }
        (dialog() as TimePickerDialog).apply { updateTime(hour, minute); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
    }

    /** A finished screen's result reaches the one that started it. */
    protected fun back(child: Activity, parent: Activity) {
        // Either flag is enough, since the child may already be destroyed when the wait first
        // checks.
        waitFor("${child.javaClass.simpleName} finishing") { child.isFinishing || child.isDestroyed }
        // The result is handed over only after the child has finished, so it carries whatever the
        // child set before finishing.
        handBack(child, parent)
        waitFor("${parent.javaClass.simpleName} on top") { top() === parent }
    }
}
