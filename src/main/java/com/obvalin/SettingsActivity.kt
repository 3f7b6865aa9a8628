/*
 * Settings screen that loads stored preferences through AppManager, shows them as switches,
 * summary labels and triangle markers, and writes each change back as soon as the user makes it.
 * init calls initData to read every setting before it looks up views, and render then restores the
 * FleetInfo parcel and fills the vehicle panel from it. Detailed choices (vehicle, ringtone,
 * language, vibration, navigation app, map style, rights) live in panels that slide up over a
 * shared overlay. Each panel slides down when a value is picked, when the overlay is tapped or
 * when back is pressed. Vehicle edits, rights requests and language lookups are sent through
 * RestClient, and the SettingsActivity*Resolver classes receive the replies. When the screen is
 * finally left, it returns the FleetInfo and a map-style-changed flag as its result.
 */
package com.obvalin

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.obvalin.adapter.LanguageAdapter
import com.obvalin.adapter.RightsAdapter
import com.obvalin.adapter.RingtoneAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Keys
import com.obvalin.appdata.Restring
import com.obvalin.dialog.TextInputDialog
import com.obvalin.model.FleetInfo
import com.obvalin.plugin.MaterialEditText
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.AutoStartPermissionHelper
import com.obvalin.utility.Transition
import com.obvalin.utility.UiManager
import com.obvalin.utility.Utils

class SettingsActivity : BaseActivity(), View.OnClickListener, LanguageAdapter.LanguageSelected,
        RingtoneAdapter.RingtoneSelected, RightsAdapter.OnItemListener {

    /**
     * View ids held as fields so that onClick can match them in its when branches. A view only
     * reaches onClick if it is also registered in the Utils.setOnClickListener call in init.
     */
    private val iBack = com.truckfix.driver.R.id.llBack
    private val iToggleMapTraffic = R.id.rlToggleMapTraffic
    private val iChangeNavigationApp = R.id.llSelectApp
    private val iToggleNotificationSound = R.id.rlToggleNotificationSound
    private val iToggleNotificationVibrations = R.id.rlToggleNotificationVibrations
    private val iChangeLanguage = R.id.llChangeLanguage
    private val iTogglePowerSaver = R.id.rlTogglePowerSaver
    private val iToggleDarkMode = com.truckfix.driver.R.id.rlDarkMode
    private val iRepeatNotifications = R.id.rlRepeatNotifications
    private val iNavHelper = R.id.rlNavHelper
    private val iChangeMapStyle = R.id.llMapStyle
    private val irlGoogleMap = R.id.rlGoogleMap
    private val irlWaze = R.id.rlWaze

    /**
     * Starts at 0 and becomes 1 once a map style different from the stored one is picked.
     * performBackAction returns it under "map_style_changed" in the result extras.
     */
    private var isMapStyleChanged: Int = 0
    /**
     * Shared dim layer that shows behind whichever panel is open. closeLayoutWithAnimation hides
     * it again, and tapping it routes to closeOverlayLayout.
     */
    internal lateinit var vOverlay: View
    private lateinit var vVehicleIcon: View
    private lateinit var tvVehicleName: TextView
    private lateinit var chkToggleMapTraffic: SwitchCompat
    private lateinit var chkToggleKeepScreenOn: SwitchCompat
    private lateinit var tvNavigationApp: TextView
    private lateinit var tvNotificationsTone: TextView
    private lateinit var tvNotificationVibrations: TextView
    internal lateinit var tvChangeLanguage: TextView
    private lateinit var tvMapStyleApp: TextView
    private var tvLightMap: TextView? = null
    private var tvDarkMap: TextView? = null
    private var tvGoogleMap: TextView? = null
    private var tvWaze: TextView? = null
    private lateinit var chkTogglePowerSaver: SwitchCompat
    private lateinit var chkNavHelper: SwitchCompat
    private lateinit var chkRepeatNotifications: SwitchCompat
    private lateinit var chkAlwaysOnNotifications: SwitchCompat
    /**
     * Snapshot of stored settings that initData fills. The toggle cases in onClick flip these
     * values and persist the new one, so each must stay in step with what AppManager holds.
     */
    private var navigationApp: Constants.NavigationApps? = null
    private var mapStyleApp: Constants.MapStyleApps? = null
    private var mapTraffic: Boolean = false
    private var language: Constants.AppLanguage? = null
    private var keepScreenOn: Boolean = false
    private var powerSaving: Boolean = false
    private var repeatNotifications: Boolean = false
    private var alwaysOnNotifications: Boolean = false

    internal lateinit var rvLanguageList: RecyclerView
    private var rvRingtoneList: RecyclerView? = null
    private var rvRights: RecyclerView? = null
    private var btnSubmitVehicleType: Button? = null
    private var imageLong: ImageView? = null
    private var imageSystem: ImageView? = null
    private lateinit var layoutVibrationSetting: View
    internal lateinit var layoutLanguageSetting: View
    private lateinit var layoutNavigationAppSetting: View
    private lateinit var layoutMapStyleSetting: View
    internal var layoutRights: View? = null
    private lateinit var layoutRingtoneSetting: View
    private lateinit var layoutVehicleSetting: View

    private var imageGoogleMap: ImageView? = null
    private var imageWaze: ImageView? = null
    private var imageLightMap: ImageView? = null
    private var imageDarkMap: ImageView? = null
    private var imgFoot: ImageView? = null
    private var imgCycle: ImageView? = null
    private var imgScooter: ImageView? = null
    private var imgBike: ImageView? = null
    private var imgCar: ImageView? = null
    private var imgTruck: ImageView? = null
    private var imgVan: ImageView? = null
    private var imgJetSky: ImageView? = null
    private var etModel: MaterialEditText? = null
    private var etLicensePlate: MaterialEditText? = null
    private var etColor: MaterialEditText? = null
    private var rlFoot: RelativeLayout? = null
    private var rlCycle: RelativeLayout? = null
    private var rlScooter: RelativeLayout? = null
    private var rlBike: RelativeLayout? = null
    private var rlCar: RelativeLayout? = null
    private var rlVan: RelativeLayout? = null
    private var rlJetSky: RelativeLayout? = null
    private var rlTrucke: RelativeLayout? = null
    private var rlSendLogs: RelativeLayout? = null
    private var rlAutoStart: RelativeLayout? = null

    /**
     * Vehicle and rights data read by render from saved state or intent extras, keyed by the
     * FleetInfo class name. Vehicle and rights methods dereference it with !!, so they rely on
     * render having found it.
     */
    internal var fleetInfo: FleetInfo? = null
    /**
     * Vehicle type picked in the panel, as a TransportType code. saveVehicleInfo compares it with
     * fleetInfo.transport_type to decide whether anything changed.
     */
    internal var selectedVehicleType: Int = 0
    /**
     * Drawable id of the picked type's small icon. A value of 0 makes closeVehicleInfo leave the
     * summary icon's visibility as it was.
     */
    private var selectedVehicleIcon: Int = 0
    private var selectedVehicleName: String? = null

    /**
     * Set to true when saveVehicleInfo sends a request and cleared again by onVehicleInfoChange.
     * While it is true, the final back action shows a snackbar instead of leaving.
     */
    private var isVehicleInfoSaving: Boolean = false
    private var notificationTone: String? = null
    private var isDarkModeEnabled = false
    private var appManagerInstance: AppManager? = null
    /**
     * Index into vibrationLevels. 0 is long vibration and 1 is system vibration, as chosen in
     * onClick.
     */
    private var vibrationLevel = 0
    /**
     * One localized label per Constants.VibrationLevel value, in declaration order, built by
     * initData.
     */
    private lateinit var vibrationLevels: Array<String?>

    /**
     * Player for the ringtone preview. ringtone replaces it on each call, and stopMediaPlayer
     * halts it on pause, on back and when a panel closes.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Builds the screen. initData has to run first, because the label assignments below
     * dereference navigationApp and mapStyleApp with !! and index vibrationLevels, all of which it
     * fills.
     */
    override fun init(layoutResourceId: Int) {
        // The views looked up below only exist after super.init has inflated activity_settings.
        super.init(R.layout.activity_settings)
        initData()
        // Reset on every init, so a fresh screen reports no map style change until one is picked.
        isMapStyleChanged = 0
        lateinit var switchDarkMode: SwitchCompat
        val rlLongVibration = findViewById<RelativeLayout>(R.id.rlLongVibration)
        val rlSystemVibration = findViewById<RelativeLayout>(R.id.rlSystemVibration)
        layoutMapStyleSetting = findViewById(R.id.layout_settings_map_style)
        layoutNavigationAppSetting = findViewById(R.id.layout_settings_navigation)
        lateinit var rlWazeMap: RelativeLayout
        lateinit var rlGoogleMap: RelativeLayout
        rlWazeMap = findViewById(irlWaze)
        rlGoogleMap = findViewById(irlGoogleMap)
        imageLightMap = findViewById(R.id.imageLightMap)
        imageDarkMap = findViewById(R.id.imageDarkMap)
        imageGoogleMap = findViewById(R.id.imageGoogleMap)
        imageWaze = findViewById(R.id.imageWaze)
        tvLightMap = findViewById(R.id.tvLightMap)
        tvDarkMap = findViewById(R.id.tvDarkMap)
        tvGoogleMap = findViewById(R.id.tvGoogleMap)
        tvWaze = findViewById(R.id.tvWaze)
        lateinit var rlDarkMap: RelativeLayout
        lateinit var rlLightMap: RelativeLayout
        rlDarkMap = findViewById(R.id.rlDarkMap)
        rlLightMap = findViewById(R.id.rlLightMap)
        imgFoot = findViewById(R.id.imgFoot)
        imgCycle = findViewById(R.id.imgCycle)
        imgScooter = findViewById(R.id.imgScooter)
        imgBike = findViewById(R.id.imgBike)
        imgCar = findViewById(R.id.imgCar)
        imgTruck = findViewById(R.id.imgTruck)
        imgVan = findViewById(R.id.imgVan)
        imgJetSky = findViewById(R.id.imgJetSky)
        etModel = findViewById(R.id.etModel)
        etLicensePlate = findViewById(R.id.etLicensePlate)
        etColor = findViewById(R.id.etColor)
        rlFoot = findViewById(R.id.rlFoot)
        rlCycle = findViewById(R.id.rlCycle)
        rlScooter = findViewById(R.id.rlScooter)
        rlBike = findViewById(R.id.rlBike)
        rlCar = findViewById(R.id.rlCar)
        rlVan = findViewById(R.id.rlVan)
        rlJetSky = findViewById(R.id.rlJetSky)
        rlTrucke = findViewById(R.id.rlTrucke)
        rvLanguageList = findViewById(R.id.rvLanguage)
        rvRingtoneList = findViewById(R.id.rvRingtone)
        rvRights = findViewById(R.id.settings_rv_rights)
        btnSubmitVehicleType = findViewById(R.id.btnSubmitVehicleType)
        imageLong = findViewById(R.id.imageLong)
        imageSystem = findViewById(R.id.imageSystem)
        layoutVibrationSetting = findViewById(R.id.layout_settings_vibration)
        layoutLanguageSetting = findViewById(R.id.layout_settings_language)
        layoutVehicleSetting = findViewById(R.id.layout_settings_vehicle)
        layoutRingtoneSetting = findViewById(R.id.layout_settings_ringtone)
        vOverlay = findViewById<View>(R.id.vOverlay)

        val rlEditVehicle = findViewById<RelativeLayout>(R.id.rlEditVehicle)
        vVehicleIcon = findViewById(R.id.vVehicleIcon)
        tvVehicleName = findViewById<View>(R.id.tvVehicleName) as TextView
        val rlToggleMapTraffic = findViewById<RelativeLayout>(iToggleMapTraffic)
        val rlToggleKeepScreenOn = findViewById<RelativeLayout>(R.id.rlToggleKeepScreenOn)
        chkToggleMapTraffic = findViewById(R.id.chkToggleMapTraffic)
        chkToggleKeepScreenOn = findViewById(R.id.chkToggleKeepScreenOn)
        val llNavigationApp = findViewById<RelativeLayout>(iChangeNavigationApp)
        tvNavigationApp = findViewById<View>(R.id.tvNavigationApp) as TextView
        // The summary shows the enum's string resource, resolved through Restring so that it
        // follows the chosen app language.
        tvNavigationApp.text = Restring.getString(this, navigationApp!!.res)
        val llMapStyle = findViewById<RelativeLayout>(iChangeMapStyle)
        layoutRights = findViewById(R.id.layout_settings_right)
        tvMapStyleApp = findViewById<View>(R.id.tvMapStyle) as TextView
        tvMapStyleApp.text = Restring.getString(this, mapStyleApp!!.styleName)
        val rlToggleNotificationSound = findViewById<RelativeLayout>(iToggleNotificationSound)
        tvNotificationsTone = findViewById<View>(R.id.tvNotificationsTone) as TextView
        // notificationTone is null when no tone name is stored. Utils.assign is given the
        // localized default text to use in that case.
        tvNotificationsTone.text = Utils.assign(notificationTone, Restring.getString(this, R.string.default_text))
        val rlToggleNotificationVibrations = findViewById<RelativeLayout>(iToggleNotificationVibrations)
        tvNotificationVibrations = findViewById<View>(R.id.tvNotificationVibrations) as TextView
        // The index comes from the level that initData read, so a stored level has to lie within
        // the VibrationLevel range.
        tvNotificationVibrations.text = vibrationLevels[vibrationLevel]
        val rlChangeLanguage = findViewById<RelativeLayout>(iChangeLanguage)
        tvChangeLanguage = findViewById<View>(R.id.tvChangeLanguage) as TextView
        // language is nullable, so the safe call leaves the label unset when no AppLanguage was
        // resolved.
        tvChangeLanguage.text = language?.langName
        val rlTogglePowerSaver = findViewById<RelativeLayout>(iTogglePowerSaver)
        chkTogglePowerSaver = findViewById(R.id.chkTogglePowerSaver)
        val rlToggleNavHelper = findViewById<RelativeLayout>(iNavHelper)
        chkNavHelper = findViewById(R.id.chkNavHelper)
        val VNavHelper = findViewById<View>(R.id.vNavHelperSeperator)
        chkRepeatNotifications = findViewById(R.id.chkRepeatNotifications)
        chkAlwaysOnNotifications = findViewById(R.id.chkAlwaysOnNotifications)
        val rlRepeatNotifications = findViewById<RelativeLayout>(iRepeatNotifications)
        val rlAlwaysOnNotifications = findViewById<RelativeLayout>(R.id.rlAlwaysOnNotifications)
        val tvAppVersion = findViewById<TextView>(R.id.tvAppVersion)
        // Example: with the prefix "Version" and a version name of 2.1, the label reads "Version
        // 2.1".
        tvAppVersion.text = Restring.getString(this, R.string.version_text) + " " + Dependencies.getAppVersionName(this)

        val llBack = findViewById<LinearLayout>(iBack)
        rlSendLogs = findViewById(R.id.rlSendLogs)
        rlAutoStart = findViewById(R.id.rlAutoStart)
        // The log-sending row is always hidden here, although its case remains in onClick.
        rlSendLogs?.visibility = View.GONE
        // The auto-start row appears only when AutoStartPermissionHelper reports that this device
        // offers such a permission.
        rlAutoStart?.visibility = if (AutoStartPermissionHelper.getInstance().isAutoStartPermissionAvailable(this)) View.VISIBLE else View.GONE
        val rlToggleDarkMode = findViewById<RelativeLayout>(R.id.rlDarkMode)
        // All tappable rows, the submit button, the three vehicle fields and the overlay share
        // this activity as their click listener. The rights row is registered straight from
        // findViewById without being kept in a field.
        Utils.setOnClickListener(this, rlEditVehicle, rlToggleMapTraffic,
                rlToggleKeepScreenOn,
                llNavigationApp, llMapStyle, rlToggleNotificationSound,
                rlToggleNotificationVibrations,
                rlChangeLanguage, rlTogglePowerSaver, rlRepeatNotifications, rlAlwaysOnNotifications, llBack, rlToggleNavHelper, rlLongVibration, rlSystemVibration, btnSubmitVehicleType, etColor, etLicensePlate, etModel, vOverlay, rlGoogleMap, rlWazeMap, rlDarkMap, rlLightMap, findViewById<View>(R.id.rlRights), rlSendLogs, rlAutoStart, rlToggleDarkMode)

        // Switch states are restored before any OnCheckedChangeListener is attached further down.
        // Because of this order, the restore neither retints through the listeners nor triggers
        // the delayed dark-mode theme change.
        chkToggleMapTraffic.isChecked = mapTraffic
        chkToggleKeepScreenOn.isChecked = keepScreenOn
        chkTogglePowerSaver.isChecked = powerSaving
        chkRepeatNotifications.isChecked = repeatNotifications
        switchDarkMode = findViewById(R.id.switchDarkMode)
        switchDarkMode.isChecked = isDarkModeEnabled
        chkAlwaysOnNotifications.isChecked = alwaysOnNotifications
        // Settings.canDrawOverlays exists from API 23, so the overlay-helper row and its separator
        // are made visible only there, with the switch reflecting the current permission.
        if (Build.VERSION.SDK_INT >= 23) {
            rlToggleNavHelper.visibility = View.VISIBLE
            VNavHelper.visibility = View.VISIBLE
            chkNavHelper.isChecked = Settings.canDrawOverlays(this)
        }
        // Initial tint. The listeners are not attached yet, so each switch that starts checked is
        // painted green by hand, and unchecked ones keep the track colour set by the layout.
        if (chkToggleMapTraffic.isChecked) {
            chkToggleMapTraffic.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
        }
        if (chkToggleKeepScreenOn.isChecked) {
            chkToggleKeepScreenOn.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
        }
        if (chkTogglePowerSaver.isChecked) {
            chkTogglePowerSaver.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
        }
        if (chkNavHelper.isChecked) {
            chkNavHelper.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
        }
        if (chkRepeatNotifications.isChecked) {
            chkRepeatNotifications.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
        }
        if (switchDarkMode.isChecked) {
            switchDarkMode.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
        }
        if (chkAlwaysOnNotifications.isChecked) {
            chkAlwaysOnNotifications.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
        }
        switchDarkMode = findViewById(R.id.switchDarkMode)
        // Each listener paints its track green when checked and in the separator colour when not.
        // They fire for user taps and also when changeSetting sets isChecked to a new state from
        // onClick.
        chkToggleMapTraffic.setOnCheckedChangeListener { buttonView, isChecked ->
            if (chkToggleMapTraffic.isChecked) {
                chkToggleMapTraffic.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
            } else
                chkToggleMapTraffic.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.separator), PorterDuff.Mode.SRC_IN)
        }
        chkToggleKeepScreenOn.setOnCheckedChangeListener { buttonView, isChecked ->
            if (chkToggleKeepScreenOn.isChecked) {
                chkToggleKeepScreenOn.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
            } else
                chkToggleKeepScreenOn.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.separator), PorterDuff.Mode.SRC_IN)
        }
        chkTogglePowerSaver.setOnCheckedChangeListener { buttonView, isChecked ->
            if (chkTogglePowerSaver.isChecked) {
                chkTogglePowerSaver.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
            } else
                chkTogglePowerSaver.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.separator), PorterDuff.Mode.SRC_IN)
        }
        chkNavHelper.setOnCheckedChangeListener { buttonView, isChecked ->
            if (chkNavHelper.isChecked) {
                chkNavHelper.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
            } else
                chkNavHelper.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.separator), PorterDuff.Mode.SRC_IN)
        }

        chkRepeatNotifications.setOnCheckedChangeListener { buttonView, isChecked ->
            if (chkRepeatNotifications.isChecked) {
                chkRepeatNotifications.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
            } else
                chkRepeatNotifications.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.separator), PorterDuff.Mode.SRC_IN)
        }
        // Besides tinting, this listener posts a theme change to UiManager 150 ms later: night
        // mode when checked and day mode when unchecked. It fires whenever the switch state
        // changes, including the change made by the dark-mode case in onClick.
        switchDarkMode.setOnCheckedChangeListener { buttonView, isChecked ->
            if (switchDarkMode.isChecked) {
                switchDarkMode.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
                Handler().postDelayed({
                    UiManager.changeAppTheme(AppCompatDelegate.MODE_NIGHT_YES)
                }, 150)
            } else {
                switchDarkMode.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.separator), PorterDuff.Mode.SRC_IN)
                Handler().postDelayed({
                    UiManager.changeAppTheme(AppCompatDelegate.MODE_NIGHT_NO)
                }, 150)
            }
        }

        chkAlwaysOnNotifications.setOnCheckedChangeListener { buttonView, isChecked ->
            if (chkAlwaysOnNotifications.isChecked) {
                chkAlwaysOnNotifications.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN)
            } else
                chkAlwaysOnNotifications.trackDrawable?.setColorFilter(ContextCompat.getColor(this, R.color.separator), PorterDuff.Mode.SRC_IN)
        }
        // The vibration level is read from storage again, and the navigation app is fetched as a
        // plain Int code. That Int is a local that shadows the enum field of the same name. Both
        // values are used only to place the selection markers.
        vibrationLevel = appManagerInstance!!.getNotificationVibration(this)
        val navigationApp = appManagerInstance!!.getNavigationApp(this)
        // The blue triangle marks the current option. Level 0 marks long vibration, and any other
        // value marks system vibration.
        if (vibrationLevel == 0) {
            imageLong?.setImageResource(R.drawable.ic_right_traingle_blue)
            imageSystem?.setImageResource(R.drawable.ic_right_triangle_black)
        } else {
            imageSystem?.setImageResource(R.drawable.ic_right_traingle_blue)
            imageLong?.setImageResource(R.drawable.ic_right_triangle_black)
        }
        // Code 0 marks the first navigation option and any other code marks the second, which
        // matches the codes that closeNavigationAppSelector stores.
        if (navigationApp == 0) {
            imageGoogleMap?.setImageResource(R.drawable.ic_right_traingle_blue)
            imageWaze?.setImageResource(R.drawable.ic_right_triangle_black)
        } else {
            imageWaze?.setImageResource(R.drawable.ic_right_traingle_blue)
            imageGoogleMap?.setImageResource(R.drawable.ic_right_triangle_black)
        }


        // Style 0 marks the light map and any other stored value marks the dark map, which matches
        // the codes that closeMapStyleSelector stores.
        if (appManagerInstance!!.getMapStyleApp(this) == 0) {
            imageLightMap?.setImageResource(R.drawable.ic_right_traingle_blue)
            imageDarkMap?.setImageResource(R.drawable.ic_right_triangle_black)
        } else {
            imageLightMap?.setImageResource(R.drawable.ic_right_triangle_black)
            imageDarkMap?.setImageResource(R.drawable.ic_right_traingle_blue)
        }
        // Runs last so that localized text replaces whatever text the layout declared.
        setStrings()
    }

    /**
     * Sets every static label, hint and button text through Restring so that the screen shows the
     * selected app language. The option labels set here, such as the day/night and navigation
     * option texts, are later copied into the summary rows by closeNavigationAppSelector and
     * closeMapStyleSelector.
     */
    private fun setStrings() {
        findViewById<TextView>(com.truckfix.driver.R.id.tvTitle).text = Restring.getString(this, R.string.settings)
        findViewById<TextView>(R.id.tvVehicleLabel).text = Restring.getString(this, R.string.vehicle)
        findViewById<TextView>(R.id.tvNotificationText).text = Restring.getString(this, R.string.notifications_text)
        findViewById<TextView>(R.id.tvNotificationsToneText).text = Restring.getString(this, R.string.notifications_tone_text)
        findViewById<TextView>(R.id.tvVibrationLabel).text = Restring.getString(this, R.string.vibrations_text)
        findViewById<TextView>(R.id.tvRepeatLabel).text = Restring.getString(this, R.string.repeat_text)
        findViewById<TextView>(R.id.tvAlwaysOnLabel).text = Restring.getString(this, R.string.always_on)
        findViewById<TextView>(R.id.tvAdvancedLabel).text = Restring.getString(this, R.string.advanced_text)
        findViewById<TextView>(R.id.tvLanguageLabel).text = Restring.getString(this, R.string.language_text)
        findViewById<TextView>(R.id.tvNavigationLabel).text = Restring.getString(this, R.string.navigation)
        findViewById<TextView>(R.id.tvMapStyleLabel).text = Restring.getString(this, R.string.map_style)
        findViewById<TextView>(R.id.tvShowTraffic).text = Restring.getString(this, R.string.show_traffic_text)
        findViewById<TextView>(R.id.tvPowerSaver).text = Restring.getString(this, R.string.power_saving_mode_text)
        findViewById<TextView>(R.id.tvExerciseRights).text = Restring.getString(this, R.string.exercise_your_rights)
        findViewById<TextView>(R.id.tvNavigationHelper).text = Restring.getString(this, R.string.nav_helper_text)
        findViewById<TextView>(R.id.tvChooseLanguage).text = Restring.getString(this, R.string.choose_language)
        findViewById<TextView>(R.id.tvChooseMapStyleLabel).text = Restring.getString(this, R.string.choose_map_style)
        tvLightMap!!.text = Restring.getString(this, R.string.day_view)
        tvDarkMap!!.text = Restring.getString(this, R.string.night_view)
        findViewById<TextView>(R.id.tvChooseNavigationMap).text = Restring.getString(this, R.string.choose_navigation_map)
        findViewById<TextView>(R.id.tvGoogleMap).text = Restring.getString(this, R.string.google_map)
        findViewById<TextView>(R.id.tvWaze).text = Restring.getString(this, R.string.waze)
        findViewById<TextView>(R.id.tvChooseExerciseRights).text = Restring.getString(this, R.string.exercise_your_rights)
        findViewById<TextView>(R.id.tvChooseRingtone).text = Restring.getString(this, R.string.choose_notifications_ringtone)
        findViewById<TextView>(R.id.tvChooseVehicleType).text = Restring.getString(this, R.string.choose_vehicle_type)
        etModel?.setFloatingLabelText(Restring.getString(this, R.string.model_text))
        etLicensePlate?.setFloatingLabelText(Restring.getString(this, R.string.license_plate_text))
        etColor?.setFloatingLabelText(Restring.getString(this, R.string.color_text))
        etModel?.hint = Restring.getString(this, R.string.model_text)
        etLicensePlate?.hint = Restring.getString(this, R.string.license_plate_text)
        etColor?.hint = Restring.getString(this, R.string.color_text)
        btnSubmitVehicleType?.text = Restring.getString(this, R.string.submit)
        findViewById<TextView>(R.id.tvChooseVibrationStyle).text = Restring.getString(this, R.string.choose_vibration_style)
        findViewById<TextView>(R.id.tvSystemVibration).text = Restring.getString(this, R.string.system_text)
        findViewById<TextView>(R.id.tvLongVibrartion).text = Restring.getString(this, R.string.long_text)
    }

    /**
     * Saved state wins over the launch intent, so a recreated activity keeps the FleetInfo that
     * onSaveInstanceState stored. Without a FleetInfo the method returns early, and the vehicle
     * panel and summary keep their layout defaults.
     */
    override fun render(savedInstanceState: Bundle?) {
        val arg = savedInstanceState ?: intent.extras
        if (arg != null) {
            fleetInfo = arg.getParcelable(FleetInfo::class.java.name)
        }
        val info = fleetInfo ?: return
        // transport_type is parsed with 0 passed as the fallback.
        val transportType = Utils.toInt(info.transport_type, 0)
        // manageIconUI highlights the stored type and fills or clears the fields. The three
        // setText calls that follow then write the stored values again whatever the type is, and
        // onVehicleInfoChange refreshes the summary row.
        manageIconUI(Constants.TransportType.getTransportTypeByCode(transportType))
        etModel?.setText(Utils.assign(info.transport_desc))
        etColor?.setText(Utils.assign(info.color))
        etLicensePlate?.setText(Utils.assign(info.license))
        onVehicleInfoChange()
    }

    /**
     * Reads every stored preference through AppManager into fields and builds the vibration
     * labels. It touches no views, which is why init can call it before any lookup.
     */
    private fun initData() {
        isVehicleInfoSaving = false
        appManagerInstance = appManager

        // Example: if VibrationLevel declares two values, vibrationLevels becomes a two-element
        // array holding each value's getMessage text, so indexes 0 and 1 are valid.
        val types = Constants.VibrationLevel.values()
        val len = types.size
        vibrationLevels = arrayOfNulls<String>(len)
        for (index in 0 until len) {
            vibrationLevels[index] = types[index].getMessage(this)
        }
        mapTraffic = appManagerInstance!!.getSetting(this, Keys.Setting.TRAFFIC_ON_MAP)
        keepScreenOn = appManagerInstance!!.getSetting(this, Keys.Setting.KEEP_SCREEN_ON)
        powerSaving = appManagerInstance!!.getSetting(this, Keys.Setting.POWER_SAVING)
        repeatNotifications = appManagerInstance!!.getSetting(this, Keys.Setting.REPEAT_NOTIFICATIONS)
        isDarkModeEnabled = UiManager.isDarkModeEnabled()
        alwaysOnNotifications = appManagerInstance!!.getSetting(this, Keys.Setting.ALWAYS_ON_NOTIFICATIONS)
        // Stays null when no tone name is stored, and init then shows the default label.
        notificationTone = if (appManagerInstance!!.getNotificationToneName(this) == null) {
            null
        } else {
            appManagerInstance!!.getNotificationToneName(this)
        }
        vibrationLevel = appManagerInstance!!.getNotificationVibration(this)
        // The stored language code and the stored navigation and map style codes are mapped to
        // their Constants enums here, for the summary labels in init.
        val language = appManagerInstance!!.getLanguage(this)
        this.language = Constants.AppLanguage.getLanguageByCode(language)
        navigationApp = Constants.NavigationApps.getNavigationApp(appManagerInstance!!.getNavigationApp(this))
        mapStyleApp = Constants.MapStyleApps.getMapStyleApp(appManagerInstance!!.getMapStyleApp(this))

    }


    /**
     * Hardware back and the toolbar back row share performBackAction and differ only in the
     * analytics event they log.
     */
    override fun onBackPressed() {
        appManager.logFirebaseEvent("action_settings_android_back")
        performBackAction()
    }

    /**
     * Each press closes only the first visible panel in this fixed order. Only when no panel is
     * open does it consider leaving the screen.
     */
    private fun performBackAction() {
        when {
            layoutVehicleSetting.visibility == View.VISIBLE ->
                closeLayoutWithAnimation(layoutVehicleSetting)
            layoutRingtoneSetting.visibility == View.VISIBLE -> closeLayoutWithAnimation(layoutRingtoneSetting)
            layoutLanguageSetting.visibility == View.VISIBLE -> closeLayoutWithAnimation(layoutLanguageSetting)
            layoutVibrationSetting.visibility == View.VISIBLE -> closeLayoutWithAnimation(layoutVibrationSetting)
            layoutNavigationAppSetting.visibility == View.VISIBLE -> closeLayoutWithAnimation(layoutNavigationAppSetting)
            layoutMapStyleSetting.visibility == View.VISIBLE -> closeLayoutWithAnimation(layoutMapStyleSetting)
            layoutRights!!.visibility == View.VISIBLE -> closeLayoutWithAnimation(layoutRights)
            // While a vehicle save is in flight, leaving is refused with a snackbar. The early
            // return skips stopMediaPlayer.
            isVehicleInfoSaving -> {
                Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_updating_data_text),
                        findViewById(R.id.rlParent), 2)
                return
            }
            else -> {
                // Leaving returns RESULT_OK with fleetInfo under its class name and the 0/1 map
                // style flag, then exits through Transition.
                val bundle = Bundle()
                bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                bundle.putInt("map_style_changed", isMapStyleChanged)
                setResult(Activity.RESULT_OK, Intent().putExtras(bundle))
                Transition.exit(this)
            }
        }
        // Reached after a panel is closed or the screen is left, so a ringtone preview does not
        // keep playing.
        stopMediaPlayer()
    }

    /**
     * The keyboard is hidden on every tap first. The field cases below then reopen it for the
     * field that was tapped.
     */
    override fun onClick(v: View) {
        Utils.hideSoftKeyboard(this)
        when (v.id) {

            R.id.rlEditVehicle -> openVehicleInfo()
            iBack -> {
                appManager.logFirebaseEvent("action_settings_back")
                performBackAction()
            }
            iToggleMapTraffic -> {
                // Toggle pattern: flip the cached value, then let changeSetting persist it and set
                // the switch, which retints it through its listener, then log the new value.
                mapTraffic = !mapTraffic
                changeSetting(Keys.Setting.TRAFFIC_ON_MAP, chkToggleMapTraffic,
                        mapTraffic)
                logEvent("hamburger_settings_map_show_traffic", mapTraffic)

            }
            R.id.rlToggleKeepScreenOn -> {
                keepScreenOn = !keepScreenOn
                // Keep-screen-on is also passed straight to AppManager.keepScreenOnSetting
                // together with this activity, in addition to being saved.
                AppManager.getInstance().keepScreenOnSetting(keepScreenOn, this);
                changeSetting(Keys.Setting.KEEP_SCREEN_ON, chkToggleKeepScreenOn,
                        keepScreenOn)
                logEvent("keep_screen_on_setting", keepScreenOn)
            }
            iToggleNotificationSound -> {
                appManager.logFirebaseEvent("setting_notifications_tone")
                openNotificationSoundChooser()
            }
            iToggleNotificationVibrations -> openVibrationLevelSelector()
            iChangeLanguage -> openLanguageSelector()
            iChangeNavigationApp -> openNavigationAppSelector()
            iChangeMapStyle -> openMapStyleSelector()
            iTogglePowerSaver -> {
                powerSaving = !powerSaving
                changeSetting(Keys.Setting.POWER_SAVING, chkTogglePowerSaver, powerSaving)
                logEvent("hamburger_settings_battery_power_saving", powerSaving)
            }
            iToggleDarkMode -> {
                // Saving DARK_MODE and setting the switch make the switch listener post the actual
                // theme change after 150 ms.
                isDarkModeEnabled = !isDarkModeEnabled
                logEvent("hamburger_settings_dark_mode", isDarkModeEnabled)
                changeSetting(Keys.Setting.DARK_MODE, findViewById(R.id.switchDarkMode), isDarkModeEnabled)
            }
            iRepeatNotifications -> {
                repeatNotifications = !repeatNotifications
                logEvent("setting_notifications_repeat", repeatNotifications)
                changeSetting(Keys.Setting.REPEAT_NOTIFICATIONS, chkRepeatNotifications, repeatNotifications)
            }
            R.id.rlAlwaysOnNotifications -> {
                alwaysOnNotifications = !alwaysOnNotifications
                logEvent("setting_notifications_always_on", alwaysOnNotifications)
                changeSetting(Keys.Setting.ALWAYS_ON_NOTIFICATIONS, chkAlwaysOnNotifications, alwaysOnNotifications)
            }
            iNavHelper -> openOverlayPermission()
            // System vibration is level 1 and long vibration is level 0. The same numbers index
            // the labels in vibrationLevels.
            R.id.rlSystemVibration -> selectVibrationLevel(1)
            R.id.rlLongVibration -> selectVibrationLevel(0)
            R.id.btnSubmitVehicleType -> closeVehicleInfo()
            R.id.etColor -> Utils.showSoftKeyboard(this, etColor)
            R.id.etModel -> Utils.showSoftKeyboard(this, etModel)
            R.id.etLicensePlate -> Utils.showSoftKeyboard(this, etLicensePlate)
            R.id.vOverlay -> closeOverlayLayout()
            // Navigation options use code 0 for the first row and 1 for the second. Map styles use
            // 0 for light and 1 for dark.
            irlGoogleMap -> closeNavigationAppSelector(0)
            irlWaze -> closeNavigationAppSelector(1)
            R.id.rlLightMap -> closeMapStyleSelector(0)
            R.id.rlDarkMap -> closeMapStyleSelector(1)
            R.id.rlRights -> openRightsSelector()
            R.id.rlSendLogs -> {
                sendLogFiles()
            }
            R.id.rlAutoStart -> AutoStartPermissionHelper.getInstance().getAutoStartPermission(this)
        }
    }

    /**
     * Opens the system overlay-permission screen for this package. The request code 527 is matched
     * in onActivityResult to refresh the helper switch. Any failure to start it, such as no
     * activity handling the intent, is ignored and leaves the switch as it was.
     */
    private fun openOverlayPermission() {
        try {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            startActivityForResult(intent, 527)
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
        } catch (ignored: Exception) {
        }

    }

    /**
     * A new RightsAdapter over fleetInfo.fleetRights is attached on every open, so fleetInfo must
     * be present or the !! throws. A pick comes back through onFleetRightSelected.
     */
    private fun openRightsSelector() {
        rvRights!!.layoutManager = LinearLayoutManager(this)
        rvRights!!.adapter = RightsAdapter(this, fleetInfo!!.fleetRights)
        openLayoutWithAnimation(layoutRights)
    }

    /**
     * Every toggle event carries the new boolean under the key "selected".
     */
    private fun logEvent(name: String, trueFalse: Boolean) {
        val params = Bundle()
        params.putBoolean("selected", trueFalse)
        appManager.logFirebaseEvent(name, params)
    }

    private fun openVibrationLevelSelector() {
        openLayoutWithAnimation(layoutVibrationSetting)
        appManager.logFirebaseEvent("hamburger_settings_vibration")

    }

    /**
     * Updates the markers, the summary label and the stored level together, then logs the label
     * text and slides the panel away. level must be a valid index into vibrationLevels, and
     * onClick passes only 0 or 1.
     */
    private fun selectVibrationLevel(level: Int) {
        vibrationLevel = level
        if (level == 0) {
            imageLong!!.setImageResource(R.drawable.ic_right_traingle_blue)
            imageSystem!!.setImageResource(R.drawable.ic_right_triangle_black)
        } else {
            imageSystem!!.setImageResource(R.drawable.ic_right_traingle_blue)
            imageLong!!.setImageResource(R.drawable.ic_right_triangle_black)
        }
        tvNotificationVibrations.text = vibrationLevels[level]
        appManagerInstance!!.setNotificationVibration(this, level)
        val bundle = Bundle()
        bundle.putString("Selected Vibration level", vibrationLevels[level])
        appManager.logFirebaseEvent("hamburger_settings_vibration_selected", bundle)
        closeLayoutWithAnimation(layoutVibrationSetting)

    }

    /**
     * Only starts the language-list request. Nothing in this method opens the language panel.
     */
    private fun openLanguageSelector() {
        getAllLanguages()
    }

    //callback of list of languages
    override fun onLanguageSelected(languageName: String?, languageCode: String?) {
        // Either value missing means no translation request is made, and the current language
        // stays as it is.
        if (languageName == null || languageCode == null) {
            return
        }
        // The name is passed along with the code so that the translation resolver gets both.
        getTranslation(languageName, languageCode)
    }


    private fun openNavigationAppSelector() {
        openLayoutWithAnimation(layoutNavigationAppSetting)
        appManager.logFirebaseEvent("hamburger_settings_navigaton")

    }

    /**
     * The summary copies the option's already-localized label text, the code is stored through
     * AppManager, and the same text is logged under "selected_app:". Any code other than 0 is
     * treated as the second option.
     */
    private fun closeNavigationAppSelector(navigationAppCode: Int) {
        val bundle = Bundle()
        if (navigationAppCode == 0) {
            imageGoogleMap!!.setImageResource(R.drawable.ic_right_traingle_blue)
            imageWaze!!.setImageResource(R.drawable.ic_right_triangle_black)
            tvNavigationApp.text = tvGoogleMap!!.text
            appManagerInstance!!.setNavigationApp(this, navigationAppCode)
            bundle.putString("selected_app:", "" + tvGoogleMap!!.text)
        } else {
            imageWaze!!.setImageResource(R.drawable.ic_right_traingle_blue)
            imageGoogleMap!!.setImageResource(R.drawable.ic_right_triangle_black)
            tvNavigationApp.text = tvWaze!!.text
            appManagerInstance!!.setNavigationApp(this, navigationAppCode)
            bundle.putString("selected_app:", "" + tvWaze!!.text)
        }
        appManager.logFirebaseEvent("hamburger_settings_navigation_selected", bundle)
        closeLayoutWithAnimation(layoutNavigationAppSetting)
    }

    private fun openMapStyleSelector() {
        appManager.logFirebaseEvent("hamburger_settings_map_style")
        openLayoutWithAnimation(layoutMapStyleSetting)
    }

    /**
     * Picking the style that is already stored returns at once. The panel then stays open, and
     * neither the stored code nor isMapStyleChanged is touched.
     */
    private fun closeMapStyleSelector(mapStyleCode: Int) {
        val bundle = Bundle()
        if (appManagerInstance!!.getMapStyleApp(this) == mapStyleCode) {
            return
        }
        if (mapStyleCode == 0) {
            imageLightMap?.setImageResource(R.drawable.ic_right_traingle_blue)
            imageDarkMap?.setImageResource(R.drawable.ic_right_triangle_black)
            appManagerInstance!!.setMapStyleApp(this, mapStyleCode)
            bundle.putString("selected_app:", "" + tvLightMap!!.text)
            tvMapStyleApp.text = tvLightMap!!.text

        } else {
            imageLightMap?.setImageResource(R.drawable.ic_right_triangle_black)
            imageDarkMap?.setImageResource(R.drawable.ic_right_traingle_blue)
            bundle.putString("selected_app:", "" + tvDarkMap!!.text)
            appManagerInstance!!.setMapStyleApp(this, mapStyleCode)
            tvMapStyleApp.text = tvDarkMap!!.text
        }
        // Marks that the stored style changed, so the result returned on exit carries 1.
        isMapStyleChanged = 1
        appManager.logFirebaseEvent("hamburger_settings_map_style_selected", bundle)
        closeLayoutWithAnimation(layoutMapStyleSetting)
    }

    /**
     * A new RingtoneAdapter is built on every open, with this activity as its callback target.
     */
    private fun openNotificationSoundChooser() {
        rvRingtoneList!!.layoutManager = LinearLayoutManager(this)
        rvRingtoneList!!.adapter = RingtoneAdapter(this)
        openLayoutWithAnimation(layoutRingtoneSetting)

    }

    /**
     * Ringtone list callback. It shows the chosen name, or the default label when the name is
     * null, then slides the panel away and stops any preview. No tone is stored by this method.
     */
    override fun closeNotificationSoundChooser(ringtoneName: String?) {
        tvNotificationsTone.text = Utils.assign(ringtoneName, Restring.getString(this, R.string.default_text))
        closeLayoutWithAnimation(layoutRingtoneSetting)
        stopMediaPlayer()
    }

    /**
     * Saves first, then sets the switch. Setting isChecked to a different state fires the switch's
     * change listener, so the tint, and for dark mode the theme, follow from this call.
     * chkIndicator must be non-null.
     */
    private fun changeSetting(setting: Keys.Setting, chkIndicator: SwitchCompat?, isEnabled: Boolean) {
        appManagerInstance!!.saveSetting(this, setting, isEnabled)
        chkIndicator!!.isChecked = isEnabled
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On returning from the overlay-permission screen, the switch is set from the live
        // permission state rather than from what the user tapped.
        if (requestCode == 527) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                chkNavHelper.isChecked = Settings.canDrawOverlays(this)
            }
        }
    }


    /**
     * on vehicle information change
     */
    internal fun onVehicleInfoChange() {
        // Refreshes the vehicle summary row from fleetInfo and clears the saving flag, which
        // allows leaving the screen again. Example: a transport_type of 0, or one that does not
        // parse, gives code 0, which hides the icon but still shows that type's name text.
        val transportType = Utils.toInt(fleetInfo!!.transport_type, 0)
        val type = Constants.TransportType.getTransportTypeByCode(transportType)
        if (type.code == 0) {
            vVehicleIcon.visibility = View.GONE
        } else {
            vVehicleIcon.visibility = View.VISIBLE
            vVehicleIcon.setBackgroundResource(type.smallIconResourceId)
        }
        tvVehicleName.visibility = View.VISIBLE
        tvVehicleName.text = Restring.getString(this, type.textResourceId)
        isVehicleInfoSaving = false
    }

    /**
     * Stores fleetInfo under the same key that render reads first, so a recreated activity
     * recovers it ahead of the intent extras.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(FleetInfo::class.java.name, fleetInfo)
        super.onSaveInstanceState(outState)
    }


    /**
     * To open vehicle information layout
     */

    private fun openVehicleInfo() {
        // Slides the vehicle panel up in 400 ms and shows it together with the overlay as the
        // animation starts.
        val animator: YoYo.AnimationComposer = YoYo.with(Techniques.SlideInUp).withListener(
                object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        layoutVehicleSetting.visibility = View.VISIBLE
                        vOverlay.visibility = View.VISIBLE
                    }

                    // Once the panel is up, the stored type is reapplied. Any earlier unsaved pick
                    // is discarded, and the fields are refilled from fleetInfo.
                    override fun onAnimationEnd(animation: Animator) {
                        val info = fleetInfo ?: return
                        val transportType = Utils.toInt(info.transport_type, 0)
                        manageIconUI(Constants.TransportType.getTransportTypeByCode(transportType))
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                }).duration(400)
        animator.playOn(layoutVehicleSetting)
    }

    /**
     * Updates the summary row with the picked type before the request is sent, then closes the
     * panel and hands off to saveVehicleInfo. When the picked icon is 0, the icon view keeps its
     * current visibility while its background is set to 0.
     */
    private fun closeVehicleInfo() {
        Utils.hideSoftKeyboard(this)
        tvVehicleName!!.visibility = View.VISIBLE
        tvVehicleName!!.text = selectedVehicleName
        vVehicleIcon!!.setBackgroundResource(selectedVehicleIcon)
        if (selectedVehicleIcon != 0) {
            vVehicleIcon!!.visibility = View.VISIBLE
        }
        closeLayoutWithAnimation(layoutVehicleSetting)
        saveVehicleInfo()
    }


    /**
     * Resets every tile, records the pick as type code, icon and localized name, then fills the
     * fields. Example: if CAR is stored and VAN is tapped, the fields are blanked; tapping CAR
     * again refills them from fleetInfo.
     */
    private fun manageIconUI(vehicleType: Constants.TransportType) {

        resetVehicleIconUI()
        selectedVehicleType = vehicleType.code
        selectedVehicleIcon = vehicleType.smallIconResourceId
        selectedVehicleName = Restring.getString(this, vehicleType.textResourceId)
        val transportType = Utils.toInt(fleetInfo!!.transport_type, 0)
        if (vehicleType == Constants.TransportType.getTransportTypeByCode(transportType)) {
            etColor?.setText(Utils.assign(fleetInfo!!.color))
            etModel?.setText(Utils.assign(fleetInfo!!.transport_desc))
            etLicensePlate?.setText(Utils.assign(fleetInfo!!.license))
        } else {
            etColor?.setText("")
            etModel?.setText("")
            etLicensePlate?.setText("")
        }
        // Per-type field rules. SELECT and FOOT clear and hide all three fields. BICYCLE keeps
        // only colour and focuses it. Every other listed type keeps all three visible and focuses
        // the model field.
        when (vehicleType) {
            Constants.TransportType.SELECT -> {
                etColor!!.setText("")
                etModel!!.setText("")
                etLicensePlate!!.setText("")
                Utils.setVisibility(View.GONE, etColor, etModel, etLicensePlate)
                Utils.hideSoftKeyboard(this, etModel, etColor, etLicensePlate)
            }
            Constants.TransportType.FOOT -> {
                imgFoot!!.setBackgroundResource(R.drawable.walk_large_selected)
                rlFoot!!.setBackgroundResource(R.drawable.green_rounded_border)
                etColor!!.visibility = View.GONE
                etColor!!.setText("")
                etModel!!.setText("")
                etLicensePlate!!.setText("")
                etModel!!.visibility = View.GONE
                etLicensePlate!!.visibility = View.GONE
                Utils.hideSoftKeyboard(this, etModel, etColor, etLicensePlate)
            }
            Constants.TransportType.BICYCLE -> {
                etModel!!.setText("")
                etLicensePlate!!.setText("")
                rlCycle!!.setBackgroundResource(R.drawable.green_rounded_border)
                etModel!!.visibility = View.GONE
                etLicensePlate!!.visibility = View.GONE
                imgCycle!!.setBackgroundResource(R.drawable.cycle_large_selected)
                Utils.showSoftKeyboard(this, etColor)
            }
            Constants.TransportType.SCOOTER -> {
                rlScooter!!.setBackgroundResource(R.drawable.green_rounded_border)
                imgScooter!!.setBackgroundResource(R.drawable.scooter_large_selected)
                Utils.showSoftKeyboard(this, etModel)
            }
            Constants.TransportType.BIKE -> {
                rlBike!!.setBackgroundResource(R.drawable.green_rounded_border)
                imgBike!!.setBackgroundResource(R.drawable.bike_large_selected)
                Utils.showSoftKeyboard(this, etModel)
            }
            Constants.TransportType.CAR -> {
                rlCar!!.setBackgroundResource(R.drawable.green_rounded_border)
                imgCar!!.setBackgroundResource(R.drawable.car_large_selected)
                Utils.showSoftKeyboard(this, etModel)
            }
            Constants.TransportType.VAN -> {
                rlVan!!.setBackgroundResource(R.drawable.green_rounded_border)
                imgVan!!.setBackgroundResource(R.drawable.ic_mini_van_white)
                Utils.showSoftKeyboard(this, etModel)
            }
            Constants.TransportType.JETSKY -> {
                rlJetSky!!.setBackgroundResource(R.drawable.green_rounded_border)
                imgJetSky!!.setBackgroundResource(R.drawable.ic_jetsky_white)
                Utils.showSoftKeyboard(this, etModel)
            }
            Constants.TransportType.TRUCK -> {
                rlTrucke!!.setBackgroundResource(R.drawable.green_rounded_border)
                imgTruck!!.setBackgroundResource(R.drawable.truck_large_selected)
                Utils.showSoftKeyboard(this, etModel)
            }
            else -> {
            }
        }
    }

    /**
     * Returns all eight tiles to the grey border and unselected icon, and makes the three fields
     * visible again. manageIconUI then hides whichever fields the new type does not use.
     */
    private fun resetVehicleIconUI() {
        rlFoot!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlCycle!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlScooter!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlBike!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlVan!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlJetSky!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlCar!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlTrucke!!.setBackgroundResource(R.drawable.grey_rounded_border)

        imgCar!!.setBackgroundResource(R.drawable.car_large)
        imgBike!!.setBackgroundResource(R.drawable.bike_large)
        imgScooter!!.setBackgroundResource(R.drawable.scooter_large)
        imgCycle!!.setBackgroundResource(R.drawable.cycle_large)
        imgFoot!!.setBackgroundResource(R.drawable.walk_large)
        imgVan!!.setBackgroundResource(R.drawable.ic_mini_van_black)
        imgJetSky!!.setBackgroundResource(R.drawable.ic_jetsky_black)
        imgTruck!!.setBackgroundResource(R.drawable.truck_large)
        etColor!!.visibility = View.VISIBLE
        etModel!!.visibility = View.VISIBLE
        etLicensePlate!!.visibility = View.VISIBLE
        etLicensePlate!!.visibility = View.VISIBLE
        etColor!!.visibility = View.VISIBLE
        etModel!!.visibility = View.VISIBLE
        etColor!!.clearFocus()
    }


    /**
     * Sends an edit only when the type or any field text differs from fleetInfo. With no
     * difference it returns without a request, and isVehicleInfoSaving stays false. Example: same
     * type and model, colour changed from red to blue, gives a request.
     */
    internal fun saveVehicleInfo() {
        var isVehicleModified = selectedVehicleType != Utils.toInt(fleetInfo!!.transport_type, 0)
        val model = Utils.get(etModel)
        val isModelModified = model != Utils.assign(fleetInfo!!.transport_desc)
        val color = Utils.get(etColor)
        val isColorModified = color != Utils.assign(fleetInfo!!.color)
        val licensePlate = Utils.get(etLicensePlate)
        val isLicensePlateModified = licensePlate != Utils.assign(fleetInfo!!.license)
        isVehicleModified = isVehicleModified || isModelModified || isColorModified || isLicensePlateModified
        if (!isVehicleModified) {
            return
        }
        // Set before the request so that back is blocked until onVehicleInfoChange clears it.
        isVehicleInfoSaving = true


        // Fields that the type does not use are blanked before sending: all three for SELECT and
        // FOOT, and plate and model for BICYCLE. The values are then read again so that the
        // request carries the blanks.
        if (Constants.TransportType.getTransportTypeByCode(selectedVehicleType) == Constants.TransportType.SELECT || Constants.TransportType.getTransportTypeByCode(selectedVehicleType) == Constants.TransportType.FOOT) {
            etLicensePlate!!.setText("")
            etModel!!.setText("")
            etColor!!.setText("")
        } else if (Constants.TransportType.getTransportTypeByCode(selectedVehicleType) == Constants.TransportType.BICYCLE) {
            etLicensePlate!!.setText("")
            etModel!!.setText("")

        }
        val licencePlate = Utils.get(etLicensePlate)
        val color1 = Utils.get(etColor)
        val model1 = Utils.get(etModel)
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("timezone", -Dependencies.getTimeZoneInMinutes())
                .add("device_type", Dependencies.getDeviceType(this))
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("transport_type", selectedVehicleType)
                .add("transport_desc", model1)
                .add("license", licencePlate)
                .add("color", color1)
                .build()
        // The resolver receives the sent model, colour and plate along with this activity.
        RestClient.getApiInterface(this).editProfile(params.map)
                .enqueue(SettingsActivitySaveVehicleResolver(this, model1, color1, licencePlate))
    }


    /**
     * Takes the tapped tile and switches to its type. For most tiles, tapping the type that is
     * already picked does nothing.
     */
    fun onSelectVehicleType(view: View) {
        when (view.id) {
            R.id.rlFoot -> if (selectedVehicleType != Constants.TransportType.FOOT.code) {
                manageIconUI(Constants.TransportType.FOOT)
            }
            // The bicycle tile always reruns manageIconUI, even when it is already picked. That
            // resets its colour field from fleetInfo, or blanks it.
            R.id.rlCycle -> {
                if (selectedVehicleType != Constants.TransportType.BICYCLE.code) {
                    Utils.showSoftKeyboard(this, etColor)
                }
                manageIconUI(Constants.TransportType.BICYCLE)
            }
            R.id.rlScooter -> if (selectedVehicleType != Constants.TransportType.SCOOTER.code) {
                manageIconUI(Constants.TransportType.SCOOTER)
            }
            R.id.rlBike -> if (selectedVehicleType != Constants.TransportType.BIKE.code) {
                manageIconUI(Constants.TransportType.BIKE)
            }
            R.id.rlCar -> if (selectedVehicleType != Constants.TransportType.CAR.code) {
                manageIconUI(Constants.TransportType.CAR)
            }
            R.id.rlJetSky -> if (selectedVehicleType != Constants.TransportType.JETSKY.code) {
                manageIconUI(Constants.TransportType.JETSKY)
            }
            R.id.rlVan -> if (selectedVehicleType != Constants.TransportType.VAN.code) {
                manageIconUI(Constants.TransportType.VAN)
            }
            R.id.rlTrucke -> if (selectedVehicleType != Constants.TransportType.TRUCK.code) {
                manageIconUI(Constants.TransportType.TRUCK)
            }
        }
    }

    /**
     * Slides the given panel down in 400 ms and, when the animation ends, hides both the panel and
     * the shared overlay. layout must be non-null by then.
     */
    internal fun closeLayoutWithAnimation(layout: View?) {
        val animator: YoYo.AnimationComposer = YoYo.with(Techniques.SlideOutDown).withListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                vOverlay.visibility = View.GONE
                layout!!.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        }).duration(400)
        animator.playOn(layout)
    }


    /**
     * Slides the given panel up in 400 ms. What happens at the start and end of the animation is
     * handled by SettingsActivityLayoutAnimationListener.
     */
    internal fun openLayoutWithAnimation(view: View?) {
        val animator: YoYo.AnimationComposer = YoYo.with(Techniques.SlideInUp).withListener(SettingsActivityLayoutAnimationListener(view, this)).duration(400)
        animator.playOn(view)
    }


    /**
     * Tapping the overlay closes the first visible panel in the same order as back, but never
     * leaves the screen, and always stops any preview.
     */
    private fun closeOverlayLayout() {
        when {
            layoutVehicleSetting.visibility == View.VISIBLE -> closeLayoutWithAnimation(layoutVehicleSetting)
            layoutRingtoneSetting.visibility == View.VISIBLE -> closeLayoutWithAnimation(layoutRingtoneSetting)
            layoutLanguageSetting.visibility == View.VISIBLE -> closeLayoutWithAnimation(layoutLanguageSetting)
            layoutVibrationSetting.visibility == View.VISIBLE -> closeLayoutWithAnimation(layoutVibrationSetting)
            layoutNavigationAppSetting.visibility == View.VISIBLE -> closeLayoutWithAnimation(layoutNavigationAppSetting)
            layoutMapStyleSetting.visibility == View.VISIBLE -> closeLayoutWithAnimation(layoutMapStyleSetting)
            layoutRights!!.visibility == View.VISIBLE -> closeLayoutWithAnimation(layoutRights)
        }
        stopMediaPlayer()
    }

    /**
     * The rights panel slides down first. Only after it is hidden does the reason dialog appear,
     * and its listener receives the picked right value.
     */
    override fun onFleetRightSelected(value: Int) {
        val animator = YoYo.with(Techniques.SlideOutDown).withListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                vOverlay.visibility = View.GONE
                layoutRights!!.visibility = View.GONE
                TextInputDialog.Builder(this@SettingsActivity)
                        .hint(Restring.getString(this@SettingsActivity, R.string.add_a_reason_text))
                        .positiveButton(Restring.getString(this@SettingsActivity, R.string.submit))
                        .negativeButton(Restring.getString(this@SettingsActivity, R.string.discard_text))
                        .listener(SettingsActivityFleetRightsListener(this@SettingsActivity, value))
                        .build()
                        .show()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        }).duration(400)
        animator.playOn(layoutRights)
    }

    /**
     * internal gives it module-wide visibility. It sends the reason text as comments together with
     * the right value, and the reply goes to SettingsActivitySubmitFleetRightsResolver.
     */
    internal fun submitFleetRights(reason: String?, value: Int) {
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("comments", reason)
                .add("right_type", value)
                .build()
        RestClient.getApiInterface(this).submitFleetRight(params.map).enqueue(SettingsActivitySubmitFleetRightsResolver(this))
    }

    /**
     * The language list is requested with offering set to 1. The reply goes to
     * SettingsActivityAllLanguagesResolver.
     */
    private fun getAllLanguages() {
        val params = CommonParams.Builder()
                .add("offering", 1)
                .build()
        RestClient.getApiInterface(this).getAllLanguages(params.map).enqueue(SettingsActivityAllLanguagesResolver(this))
    }

    /**
     * Requests translations for the picked code with app_type 0 and offering 1. Code and name are
     * passed on to SettingsActivityTranslationResolver.
     */
    private fun getTranslation(languageName: String, languageCode: String) {
        val params = CommonParams.Builder()
            .add("app_type", 0)
            .add("offering", 1)
            .add("lang", languageCode)
            .build()
        RestClient.getApiInterface(this).getTranslations(params.map).enqueue(SettingsActivityTranslationResolver(this, languageCode, languageName))
    }

    /**
     * Builds one send intent that carries every file in the log directory as an attachment. A
     * missing directory, or a listFiles that returns null, exits quietly. An empty directory still
     * sends with no attachments.
     */
    private fun sendLogFiles() {
        try {
            Utils.hideSoftKeyboard(this)
            val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val logFilesDirectory = Utils.getDirectory(Constants.FileType.LOG_FILE) ?: return
            val files = logFilesDirectory.listFiles() ?: return
            emailIntent.type = "text/plain"
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("logs.one@mail.example", "logs.two@mail.example"))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Location Logs :: Agent ID :: " + Dependencies.getFleetId(this))
            // From API 24, attachments are content URIs from FileProvider plus a read grant.
            // Earlier versions attach plain file URIs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            val uris = ArrayList<Uri>()
            for (file in files) {
                val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(this, "com.truckfix.driver.provider", file)
                } else {
                    Uri.fromFile(file)
                }
                uris.add(uri)
            }

            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            startActivity(Intent.createChooser(emailIntent, "Send mail using..."))
        } catch (e: Exception) {
            Utils.snackBar(this, Restring.getString(this, R.string.some_error_occurred))
            e.printStackTrace()
        }

    }

    /**
     * Raises the music stream to half of its maximum when it is lower, and never lowers it.
     * Example: a maximum of 15 gives 7 by integer division, so a volume of 4 becomes 7 while a
     * volume of 10 is left alone. Flag 0 shows no volume UI.
     */
    private fun setVolumeSetting(context: Context): AudioManager? {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        try {
            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2
            if (currentVolume < maxVolume) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return audioManager
    }

    /**
     * Shows the tone name at once, raises the volume, then plays the sound on the main thread
     * after stopping any earlier preview. MediaPlayer.create returns null when the URI cannot be
     * played, and the resulting exception is caught and printed.
     */
    fun ringtone(ringtoneName: String?, sound: String, context: Context) {
        try {
            tvNotificationsTone.text = Utils.assign(ringtoneName, Restring.getString(this, R.string.default_text))
            setVolumeSetting(context)

            Handler(Looper.getMainLooper()).post {
                try {
                    stopMediaPlayer()
                    mediaPlayer = MediaPlayer.create(context, Uri.parse(sound))
                    mediaPlayer!!.start()
                } catch (ignored: Exception) {
                    ignored.printStackTrace()
                }
            }
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        // Keeps a preview from playing on after the screen leaves the foreground.
        stopMediaPlayer()
    }

    /**
     * Stops the player only while it is playing. The instance is kept, and the next ringtone call
     * replaces it.
     */
    private fun stopMediaPlayer() {
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.stop()
            }
        }
    }
}
