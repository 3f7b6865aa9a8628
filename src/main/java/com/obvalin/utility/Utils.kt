/*
 * Collects the app's shared helpers: text checks with fallbacks for null strings, EditText reading
 * and error marking, soft keyboard control, styled snackbars, and intents for SMS, dialer, email,
 * browser and navigation apps. It also covers number and date formatting, file and cache cleanup,
 * and runtime permission requests. A few private fields hold process-wide state: the cached
 * country list, one money DecimalFormat and the last accepted click time, so those members depend
 * on earlier calls. Navigation starts at openNavigationApp, which may divert to the overlay
 * tutorial first. It then picks an app, and the two navigation paths can offer each other through
 * option dialogs before falling back to a browser URL.
 */
package com.obvalin.utility

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.Html
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Patterns
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.mukesh.countrypicker.Country
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.FloatingIconTutorialDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.location.LocationUtils
import com.obvalin.services.GeanieView
import com.obvalin.utility.mi.MIUIUtils

import java.io.File
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.regex.Matcher
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Utils {
    private val TAG = "Utils"

    /**
     * Elapsed-realtime milliseconds of the last click isClickable accepted; starting at 0, the
     * first call passes once the device has been up longer than 900 ms.
     */
    private var lastClickTime: Long = 0
    /**
     * Created lazily and shared by moneyDecimalFormat and getMoneyDecimalFormat: whichever runs
     * first fixes the pattern, "#.##" or "0.00", and getMoneyDecimalFormat then replaces the
     * symbols on that same instance, which every holder of it sees.
     */
    private var decimalFormatMoney: DecimalFormat? = null

    /**
     * Filled on the first read of countryList; a null or empty value counts as not cached, so the
     * patch loop runs again.
     */
    private var countryListCache: List<Country>? = null

    /**
     * Returns the library's country list with two dial codes overridden; the patched list is
     * stored and returned on later reads, and the loop edits the Country objects themselves rather
     * than copies made here.
     */
    @JvmStatic
    val countryList: List<Country>
        get() {
            val listCountry = Country.getAllCountries()
            if (countryListCache != null && !countryListCache!!.isEmpty()) {
                return countryListCache!!
            }
            // override the dial codes of these countries
            for (country in listCountry) {
                // Codes are matched ignoring case, and every country is tested against both codes.
                if (country.code.equals("BM", ignoreCase = true)) {
                    country.dialCode = "+1441"
                }
                if (country.code.equals("GY", ignoreCase = true)) {
                    country.dialCode = "+592"
                }
            }
            countryListCache = listCountry
            return countryListCache!!
        }

    /**
     * Null gives false; otherwise the whole string must match the platform email pattern, so
     * leading or trailing spaces make it fail.
     */
    @JvmStatic
    fun isEmailValid(email: String?): Boolean {
        var isValid = false
        if (email == null) return isValid
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Null gives false; otherwise the whole string must match the platform web URL pattern.
     */
    @JvmStatic
    fun isUrlValid(url: String?): Boolean {
        var isValid = false
        if (url == null) return isValid
        return Patterns.WEB_URL.matcher(url).matches()
    }

    /**
     * Length is counted on the raw text, spaces and punctuation included: "(555) 123-4567" is 14
     * characters and reaches the pattern, while a 15-character formatted number fails before it.
     */
    @JvmStatic
    fun isValidPhoneNumber(target: CharSequence?): Boolean {
        return if (target == null || target.length < 6 || target.length > 14) {
            false
        } else {
            Patterns.PHONE.matcher(target).matches()
        }
    }

    /**
     * Accepts 4 to 25 ASCII letters, digits, underscores or hyphens: "ab_c" passes, while "abc"
     * and "a b c d" fail. The pattern is compiled again on each call.
     */
    fun isValidUserName(username: String): Boolean {
        val p: Pattern = Pattern.compile("^[A-Za-z0-9_-]{4,25}$")
        val m = p.matcher(username)
        return m.matches()
    }

    /**
     * Gives each field a listener that clears its error whenever focus changes either way, so an
     * error set by setErrorOn goes away once the user enters or leaves the field. Every element
     * must be non-null because focusChangeAction uses !!.
     */
    fun bindFocusChangeListener(vararg editTexts: EditText?) {
        for (editText in editTexts) {
            focusChangeAction(editText)
        }
    }

    private fun focusChangeAction(editText: EditText?) {
        editText!!.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> editText.error = null }
    }

    /**
     * Focuses the field, then sets the error; a blank or whitespace-only message is swapped for
     * the localized "cannot be left blank" string, which is read through AppManager's current
     * activity, so that activity must be non-null.
     */
    fun setErrorOn(editText: EditText?, message: String) {
        editText!!.requestFocus()
        editText.error = if (message.trim { it <= ' ' } == "") Restring.getString(
            AppManager.instance.activity!!,
            R.string.field_cannot_be_left_blank
        ) else message
    }

    /**
     * Default-message path used by areEmpty.
     */
    private fun setErrorOn(editText: EditText?) {
        setErrorOn(editText, "")
    }

    /**
     * Checks fields in order and stops at the first whose trimmed text is empty. It marks only
     * that field with the default error and returns true, and later fields are not looked at. Null
     * elements throw.
     */
    fun areEmpty(vararg editTexts: EditText?): Boolean {
        var isEmpty = false
        for (editText in editTexts) {
            val text = editText!!.text.toString().trim { it <= ' ' }
            if (text.isEmpty()) {
                setErrorOn(editText)
                isEmpty = true
                break
            }
        }
        return isEmpty
    }

    /**
     * get(EditText) trims and gives "" for null, so whitespace-only text counts as empty and
     * receives the default error text.
     */
    @JvmStatic
    fun isEmpty(editText: EditText?): Boolean {
        return isEmpty(editText, "")
    }

    /**
     * Null, empty, whitespace-only and the exact text "null" count as empty. " null " with spaces
     * does not, because only the untrimmed string is compared to "null".
     */
    @JvmStatic
    fun isEmpty(mString: String?): Boolean {
        return if (mString == null || mString.isEmpty()) {
            true
        } else if (mString.trim { it <= ' ' }.isEmpty()) {
            true
        } else mString == "null"
    }

    /**
     * Exact, case-sensitive match against any of outputs; passing no outputs gives false.
     */
    @JvmStatic
    fun isOrEqualTo(input: String, vararg outputs: String): Boolean {
        for (output in outputs) {
            if (input == output) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun isEmpty(list: List<*>?): Boolean {
        return list == null || list.isEmpty()
    }

    /**
     * Returns true, and marks the field with message or with the default text when message is
     * blank, only when the trimmed text is empty.
     */
    @JvmStatic
    fun isEmpty(editText: EditText?, message: String): Boolean {
        var isEmpty = false
        if (get(editText).isEmpty()) {
            setErrorOn(editText, message)
            isEmpty = true
        }
        return isEmpty
    }

    @JvmStatic
    private fun extractNumber(number: String): String {
        // Strips only spaces, parentheses and hyphens: "+1 (555) 123-4567" becomes "+15551234567",
        // while dots and other separators stay.
        return number.replace(" ", "").replace("(", "").replace(")", "").replace("-", "")
    }

    /**
     * Splits on single spaces and drops empty pieces, so runs of spaces collapse to one. The first
     * character of each word is upper-cased and the rest is left as is: "  hello   wORLD" gives
     * "Hello WORLD". Null gives "", and any exception returns the input unchanged.
     */
    @JvmStatic
    fun capitaliseWords(sentence: String?): String? {
        if (sentence == null) return ""
        var sentence: String? = sentence
        try {
            val words: Array<String> = sentence!!.split(" ".toRegex()).toTypedArray()
            val list: MutableList<String?> = ArrayList()
            for (word in words) {
                var word: String? = word
                word = word!!.trim { it <= ' ' }
                if (!word.isEmpty()) {
                    val firstLetter: String = word!!.get(0).toString()
                    word = word.replaceFirst(firstLetter, firstLetter.uppercase(Locale.getDefault()))
                    list.add(word)
                }
            }
            sentence = TextUtils.join(" ", list)
        } catch (e: Exception) {
        }
        return sentence
    }

    @JvmStatic
    fun hideSoftKeyboard(activity: Activity) {
        // Returns quietly when nothing has focus or the focused view has no window token, since
        // hiding needs that token.
        val currentFocus = activity.currentFocus ?: return
        val iBinder = currentFocus.windowToken ?: return
        val input_method_service = "input_method"
        val inputMethodManager = activity.getSystemService(input_method_service) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(iBinder, 0)
    }

    @JvmStatic
    fun showSoftKeyboard(activity: Activity) {
        try {
            val input_method_service = "input_method"
            val inputMethodManager = activity.getSystemService(input_method_service) as InputMethodManager
            // toggleSoftInput flips the current state: it shows the keyboard when hidden and hides
            // it when shown, so two calls in a row undo each other.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun showSoftKeyboard(activity: Activity?, view: View?) {
        if (activity == null) return
        try {
            val input_method_service = "input_method"
            val inputMethodManager = activity.getSystemService(input_method_service) as InputMethodManager
            // Exceptions from the service lookup or the request are logged and ignored.
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun assign(assignable: String?, alternative: String?): String {
        return if (assignable == null || assignable.isEmpty()) {
            if (alternative == null) "" else alternative
        } else if (assignable == "null") {
            assign(alternative)
        } else assignable
    }

    @JvmStatic
    fun assign(assignable: String?, filterAssignable: String, alternative: String?): String {
        return if (assignable == null || assignable.isEmpty()) {
            if (alternative == null) "" else alternative
        } else if (assignable == filterAssignable) {
            assign(alternative)
        } else assignable
    }

    @JvmStatic
    fun assign(assignable: String?): String {
        // Blanks null, "[]" in any letter case and exactly "null"; "NULL", whitespace-only and ""
        // come back unchanged.
        return if (assignable == null || assignable.equals(
                "[]",
                ignoreCase = true
            ) || assignable == "null"
        ) {
            ""
        } else assignable
    }

    @JvmStatic
    operator fun get(textView: TextView?): String {
        return textView!!.text.toString()
    }

    @JvmStatic
    operator fun get(editText: EditText?): String {
        var str = ""
        if (editText == null) return str
        str = editText.text.toString().trim { it <= ' ' }
        return str
    }

    @JvmStatic
    operator fun get(vararg editTexts: EditText?): String {
        if (editTexts.size == 1) {
            return editTexts[0]!!.text.toString().trim { it <= ' ' }
        }
        return get(null as String?, *editTexts)
    }

    @JvmStatic
    private operator fun get(join: String?, vararg editTexts: EditText?): String {
        var join: String? = join
        var str = ""
        if (join == null) join = ""
        for (editText in editTexts) {
            str += join + get(editText)
        }
        return str.replaceFirst(join.toRegex(), "")
    }

    @JvmStatic
    fun toInt(value: String?, defValue: Int): Int {
        if (value == null) return defValue
        var number = defValue
        try {
            number = value.toInt()
        } catch (e: Exception) {
            try {
                number = value.toDouble().toInt()
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }
        return number
    }

    @JvmStatic
    fun toInt(value: String?): Int {
        return toInt(value, -1)
    }

    @JvmStatic
    fun toDouble(convertible: String?): Double {
        var i = 0.0
        i = try {
            convertible!!.toDouble()
        } catch (e: Exception) {
            e.printStackTrace()
            0.0
        }
        return i
    }

    @JvmStatic
    fun openMessagingApplication(context: Context, phone: String) {
        hideSoftKeyboard(context as Activity)
        try {
            AppManager.instance.logFirebaseEvent("task_detail_view_message")
            val smsUri = Uri.parse("smsto:" + extractNumber(phone))
            context.startActivity(Intent(Intent.ACTION_SENDTO, smsUri))
        } catch (e: Exception) {
            e.printStackTrace()
            snackBar(context as Activity, Restring.getString(context, R.string.some_error_occurred), 0)
        }
    }

    @JvmStatic
    fun openCallDialer(context: Context?, phone: String?) {
        if (context == null) {
            return
        }
        hideSoftKeyboard(context as Activity)
        if (phone == null || phone.isEmpty()) {
            return
        }
        try {
            val number = extractNumber(phone)
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:$number")
            (context as Activity).startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            snackBar(context as Activity, Restring.getString(context, R.string.some_error_occurred), 0)
        }
    }

    /**
     * Chooses by installed package, in order. With the maps package it starts turn-by-turn
     * navigation in the given mode and then the overlay service. Otherwise, with com.waze, an
     * options dialog offers that app. Otherwise it opens a browser URL from the
     * LocationUtils.LATITUDE/LONGITUDE values to the destination, and any exception leads to that
     * same URL.
     */
    fun openGoogleMapsApp(context: Context, destination: LatLng, mode: String) {
        hideSoftKeyboard(context as Activity)
        try {
            if (isGoogleMapsInstalled(context)) {
                // Coordinates are appended with Double's default toString: destination 12.5, 77.6
                // with mode "d" gives google.navigation:q=12.5,77.6&mode=d.
                val gmmIntentUri =
                    Uri.parse("google.navigation:q=" + destination.latitude + "," + destination.longitude + "&mode=" + mode)
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                mapIntent.setPackage("com.google.android.apps.maps")
                context.startActivity(mapIntent)
                (context as Activity).overridePendingTransition(R.anim.right_in, R.anim.left_out)
                // Called after the start request; it starts GeanieView only when overlays are
                // allowed or the API level is below 23.
                showFloatingWidgetOnMap(context)
            } else if (isPackageInstalled(context, "com.waze")) {

                // The positive button calls openWazeApp with the same destination and mode; the
                // negative one does nothing, leaving the user on the current screen.
                val dialog: OptionsDialog = OptionsDialog.Builder(context as Activity)
                    .message(
                        Restring.getString(
                            context,
                            R.string.google_map
                        ) + Restring.getString(context, R.string.redirect_to_default_map)
                    )
                    .positiveButton(R.string.ok_text)
                    .negativeButton(R.string.cancel_text)
                    .listener(object : OptionsDialog.Listener {
                        override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                            openWazeApp(context, destination, mode)
                        }

                        override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        }
                    })
                    .build()
                dialog.show()

            } else {
                redirectUserToUrl(
                    context as Activity,
                    "http://maps.google.com/maps?saddr=" + LocationUtils.LATITUDE + "," + LocationUtils.LONGITUDE + "&daddr=" + destination.latitude + "," + destination.longitude
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // to start default navigation app like google map/waze ,etc.
            redirectUserToUrl(
                context,
                "http://maps.google.com/maps?saddr=" + LocationUtils.LATITUDE + "," + LocationUtils.LONGITUDE + "&daddr=" + destination.latitude + "," + destination.longitude
            )
        }
    }

    fun openWazeApp(context: Context, destination: LatLng, mode: String) {
        hideSoftKeyboard(context as Activity)
        try {
            if (isPackageInstalled(context, "com.waze")) {
                val url = "waze://?ll=" + destination.latitude + "," + destination.longitude + "&navigate=yes"
                val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(mapIntent)
                (context as Activity).overridePendingTransition(R.anim.right_in, R.anim.left_out)
                showFloatingWidgetOnMap(context)
            } else {
                redirectToDefaultMap(
                    context, "Waze " + Restring.getString(context, R.string.redirect_to_default_map),
                    destination, mode
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            redirectToDefaultMap(
                context, "Waze " + Restring.getString(context, R.string.redirect_to_default_map),
                destination, mode
            )
        }
    }

    private fun isGoogleMapsInstalled(context: Context): Boolean {
        return isPackageInstalled(context, "com.google.android.apps.maps")
    }

    /**
     * Fallback dialog for openWazeApp: OK calls openGoogleMapsApp with the same destination and
     * mode, and cancel does nothing.
     */
    private fun redirectToDefaultMap(context: Context, message: String, destination: LatLng, mode: String) {
        val dialog: OptionsDialog = OptionsDialog.Builder(context as Activity)
            .message(message)
            .positiveButton(R.string.ok_text)
            .negativeButton(R.string.cancel_text)
            .listener(object : OptionsDialog.Listener {
                override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                    openGoogleMapsApp(context, destination, mode)
                }

                override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                }
            })
            .build()
        dialog.show()
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which becomes false; any
     * other exception reaches the caller's own catch.
     */
    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
        val packageManager = context.packageManager
        var isInstalled = false
        isInstalled = try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        return isInstalled
    }

    @JvmStatic
    fun snackBar(activity: Activity?, message: String?, view: View?, type: Int) {
        snackBar(activity, message, view, type, "", null)
    }

    @JvmStatic
    fun snackBar(
        activity: Activity?,
        message: String?,
        view: View?,
        type: Int,
        actionTitle: String?,
        action: View.OnClickListener? = null
    ) {
        if (activity == null) return
        activity.runOnUiThread {
            try {
                val snackBar: Snackbar = Snackbar.make(view!!, message!!, Snackbar.LENGTH_LONG)
                    .setDuration(2500) as Snackbar
                val sbView: View = snackBar.view
                val snackTextView: TextView = sbView.findViewById<View>(R.id.snackbar_text) as TextView
                snackTextView.maxLines = 4
                snackTextView.gravity = Gravity.CENTER_HORIZONTAL
                // Keeps the textAlignment call off API levels below 17.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    snackTextView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                }
                snackTextView.setTextAppearance(activity, R.style.CustomTextAppearance_Light)
                snackTextView.setTextColor(ContextCompat.getColor(activity, R.color.white))
                // type 1 is shown as success, everything else as error
                sbView.setBackgroundColor(
                    ContextCompat.getColor(
                        activity,
                        if (type == 1) R.color.snackbar_bg_color_success else R.color.snackbar_bg_color_error
                    )
                )
                snackBar.setActionTextColor(Color.YELLOW)
                snackBar.setAction(if (actionTitle == null) "Go" else actionTitle, action)
                snackBar.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun snackBar(activity: Activity?, message: String?, type: Int) {
        if (activity == null) {
            return
        }
        try {
            snackBar(
                activity, message, activity.window.decorView
                    .findViewById(android.R.id.content), type
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun snackBar(activity: Activity?, messageId: Int, type: Int) {
        if (activity == null) {
            return
        }
        snackBar(
            activity, activity.getString(messageId),
            type
        )
    }

    @JvmStatic
    fun snackBar(activity: Activity?, message: String?) {
        if (activity == null) {
            return
        }
        try {
            snackBar(activity, message, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun snackBar(activity: Activity?, messageId: Int) {
        if (activity == null) {
            return
        }
        try {
            snackBar(activity, activity.getString(messageId), 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // When you want both the left and right side to persist even when the separator itself is not present
    @JvmStatic
    fun splitViaFirstCharacter(sentence: String?, c: Char): Array<String?> {
        if (sentence == null) return arrayOf("", "") else {
            val index: Int = sentence.indexOf(c)
            if (index == -1) return arrayOf(sentence, "")
            val s1: String = sentence.substring(0, index)
            val s2: String = sentence.substring(index + 1, sentence.length)
            return arrayOf(s1, s2)
        }
    }

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int {
        val metrics: DisplayMetrics = context.resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics).toInt()
    }

    // this method should be last step but must after you are done adding the content
    @JvmStatic
    fun adjustCursor(editText: EditText?) {
        if (editText == null) return
        editText.setSelection(get(*arrayOf(editText)).length)
    }

    @JvmStatic
    fun setOnClickListener(listener: View.OnClickListener?, vararg views: View?) {
        for (view in views) {
            if (view == null) continue
            view.setOnClickListener(listener)
        }
    }

    @JvmStatic
    fun setVisibility(visibility: Int, vararg views: View?) {
        for (view in views) {
            if (view == null) continue
            view.visibility = visibility
        }
    }

    @JvmStatic
    fun hideSoftKeyboard(activity: Activity?, vararg views: View?) {
        if (activity == null) return
        val input_method_service = "input_method"
        try {
            val inputMethodManager = activity.getSystemService(input_method_service) as InputMethodManager
            for (view in views) {
                if (view == null) return
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun redirectUserToUrl(activity: Activity?, webUrl: String?) {
        if (webUrl == null) return
        if (webUrl.isEmpty()) return
        if (activity == null) {
            return
        }
        val http = "http://"
        val https = "https://"
        var url = webUrl
        if (!webUrl.startsWith(http) && !webUrl.startsWith(https)) {
            url = "http://" + webUrl
        }
        try {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            activity.startActivity(i)
            activity.overridePendingTransition(R.anim.right_in, R.anim.left_out)
        } catch (e: ActivityNotFoundException) {
            snackBar(activity, Restring.getString(activity, R.string.no_app_found_to_open_the_link), 0)
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun openEmailApp(context: Activity?, subject: String, receivers: String, message: String) {
        if (context == null) return
        try {
            hideSoftKeyboard(context)
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.data = Uri.parse(
                "mailto:" + Uri.encode(receivers) + "?subject=" + "" + Uri
                    .encode(subject) + "&body=" + Uri.encode(message) + ""
            )
            context.startActivity(Intent.createChooser(intent, "Send mail using..."))
        } catch (e: Exception) {
            snackBar(context, Restring.getString(context, R.string.some_error_occurred))
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun redirectToDeveloperSetting(activity: Activity) {
        try {
            activity.startActivityForResult(
                Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"),
                503
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * parseBoolean returns true only for "true" in any letter case and does not throw, so every
     * other value gives false.
     */
    fun toBoolean(value: String): Boolean {
        return try {
            java.lang.Boolean.parseBoolean(value)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    @JvmStatic
    fun toLong(value: String): Long {
        var l: Long = 0
        l = try {
            java.lang.Long.parseLong(value)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            0
        }
        return l
    }

    /**
     * Allows an optional leading minus, digits and an optional fraction with at least one digit:
     * "-3.25" passes, while "3.", "+3" and ".5" fail.
     */
    fun isNumeric(str: String?): Boolean {
        if (str == null) return false
        return Pattern.matches("-?\\d+(\\.\\d+)?", str)
    }

    @JvmStatic
    fun getBatteryLevel(context: Context): Int {
        var level = -1.0f
        try {
            val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            if (batteryIntent == null) return -1
            val rawLevel: Int = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale: Int = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            if (rawLevel >= 0 && scale >= 0) {
                level = rawLevel.toFloat() / scale.toFloat() * 100.0f
            }
        } catch (e: Exception) {
        }
        return level.toInt()
    }

    /**
     * Splits seconds into centuries, decades, 52-week years, weeks, days, hours, minutes and
     * seconds, each at least two digits. Leading zero units are left out until the first non-zero
     * one, after which zeros print as "00:". 3725 s gives "01:02:05", 3605 s gives "01:00:05", 59
     * s gives "59" and 5 s gives "05".
     */
    fun getTimeAsCounter(timeInSeconds: Long): String {
        val minutes: Long = if (timeInSeconds >= 60) timeInSeconds / 60 else 0
        val hours: Long = if (minutes >= 60) minutes / 60 else 0
        val days: Long = if (hours >= 24) hours / 24 else 0
        val weeks: Long = if (days >= 7) days / 7 else 0
        val years: Long = if (weeks >= 52) weeks / 52 else 0
        val decades: Long = if (years >= 10) years / 10 else 0
        val centuries: Long = if (decades >= 10) decades / 10 else 0
        // keep only what is left over after the next larger unit
        val decadesLeft = decades - centuries * 10
        val yearsLeft = years - decades * 10
        val weeksLeft = weeks - years * 52
        val daysLeft = days - weeks * 7
        val hoursLeft = hours - days * 24
        val minutesLeft = minutes - hours * 60
        val secondsLeft = timeInSeconds - minutes * 60
        var res = ""
        // Centuries have no larger unit, so values above 99 print with three or more digits.
        res += if (centuries > 0) (if (centuries > 9) "" else "0") + centuries + ":" else ""
        res += if (decadesLeft > 0)
            (if (decadesLeft > 9) "" else "0"
                    ) + decadesLeft + ":" else if (res.isEmpty()) "" else "00:"
        res += if (yearsLeft > 0)
            (if (yearsLeft > 9) "" else "0"
                    ) + yearsLeft + ":" else if (res.isEmpty()) "" else "00:"
        res += if (weeksLeft > 0)
            (if (weeksLeft > 9) "" else "0"
                    ) + weeksLeft + ":" else if (res.isEmpty()) "" else "00:"
        res += if (daysLeft > 0)
            (if (daysLeft > 9) "" else "0"
                    ) + daysLeft + ":" else if (res.isEmpty()) "" else "00:"
        res += if (hoursLeft > 0)
            (if (hoursLeft > 9) "" else "0"
                    ) + hoursLeft + ":" else if (res.isEmpty()) "" else "00:"
        res += if (minutesLeft > 0)
            (if (minutesLeft > 9) "" else "0"
                    ) + minutesLeft + ":" else if (res.isEmpty()) "" else "00:"
        res += if (secondsLeft > 9) "" + secondsLeft else "0$secondsLeft"
        Log.e(TAG, "getTimeAsCounter: $res")
        return res
    }

    fun setText(text: String, textView: TextView?) {
        setText(text, null, null, textView)
    }

    fun setText(text: String, alternative: String?, textView: TextView?) {
        setText(text, null, alternative, textView)
    }

    /**
     * With no alternative, assign(text) blanks "null" and "[]"; with an alternative, null or empty
     * text or "null" is replaced by it. setText("", "N/A", view) shows "N/A", and setText("null",
     * view) shows "".
     */
    private fun setText(text: String, filter: String?, alternative: String?, textView: TextView?) {
        if (textView == null) return
        textView.text = if (alternative == null) assign(text) else if (filter == null) assign(
            text,
            alternative
        ) else assign(text, filter, alternative)
    }

    fun setEnabled(enabled: Boolean, vararg views: View) {
        for (view in views) {
            view.isEnabled = enabled
        }
    }

    /**
     * textColor is a resolved color int, not a resource id.
     */
    fun setTextColor(textColor: Int, vararg textViews: TextView) {
        for (textView in textViews) {
            textView.setTextColor(textColor)
        }
    }

    private fun toBounds(center: LatLng, radius: Double): LatLngBounds {
        val builder: LatLngBounds.Builder = LatLngBounds.builder()
        builder.include(center)
        return builder.build()
    }

    @JvmStatic
    fun openNavigationApp(context: Activity?, latlng: LatLng) {
        if (context == null) return
        hideSoftKeyboard(context)
        if (MIUIUtils.checkForMIUIPermission(context)) return
        if (checkForFloatingIcon(context, latlng)) return
        val transportType = toInt(AppManager.instance.fleetInfo!!.transport_type)
        val navigationMode = Constants.TransportType.Companion.getTransportTypeByCode(transportType)!!.navigationMode
        val bundle = Bundle()
        // navigation app 1 is Waze
        if (AppManager.instance.getNavigationApp(context) == 1) {
            openWazeApp(context, latlng, navigationMode)
            bundle.putString("navigation_app", "Waze") // FireBase Event Logs
        } else {
            openGoogleMapsApp(context, latlng, navigationMode)
            bundle.putString("navigation_app", "Google Map") // FireBase Analytics
        }
        AppManager.instance.logFirebaseEvent("task_detail_map_navigation_start", bundle)
    }

    /**
     * On API 23 and above the service starts only when the overlay permission is granted; below 23
     * it always starts, as there is no runtime grant to check.
     */
    private fun showFloatingWidgetOnMap(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                context.startService(Intent(context, GeanieView::class.java))
            }
        } else {
            context.startService(Intent(context, GeanieView::class.java))
        }
    }

    /**
     * Returns true, after showing the tutorial, only while the saved flag is false and overlays
     * are not allowed. Below API 23 the second condition always holds, so there the tutorial shows
     * until the flag is saved.
     */
    private fun checkForFloatingIcon(context: Activity, latlng: LatLng): Boolean {
        val isFloatingTutorialShowed = Prefs.with(context).getBoolean("is_floating_tutorial_showed", false)
        if (!isFloatingTutorialShowed) {
            val isPostMarshmallow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            if (!isPostMarshmallow || isPostMarshmallow && !Settings.canDrawOverlays(context)) {
                showFloatingIconTutorial(context, latlng)
                return true
            }
        }
        return false
    }

    /**
     * Both buttons save the flag first, so the tutorial appears only once and re-entering
     * openNavigationApp passes checkForFloatingIcon. On API 23+, the positive button opens this
     * package's overlay settings with request code 527 and does not resume navigation itself.
     * Below 23 it resumes navigation at once.
     */
    private fun showFloatingIconTutorial(context: Activity, latlng: LatLng) {
        val dialog: FloatingIconTutorialDialog = FloatingIconTutorialDialog.Builder(context)
            .listener(object : FloatingIconTutorialDialog.Listener {
                override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                    Prefs.with(context).save("is_floating_tutorial_showed", true)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(context)) {
                            try {
                                val intent = Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + context.packageName)
                                )
                                context.startActivityForResult(
                                    intent,
                                    527
                                )
                                context.overridePendingTransition(R.anim.right_in, R.anim.left_out)
                                AppManager.instance.logFirebaseEvent("floating_widget_i_am_in")
                            } catch (e: Exception) {
                                // The second attempt builds the same settings intent with its data
                                // set separately; only if that also fails is the user told by
                                // snackbar.
                                try {
                                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                                    intent.data = Uri.parse("package:" + context.packageName)
                                    context.startActivityForResult(
                                        intent,
                                        527
                                    )
                                    context.overridePendingTransition(R.anim.right_in, R.anim.left_out)
                                    AppManager.instance.logFirebaseEvent("floating_widget_i_am_in")
                                } catch (ex: Exception) {
                                    Utils.snackBar(
                                        context,
                                        context.getString(R.string.this_permission_is_not_avaialble_in_your_phone)
                                    )
                                    ex.printStackTrace()
                                }
                            }
                        }
                    } else {
                        openNavigationApp(context, latlng)
                        AppManager.instance.logFirebaseEvent("floating_widget_got_it")
                    }
                }

                override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                    Prefs.with(context).save("is_floating_tutorial_showed", true)
                    openNavigationApp(context, latlng)
                    AppManager.instance.logFirebaseEvent("floating_widget_not_now")
                }
            })
            .build()
        dialog.show()
    }

    /**
     * Null becomes ""; API 24+ uses FROM_HTML_MODE_LEGACY to match the older single-argument call
     * used below it.
     */
    fun fromHtml(html: String?): Spanned {
        val result: Spanned
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html ?: "", Html.FROM_HTML_MODE_LEGACY)
        } else {
            result = Html.fromHtml(html ?: "")
        }
        return result
    }

    @JvmStatic
    fun isClickable(): Boolean {
            // Calling this has a side effect: a true result restarts the 900 ms window
            // for every caller in the process. Call it once per click. A second call within 900
            // ms, for example 400 ms later, returns false.
            if (SystemClock.elapsedRealtime() - lastClickTime < 900) {
                return false
            }
            // The window counts from the last accepted click, not from rejected ones: taps at 0,
            // 500 and 1000 ms pass, fail and pass.
            lastClickTime = SystemClock.elapsedRealtime()
            return true
        }

    /**
     * Integer division truncates: 1535 bytes gives 1, anything under 1024 gives 0, and a missing
     * file has length 0.
     */
    fun getFileSizeinKB(localFile: File): Long {
        return localFile.length() / 1024
    }

    /**
     * Builds obvalinDataDir/Example Fleet/<type.directory> and creates missing folders. The File
     * is returned whether or not mkdirs succeeded, and null comes back only when an exception is
     * thrown.
     */
    fun getDirectory(type: Constants.FileType): File? {
        try {
            val path: String = "" + AppManager.obvalinDataDir + File.separator + "Example Fleet" +
                    File.separator + type.directory
            val dir = File(path)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            android.util.Log.i("BaseApplication->Path", "" + dir.absolutePath)
            return dir
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * A missing file is ignored, and delete's false result is not reported.
     */
    fun deleteFile(file: File) {
        try {
            if (file.exists()) {
                file.delete()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true only when every permission is already granted, and an empty array gives true.
     * At the first missing one it requests the whole array, not just the missing ones, and returns
     * false. The answer arrives later in the activity's onRequestPermissionsResult with
     * requestCode.
     */
    fun askUserToGrantPermission(
        activity: Activity,
        permissions: Array<String>,
        requestCode: Int
    ): Boolean {
        var wasPermissionNeeded: String? = null
        for (permission in permissions) {
            val isPermissionGranted: Boolean = isPermissionGranted(activity, permission)
            if (!isPermissionGranted) {
                wasPermissionNeeded = permission
                break
            }
        }
        return if (wasPermissionNeeded == null) {
            true
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode)
            false
        }
    }

    private fun isPermissionGranted(activity: Activity, permission: String): Boolean {
        val permissionStatus: Int = ContextCompat.checkSelfPermission(activity, permission)
        return permissionStatus == PackageManager.PERMISSION_GRANTED
    }

    private fun objecttoJson(`object`: Any?): String {
        val gson = Gson()
        val json = gson.toJson(`object`)
        return json.replace("\\\\".toRegex(), "")
    }

    @JvmStatic
    fun logRequestBody(`object`: Any?) {
    }

    fun prettyJson(`object`: Any?): String {
        return "{}"
    }

    /**
     * A red asterisk written as an HTML font tag, meant to go through fromHtml.
     */
    val asterisk: String
        get() = "<font color='#d32f2f'>*</font>"

    /**
     * Keeps only the text from the last dot, so "photo.v1.jpg" becomes ".jpg". MimeTypeMap then
     * pulls out "jpg" and maps it to "image/jpeg". Unknown extensions give null.
     */
    @JvmStatic
    fun getMimeType(url: String): String? {
        var url = url
        if (url.contains(".")) {
            url = url.substring(url.lastIndexOf("."))
        }
        val extension: String = MimeTypeMap.getFileExtensionFromUrl(url)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    // this method check if URI exists or not and return null of no image exists else return URI as it is
    fun checkImageUriExists(context: Context, inputUri: Uri?): Uri? {
        var uri: Uri? = inputUri
        if (uri != null) {
            var d: Drawable? = null
            if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
                try {
                    // The image is fully decoded just to prove the uri is readable. Non-content
                    // uris are read as a file path, without any file scheme. An undecodable image also
                    // gives null.
                    d = Drawable.createFromStream(context.contentResolver.openInputStream(uri), null)
                } catch (e: Exception) {
                    // A content uri that cannot be opened or decoded is treated as missing.
                    uri = null
                }
            } else {
                d = Drawable.createFromPath(if (ContentResolver.SCHEME_FILE == uri.scheme) uri.path else uri.toString())
            }
            if (d == null) {
                uri = null
            }
        }
        return uri
    }

    /**
     * Drops the query, takes the text after the last dot, then cuts at the first % or / and
     * lower-cases it. "a/b.JPG?x=1" gives "jpg", "a.b/c" gives "b", and text with no dot gives
     * null.
     */
    fun fileExt(url: String): String? {
        var url = url
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"))
        }
        return if (url.lastIndexOf(".") == -1) {
            null
        } else {
            var ext = url.substring(url.lastIndexOf(".") + 1)
            if (ext.contains("%")) {
                ext = ext.substring(0, ext.indexOf("%"))
            }
            if (ext.contains("/")) {
                ext = ext.substring(0, ext.indexOf("/"))
            }
            ext.lowercase(Locale.getDefault())
        }
    }

    @JvmStatic
    fun compareDouble(d1: Double, d2: Double): Int {
        // the difference is compared against a small tolerance
        return if (Math.abs(d1 - d2) < 0.0000001) 0 else d1.compareTo(d2)
    }

    /**
     * Deletes the app cache directory recursively, the directory itself included; all errors are
     * ignored.
     */
    fun deleteCache(context: Context) {
        try {
            val dir = context.cacheDir
            if (dir != null && dir.isDirectory) {
                deleteDir(dir)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Depth-first: children go before their parent, and the first failed deletion stops the walk
     * and returns false, leaving later siblings in place.
     */
    private fun deleteDir(dir: File?): Boolean {
        if (dir != null && dir.isDirectory) {
            val children = dir.list()
            for (i in children.indices) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
        }
        return dir!!.delete()
    }

    @JvmStatic
    fun toCamelCase(init: String?): String? {
        if (init == null) return null
        val ret = StringBuilder(init.length)
        for (word in init.split(" ".toRegex()).toTypedArray()) {
            if (!word.isEmpty()) {
                ret.append(word.substring(0, 1).uppercase(Locale.getDefault()))
                ret.append(word.substring(1).lowercase(Locale.getDefault()))
            }
            if (ret.length != init.length) ret.append(" ")
        }
        return ret.toString()
    }

    /**
     * Pattern "#.##" drops trailing zeros: 2.5 formats as "2.5" and 2.0 as "2". The instance is
     * shared with getMoneyDecimalFormat, so whichever is read first sets the pattern for both.
     */
    val moneyDecimalFormat: DecimalFormat
        get() {
            if (decimalFormatMoney == null) decimalFormatMoney = DecimalFormat("#.##")
            return decimalFormatMoney!!
        }

    /**
     * Creates a "0.00" format only if none exists yet. On every call it installs symbols for
     * Dependencies.getLocale with the decimal separator forced to '.', so 1234.5 gives "1234.50"
     * when this call created the format.
     */
    fun getMoneyDecimalFormat(context: Context): DecimalFormat {
        val secondLocale: Locale = Dependencies.getLocale(context)
        val otherSymbols = DecimalFormatSymbols(secondLocale)
        if (decimalFormatMoney == null) decimalFormatMoney = DecimalFormat("0.00")
        otherSymbols.decimalSeparator = '.'
        decimalFormatMoney!!.decimalFormatSymbols = otherSymbols
        return decimalFormatMoney!!
    }

    fun convertToTwoDecimal(stringInput: String): String {
        val doubleInput: Double = stringInput.toDouble()
        return convertToTwoDecimal(doubleInput)
    }

    private fun convertToTwoDecimal(decimalInput: Double): String {
        val usdLocale: Locale = Locale.US
        return convertUptoDecimal(decimalInput, usdLocale, 2)
    }

    @JvmStatic
    fun convertToTwoDecimal(decimalInput: Double, locale: Locale): String {
        return convertUptoDecimal(decimalInput, locale, 2)
    }

    private fun convertUptoDecimal(decimalInput: Double, locale: Locale, decimalPlace: Int): String {
        // The format string is built from decimalPlace: 2 gives "%.2f".
        return String.format(locale, "%." + decimalPlace + "f", decimalInput)
    }

    /**
     * Single-button dialog; its listener does nothing when the button is pressed.
     */
    fun showAlertDialog(activity: Activity, mMessage: String) {
        val dialog: AlertDialog = AlertDialog.Builder(activity).message(mMessage)
            .button(Restring.getString(activity, R.string.ok_text))
            .listener(object : AlertDialog.Listener {
                override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                }
            })
            .build()
        dialog.show()
    }

    /**
     * Pattern letters follow SimpleDateFormat, such as "dd MMM yyyy"; an invalid pattern is logged
     * and gives "".
     */
    fun getConvertedDate(locale: Locale, date: Date, format: String): String {
        return try {
            val sdf = SimpleDateFormat(format, locale)
            sdf.format(date)
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
            ""
        }
    }

    /**
     * A quick check for both brackets comes first. Then the pattern looks for any <...> span,
     * where quoted parts may contain ">": "a < b > c" counts as HTML, "a <b" does not.
     */
    fun isContainHtml(inputString: String): Boolean {
        return if (inputString.contains("<") && inputString.contains(">")) {
            val pattern: Pattern = Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>")
            val matcher: Matcher = pattern.matcher(inputString)
            matcher.find()
        } else {
            false
        }
    }

    fun parseText(aTextExtra: String): String {
        // &amp; is replaced last so its output is not decoded again. "&amp;lt;" becomes "&lt;",
        // not "<". The last replace turns the two characters backslash and n into a real newline.
        return aTextExtra.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replace("\\n", "\n")
    }

    /**
     * Replaces any filters the field already had. An edit is dropped when its whole inserted text
     * occurs in "~<>", such as "<" or "~"; returning null keeps the edit as typed.
     */
    fun blockCharacter(editText: EditText) {
        editText.filters = arrayOf<InputFilter>(InputFilter { source, start, end, dest, dstart, dend ->
            if (source != null && "~<>".contains(source)) {
                ""
            } else null
        })
    }

    @JvmStatic
    fun hasData(travelMode: String?): Boolean {
        return travelMode != null && !travelMode.trim { it <= ' ' }.isEmpty()
    }

    @JvmStatic
    fun hasData(travelMode: List<*>?): Boolean {
        return travelMode != null && !travelMode.isEmpty()
    }

    @JvmStatic
    fun isJSONValid(test: String?): Boolean {
        if (test == null) return false
        try {
            JSONObject(test)
        } catch (ex: JSONException) {
            try {
                JSONArray(test)
            } catch (e: JSONException) {
                return false
            }
        }
        return true
    }

    /**
     * A random UUID in 36-character hyphenated form, new on each call.
     */
    fun getUniqueId(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * Replaces each of ; / : * ? " < > | & and the apostrophe with replaceWith, so "a/b:c" with
     * "_" gives "a_b_c". replaceWith must be non-null and is read as a regex replacement, so "$"
     * and "\" in it are treated specially.
     */
    fun replaceSpecialChar(string: String, replaceWith: String?): String {
        val regex: Regex = Regex("[;\\/:*?\"<>|&']")
        return regex.replace(string, replaceWith!!)
    }

    /**
     * Skips text that isEmpty(String) rejects, so the literal "null" is never copied. The toast
     * shows message followed by the localized "copied" text, placed at the top 50 px down. Every
     * exception, including one from the toast, is swallowed.
     */
    fun copyToClipboard(context: Context, copyText: String?, message: String) {
        if (isEmpty(copyText)) return
        try {
            // The first branch runs only below API 11; both branches use the
            // android.content.ClipboardManager imported here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                var clipboard: ClipboardManager? =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                clipboard?.setText(copyText)
            } else {
                var clipboard: ClipboardManager? =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                val clip: ClipData = ClipData.newPlainText("Your task id", copyText)
                clipboard?.setPrimaryClip(clip)
            }
            val toast: Toast = Toast.makeText(
                context,
                message + " " + Restring.getString(context, R.string.copied),
                Toast.LENGTH_SHORT
            )
            toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 50)
            toast.show()
        } catch (e: Exception) {
        }
    }
}
