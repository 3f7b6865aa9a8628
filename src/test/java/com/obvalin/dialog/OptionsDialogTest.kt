/*
 * Drives OptionsDialog on a launcher activity set up by Robolectric and records each listener call
 * as a string. A single list comparison can then check the order of the callbacks, the purpose
 * each one carried and whether its bundle was empty. Dialogs are found through
 * ShadowDialog.getLatestDialog, so a test must show a dialog before reading it.
 */
package com.obvalin.dialog

import android.app.Dialog
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.obvalin.AppTest
import com.obvalin.LauncherActivity
import com.obvalin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** OptionsDialog shown on the app's launcher screen, its buttons clicked. */
@RunWith(RobolectricTestRunner::class)
class OptionsDialogTest : AppTest() {
    private val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
    private val calls = ArrayList<String>()
    private val listener = object : OptionsDialog.Listener {
        // Each entry records which button fired, the purpose given to the builder and whether the
        // backpack bundle was empty. No test puts anything in the bundle, so every entry ends in
        // true.
        override fun performPositiveAction(purpose: Int, backpack: Bundle) { calls += "positive $purpose ${backpack.isEmpty}" }
        override fun performNegativeAction(purpose: Int, backpack: Bundle) { calls += "negative $purpose ${backpack.isEmpty}" }
    }

    private fun shown() = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    private fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id)

    @Test
    fun eachButtonClosesTheDialogAndCallsBackWithItsPurpose() {
        OptionsDialog.Builder(activity).purpose(603).title("Update").message("A new version is out")
            .positiveButton(R.string.retry_text).negativeButton("Later").listener(listener).build().show()
        val first = shown()
        assertEquals("Update", text(first, R.id.tvTitle).text.toString())
        assertEquals(listOf("A new version is out", "Retry", "Later"),
            listOf(R.id.tvMessage, R.id.btnConfirm, R.id.btnCancel).map { text(first, it).text.toString() })
        // Back does not answer it: only a button does.
        first.onBackPressed()
        assertTrue(first.isShowing)
        text(first, R.id.btnConfirm).performClick()
        // The dialog is checked only after the main looper is idled, so any work the click posted
        // has run before isShowing is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(first.isShowing)

        // This builder sets only a purpose and a listener, and from here on getLatestDialog
        // returns this dialog rather than the first one.
        OptionsDialog.Builder(activity).purpose(17).listener(listener).build().show()
        val second = shown()
        text(second, R.id.btnCancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(second.isShowing)
        assertEquals(listOf("positive 603 true", "negative 17 true"), calls)
    }

    @Test
    fun withoutTextsItAsksAreYouSureWithYesAndNoAndNoTitle() {
        OptionsDialog.Builder(activity).listener(listener).build().show()
        val dialog = shown()
        assertEquals(View.GONE, text(dialog, R.id.tvTitle).visibility)
        assertEquals(listOf("Are you sure?", "Yes", "No"),
            listOf(R.id.tvMessage, R.id.btnConfirm, R.id.btnCancel).map { text(dialog, it).text.toString() })
        text(dialog, R.id.btnConfirm).performClick()
        // No purpose was set on the builder, so the listener receives 0.
        assertEquals(listOf("positive 0 true"), calls)
    }
}
