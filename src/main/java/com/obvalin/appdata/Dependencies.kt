/*
 * Keeps the app's login, device, filter and display settings in preferences through
 * Prefs.with(context), with a matching save and read method pair for each key, so any value read
 * back is the last value saved under that key. Saved objects such as LoginData, Filters and
 * RuleDefinationLocal go through Prefs save and getObject. A few values stay only in memory on
 * this object and are lost when the process ends. The rest of the code reads device identity,
 * version, time zone and advertising ID from the platform. Date and time formats come from the
 * fleet settings that AppManager supplies.
 */
package com.obvalin.appdata

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager

import androidx.core.app.ActivityCompat

import com.obvalin.dialog.AlertDialog
import com.obvalin.listener.AdvertisingIDListener
import com.obvalin.model.Filters
import com.obvalin.model.FleetInfo
import com.obvalin.model.LoginData
import com.obvalin.model.userdata.RuleDefinationLocal
import com.obvalin.retrofit2.CommonParams
import com.obvalin.utility.AndroidAdvertisingIDUtil
import com.obvalin.utility.Log
import com.obvalin.utility.Prefs
import com.obvalin.utility.Utils

import java.util.ArrayList
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

object Dependencies {

    /**
     * Default device type that getDeviceType returns when nothing has been saved under
     * "device_type".
     */
    const val ANDROID: Int = 784

    /**
     * The only version code getAppVersionCode accepts; any other installed code is rejected.
     */
    private const val DEVICE_APP_CODE_VERSION = 4182

    /**
     * Fallback for getAppVersionName when the package lookup fails.
     */
    private const val DEVICE_APP_CODE_NAME = "4.1.82"

    /**
     * Held only in memory and set only through saveUserProfileImage; it is never written to
     * preferences.
     */
    @JvmStatic
    var userProfileImagePath: ByteArray? = null
        private set

    /**
     * In-memory flag changed only by saveApiPrintEnabled, so it goes back to false when the
     * process restarts.
     */
    var isApiPrintEnabled: Boolean = false
        private set

    @JvmStatic
    var hippoBundle: Bundle? = null

    const val isSignupAvailable: Boolean = true

    @JvmStatic
    fun getAccessToken(context: Context?): String {
        // A null context gives an empty token rather than an exception.
        if (context == null) {
            return ""
        }
        // The non-null assertion relies on Prefs returning the "" default when the key is missing.
        return Prefs.with(context).getString("obvalin_access_token", "")!!
    }

    @JvmStatic
    fun saveAccessToken(context: Context, accessToken: String?) {
        Prefs.with(context).save("obvalin_access_token", accessToken)
    }

    fun getDeviceType(context: Context): Int {
        return Prefs.with(context).getInt("device_type", Dependencies.ANDROID)
    }

    fun saveDeviceType(context: Context, deviceType: Int) {
        Prefs.with(context).save("device_type", deviceType)
    }

    fun setSignupEnable(context: Context, isSignupEnable: Boolean) {
        Prefs.with(context).save("signup_enable", isSignupEnable)
    }

    fun isSignupEnabled(context: Context): Boolean {
        return Prefs.with(context).getBoolean("signup_enable", isSignupAvailable)
    }

    fun getLastRefreshTime(context: Context): Long {
        return Prefs.with(context).getLong("last_time_in_millis", 0)
    }

    @JvmStatic
    fun saveLastRefreshTime(context: Context, lastTime: Long) {
        Prefs.with(context).save("last_time_in_millis", lastTime)
    }


    @JvmStatic
    fun getDeviceToken(context: Context): String? {
        val token = Prefs.with(context).getString("obvalin_device_token", "")
        return token
    }

    fun saveDeviceToken(context: Context, deviceToken: String?) {
        Prefs.with(context).save("obvalin_device_token", deviceToken)
    }

    /**
     * Manufacturer text goes through Utils.capitaliseWords, then a space and the raw model name
     * are appended.
     */
    val deviceName: String
        get() = Utils.capitaliseWords(Build.MANUFACTURER.toString() + "") + " " + Build.MODEL
    // Device dependent

    fun getDeviceOSVersion(): String {
            val androidVersionName = Build.VERSION.RELEASE
            return androidVersionName
        }


    /**
     * Needs READ_PHONE_STATE: AppManager checks it first and ActivityCompat checks it again. If
     * either check fails, or an exception escapes, the method returns "Permission not granted".
     */
    fun getDeviceId(activity: Activity): String {
        if (AppManager.getInstance().isPermissionGranted(activity, Manifest.permission.READ_PHONE_STATE)) {
            try {
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    var imeiNumber = ""
                    try {
                        // API 26 and later read imei, older versions read deviceId; a throw here
                        // leaves the value empty so the Android ID fallback below runs.
                        imeiNumber = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) telephonyManager.imei else telephonyManager.deviceId
                    } catch (e: Exception) {
                        // Ignore
                    }

                    Log.e("imei", "=$imeiNumber")
                    // Fall back to the Android ID when no IMEI is available
                    if (Utils.isEmpty(imeiNumber)) {
                        imeiNumber = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
                    }
                    // Only when both the IMEI and the Android ID are empty does the caller get the
                    // "Not Found" marker.
                    return if (Utils.isEmpty(imeiNumber)) "Not Found" else imeiNumber
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return "Permission not granted"

    }

    /**
     * Returns the installed version code only when it equals DEVICE_APP_CODE_VERSION. For example,
     * 4182 is returned unchanged, while 4183 shows a dialog and returns 0.
     */
    fun getAppVersionCode(context: Activity): Long {
        var version = DEVICE_APP_CODE_VERSION.toLong()

        try {
            // If this lookup throws, version keeps the constant, so the check below passes.
            version = context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toLong()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (version != DEVICE_APP_CODE_VERSION.toLong()) {
            AlertDialog.Builder(context)
                    .message("Version Code is Invalid").listener(object : AlertDialog.Listener {
                        override fun performPostAlertAction(purpose: Int, backpack: Bundle?) {
                            // Closing the dialog finishes the calling activity, so a mismatched
                            // build cannot go on.
                            context.finish()
                        }
                    }).build().show()
            // Zero tells the caller that the code was rejected.
            version = 0
        }
        return version
    }

    @JvmStatic
    fun getAppVersionName(context: Context): String {
        var version = DEVICE_APP_CODE_NAME

        // Only NameNotFoundException is caught; in that case the constant name is returned.
        try {
            version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return version
    }


    @JvmStatic
    fun getTimeZoneInMinutes(): Long {
            val tz = TimeZone.getDefault()
            val cal = GregorianCalendar.getInstance(tz)
            // The offset is taken at the current instant, so daylight saving time is included.
            val offsetInMillis = tz.getOffset(cal.timeInMillis)
            // Milliseconds to minutes, for example +5:30 gives 19,800,000 / 60,000 = 330. Zones
            // west of UTC give negative values.
            return offsetInMillis.toLong() / (1000 * 60)
        }


    fun saveAdvertisingID(context: Context, advertisingID: String?) {
        Prefs.with(context).save("advertising_id", advertisingID)
    }

    fun getAdvertisingID(context: Context): String? {
        return Prefs.with(context).getString("advertising_id", null)
    }

    /**
     * The result comes back through callbacks. On success the ID is stored and device_desc carries
     * it; on failure device_desc says "Not Found". Both paths call listener.onSuccess, passing
     * commonParams even when it is null.
     */
    fun getAdvertisingIDWithParam(context: Context, commonParams: CommonParams.Builder?, advertisingIDListener: AdvertisingIDListener?) {
        object : AndroidAdvertisingIDUtil() {
            override fun onRetrievedID(androidAdvertisingID: String, isLimitAdTrackingEnabled: Boolean) {
                saveAdvertisingID(context, androidAdvertisingID)

                commonParams?.add("device_desc", deviceName + ", AdvertisingID: " + androidAdvertisingID)

                if (advertisingIDListener != null) {
                    advertisingIDListener.onSuccess(commonParams)
                }

            }

            override fun onFailedToRetrieveID() {
                commonParams?.add("device_desc", deviceName + ", AdvertisingID: Not Found")

                if (advertisingIDListener != null) {
                    advertisingIDListener.onSuccess(commonParams)
                }

            }
        }.getID(context)
    }

    @JvmStatic
    fun getFleetInfo(context: Context?): FleetInfo? {
        // Login data is read twice, once for the null check and once for the value.
        if (context == null || getLoginData(context) == null) return null

        // Requires the saved fleetInfo list to have at least one entry, because index 0 is read
        // without a check.
        return getLoginData(context)!!.fleetInfo[0]
    }

    /**
     * Replaces the whole fleet list with this single entry. Login data must already be saved, or
     * the assertion on loginData throws.
     */
    fun saveFleetInfo(context: Context, fleetInfo: FleetInfo) {
        val loginData = getLoginData(context)
        val fleetInfoList = ArrayList<FleetInfo>()
        fleetInfoList.add(fleetInfo)
        loginData!!.setFleetInfo(fleetInfoList)
        saveLoginData(context, loginData)
    }

    @JvmStatic
    fun saveFleetId(context: Context, fleetId: String?) {
        Prefs.with(context).save("fleet_id", fleetId)
    }

    @JvmStatic
    fun getFleetId(context: Context): String? {
        return Prefs.with(context).getString("fleet_id", null)
    }

    @JvmStatic
    fun saveLoginData(context: Context, loginData: LoginData?) {
        Prefs.with(context).save("login_data", loginData)
    }

    fun getLoginData(context: Context): LoginData? {
        return Prefs.with(context).getObject("login_data", LoginData::class.java)
    }

    @JvmStatic
    fun getFilters(context: Context): Filters? {
        return Prefs.with(context).getObject("filters_home", Filters::class.java)
    }

    @JvmStatic
    fun saveFilters(context: Context, filters: Filters?) {
        Prefs.with(context).save("filters_home", filters)
    }

    /**
     * Ignores the context; the channel is always "android".
     */
    fun getChannel(context: Context): String {
        return "android"
    }

    fun saveFreelanceFilters(context: Context, filters: Filters?) {
        Prefs.with(context).save("filters_freelance", filters)
    }

    fun getFreeLanceFilters(context: Context): Filters? {
        return Prefs.with(context).getObject("filters_freelance", Filters::class.java)
    }

    @JvmStatic
    fun getLocale(context: Context): Locale {
        // The language string from AppManager becomes the Locale's language, with no country or
        // variant.
        return Locale(AppManager.getInstance().getLanguage(context))
    }

    @JvmStatic
    fun getStringLocale(context: Context): String {
        return Locale(AppManager.getInstance().getLanguage(context)).toString()
    }

    fun isStripeConnectSkipped(context: Context): Boolean {
        return Prefs.with(context).getBoolean("skip_stripe_connect", false)
    }

    @JvmStatic
    fun setStripeConnectSkipped(context: Context, skipStripeConnect: Boolean) {
        Prefs.with(context).save("skip_stripe_connect", skipStripeConnect)
    }

    @JvmStatic
    fun getDateFormat(context: Context): String {
        // Capital D and Y become lowercase so the fleet format works as a Java date pattern, for
        // example "DD-MM-YYYY" becomes "dd-MM-yyyy". Capital M is left as month. "dd-MMM-yy" is
        // passed to Utils.assign as the alternative.
        val dateFormat = Utils.assign(AppManager.getInstance().getFleetInfo(context).date_format, "dd-MMM-yy")
        return dateFormat.replace('D', 'd').replace('Y', 'y')
    }

    @JvmStatic
    fun getTimeFormat(context: Context): String {
        return Utils.assign(AppManager.getInstance().getFleetInfo(context).time_format, "hh:mm aa")
    }

    @JvmStatic
    fun getDateAndTimeFormat(context: Context): String {
        // The first argument always contains the joining space, even when both parts are empty.
        return Utils.assign(
            getDateFormat(context) + " " + getTimeFormat(context),
            "dd MMM, yyyy'T'hh:mm aa"
        )
    }

    fun is24HourFormat(context: Context): Boolean {
        // A capital H marks a 24-hour pattern: "HH:mm" gives true and "hh:mm aa" gives false.
        return getTimeFormat(context).contains("H")
    }

    fun saveActionType(context: Context, ruleDefinitionLocal: RuleDefinationLocal?) {
        Prefs.with(context).save("action_type", ruleDefinitionLocal)
    }

    fun getActionType(context: Context): RuleDefinationLocal? {
        return Prefs.with(context).getObject("action_type", RuleDefinationLocal::class.java)
    }

    fun setLastLanguageUpdateTime(context: Context, time: Long) {
        Prefs.with(context).save("last_restart_time", time)
    }

    fun getLastLanguageUpdateTime(context: Context): Long {
        return Prefs.with(context).getLong("last_restart_time", 0L)
    }

    fun setFirstLogin(context: Context, input: Boolean) {
        Prefs.with(context).save("first_login_v2", input)
    }

    fun isFirstLogin(context: Context): Boolean {
        // No default is passed, so a missing key gets whatever default Prefs.getBoolean uses.
        return Prefs.with(context).getBoolean("first_login_v2")
    }

    fun saveActivityStillStatus(context: Context, isStill: Boolean) {
        Prefs.with(context).save("user_activity_status", isStill)
    }

    fun getActivityStillStatus(context: Context): Boolean {
        return Prefs.with(context).getBoolean("user_activity_status", false)
    }

    fun getLastLocationFilterTime(context: Context): Long {
        // When nothing is saved, the default is the current time, so time elapsed since the last
        // filter reads as zero.
        return Prefs.with(context).getLong("location_filter_last_time", System.currentTimeMillis())
    }

    fun saveLastLocationFilterTime(context: Context, time: Long) {
        Prefs.with(context).save("location_filter_last_time", time)
    }

    @JvmStatic
    fun saveAccessTokenEnabled(context: Context, isEnable: Boolean) {
        Prefs.with(context).save("access_token_enable", isEnable)
    }

    @JvmStatic
    fun isAccessTokenEnabled(context: Context): Boolean {
        return Prefs.with(context).getBoolean("access_token_enable", false)
    }

    fun saveUserProfileImage(userProfileImagePath: ByteArray?) {
        // Stored in memory only; the bytes are not persisted.
        this.userProfileImagePath = userProfileImagePath
    }

    @JvmStatic
    fun savePoolingEnabledForAnyTask(context: Context, isEnable: Boolean) {
        Prefs.with(context).save("pool_enable", isEnable)
    }

    @JvmStatic
    fun isPoolingEnabledForAnyTask(context: Context): Boolean {
        return Prefs.with(context).getBoolean("pool_enable", false)
    }

    @JvmStatic
    fun saveApiPrintEnabled(isEnable: Boolean) {
        // Changes only the in-memory flag; nothing goes to preferences.
        isApiPrintEnabled = isEnable
    }

    fun saveExportBarCodeType(context: Context, isEnable: Boolean) {
        // Despite the parameter name, this boolean is what getBarCodeType returns as the barcode
        // type.
        Prefs.with(context).save("export_barcode", isEnable)
    }

    @JvmStatic
    fun getBarCodeType(context: Context): Boolean {
        return Prefs.with(context).getBoolean("export_barcode", false)
    }

}
