/*
 * Collects Stripe Connect details and sends them as one multipart request. onCreate adds an
 * address form built from fields, then two document views: the main document and an additional
 * one. The views report back through OnStripListener, filling values, documentPaths and
 * isAdditionalDoc, and onActivityResult sends a picked file to the document view named by
 * isAdditionalDoc. save checks the required fields and the main document before it uploads. goOn
 * then returns to the caller or moves on to Home, depending on isFromSideMenu.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.obvalin.HomeActivity
import com.obvalin.R
import com.obvalin.appdata.Constants.StripeField
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.StripeCustomFieldAddress
import com.obvalin.customview.StripeCustomFieldDocument
import com.obvalin.listener.OnStripListener
import com.obvalin.model.kycdetails.StripeCustomField
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DocumentUtils
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import java.io.File

/**
 * Stripe Connect details: the agent's address, last SSN digits and identity documents, sent to the
 * server. From login routing it goes on to Home (or is skipped); from the side menu it returns.
 */
class StripeActivity : BaseActivity(), OnStripListener {
    /**
     * Six address and SSN fields keyed by their StripeField id; all are required except the second
     * address line.
     */
    private val fields = arrayListOf(
            StripeField.PERSONAL_ADDRESS_LINE_1, StripeField.PERSONAL_ADDRESS_LINE_2, StripeField.PERSONAL_ADDRESS_CITY,
            StripeField.PERSONAL_ADDRESS_STATE, StripeField.PERSONAL_ADDRESS_POSTAL_CODE, StripeField.SSN_LAST_4
    ).map { StripeCustomField(it.id, null, it.label, it != StripeField.PERSONAL_ADDRESS_LINE_2) }
    /**
     * Field id to the agent's current text, filled by onCustomFieldUpdated; a field never edited
     * has no entry.
     */
    private val values = HashMap<String, String>()
    /**
     * Slot 0 holds the main document and slot 1 the additional one; an empty string means nothing
     * has been chosen yet.
     */
    private val documentPaths = arrayOf("", "")
    /**
     * Set by a document view before it starts a pick, so onActivityResult knows which view gets
     * the file.
     */
    private var isAdditionalDoc = false
    private var isFromSideMenu = false
    private lateinit var imageUtils: ImageUtils
    private lateinit var documentViews: List<StripeCustomFieldDocument>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stripe)
        // From the side menu Skip is hidden and goOn returns a result instead of opening Home.
        isFromSideMenu = intent.getBooleanExtra("is_from_side_menu", false)
        imageUtils = ImageUtils(this)
        val llStripeFields = findViewById<LinearLayout>(R.id.llStripeFields)
        // The form gets its own copy of the list.
        llStripeFields.addView(StripeCustomFieldAddress(this).render(Restring.getString(this, R.string.address), ArrayList(fields)))
        // false then true gives index 0 for the main view and 1 for the additional one, the same
        // order as documentPaths and onActivityResult's lookup.
        documentViews = listOf(false, true).map { additional ->
            StripeCustomFieldDocument(this).also {
                val field = if (additional) StripeField.ADDITIONAL_DOCUMENT else StripeField.DOCUMENT
                // Only the main document is marked required.
                llStripeFields.addView(it.render(imageUtils, StripeCustomField(field.id, null, field.label, !additional), !additional, additional))
            }
        }
        findViewById<TextView>(R.id.tvTitle).text = Restring.getString(this, R.string.stripe_details)
        findViewById<Button>(R.id.btnSave).apply {
            text = Restring.getString(this@StripeActivity, R.string.save)
            setOnClickListener { save() }
        }
        findViewById<Button>(R.id.btnSkip).apply {
            text = Restring.getString(this@StripeActivity, R.string.skip)
            visibility = if (isFromSideMenu) View.GONE else View.VISIBLE
            setOnClickListener {
                // The skip is recorded through Dependencies before moving on.
                Dependencies.setStripeConnectSkipped(this@StripeActivity, true)
                goOn()
            }
        }
        findViewById<View>(com.truckfix.driver.R.id.llBack).setOnClickListener { onBackPressed() }
    }

    override fun onCustomFieldUpdated(key: String, value: String) {
        // A later edit of the same key replaces the earlier value.
        values[key] = value
    }

    override fun updateDocument(documentPath: String, isAdditionalDoc: Boolean) {
        // The additional document goes to slot 1 and the main one to slot 0.
        documentPaths[if (isAdditionalDoc) 1 else 0] = documentPath
    }

    override fun isAdditionalDocSelected(isAdditionalDoc: Boolean) {
        this.isAdditionalDoc = isAdditionalDoc
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        // The view chosen by isAdditionalDoc receives whichever file comes back.
        val documentView = documentViews[if (isAdditionalDoc) 1 else 0]
        // 514 camera and 515 gallery are ImageUtils' codes; 546 is the document view's file pick.
        when (requestCode) {
            514 -> imageUtils.compressImage()?.let { documentView.uploadCustomFieldDocument(it, "image/jpeg") }
            515 -> {
                // A gallery pick is copied into ImageUtils first, then compressed like a camera
                // photo.
                imageUtils.copyFileFromUri(data?.data)
                imageUtils.compressImage()?.let { documentView.uploadCustomFieldDocument(it, "image/jpeg") }
            }
            // The document path comes from the returned URI, and its MIME type is worked out from
            // the path.
            546 -> DocumentUtils.getFilePath(this, data!!.data!!)?.let { documentView.uploadCustomFieldDocument(it, Utils.getMimeType(it)) }
        }
    }

    private fun save() {
        // Example: an empty second address line passes; an empty city or no main document shows
        // the mandatory message and nothing is sent.
        if (fields.any { it.isRequired && Utils.isEmpty(values[it.key]) } || documentPaths[0].isEmpty()) {
            Utils.snackBar(this, Restring.getString(this, R.string.fields_mandatory_text))
            return
        }
        val builder = MultipartParams.Builder().add("access_token", Dependencies.getAccessToken(this))
        // Only keys the form reported are sent, each as a plain part.
        values.forEach { (key, value) -> builder.add(key, value) }
        builder.addFile("document", File(documentPaths[0]))
        // The additional document is attached only when one was chosen.
        if (documentPaths[1].isNotEmpty()) builder.addFile("additional_document", File(documentPaths[1]))
        RestClient.getApiInterface(this).updateStripeAccount(builder.build().map)
                .enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
                    // On failure the screen stays as it is, so the agent can try again.
                    override fun success(response: CommonResponse) = goOn()

                    override fun failure(error: APIError<*>?) {}
                })
    }

    /** Back to the history screen from the side menu; on to Home with the routing's bundle otherwise. */
    private fun goOn() {
        if (isFromSideMenu) {
            setResult(Activity.RESULT_OK)
            Transition.exit(this)
        } else Transition.transit(this, HomeActivity::class.java, intent.extras)
    }
}
