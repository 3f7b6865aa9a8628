package com.obvalin

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.utility.Utils
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Issue 11's device additions: the menu, taps on the screen's views and results handed back as the system does. */
abstract class JobsTest : DeviceTest() {
    /** A new process has no tap yet: the app's tap guard keeps the last tap's time in a static, which the next test's clock must not meet. */
    @Before @After
    fun noTapYet() = Utils::class.java.getDeclaredField("lastClickTime").run { isAccessible = true; setLong(Utils, 0L) }

    protected fun menu(home: HomeActivity, label: Int): Activity {
        val menu = home.findViewById<ViewGroup>(R.id.llMenu)
        (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.first { it.text == app.getString(label) }.performClick()
        waitFor("the screen") { top() !== home }
        return top()
    }

    protected inline fun <reified T : Activity> opened(): T {
        waitFor(T::class.java.simpleName) { top() is T }
        return top() as T
    }

    /** A tap as an agent makes it: a second after the last (the app ignores taps within 900 ms). */
    protected fun tap(v: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(v.performClick())
    }

    protected fun click(a: Activity, id: Int) = tap(a.findViewById(id))

    protected fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    protected fun item(list: RecyclerView, text: String): View {
        waitFor("'$text' listed") { (0 until list.childCount).any { i -> texts(list.getChildAt(i)).any { text in it } } }
        return (0 until list.childCount).map { list.getChildAt(it) }.first { row -> texts(row).any { text in it } }
    }

    /** The snackbar's text, if one shows. */
    protected fun snack(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>()
        .firstOrNull { it.id == com.google.android.material.R.id.snackbar_text }?.text?.toString()

    /** A finished screen's result reaches the one that started it. */
    protected fun back(child: Activity, parent: Activity) {
        waitFor("${child.javaClass.simpleName} finishing") { child.isFinishing || child.isDestroyed }
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        waitFor("${parent.javaClass.simpleName} on top") { top() === parent }
    }
}
