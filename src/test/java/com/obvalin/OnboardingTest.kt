/*
 * Signs in agents whose fleets are at different onboarding stages and checks that each lands on
 * the matching screen and that its answers reach the fleet record the backend holds. Picked files
 * are fed back through shadow activity results. WebView pages are marked loaded by calling the
 * client's onPageFinished directly. Status changes the fleet's admin would make are written to the
 * held record first and then announced by handing a message straight to the messaging service.
 * registration_status is read around each step: 3 while the template is unsent, 4 once submitted,
 * 7 when verified, 1 after Continue.
 */
package com.obvalin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.obvalin.activities.AuthorizationActivity
import com.obvalin.activities.BackgroundCheckActivity
import com.obvalin.activities.DisclosureActivity
import com.obvalin.activities.OTPActivity
import com.obvalin.activities.ProfileActivity
import com.obvalin.activities.StripeActivity
import com.obvalin.activities.StripeHistoryActivity
import com.obvalin.activities.VerificationActivity
import com.obvalin.customview.SignupFieldSignatureView
import com.obvalin.fcm.MyFirebaseMessagingService
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Onboarding: signup template, background check, OTP, Stripe and the profile, each from sign-in. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest : DeviceTest() {
    /** The agent's fleet as the backend holds it (read, or changed as the fleet's admin would). */
    private fun held(email: String): JsonObject = heldAgent(email)["fleet"].asJsonObject

    /**
     * The first signup template entry with that label; first throws when none matches.
     */
    private fun field(email: String, label: String) = held(email).getAsJsonArray("signup_template_data").map { it.asJsonObject }.first { it["label"].asString == label }

    /**
     * Boots the app, signs in, waits until the top screen is of the requested class and returns it
     * cast to that class.
     */
    private fun <T : Activity> signInTo(email: String, password: String, screen: Class<T>): T {
        val launcher = boot()
        waitFor("the sign-in screen") { signInShown(launcher) }
        signIn(email, password)
        waitFor(screen.simpleName) { screen.isInstance(top()) }
        return screen.cast(top())
    }

    private fun shown(v: View) = v.isShown

    /**
     * A 4×4 RGB PNG in a temp file, enough content for an image field.
     */
    private fun png(): File = File.createTempFile("photo", ".png").also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }

    /** The gallery or file picker answers the screen's pending request with [file]. */
    private fun pick(screen: Activity, file: File) {
        // Answers the most recently started for-result intent, read without removing it, then
        // idles the main looper so the screen handles the result.
        shadowOf(screen).receiveResult(shadowOf(screen).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The page in the screen's WebView finishes loading. */
    private fun pageLoads(screen: Activity) = screen.findViewById<WebView>(R.id.webDocument).let { shadowOf(it).webViewClient.onPageFinished(it, shadowOf(it).lastLoadedUrl) }

    /**
     * A fresh service instance receives a RemoteMessage whose only data key, message, holds the
     * JSON payload.
     */
    private fun push(message: String) = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage(mapOf("message" to message)))

    // The jobs.

    @Test
    fun newAgentFillsTheSignupTemplatePicksATeamAndSubmitsAndAStatusChangeMovesItOn() {
        val screen = signInTo("signup@example.com", "signup123", VerificationActivity::class.java)
        screen.findViewById<View>(R.id.btnStartVerification).performClick()
        // The form is drawn last, over the start screen.
        val form = screen.findViewById<View>(R.id.layoutEnterVerificationDetails)
        // The form must be its parent's last child, which is drawn on top of its siblings.
        assertTrue((form.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) === form })
        waitFor("the teams") { screen.findViewById<TextView>(R.id.tvDropDownValue).text.toString() == "North" }
        val fields = screen.findViewById<ViewGroup>(R.id.llCustomFields)
        val submit = screen.findViewById<View>(R.id.btnUploadDocuments)
        // The mandatory full name is empty: the submission is refused with the list of missing fields.
        submit.performClick()
        waitFor("the mandatory fields dialog") { dialog() != null }
        assertTrue(texts(dialog()!!.window!!.decorView).any { it.contains("Full name") })
        dialog()!!.findViewById<View>(R.id.btnAction).performClick()
        assertTrue(dialog() == null)
        // The refused submission leaves registration_status at 3.
        assertEquals(3, held("signup@example.com")["registration_status"].asInt)

        // Template rows by index: 0 a text field, 1 a spinner set to its third entry, 2 a toggle,
        // 3 a checklist, 4 a photo, 5 a document, 6 a signature.
        views(fields.getChildAt(0)).filterIsInstance<EditText>().first().setText("Noa Berg")
        views(fields.getChildAt(1)).filterIsInstance<Spinner>().first().setSelection(2)
        fields.getChildAt(2).findViewById<View>(R.id.rlParent).performClick()
        fields.getChildAt(3).findViewById<View>(R.id.rlCheckList).performClick()
        val checklist = fields.getChildAt(3).findViewById<RecyclerView>(R.id.rvCheckList)
        waitFor("the checklist") { checklist.childCount == 2 }
        // Ticking the second checklist row is what the stored Kit value shows below as id 2 with
        // checkValue true.
        views(checklist.getChildAt(1)).filterIsInstance<CompoundButton>().first().performClick()
        fields.getChildAt(4).findViewById<View>(R.id.rlAddImages).performClick()
        dialog()!!.findViewById<View>(R.id.btnGallery).performClick()
        pick(screen, png())
        // A document of a type the field does not take is refused with a notice.
        fields.getChildAt(5).findViewById<View>(R.id.rlAddImages).performClick()
        // A .zip file is refused with a notice, which is dismissed before a PDF is tried.
        pick(screen, File.createTempFile("licence", ".zip"))
        assertTrue(texts(dialog()!!.window!!.decorView).contains("Unsupported document added"))
        dialog()!!.findViewById<View>(R.id.btnAction).performClick()
        fields.getChildAt(5).findViewById<View>(R.id.rlAddImages).performClick()
        // The file begins with a PDF header, so its content matches its extension.
        pick(screen, File.createTempFile("licence", ".pdf").apply { writeText("%PDF-1.4") })
        fields.getChildAt(6).findViewById<View>(R.id.clSignatureField).performClick()
        // The request intent is taken before the pad opens, because the pad's result is delivered
        // to the screen by hand below.
        val request = shadowOf(screen).peekNextStartedActivityForResult().intent
        waitFor("the signature pad") { top() is SignupFieldSignatureView }
        val pad = top()
        strokeAcross(pad)
        pad.findViewById<View>(R.id.btnSaveSignature).performClick()
        waitFor("the signature upload") { pad.isFinishing }
        shadowOf(screen).receiveResult(request, shadowOf(pad).resultCode, shadowOf(pad).resultIntent)
        // Team index 1 is the team stored below as selectedTeam.
        screen.findViewById<Spinner>(R.id.spnCustomFieldValues).setSelection(1)
        submit.performClick()
        waitFor("the pending status") { shown(screen.findViewById(R.id.layoutVerificationPending)) }
        assertEquals("We are checking your details", screen.findViewById<TextView>(R.id.tvMessage).text.toString())

        val fleet = held("signup@example.com")
        assertEquals(4, fleet["registration_status"].asInt)
        assertEquals("South", fleet["selectedTeam"].asString)
        assertEquals(listOf("Noa Berg", "Van", "true"), listOf("Full_name", "Vehicle", "Own_vehicle").map { field("signup@example.com", it)["fleet_data"].asString })
        assertTrue(field("signup@example.com", "Kit")["fleet_data"].asString.contains("""{"id":"2","value":"Vest","checkValue":"true"}"""))
        // The photo, document and signature are stored as file urls on the test backend.
        for (label in listOf("Photo", "Licence", "Sign")) assertTrue(label, field("signup@example.com", label)["fleet_data"].asString.contains(backend.url() + "files/"))

        // The fleet verifies the agent and the server pushes the new status; Continue acknowledges it and leads Home.
        held("signup@example.com").addProperty("registration_status", 7)
        // The push comes after the held record was changed, so anything the app reloads on it
        // already shows status 7.
        push("""{"flag":15,"registration_status":7}""")
        waitFor("the verified status") { shown(screen.findViewById(R.id.layoutVerificationSuccessful)) }
        screen.findViewById<View>(R.id.btnContinue).performClick()
        waitFor("Home") { home() != null }
        // Continue writes status 1 back before Home opens.
        assertEquals(1, held("signup@example.com")["registration_status"].asInt)
    }

    @Test
    fun backgroundCheckGoesFromSummaryThroughDisclosureToAnAuthorizationTheBackendRecords() {
        val summary = signInTo("checkr@example.com", "checkr123", BackgroundCheckActivity::class.java)
        assertEquals("Log out", summary.findViewById<TextView>(R.id.tvLogout).text.toString())
        // The summary page url carries the fleet's company name as a query parameter.
        assertEquals("https://example.com/summary?company_name=Acme Fleet", shadowOf(summary.findViewById<WebView>(R.id.webDocument)).lastLoadedUrl)
        // Next without the acknowledgement stays here.
        summary.findViewById<View>(R.id.btnNext).performClick()
        // A wait that passes at once gives the app a turn to react before asserting that the
        // screen did not move.
        waitFor("a moment") { true }
        assertTrue(top() === summary)
        pageLoads(summary)
        // The page is marked loaded before the acknowledgement box is ticked.
        summary.findViewById<View>(R.id.cbDisclosure).performClick()
        summary.findViewById<View>(R.id.btnNext).performClick()
        waitFor("the disclosure") { top() is DisclosureActivity }
        val disclosure = top()
        pageLoads(disclosure)
        disclosure.findViewById<View>(R.id.cbDisclosure).performClick()
        disclosure.findViewById<View>(R.id.btnNext).performClick()
        waitFor("the authorization") { top() is AuthorizationActivity }
        val authorization = top()
        assertEquals("Log out", authorization.findViewById<TextView>(R.id.tvLogout).text.toString())
        // The SSN is required: nothing is sent without it.
        authorization.findViewById<EditText>(R.id.metSignature).setText("Ola Kim")
        authorization.findViewById<View>(R.id.btnSubmit).performClick()
        waitFor("a moment") { true }
        // Without the SSN, checkerAuthorization stays 0 on the held fleet.
        assertEquals(0, held("checkr@example.com")["checkerAuthorization"].asInt)
        authorization.findViewById<EditText>(R.id.metSSN).setText("123-45-6789")
        pageLoads(authorization)
        authorization.findViewById<View>(R.id.cbAuthorization).performClick()
        authorization.findViewById<View>(R.id.btnSubmit).performClick()
        waitFor("Home") { home() != null }
        assertEquals(1, held("checkr@example.com")["checkerAuthorization"].asInt)
        assertEquals(listOf("Ola Kim", "123-45-6789", "1"), listOf("checker_signed_name", "checker_ssn_number", "checker_copy_requested").map { held("checkr@example.com")[it].asString })
    }

    @Test
    fun agentInOtpStateIsRefusedAWrongOtpAndMovesOnWithTheRightOne() {
        val otp = signInTo("phone@example.com", "phone123", OTPActivity::class.java)
        otp.findViewById<EditText>(R.id.etOtp).setText("1111")
        otp.findViewById<View>(R.id.btnVerify).performClick()
        // A wrong code clears the field, and the agent stays on the OTP screen at status 2.
        waitFor("the refusal") { otp.findViewById<EditText>(R.id.etOtp).text.isEmpty() }
        assertTrue(top() === otp)
        assertEquals(2, held("phone@example.com")["registration_status"].asInt)
        otp.findViewById<EditText>(R.id.etOtp).setText("5678")
        otp.findViewById<View>(R.id.btnVerify).performClick()
        waitFor("the signup screen") { top() is VerificationActivity }
        assertTrue(shown(top().findViewById(R.id.layoutStartVerification)))
        // The right code moves the agent to status 3 and the start screen of the signup form.
        assertEquals(3, held("phone@example.com")["registration_status"].asInt)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen, taller than the short form
    fun registrationUpdatePushMovesAnAgentOnFromTheOtpScreen() {
        signInTo("phone@example.com", "phone123", OTPActivity::class.java)
        held("phone@example.com").addProperty("registration_status", 3)
        push("""{"flag":15,"registration_status":3,"admin_action_message":""}""")
        waitFor("the signup screen") { top() is VerificationActivity }
        assertTrue(shown(top().findViewById(R.id.layoutStartVerification)))
        val screen = top().apply { findViewById<View>(R.id.btnStartVerification).performClick() }
        // The form must be shown and laid out, so that the positions read next are final.
        waitFor("the form") { screen.findViewById<View>(R.id.layoutEnterVerificationDetails).let { shown(it) && !it.isLayoutRequested } }
        // The short form covers the start screen: a finger on its Log out touches the form.
        val at = IntArray(2).also { screen.findViewById<View>(R.id.tvLogoutStartVerification).getLocationInWindow(it) }
        // A down and an up 9 px inside Log out's window position; the form over it receives them,
        // so no dialog opens.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { screen.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, at[0] + 9f, at[1] + 9f, 0)) }
        waitFor("a moment") { true }
        assertEquals(null, dialog())
    }

    @Test
    fun agentWhoMustConnectStripeSavesAddressAndDocumentAndGoesHome() {
        val stripe = signInTo("stripe@example.com", "stripe123", StripeActivity::class.java)
        val address = views(stripe.findViewById(R.id.llStripeFields)).filter { it.id == R.id.metAddressField }.map { it as EditText }
        // Values pair with the address fields in order; the empty second value leaves that field
        // blank, and it is not among the keys checked below.
        listOf("1 Dock Rd", "", "Springfield", "IL", "62701", "6789").zip(address).forEach { (text, field) -> field.setText(text) }
        // Without the required identity document nothing is sent.
        stripe.findViewById<View>(R.id.btnSave).performClick()
        waitFor("a moment") { true }
        // Without the document, no stripe_account key is written to the held fleet.
        assertFalse(held("stripe@example.com").has("stripe_account"))
        views(stripe.findViewById(R.id.llStripeFields)).first { it.id == R.id.rlAddDocument }.performClick()
        // The choice list is found by the platform list id, or else as the dialog's first
        // ListView.
        val choices = dialog()!!.findViewById<ListView>(android.R.id.list) ?: views(dialog()!!.window!!.decorView).filterIsInstance<ListView>().first()
        // The second document type is chosen, and the file picker is answered next.
        choices.performItemClick(choices.getChildAt(1), 1, 1)
        pick(stripe, png())
        stripe.findViewById<View>(R.id.btnSave).performClick()
        waitFor("Home") { home() != null }
        val account = held("stripe@example.com")["stripe_account"].asJsonObject
        // Four address parts plus the last four SSN digits, under the flat keys the backend
        // records.
        assertEquals(listOf("1 Dock Rd", "Springfield", "IL", "62701", "6789"), listOf("line1", "city", "state", "postal_code").map { account["legal_entity.personal_address.$it"].asString } + account["legal_entity.ssn_last_4"].asString)
        assertTrue(account["document"].asString.startsWith(backend.url() + "files/"))
        // Saving clears isBankInfoRequired, which lets the agent go on to Home.
        assertFalse(held("stripe@example.com")["isBankInfoRequired"].asBoolean)
    }

    @Test
    fun stripeTransferHistoryListsTheBackendsTransfersPageByPage() {
        menu(logIn("payee@example.com", "payee123"), "Transfer history")
        waitFor("the history") { top() is StripeHistoryActivity }
        val list = top().findViewById<RecyclerView>(R.id.rvStripeHistory)
        // The first page holds 20 transfers; scrolling near its end loads the remaining 5 for 25
        // in all.
        waitFor("the first page") { list.adapter!!.itemCount == 20 }
        assertTrue(texts(list).containsAll(listOf("#6300", "Amount : 10.00 usd")))
        list.scrollToPosition(17)
        waitFor("the second page") { list.adapter!!.itemCount == 25 }
        list.scrollToPosition(24)
        waitFor("the last transfer") { texts(list).contains("#6324") }
        // The history's profile button opens the Stripe details as a side-menu screen, which can't be skipped.
        top().findViewById<View>(R.id.llProfile).performClick()
        waitFor("the Stripe details") { top() is StripeActivity }
        assertFalse(shown(top().findViewById(R.id.btnSkip)))
    }

    @Test
    fun profileShowsTheSubmittedTemplateEditableWhereTheFleetAllows() {
        // The default agent, whose held template is checked below.
        menu(logIn(), "Profile")
        waitFor("the profile") { top() is ProfileActivity }
        top().findViewById<View>(R.id.btnSignupDetails).performClick()
        waitFor("the template") { top() is VerificationActivity }
        val template = top()
        val licence = views(template.findViewById(R.id.llCustomFields)).filterIsInstance<EditText>().first()
        assertEquals("D-1234", licence.text.toString())
        // The field is not focusable by touch until Edit is tapped.
        assertFalse(licence.isFocusableInTouchMode)
        val edit = template.findViewById<TextView>(R.id.btnUploadDocuments)
        edit.performClick()
        // The same button reads Save while editing and Edit again once the save is done.
        assertEquals("Save", edit.text.toString())
        views(template.findViewById(R.id.llCustomFields)).filterIsInstance<EditText>().first().setText("D-9999")
        edit.performClick()
        waitFor("the saved template") { edit.text.toString() == "Edit" }
        assertEquals("D-9999", field("agent@example.com", "Licence_number")["fleet_data"].asString)
        // Editing the profile leaves registration_status at 1.
        assertEquals(1, held("agent@example.com")["registration_status"].asInt)
    }

    @Test
    fun profileOfAFleetThatAllowsNoUpdatesIsReadOnly() {
        menu(logIn("viewer@example.com", "viewer123"), "Profile")
        waitFor("the profile") { top() is ProfileActivity }
        top().findViewById<View>(R.id.btnSignupDetails).performClick()
        waitFor("the template") { top() is VerificationActivity }
        assertEquals("Ivo Dale", views(top().findViewById(R.id.llCustomFields)).filterIsInstance<EditText>().first().text.toString())
        assertFalse(views(top().findViewById(R.id.llCustomFields)).filterIsInstance<EditText>().first().isFocusableInTouchMode)
        // A fleet allowing no updates hides the Edit button, and its fields stay unfocusable.
        assertFalse(shown(top().findViewById(R.id.btnUploadDocuments)))
    }
}
