/*
 * Plays the app's start and sign-in paths through LauncherActivity against a backend served from a
 * seed file. The paths covered are the splash then sign-in, a wrong and then a right password,
 * forgot password and logout. They also include later starts with a saved token, with the backend
 * up and with it down, an expired plan, and an update popup followed by pending terms. Calling
 * close then boot restarts the app, and the later-start tests expect the saved token and settings
 * to remain across it. seedWith takes its arguments in from, to pairs and replaces only the first
 * occurrence of each in a copy of the seed. It asserts that each from text is present, so a
 * changed seed fails here instead of serving unchanged data.
 */
package com.obvalin

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.obvalin.activities.DynamicSideMenuWebView
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.fragment.launcher.ForgotPasswordFragment
import com.obvalin.fragment.launcher.LoginFragment
import com.obvalin.fragment.launcher.SplashFragment
import com.obvalin.model.FleetInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files
import java.nio.file.Path

/** The start and the log-in jobs, through LauncherActivity against the backend replacement, played as stubs/device does. */
@RunWith(RobolectricTestRunner::class)
class LauncherTest : DeviceTest() {
    /** The seed with its text changed, in a file of its own. */
    private fun seedWith(vararg fromTo: String): Path = Files.createTempFile("seed", ".json").also { file ->
        Files.writeString(file, fromTo.toList().chunked(2).fold(Files.readString(seed)) { text, (from, to) -> assertTrue(from in text); text.replaceFirst(from, to) })
    }


    @Test
    fun firstStartShowsTheSplashThenSignIn() {
        val launcher = boot()
        // Right after boot the splash is visible and the sign-in fragment has not been added yet;
        // sign-in comes only later.
        assertTrue(SplashFragment.instance.isVisible)
        assertFalse(LoginFragment.getInstance()!!.isAdded)
        waitFor("the sign-in screen") { signInShown(launcher) }
        // Once sign-in shows, the splash is no longer visible.
        assertFalse(SplashFragment.instance.isVisible)
    }

    @Test
    fun anAgentLogsInToHomeWithTheFleetInfoAndAWrongPasswordShowsTheServersMessage() {
        val launcher = boot()
        waitFor("the sign-in screen") { signInShown(launcher) }
        signIn("agent@example.com", "wrong")
        // The message is the backend's own reply text. The sign-in button stays clickable after a
        // refusal, so the same screen can retry.
        waitFor("the server's message") { "The email or password is not correct" in texts(launcher.window.decorView) }
        assertTrue(launcher.findViewById<View>(R.id.btnSignIn).isClickable)
        assertTrue(home() == null)

        // The second attempt uses the same launcher and the same fields, so a retry after a
        // refusal is covered.
        signIn("agent@example.com", "agent123")
        waitFor("Home") { home() != null }
        // Home receives the fleet data as a parcelable extra keyed by FleetInfo's class name, and
        // the seed's fleet for this agent has id 101.
        val fleet = home()!!.intent.getParcelableExtra<FleetInfo>(FleetInfo::class.java.name)!!
        assertEquals("101", fleet.fleet_id)
        // The launcher is destroyed once Home opens.
        assertTrue(launcher.isDestroyed)
    }

    @Test
    fun forgotPasswordShowsTheServersMessageThenSignInAndRefusesAnInvalidEmail() {
        val launcher = boot()
        waitFor("the sign-in screen") { signInShown(launcher) }
        LoginFragment.getInstance()!!.requireView().findViewById<View>(R.id.tvForgotPassword).performClick()
        val forgot = ForgotPasswordFragment.getInstance(null)!!
        waitFor("the forgot password screen") { forgot.isVisible }
        val email = forgot.requireView().findViewById<TextView>(R.id.etEmail)

        // With no dot after the at sign the field refuses the address itself. The error is set on
        // the field and no dialog appears, which shows the server was never asked.
        email.text = "agent@example"
        forgot.btnSubmit.performClick()
        waitFor("the field's error") { email.error != null }
        assertEquals("Please enter a valid email", email.error.toString())
        assertTrue(dialog() == null)

        email.text = "agent@example.com"
        // A valid address goes to the server, whose reply shows in a dialog naming the address.
        forgot.btnSubmit.performClick()
        waitFor("the server's message") { dialog() != null }
        assertTrue("A link to reset the password has been sent to agent@example.com" in texts(dialog()!!.window!!.decorView))
        // The dialog's action button removes the forgot-password fragment and returns to sign-in.
        dialog()!!.findViewById<View>(R.id.btnAction).performClick()
        waitFor("the sign-in screen") { signInShown(launcher) && !forgot.isAdded }
    }

    @Test
    fun logoutReturnsToSignInAndClearsTheSession() {
        val home = logIn()
        assertTrue(Dependencies.getAccessToken(app).isNotEmpty())
        // Log out asks for confirmation first; btnConfirm accepts.
        menu(home, "Log out")
        dialog()!!.findViewById<View>(R.id.btnConfirm).performClick()
        // A new LauncherActivity is on top, with Home destroyed and nothing else left on the
        // stack.
        waitFor("the sign-in screen") { (top() as? LauncherActivity)?.let { signInShown(it) } == true }
        assertTrue(home.isDestroyed)
        assertEquals(1, stack.size)
        // After logout the splash is skipped, and the session is fully cleared: the token is
        // empty, the login data is null and the password field is emptied.
        assertFalse(SplashFragment.instance.isAdded)
        assertEquals("", Dependencies.getAccessToken(app))
        assertTrue(Dependencies.getLoginData(app) == null)
        assertEquals("", LoginFragment.getInstance()!!.requireView().findViewById<TextView>(R.id.etPassword).text.toString())
    }

    @Test
    fun aLaterStartLogsInWithTheSavedTokenAndWithTheBackendDownOffersRetryOrTheCachedData() {
        // The first login saves the token that the later starts rely on.
        logIn()
        close()
        val later = boot().also { fix() }
        // The assert inside the wait fails at once if the sign-in screen ever shows, not only
        // after Home appears.
        waitFor("Home") { assertFalse("the sign-in screen shown", signInShown(later)); home() != null }

        close()
        // With the backend stopped and caching off, the start offers the retry button and the
        // no-internet image instead of sign-in, and Home never opens.
        backend.stop()
        val offline = boot().also { fix() }
        waitFor("the retry button") { assertFalse("the sign-in screen shown", signInShown(offline)); offline.btnRefresh.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, offline.imgNoInternet.visibility)
        assertTrue(home() == null)

        close()
        // With caching on, the saved login data alone reaches Home while the backend stays
        // stopped.
        AppManager.getInstance().setCaching(app, true)
        boot().also { fix() }
        waitFor("Home from the saved login data") { home() != null }
    }

    @Test
    fun anAgentWhosePlanHasExpiredSeesTheBillingDialogToRetryOrLogOut() {
        // The earlier login, while the plan still ran.
        backend.stop()
        // In the copy the plan's expiry becomes "TODAY+1" instead of "TODAY-1", so this first
        // login finds the plan still running.
        serve(seedWith("\"TODAY-1\"", "\"TODAY+1\""))
        val launcher = boot()
        waitFor("the sign-in screen") { signInShown(launcher) }
        signIn("expired@example.com", "expired123")
        waitFor("Home") { home() != null }
        close()
        backend.stop()
        // Now the plan has expired: the seeded backend knows the agent by its seeded token.
        serve(seed)
        Dependencies.saveAccessToken(app, "expired-agent-token")

        boot().also { fix() }
        waitFor("the billing dialog") { dialog() != null }
        assertTrue("BILLING_PLAN_EXPIRED" in texts(dialog()!!.window!!.decorView))
        val first = dialog()!!
        // Retry asks the server again, and because the plan is still expired a fresh dialog opens;
        // the identity check tells it apart from the first one.
        first.findViewById<View>(R.id.btnConfirm).performClick()
        waitFor("the billing dialog again") { dialog().let { it != null && it !== first } }
        // Cancel logs out: the token is cleared, sign-in shows and Home never opens.
        dialog()!!.findViewById<View>(R.id.btnCancel).performClick()
        waitFor("the sign-in screen") { (top() as? LauncherActivity)?.let { signInShown(it) } == true }
        assertEquals("", Dependencies.getAccessToken(app))
        assertTrue(home() == null)
    }

    @Test
    fun anUpdatePopupAndPendingTermsComeBeforeHomeAndTheConsentReachesTheServer() {
        backend.stop()
        // Three edits to the seed: the terms become pending and enabled with a URL, and a popup
        // object is inserted right after the plan's expiry.
        serve(seedWith("\"terms_and_conditions\": 1, \"isTNCEnabled\": false, \"tncUrl\": \"\"",
            "\"terms_and_conditions\": 0, \"isTNCEnabled\": true, \"tncUrl\": \"https://example.com/terms\"",
            "\"plan_expires\": \"TODAY+365\",", "\"plan_expires\": \"TODAY+365\", \"popup\": {\"title\": \"Update\", \"text\": \"Version 2 is out\", \"is_force\": \"0\"},"))
        val launcher = boot()
        waitFor("the sign-in screen") { signInShown(launcher) }
        signIn("agent@example.com", "agent123")
        waitFor("the update popup") { dialog() != null }
        val update = dialog()!!
        assertTrue(texts(update.window!!.decorView).containsAll(listOf("Update", "Version 2 is out")))
        // Cancelling the popup moves on to the terms dialog, which is a different dialog instance.
        update.findViewById<View>(R.id.btnCancel).performClick()
        waitFor("the terms dialog") { dialog().let { it != null && it !== update } }
        val terms = dialog()!!
        // Tapping the terms message opens the URL in DynamicSideMenuWebView, and back returns to
        // the launcher with the terms dialog still open.
        terms.findViewById<View>(R.id.tvMessage).performClick()
        waitFor("the terms page") { top() is DynamicSideMenuWebView }
        assertEquals("https://example.com/terms", shadowOf(top().findViewById<WebView>(R.id.webViewInvoice)).lastLoadedUrl)
        top().onBackPressed()
        waitFor("the terms dialog again") { top() === launcher }
        // The action button refuses while the checkbox row has not been tapped; the dialog stays
        // showing until the box is ticked.
        terms.findViewById<View>(R.id.btnAction).performClick()
        assertTrue("accepted without the box ticked", terms.isShowing)
        terms.findViewById<View>(R.id.llCheckbox).performClick()
        terms.findViewById<View>(R.id.btnAction).performClick()
        waitFor("Home") { home() != null }
        // After acceptance, the fleet info that Home receives no longer asks for the terms.
        assertFalse(home()!!.intent.getParcelableExtra<FleetInfo>(FleetInfo::class.java.name)!!.showTermsAndConditions())

        // The server has the consent: the next start goes on from the update popup to Home without the terms.
        close()
        boot().also { fix() }
        // The popup shows again as a new instance, checked against the first one.
        waitFor("the update popup") { dialog().let { it != null && it !== update } }
        dialog()!!.findViewById<View>(R.id.btnCancel).performClick()
        waitFor("Home") { home() != null }
    }
}
