/*
 * Runs the launch and login flow. On the first resume it either shows a splash and then the
 * sign-in form, or shows the splash and logs in with a stored access token; the sign-in form calls
 * loginViaEmailPassword. Both login paths run evaluateLoginStatus, then the permission and version
 * checks, and only on SUCCESS build a request that is sent once the advertising ID has been added.
 * The shared response resolver stores the login data, refreshes translations and hands the data to
 * LoginDataParser. loginMode, loginStatus, currentScreen and the three "screen added" flags drive
 * retries, snackbar text and which fragment is shown, and they survive recreation; location,
 * device-token and activity-result callbacks re-enter performLoginAction when the status they were
 * blocking clears.
 */
package com.obvalin

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.google.android.material.snackbar.Snackbar
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.LoginDataParser
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.fcm.FCMTokenInterface
import com.obvalin.fcm.MyFirebaseInstanceId
import com.obvalin.fcm.MyFirebaseMessagingService
import com.obvalin.fragment.launcher.ForgotPasswordFragment
import com.obvalin.fragment.launcher.LoginFragment
import com.obvalin.fragment.launcher.SplashFragment
import com.obvalin.listener.AdvertisingIDListener
import com.obvalin.location.LocationAccess
import com.obvalin.location.LocationFetcher
import com.obvalin.location.LocationUtils
import com.obvalin.model.FleetInfo
import com.obvalin.model.LoginData
import com.obvalin.model.Translation
import com.obvalin.model.userdata.RuleDefinationLocal
import com.obvalin.model.userdata.RuleDefinition
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.RootChecker
import com.obvalin.utility.Transition
import com.obvalin.utility.UiManager
import com.obvalin.utility.Utils
import java.util.HashMap
import java.util.Locale

/**
 * This works as opening activity of our app, it manages the login process and stores
 * the received login data so that it will be available throughout the app.
 */
class LauncherActivity : BaseActivity(), View.OnClickListener, LocationFetcher.OnLocationChangedListener, FCMTokenInterface {
    /**
     * Read from Dependencies in resolveAction and kept here so performLoginAction can repeat a
     * token login in ACCESS_TOKEN mode.
     */
    private var accessToken: String? = null

    /**
     * Set by loginViaEmailPassword; a successful credentials login lowercases it with Locale.ROOT
     * and saves it, and the `!!` there throws if it is still null.
     */
    @JvmField
	var email: String? = null
    /**
     * Kept only so that performLoginAction can resend the same credentials on a retry.
     */
    private var password: String? = null

    /**
     * These three flags record whether each fragment has already been added to the container, so
     * each add happens once; they are saved and restored with the instance state.
     */
    private var isSignInScreenAdded = false
    private var isForgotPasswordScreenAdded = false
    private var isSplashScreenAdded = false

    /**
     * Created on the first startLocationFetcher call, destroyed in onPause and after the first
     * usable fix, and reconnected on later calls.
     */
    private var locationFetcher: LocationFetcher? = null
    /**
     * Makes resolveAction run once per activity, even though onResume runs many times; it is
     * restored after recreation so a recreated activity does not resolve again.
     */
    private var isActionResolved = false
    /**
     * Keeps the Android 10+ explanation dialog from being stacked; only loginViaEmailPassword
     * resets it, so in token mode later checks return false without a new dialog.
     */
    private var isLocationDialogVisible = false
    private var manager: FragmentManager? = null
    /**
     * Time of the last back press that showed the "tap again" hint; a second press within 2000 ms
     * of it exits.
     */
    private var lastTimeStamp: Long = 0

    private val iBack: Int = com.truckfix.driver.R.id.llBack
    /**
     * NONE after initID, so performLoginAction does nothing until a login path sets CREDENTIALS or
     * ACCESS_TOKEN, which then picks the path that retries repeat.
     */
    @JvmField
	var loginMode: Constants.LoginMode? = null
    /**
     * Result of the last evaluateLoginStatus or request. IN_PROGRESS makes evaluateLoginStatus
     * return IN_PROGRESS again, and the value also picks the snackbar text and the retry triggers.
     */
    @JvmField
	var loginStatus: Constants.LoginStatus? = null
    /**
     * The screen that was shown last; displayStatus, showRetryDialog, onLoginFailed and
     * onActivityResult branch on it, and it is restored to re-show that screen.
     */
    private var currentScreen: Constants.LaunchScreen? = null
    /**
     * One indefinite snackbar is reused; while it is shown, displayStatus only replaces its text.
     */
    @JvmField
	var snackbar: Snackbar? = null
    private lateinit var llBack: LinearLayout
    private val iRefresh = R.id.btnRefresh
    /**
     * Goes false for 500 ms after each back-view click so that quick repeated taps are ignored.
     */
    @JvmField
	var forgotPasswordClickable = true
    lateinit var btnRefresh: Button
    lateinit var imgNoInternet: ImageView
    /**
     * True while the "Permissions Required" dialog is open; onResume skips the permission and
     * location requests meanwhile, so the dialog is not answered by a fresh system prompt.
     */
    private var isPermissionDialogShowing = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An instance that is not the root of its task closes at once, so the task it opened into
        // is left as it was.
        if (!isTaskRoot) {
            finish()
            return
        }

        // The sign-in form of an earlier launcher (before a logout) would bring back its email and password.
        LoginFragment.setInstance(null)
        setContentView(R.layout.activity_launcher)

        Dependencies.hippoBundle = intent.extras

        UiManager.configureAppTheme()

        // initID must run before setStrings, which reads the lateinit btnRefresh; accessing it
        // before assignment would throw.
        initID()
        setStrings()
        installProvider()
        setTokenCallBack()
    }

    private fun installProvider() {
        try {
            // Play services is asked to update the security provider in the background; both
            // outcomes are ignored and any exception is printed, so login goes on regardless of
            // the result.
            ProviderInstaller.installIfNeededAsync(this, object : ProviderInstaller.ProviderInstallListener {
                override fun onProviderInstalled() {}

                override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {}
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setStrings() {
        // The retry label comes from Restring rather than straight from resources, like the other
        // user-facing strings here.
        btnRefresh!!.text = Restring.getString(this, R.string.retry_text)
    }

    /**
     * To initialise the view and their references.
     */
    private fun initID() {
        // LocationUtils is initialised before anything in this activity reads the last saved
        // latitude and longitude.
        LocationUtils.init(this)

        manager = supportFragmentManager
        loginMode = Constants.LoginMode.NONE
        llBack = findViewById<View>(iBack) as LinearLayout
        llBack!!.setOnClickListener(this)
        btnRefresh = findViewById<View>(iRefresh) as Button
        imgNoInternet = findViewById<View>(R.id.imgNoInternet) as ImageView
        btnRefresh!!.setOnClickListener(this)
    }

    /**
     * To set call back to receive the push notification token.
     */
    private fun setTokenCallBack() {
        Log.e(TAG, "init")
        Log.e(TAG, "currentTimeMillis=" + System.currentTimeMillis())
        // The token callback is registered only when Play services is usable; otherwise
        // checkPlayServices has already shown its error dialog or snackbar.
        if (checkPlayServices()) {
            MyFirebaseInstanceId.setCallback(this, this)
        }

        // Notifications posted by the messaging service are cleared when the launcher opens.
        MyFirebaseMessagingService.clearNotification(this)
    }

    override fun onClick(v: View) {
        Log.e(TAG, "onClick")
        when (v.id) {
            iBack -> {
                // Clicks on the back view within 500 ms of the previous one are dropped; see
                // delayClickable.
                if (!forgotPasswordClickable) {
                    return
                }
                delayClickable()
                performBackAction()
            }
            iRefresh -> {
                // The retry button and no-internet image are hidden before retrying, and
                // onLoginFailed shows them again if the new attempt fails.
                btnRefresh!!.visibility = View.INVISIBLE
                imgNoInternet.visibility = View.INVISIBLE
                performLoginAction()
            }
        }
    }

    fun delayClickable() {
        // The Handler is bound to the looper of the calling thread, which is the main thread for
        // click callbacks, so the flag is re-enabled there after 500 ms.
        Handler().postDelayed({ forgotPasswordClickable = true }, 500)
        forgotPasswordClickable = false
    }

    /**
     * To perform back action.
     */
    private fun performBackAction() {
        Log.e(TAG, "performBackAction")
        // A visible back view means the forgot-password screen is showing, so back returns to
        // sign-in. Otherwise a double press exits: lastTimeStamp starts at 0, so the first press
        // shows the hint; a press 1500 ms later exits, but one 2500 ms later shows the hint again
        // and restarts the window.
        if (llBack!!.visibility == View.VISIBLE) {
            // isForward false uses the reverse animation, and passing the forgot-password fragment
            // makes showSignInScreen remove it and clear its added flag.
            showSignInScreen(ForgotPasswordFragment.getInstance(null), false)
        } else {
            appManager.logFirebaseEvent("sign_in_view_android_back")
            val timeStamp = System.currentTimeMillis()
            if (timeStamp - lastTimeStamp > 2000) {
                Utils.snackBar(this, Restring.getString(this, R.string.tap_again_to_exit_text),
                        findViewById<View>(R.id.rlParent), 2)
                lastTimeStamp = timeStamp
            } else {
                Transition.exit(this)
            }
        }
    }

    public override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // The flags and enums are written before super, using the keys from the companion object
        // that onRestoreInstanceState reads back.
        savedInstanceState.putBoolean(IS_ACTION_RESOLVED, isActionResolved)
        savedInstanceState.putSerializable(CURRENT_SCREEN, currentScreen)
        savedInstanceState.putBoolean(IS_SPLASH_SCREEN_ADDED, isSplashScreenAdded)
        savedInstanceState.putBoolean(IS_SIGN_IN_SCREEN_ADDED, isSignInScreenAdded)
        savedInstanceState.putBoolean(IS_FORGOT_PASSWORD_SCREEN_ADDED, isForgotPasswordScreenAdded)
        savedInstanceState.putSerializable(LOGIN_MODE, loginMode)
        savedInstanceState.putSerializable(LOGIN_STATUS, loginStatus)
        Log.e(TAG, "$loginStatus, $loginMode")
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Log.e(TAG, "onRestoreInstanceState")
        // Missing keys fall back to false for the flags and to null for the enums; a null
        // currentScreen matches no case in the when below and shows nothing.
        isActionResolved = savedInstanceState.getBoolean(IS_ACTION_RESOLVED, false)
        currentScreen = savedInstanceState.getSerializable(CURRENT_SCREEN) as Constants.LaunchScreen?
        isSplashScreenAdded = savedInstanceState.getBoolean(IS_SPLASH_SCREEN_ADDED, false)
        isSignInScreenAdded = savedInstanceState.getBoolean(IS_SIGN_IN_SCREEN_ADDED, false)
        isForgotPasswordScreenAdded = savedInstanceState.getBoolean(IS_FORGOT_PASSWORD_SCREEN_ADDED, false)
        loginMode = savedInstanceState.getSerializable(LOGIN_MODE) as Constants.LoginMode?
        loginStatus = savedInstanceState.getSerializable(LOGIN_STATUS) as Constants.LoginStatus?
        displayStatus()
        Log.e(TAG, "$loginStatus, $loginMode, $currentScreen")
        Log.e(TAG, "onRestoreInstanceState: SPLASH($isSplashScreenAdded), LOGIN($isSignInScreenAdded), FORGOT($isForgotPasswordScreenAdded)")
        // The static fragment instances are pointed at the fragments the fragment manager
        // restored, so the later show, hide and remove calls act on the attached fragments.
        try {
            val list = supportFragmentManager.fragments
            var fragment: Fragment?
            for (i in list.indices) {
                fragment = list[i]
                if (fragment is LoginFragment) {
                    LoginFragment.setInstance(fragment)
                } else if (fragment is SplashFragment) {
                    SplashFragment.setInstance(fragment)
                } else if (fragment is ForgotPasswordFragment) {
                    ForgotPasswordFragment.setInstance(fragment)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Re-shows whichever screen was current, with the same calls a fresh launch would use.
        when (currentScreen) {
            Constants.LaunchScreen.LOGIN ->
                showSignInScreen(SplashFragment.instance, true)
            Constants.LaunchScreen.FORGOT_PASSWORD -> showForgotPasswordScreen(ForgotPasswordFragment.getInstance(null))
            Constants.LaunchScreen.SPLASH -> showSplashScreen()
            else -> {
            }
        }
        // Runs the queued transaction now, before performLoginAction, which may commit further
        // transactions on the same fragments.
        manager!!.executePendingTransactions()
        // Retries in the restored mode; a null or NONE mode does nothing.
        performLoginAction()
    }

    public override fun onResume() {
        try {
            super.onResume()
            Log.d("ss", "------onResume$isPermissionDialogShowing")
            // While the settings dialog from onRequestPermissionsResult is open, no new permission
            // request or location start is made.
            if (!isPermissionDialogShowing) {
                checkIMEIPermissions()
                startLocationFetcher()
            }
            // Only the first resume resolves the start action; later resumes just recheck
            // permissions and location.
            if (!isActionResolved)
                resolveAction()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun startLocationFetcher() {
        // The fetcher starts only once the location permissions are granted; a grant later reaches
        // here again through onRequestPermissionsResult.
        if (!checkLocationPermissions()) {
            return
        }
        if (locationFetcher == null) {
            locationFetcher = LocationFetcher(this, 1000, 2, this)
        } else {
            locationFetcher!!.connect()
        }
    }

    private fun checkLocationPermissions(): Boolean {
        // Both location permissions are requested together under request code 1, the code that
        // onRequestPermissionsResult answers by starting the fetcher.
        val permissions = arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION)
        // On Android 10 and above the user is first told why the location permission is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // When coarse location is missing on Android 10+, an explanation dialog is shown and
            // false is returned; the system request is made only when Allow is tapped.
            if (!appManager!!.isPermissionGranted(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // A second call while the dialog is flagged visible returns false without stacking
                // another dialog.
                if (isLocationDialogVisible) {
                    return false
                }
                isLocationDialogVisible = true
                AlertDialog.Builder(this)
                        .setTitle(R.string.location_permission_necessary)
                        .setMessage(getString(R.string.app_name) + " " + getString(R.string.background_location_permission))
                        .setPositiveButton(Restring.getString(this, R.string.allow)) { _, _ ->
                            appManager!!.askUserToGrantPermission(this, permissions,
                                    Restring.getString(this, R.string.please_grant_permission_location_text),
                                    1)
                        }
                        .setCancelable(false)
                        .show()
                return false
            }
        }
        // The result of askUserToGrantPermission decides whether the callers go on to the next
        // login step.
        return appManager!!.askUserToGrantPermission(this, permissions,
                Restring.getString(this, R.string.please_grant_permission_location_text),
                1)
    }

    private fun checkIMEIPermissions(): Boolean {
        val permissions = arrayOf(android.Manifest.permission.READ_PHONE_STATE)

        // Request code 6 has no case in onRequestPermissionsResult, so a grant here is acted on
        // the next time this check runs, from onResume or a retry.
        return appManager!!.askUserToGrantPermission(this, permissions,
                Restring.getString(this, R.string.please_grant_permission_phone_text),
                6)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.e(TAG, "onRequestPermissionsResult: $requestCode")
        // An empty permissions array is returned as is, before any result is looked at.
        if (permissions.isEmpty())
            return

        var isAllAllowed = permissions.isNotEmpty()
        // Any result other than PERMISSION_GRANTED marks the whole request as denied.
        for (permission in grantResults) {
            if (permission != PackageManager.PERMISSION_GRANTED) {
                isAllAllowed = false
                break
            }
        }
        if (!isAllAllowed) {
            var shouldOpenSettingPermission = false
            for (permission in permissions) {
                when {
                    // Each permission is sorted: one that may still show a rationale was denied
                    // only once and is just logged; one that is still granted is logged; anything
                    // else is taken as "never ask again", for example a permission denied with
                    // that box ticked, and leads to the settings dialog.
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission) -> Log.e("denied", permission)
                    ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED -> Log.e("allowed", permission)
                    else -> {
                        //set to never ask again
                        Log.e("set to never ask again", permission)
                        shouldOpenSettingPermission = true
                    }
                }
            }
            // The dialog appears only for a permanent denial and only when none is already open;
            // the flag is set after show and cleared by either button.
            if (shouldOpenSettingPermission && !isPermissionDialogShowing) {
                val informationalDialog = AlertDialog.Builder(this).setTitle("Permissions Required")
                        .setMessage("You have forcefully denied some of the required permissions for this action. Please open settings, go to permissions and allow them.")
                        .setPositiveButton("Settings") { _, _ ->
                            //Open the specific App Info page:
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                            // The app-details screen is opened in its own task because of the
                            // NEW_TASK flag.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                            isPermissionDialogShowing = false
                        }
                        .setNegativeButton("Cancel") { _, _ ->
                            isPermissionDialogShowing = false
                        }
                        .setCancelable(false)
                        .create()
                informationalDialog.show()
                isPermissionDialogShowing = true
            }
            return
        } else {
            // On a full grant only request code 1 is handled: the fetcher starts, and its first
            // fix retries the login if the status is WAITING_FOR_LOCATIONS.
            when (requestCode) {
                1 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationFetcher()
                }
            }
        }
    }

    public override fun onPause() {
        super.onPause()
        // Location updates stop while the activity is paused; onResume restarts them through
        // startLocationFetcher.
        if (locationFetcher != null) {
            locationFetcher!!.destroy()
        }
    }

    private fun resolveAction() {
        // Set before anything else so later onResume calls skip this method even if a branch below
        // throws.
        isActionResolved = true
        Log.e(TAG, "resolveAction")
        accessToken = Dependencies.getAccessToken(this)
        // Without a stored token, a manual_logout extra set to true goes straight to sign-in; any
        // other extras, or none at all, show the splash for 1000 ms first, and an exception while
        // reading them also goes straight to sign-in.
        if (Utils.isEmpty(accessToken)) {
            val bundle = intent.extras
            if (bundle != null) {
                try {
                    if (bundle.getBoolean("manual_logout", false)) {
                        showSignInScreen(SplashFragment.instance, true)
                    } else {
                        showSplashScreen()
                        Handler().postDelayed({ showSignInScreen(SplashFragment.instance, true) }, 1000L)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    showSignInScreen(SplashFragment.instance, true)
                }
            } else {
                showSplashScreen()
                Handler().postDelayed({ showSignInScreen(SplashFragment.instance, true) }, 1000L)
            }
        } else {
            // A stored token skips the sign-in form and logs in with it.
            loginViaAccessToken(accessToken)
        }
    }

    // Auto login of the driver via the saved access token
    private fun loginViaAccessToken(accessToken: String?) {
        Log.e(TAG, "loginViaAccessToken")
        // The splash stays up during a token login; the order is status, permissions, version,
        // offline cache and, only on SUCCESS, the request.
        showSplashScreen()
        loginMode = Constants.LoginMode.ACCESS_TOKEN
        // false means no internet check here: being offline is handled by the cache branch below
        // or by the NETWORK_ERROR case of the resolver.
        loginStatus = evaluateLoginStatus(false)
        displayStatus()
        if (!checkLocationPermissions()) {
            onLoginFailed()
            return
        }
        if (!checkIMEIPermissions()) {
            onLoginFailed()
            return
        }
        // With a version code of 0 the method returns and the splash stays without any change of
        // status.
        if (isVersionInvalid()) {
            return
        }
        // With caching on and the device offline, saved login data is parsed instead of sending a
        // request; if nothing is saved, nothing further happens.
        if (appManager.isCachingEnable(this) && !NetworkUtils.isDeviceOnline(this)) {
            val response = Dependencies.getLoginData(this@LauncherActivity)
            if (response != null) LoginDataParser(this@LauncherActivity).parseLoginData2(response)
            return
        }

        // Other statuses end here; their callbacks (location fix, device token, activity result)
        // call performLoginAction to try again.
        if (loginStatus == Constants.LoginStatus.SUCCESS) {
            @Suppress("DEPRECATION") val baseParams = CommonParams.Builder()
                    .add("device_type", Integer.toString(Dependencies.getDeviceType(this@LauncherActivity)))
                    .add("access_token", accessToken)
                    .add("device_token", Dependencies.getDeviceToken(this@LauncherActivity))
                    .add("latitude", LocationUtils.getLastLatLng(this@LauncherActivity).latitude)
                    .add("longitude", LocationUtils.getLastLatLng(this@LauncherActivity).longitude)
                    .add("app_version", Dependencies.getAppVersionCode(this@LauncherActivity))
                    .add("device_os", Dependencies.getDeviceOSVersion() + ", Rooted: " + RootChecker.getStatusOfRootedDevice())
                    .add("imei_number", Dependencies.getDeviceId(this@LauncherActivity))
                    .add("store_version", Dependencies.getAppVersionName(this@LauncherActivity))
                    .add("bat_lvl", Utils.getBatteryLevel(this@LauncherActivity))
                    .add("version", "v2")
                    .add("apk_validation", 1)

            // The advertising ID is fetched first and the request is sent from the listener, so
            // getResponseResolver, and the IN_PROGRESS status it sets, runs only when onSuccess
            // fires.
            Dependencies.getAdvertisingIDWithParam(this@LauncherActivity, baseParams, object : AdvertisingIDListener {
                override fun onSuccess(baseParams: CommonParams.Builder?) {
                    // If the builder passed back is null, a null map is passed to
                    // fleetAccessTokenLogin.
                    RestClient.getApiInterface(this@LauncherActivity).fleetAccessTokenLogin(baseParams?.build()?.map)
                            .enqueue(getResponseResolver(true))
                }
            })

        }
    }

    fun displayStatus() {
        // On the splash screen with a festival theme no status is shown at all.
        if (currentScreen == Constants.LaunchScreen.SPLASH && Constants.FestivalTheme.getTheme() !== Constants.FestivalTheme.NONE) return
        // A null status is treated as an empty message, which dismisses the snackbar.
        val status = if (loginStatus != null) loginStatus!!.getMessage(this) else ""
        // An empty message dismisses the snackbar, and so does IN_PROGRESS or SUCCESS on the
        // sign-in screen.
        if (status.equals("", ignoreCase = true) || currentScreen == Constants.LaunchScreen.LOGIN && (loginStatus == Constants.LoginStatus.IN_PROGRESS || loginStatus == Constants.LoginStatus.SUCCESS)) {
            if (snackbar != null && snackbar!!.isShown) snackbar!!.dismiss()
        } else {
            // A snackbar that is still shown gets new text; otherwise an indefinite one is built
            // on the content view, centred, up to three lines, white on translucent black.
            if (snackbar != null && snackbar!!.isShown) snackbar!!.setText(status) else try {
                snackbar = Snackbar.make(window.decorView.findViewById(android.R.id.content), status, Snackbar.LENGTH_INDEFINITE)
                val view = snackbar!!.view
                // If the text view is missing, the `!!` throws, the exception is printed and no
                // snackbar is shown.
                val textView = view.findViewById<View>(R.id.snackbar_text) as TextView?
                textView!!.maxLines = 3
                textView.gravity = Gravity.CENTER_HORIZONTAL
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                @Suppress("DEPRECATION") textView.setTextAppearance(this, R.style.CustomTextAppearance_Light)
                textView.setTextColor(ContextCompat.getColor(this, R.color.white))
                view.setBackgroundColor(ContextCompat.getColor(this, R.color.black_30))
                snackbar!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun getResponseResolver(isLoginViaAccessToken: Boolean): ResponseResolver<CommonResponse> {
        Log.e(TAG, "getResponseResolver")
        // The status is set at the moment the resolver is built, just before enqueue;
        // evaluateLoginStatus then keeps returning IN_PROGRESS until failure or another path
        // changes it.
        loginStatus = Constants.LoginStatus.IN_PROGRESS
        displayStatus()
        return object : ResponseResolver<CommonResponse>(this, false, true) {
            override fun success(response: CommonResponse) {
                if (loginMode == Constants.LoginMode.CREDENTIALS) {
                    appManager.saveCredentials(this@LauncherActivity, email!!.lowercase(Locale.ROOT))
                }
                val data = response.toResponseModel(LoginData::class.java) as LoginData
                Dependencies.saveLoginData(this@LauncherActivity, data)
                // setTranslation also calls LoginDataParser on every path, so the login data is
                // parsed after the translations are fetched, or right away when no fetch is
                // needed.
                setTranslation(isLoginViaAccessToken, Dependencies.getStringLocale(this@LauncherActivity), data)
                // The actions come from the first fleet entry only.
                val actions = (data.fleetInfo[0] as FleetInfo).fleet_actions
                val actionHashMap = HashMap<Int, RuleDefinition>()

                val model = RuleDefinationLocal()
                if (actions != null) {
                    var i = 0
                    // Each action is stored under both its actionType and its exportBarcode, and
                    // later actions overwrite shared keys. For example, A (type 1, barcode 5) and
                    // B (type 5, barcode 2) give 1→A, 5→B and 2→B.
                    while (i <= actions.size - 1) {
                        actionHashMap[actions[i].actionType] = actions[i]
                        actionHashMap[actions[i].exportBarcode] = actions[i]
                        i++
                    }
                    if (actions.size > 0) {
                        // The export-barcode setting follows the first action only.
                        if (actions[0].isExportBardCode) {
                            Dependencies.saveExportBarCodeType(this@LauncherActivity, true)
                        } else {
                            Dependencies.saveExportBarCodeType(this@LauncherActivity, false)
                        }
                    }
                    model.setMapActionType(actionHashMap)
                }

                // The model is saved on both branches; when actions is null its map is never set.
                if (model.getMapActionType() != null && model.getMapActionType().size > 0) {
                    Dependencies.saveActionType(this@LauncherActivity, model)
                } else {
                    Dependencies.saveActionType(this@LauncherActivity, model)
                }
            }

            override fun failure(error: APIError<*>) {
                // FAILED is the default, replaced by NO_INTERNET for network errors.
                loginStatus = Constants.LoginStatus.FAILED
                when (Codes.StatusCode.get(error.statusCode)) {
                    Codes.StatusCode.NETWORK_ERROR -> {
                        loginStatus = Constants.LoginStatus.NO_INTERNET
                        // For network errors with caching on, saved login data is parsed in place
                        // of the response; without it, or with caching off, the retry dialog,
                        // status and failure UI are shown.
                        if (appManager.isCachingEnable(this@LauncherActivity)) {
                            val response = Dependencies.getLoginData(this@LauncherActivity)
                            if (response != null) {
                                LoginDataParser(this@LauncherActivity).parseLoginData2(response)
                            } else {
                                showRetryDialog()
                                displayStatus()
                                onLoginFailed(error.statusCode)
                            }
                        } else {
                            showRetryDialog()
                            displayStatus()
                            onLoginFailed(error.statusCode)
                        }

                    }
                    // An expired plan with saved login data offers retry or logout and hides the
                    // retry button and image; without saved data it fails like any other error.
                    Codes.StatusCode.BILLING_PLAN_EXPIRED -> if (Dependencies.getLoginData(this@LauncherActivity) != null) {
                        btnRefresh!!.visibility = View.GONE
                        imgNoInternet.visibility = View.GONE
                        OptionsDialog.Builder(this@LauncherActivity)
                                .message(error.message)
                                .positiveButton(Restring.getString(this@LauncherActivity, R.string.retry_text))
                                .negativeButton(Restring.getString(this@LauncherActivity, R.string.logout))
                                .listener(object : OptionsDialog.Listener {
                                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                                        performLoginAction()
                                    }

                                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                                        performLogoutAction(this@LauncherActivity)
                                    }
                                })
                                .build()
                                .show()
                    } else {
                        if (snackbar != null && snackbar!!.isShown) snackbar!!.dismiss()
                        onLoginFailed(error.statusCode)
                    }
                    else -> {
                        // For all other errors the status snackbar is dismissed and onLoginFailed
                        // decides what to show from the status code.
                        if (snackbar != null && snackbar!!.isShown) snackbar!!.dismiss()
                        onLoginFailed(error.statusCode)
                    }
                }
            }
        }
    }

    fun performLogoutAction(activity: Activity?) {
        // Only the stored access token is sent. A successful logout invalidates the session
        // through AppManager, and a failure is ignored.
        @Suppress("DEPRECATION") val baseParams = CommonParams
                .Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .build()
        RestClient.getApiInterface(activity).fleetLogout(baseParams.map)
                .enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
                    override fun success(response: CommonResponse) {
                        appManager.invalidateSession(activity, false)
                    }

                    override fun failure(error: APIError<*>) {}
                })
    }

    fun showRetryDialog() {
        // No retry dialog is shown on the splash screen; there the failure UI from onLoginFailed
        // applies instead.
        if (currentScreen == Constants.LaunchScreen.SPLASH) return
        OptionsDialog.Builder(this)
                .message(R.string.error_login_request_unsuccessful_text)
                .positiveButton(R.string.retry_text)
                .negativeButton(R.string.cancel_text)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        performLoginAction()
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {}
                })
                .build()
                .show()
    }

    private fun onLoginFailed() {
        // Local check failures use status code 0 in place of a server status code.
        onLoginFailed(0)
    }

    fun onLoginFailed(statusCode: Int) {
        Log.e(TAG, "onLoginFailed")
        // Credentials logins hand the failure back to the sign-in form. An invalid token hides the
        // retry UI and moves to sign-in unless it is already shown; other failures show the retry
        // button, plus the no-internet image when the status is NO_INTERNET.
        if (loginMode == Constants.LoginMode.CREDENTIALS) {
            LoginFragment.getInstance()?.manageVisibilityAccess(false)
        } else if (Codes.StatusCode.get(statusCode) === Codes.StatusCode.INVALID_ACCESS_TOKEN) {
            btnRefresh!!.visibility = View.GONE
            imgNoInternet.visibility = View.GONE
            if (currentScreen != Constants.LaunchScreen.LOGIN) {
                showSignInScreen(SplashFragment.instance, true)
            }
        } else {
            btnRefresh!!.visibility = View.VISIBLE
            if (loginStatus === Constants.LoginStatus.NO_INTERNET) imgNoInternet.visibility = View.VISIBLE
        }
    }

    fun performLoginAction() {
        Log.e(TAG, "performLoginAction")
        // Every retry comes through here and reuses the email, password or token stored by the
        // last attempt; NONE or null does nothing.
        when (loginMode) {
            Constants.LoginMode.CREDENTIALS -> loginViaEmailPassword(email, password)
            Constants.LoginMode.ACCESS_TOKEN -> loginViaAccessToken(accessToken)
            else -> {
            }
        }
    }

    /**
     * Login via fleet's email and password field.
     *
     * @param email    to be passed
     * @param password to be passed
     */
    fun loginViaEmailPassword(email: String?, password: String?) {
        Log.e(TAG, "fleetLoginViaEmailPassword")
        // Clearing the flag lets a new credentials attempt show the Android 10+ location
        // explanation again.
        isLocationDialogVisible = false
        loginMode = Constants.LoginMode.CREDENTIALS
        this.email = email
        this.password = password
        // true makes the device's connection a requirement, so an offline device gets the retry
        // dialog and NO_INTERNET.
        loginStatus = evaluateLoginStatus(true)
        // evaluateLoginStatus has a non-null return type, so the status is set when its message is
        // logged.
        Log.i("loginStatus", "==" + loginStatus!!.getMessage(this))
        displayStatus()
        if (!checkLocationPermissions()) {
            onLoginFailed()
            return
        }
        if (!checkIMEIPermissions()) {
            onLoginFailed()
            return
        }
        // Non-SUCCESS statuses stop here and wait for their callbacks to call performLoginAction
        // again.
        if (loginStatus != Constants.LoginStatus.SUCCESS) return
        fleetLoginViaEmailPassword(email, password)
    }

    private fun fleetLoginViaEmailPassword(email: String?, password: String?) {
        if (loginStatus == Constants.LoginStatus.IN_PROGRESS) return
        if (isVersionInvalid()) {
            return
        }
        // The form is told the request is starting with true; onLoginFailed passes false when a
        // credentials login fails.
        LoginFragment.getInstance()?.manageVisibilityAccess(true)

        @Suppress("DEPRECATION") val baseParams = CommonParams.Builder()
                .add("email", email)
                .add("password", password)
                .add("device_type", Dependencies.getDeviceType(this@LauncherActivity)
                        .toString())
                .add("device_token", Dependencies.getDeviceToken(this@LauncherActivity))
                .add("latitude", LocationUtils.getLastLatLng(this@LauncherActivity).latitude)
                .add("longitude", LocationUtils.getLastLatLng(this@LauncherActivity).longitude)
                .add("app_version", Dependencies.getAppVersionCode(this@LauncherActivity))
                .add("device_os", Dependencies.getDeviceOSVersion() + ", Rooted: " + RootChecker.getStatusOfRootedDevice())
                .add("imei_number", Dependencies.getDeviceId(this@LauncherActivity))
                .add("store_version", Dependencies.getAppVersionName(this@LauncherActivity))
                .add("bat_lvl", Utils.getBatteryLevel(this@LauncherActivity))
                .add("version", "v2")
                .add("apk_validation", 1)

        // As in the token path, the request waits for the advertising ID; resolver argument false
        // makes setTranslation fetch translations after every credentials login.
        Dependencies.getAdvertisingIDWithParam(this@LauncherActivity, baseParams, object : AdvertisingIDListener {
            override fun onSuccess(baseParams: CommonParams.Builder?) {
                RestClient.getApiInterface(this@LauncherActivity).fleetLogin(baseParams?.build()?.map).enqueue(getResponseResolver(false))
            }
        })
    }

    /**
     * The checks run in order and the first one that fails sets the status. For example, online
     * with Play services, a device token and GPS all present but LATITUDE still 0.0 gives
     * WAITING_FOR_LOCATIONS, which onLocationChanged clears.
     */
    private fun evaluateLoginStatus(isInternetRequired: Boolean): Constants.LoginStatus {
        Log.e(TAG, "evaluateLoginStatus")
        // While a request is running, the status stays IN_PROGRESS and none of the checks below
        // run.
        if (loginStatus === Constants.LoginStatus.IN_PROGRESS) return Constants.LoginStatus.IN_PROGRESS
        if (isInternetRequired && !NetworkUtils.isDeviceOnline(this)) {
            // Retry runs performLoginAction again and Cancel runs the failure UI.
            OptionsDialog.Builder(this).message(Constants.StatusDescription.NO_INTERNET.getMessage(this))
                    .positiveButton(R.string.retry_text)
                    .negativeButton(R.string.cancel_text)
                    .listener(object : OptionsDialog.Listener {
                        override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                            performLoginAction()
                        }

                        override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                            onLoginFailed()
                        }
                    })
                    .build()
                    .show()
            return Constants.LoginStatus.NO_INTERNET
        } else if (!checkPlayServices()) {
            return Constants.LoginStatus.PLAY_SERVICES_UNAVAILABLE
        } else if (Utils.isEmpty(Dependencies.getDeviceToken(this))) {
            // Without a device token, the callback is registered again after 500 ms;
            // onTokenReceived retries the login when the status is still NO_DEVICE_TOKEN.
            Handler().postDelayed({ MyFirebaseInstanceId.setCallback(this@LauncherActivity, this@LauncherActivity) }, 500L)
            return Constants.LoginStatus.NO_DEVICE_TOKEN
        } else if (!LocationUtils.isGPSEnabled(this)) {
            // With GPS off, the accuracy dialog is shown and GPS_DISABLED is returned.
            LocationAccess.showImproveAccuracyDialog(this)
            return Constants.LoginStatus.GPS_DISABLED
        } else if (LocationUtils.LATITUDE != 0.0 && LocationUtils.LONGITUDE != 0.0) {
            return Constants.LoginStatus.SUCCESS
        }
        return Constants.LoginStatus.WAITING_FOR_LOCATIONS
    }

    fun showSignInScreen(fragment: Fragment?, isForward: Boolean) {
        Log.e(TAG, "showSignInScreen($isSignInScreenAdded)")
        // The fragment argument is the screen being left: a splash is hidden, a forgot-password
        // fragment is removed with its flag cleared so it will be added again, and null hides the
        // login fragment before it is shown again.
        val transaction = manager!!.beginTransaction()
        if (isForward) {
            transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out)
            // LoginFragment is added only on the first forward call; backward calls expect it to
            // be in the container already.
            if (!isSignInScreenAdded) {
                isSignInScreenAdded = true
                transaction.add(FRAGMENT_CONTAINER, LoginFragment.getInstance()!!)
            }
        } else transaction.setCustomAnimations(R.anim.left_in, R.anim.right_out)

        if (fragment != null) {
            when (fragment) {
                is SplashFragment -> try {
                    transaction.hide(fragment)
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                is ForgotPasswordFragment -> {
                    isForgotPasswordScreenAdded = false
                    transaction.remove(fragment)
                }
            }
        } else {
            if (isSignInScreenAdded) transaction.hide(LoginFragment.getInstance()!!)
        }

        transaction.show(LoginFragment.getInstance()!!)
        // commitAllowingStateLoss lets this commit even after the state is saved, for example from
        // the 1000 ms delayed call in resolveAction; such a commit may not be kept if the activity
        // is recreated.
        transaction.commitAllowingStateLoss()
        currentScreen = Constants.LaunchScreen.LOGIN
        // Hiding the back view is what makes performBackAction treat the next back press as an
        // exit attempt.
        llBack!!.visibility = View.GONE
    }

    private fun showSplashScreen() {
        Log.e(TAG, "showSplashScreen")
        val transaction = manager!!.beginTransaction()
        // The splash is added only once and then just shown; it gets no animation, and the login
        // fragment is not hidden here.
        if (!isSplashScreenAdded) {
            isSplashScreenAdded = true
            transaction.add(FRAGMENT_CONTAINER, SplashFragment.instance!!)
        }

        transaction.show(SplashFragment.instance!!)
        transaction.commitAllowingStateLoss()
        currentScreen = Constants.LaunchScreen.SPLASH
    }

    fun showForgotPasswordScreen(fragment: ForgotPasswordFragment?) {
        Log.e(TAG, "showForgotPasswordScreen")
        val transaction = manager!!.beginTransaction()
        transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out)
        // Needs LoginFragment and SplashFragment instances and a non-null fragment, or the `!!`
        // calls throw.
        transaction.hide(LoginFragment.getInstance()!!)
        transaction.hide(SplashFragment.instance!!)
        // The fragment is added only once; showSignInScreen clears the flag when it removes the
        // fragment.
        if (!isForgotPasswordScreenAdded) {
            isForgotPasswordScreenAdded = true
            transaction.add(FRAGMENT_CONTAINER, fragment!!)
        }

        transaction.show(fragment!!)
        transaction.commitAllowingStateLoss()
        currentScreen = Constants.LaunchScreen.FORGOT_PASSWORD
        // The visible back view makes performBackAction return to sign-in, and the status snackbar
        // is dismissed for this screen.
        llBack!!.visibility = View.VISIBLE
        if (snackbar != null && snackbar!!.isShown) snackbar!!.dismiss()
    }

    override fun onLocationChanged(location: Location?, priority: Int) {
        Log.e(TAG, "onLocationChanged" + LocationUtils.isMockLocation(this, location))
        // Null fixes and fixes at exactly (0,0) are ignored, which matches evaluateLoginStatus
        // treating zero coordinates as no location.
        if (location == null || location.latitude == 0.0 && location.longitude == 0.0) return
        LocationUtils.saveLocation(this, location)
        LocationUtils.saveGoodLocation(this, location)
        // Only a login blocked on location is resumed; a mock location instead shows the dialog
        // that opens developer settings.
        if (loginStatus === Constants.LoginStatus.WAITING_FOR_LOCATIONS) {
            if (LocationUtils.isMockLocation(this, location)) {
                // The settings-path text depends on whether the device runs Android 6.0 (API 23)
                // or later.
                val message = (Restring.getString(this, R.string.fake_locations_text) + " " + Restring.getString(this, R.string.app_name) +
                        ". " +
                        Restring.getString(this, (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) R.string.mock_locations_setting_path else R.string.mock_locations_setting_path_below_m)))
                askUserToDisableSettings(this, message)
            } else performLoginAction()
        }

        // After the first usable fix updates stop; startLocationFetcher reconnects on the next
        // resume or permission grant.
        if (locationFetcher != null) {
            // Stop the updates once a location has been received.
            locationFetcher!!.destroy()
        }
    }

    private fun askUserToDisableSettings(activity: Activity, message: String) {
        // The button opens the developer options screen, with no request code and no result
        // handling.
        com.obvalin.dialog.AlertDialog.Builder(activity)
                .message(message)
                .button(Restring.getString(this, R.string.go_to_settings_text))
                .listener(com.obvalin.dialog.AlertDialog.Listener { _, _ ->
                    activity.startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
                })
                .build().show()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e(TAG, "onActivityResult: $resultCode")
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // For request code 502, RESULT_OK restarts location and the login. Any other result
            // shows the accuracy dialog again on the splash screen or runs the failure UI
            // elsewhere. Request code 503 retries whatever the result.
            502 -> if (resultCode == Activity.RESULT_OK) {
                startLocationFetcher()
                performLoginAction()
            } else if (currentScreen === Constants.LaunchScreen.SPLASH) {
                LocationAccess.showImproveAccuracyDialog(this)
            } else {
                onLoginFailed()
            }
            503 -> performLoginAction()
        }
    }

    override fun onBackPressed() {
        // The system back press takes the same path as the back view, without the 500 ms click
        // guard.
        performBackAction()
    }

    override fun onTokenReceived(token: String) {
        Log.e(TAG, "onDeviceTokenReceived")
        Dependencies.saveDeviceToken(this, token)
        Log.i("loginStatus", "===$loginStatus")
        // The token is saved whatever the status, but the login is retried only when it was
        // blocked on the token; runOnUiThread moves the retry onto the main thread.
        if (loginStatus === Constants.LoginStatus.NO_DEVICE_TOKEN) {
            runOnUiThread { performLoginAction() }
        }
    }

    override fun onFailure() {
        // After a token failure the callback is registered again unless the activity is finishing,
        // so attempts repeat until a token arrives.
        if (isFinishing) return
        runOnUiThread { MyFirebaseInstanceId.setCallback(this@LauncherActivity, this@LauncherActivity) }
    }

    private fun checkPlayServices(): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        // A user-resolvable problem shows Play services' own dialog with request code 16061; any
        // other problem shows the not-supported snackbar. Both return false, and the check runs
        // again on each login attempt.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) googleAPI.getErrorDialog(this, result, 16061).show() else Utils.snackBar(this, Restring.getString(this, R.string.error_device_not_supported), 0)
            return false
        }
        return true
    }

    fun setTranslation(isLoginViaAccessToken: Boolean, languageCode: String, result: LoginData) {
        val currentTime = System.currentTimeMillis()
        // Translations are fetched after any credentials login, or after a token login more than a
        // day after the last update. For example, a token login 30 h later fetches, while one 5 h
        // later parses at once.
        if (currentTime - Dependencies.getLastLanguageUpdateTime(this) > DateUtils.DAY_IN_MILLIS || !isLoginViaAccessToken) {

            @Suppress("DEPRECATION") val baseParams = CommonParams.Builder()
                    .add("app_type", 0)
                    .add("offering", 1)
                    .add("lang", languageCode)
                    .build()
            RestClient.getApiInterface(this@LauncherActivity).getTranslations(baseParams.map)
                    .enqueue(object : ResponseResolver<CommonResponse>(this, false, false) {

                        override fun success(response: CommonResponse) {
                            val translation = response.toResponseModel(Translation::class.java) as Translation
                            AppManager.getInstance().setLanguageStrings(this@LauncherActivity, translation, languageCode)
                            LoginDataParser(this@LauncherActivity).parseLoginData2(result)
                            // The update time is saved only on success, so after a failed fetch
                            // the next token login fetches again.
                            Dependencies.setLastLanguageUpdateTime(this@LauncherActivity, System.currentTimeMillis())
                        }

                        override fun failure(error: APIError<*>) {
                            LoginDataParser(this@LauncherActivity).parseLoginData2(result)
                        }
                    })
        } else LoginDataParser(this).parseLoginData2(result)
    }

	private fun isVersionInvalid(): Boolean {
		// A version code of 0 counts as invalid; both login paths then stop without changing the
		// status.
		if (Dependencies.getAppVersionCode(this) == 0L) return true
		return false
	}

    companion object {
        /**
         * All three launch fragments are added to this one container and switched with show, hide
         * and remove.
         */
        private val FRAGMENT_CONTAINER = R.id.flContainer
        /**
         * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; renaming one
         * breaks restoring the saved state.
         */
        private const val IS_ACTION_RESOLVED = "is_action_resolved"
        private const val IS_SPLASH_SCREEN_ADDED = "is_splash_screen_added"
        private const val IS_SIGN_IN_SCREEN_ADDED = "is_sign_in_screen_added"
        private const val IS_FORGOT_PASSWORD_SCREEN_ADDED = "is_forgot_password_screen_added"
        private const val CURRENT_SCREEN = "current_screen"
        private const val LOGIN_STATUS = "login_status"
        private const val LOGIN_MODE = "login_mode"
        private val TAG: String = LauncherActivity::class.java.simpleName
    }
}
