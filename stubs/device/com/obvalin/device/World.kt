// The start's device, its part outside the app's screens: the app's process ending and a new one starting with what the app saved (preferences, databases, files) kept, the device's network going off and on, the server stand-in going away and coming back at the same URL (with its data or another seed file's), and the device booting (README "The start"; used by DeviceSession, not a test).
package com.obvalin.device

import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.WindowManagerGlobal
import com.obvalin.backend.Backend
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystem
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

internal class World(private val app: Application, seed: Path) {
    var problem: String? = null
        private set
    init { Backend.clock = java.util.function.LongSupplier { ShadowSystem.currentTimeMillis() } } // the server's "now" is the device's clock, which `wait` moves
    /** The server stand-in, started here (in the app's sandbox) so that the device can take it away and bring it back. */
    val backend: Backend? = runCatching { Backend.start(0, seed) }.onFailure { problem = "error: the backend did not start: $it" }.getOrNull()
    private var serverUp = true
    private var networkOn = true
    private var nextSeed: Path? = null

    /** `network off|on`: the device's connectivity as the app reads it; while off, the server can't be reached. */
    fun network(rest: String) {
        networkOn = onOff(rest)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).run {
            setActiveNetworkInfo(ShadowNetworkInfo.newInstance(if (networkOn) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, if (networkOn) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED))
            setDefaultNetworkActive(networkOn)
        }
        @Suppress("DEPRECATION") app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        reach()
    }

    /** `server off`, `server on [seed.json]`: the server goes away, and comes back at its URL with the data it held or, given a seed file, with that file's. */
    fun server(rest: String) {
        val words = rest.split(Regex("\\s+"), 2)
        serverUp = onOff(words[0])
        if (serverUp && words.size > 1) nextSeed = Paths.get(words[1].trim().removeSurrounding("\"")).toAbsolutePath().also { if (!it.toFile().isFile) throw DeviceSession.Problem("no seed file $it") }
        reach()
    }

    private fun onOff(word: String) = when (word) {
        "on" -> true
        "off" -> false
        else -> throw DeviceSession.Problem("say on or off")
    }

    private var listening = true

    /** The server answers while it is up and the device's network is on; it keeps its data meanwhile. */
    private fun reach() {
        val backend = backend ?: throw DeviceSession.Problem("no backend running")
        if (listening && !(serverUp && networkOn)) backend.stop()
        if (serverUp && networkOn && (!listening || nextSeed != null)) {
            if (listening) backend.stop()
            backend.restart(nextSeed)
            nextSeed = null
        }
        listening = serverUp && networkOn
    }

    /** The app's process has ended: its services go (and their foreground notifications with them) without running their stop code, as does what the process held in memory, its windows and location requests; what it saved stays. */
    fun processEnds(services: Collection<Service>) {
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        services.forEach { service ->
            val shadow = shadowOf(service)
            if (shadow.lastForegroundNotificationId != 0 && !shadow.isForegroundStopped) notifications.cancel(shadow.lastForegroundNotificationId)
        }
        WindowManagerGlobal.getInstance().windowViews.toList().forEach { WindowManagerGlobal.getInstance().removeView(it, true) } // the bubble drawn over other apps
        (ShadowLocationManager::class.java.getDeclaredField("providers").apply { isAccessible = true }.get(shadowOf(app.getSystemService(LocationManager::class.java))) as Set<*>).forEach { p ->
            (p!!.javaClass.getDeclaredField("locationTransports").apply { isAccessible = true }.get(p) as MutableList<*>).clear()
        }
        // What the system still held for the ended process: activities and services it asked for.
        generateSequence { shadowOf(app).nextStartedActivity }.count()
        generateSequence { shadowOf(app).nextStartedService }.count()
        generateSequence { shadowOf(app).nextStoppedService }.count()
        // The process-wide lifecycle hears that no activity is left (it waits 0.7 s), then the process's queued work goes.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper().queue).reset()
        PROCESS_STATICS.forEach { (name, fields) ->
            val type = runCatching { Class.forName(name) }.getOrNull() ?: return@forEach
            fields.forEach { field ->
                type.getDeclaredField(field).apply { isAccessible = true }.let { f ->
                    f.set(null, when (f.type) { java.lang.Boolean.TYPE -> false; java.lang.Long.TYPE -> 0L; java.lang.Double.TYPE -> 0.0; java.lang.Integer.TYPE -> 0; else -> null })
                }
            }
        }
        // Singletons made once per process: a new one's state in place of the old one's.
        listOf("com.obvalin.appdata.AppManager").forEach { name ->
            val type = Class.forName(name)
            val old = type.getDeclaredField("instance").get(null)
            val fresh = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
            type.declaredFields.filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) }.forEach { it.isAccessible = true; it.set(old, it.get(fresh)) }
        }
        // The API clients (and their open connections) the process had made.
        (Class.forName("com.obvalin.retrofit2.RestClient").getDeclaredField("APIS").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** A new process starts: the manifest's providers are made, as on a device; problems come back as notes. */
    fun processStarts(): List<String> =
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().mapNotNull {
            runCatching { Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it) }.exceptionOrNull()?.let { e -> "error: provider ${it.name}: $e" }
        }

    /** The device has restarted (its process already ended): no notifications are left; BOOT_COMPLETED goes to the manifest's receivers. */
    fun boot(): List<String> {
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        val notes = processStarts()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        val receivers = app.packageManager.queryBroadcastReceivers(Intent(boot).setPackage(app.packageName), 0).map { it.activityInfo.name }
        app.sendBroadcast(boot)
        return notes + "booted: BOOT_COMPLETED to ${receivers.joinToString().ifEmpty { "no receiver" }}"
    }

    companion object {
        /** Statics that hold what one process made (its screens' fragments, dialogs, listeners, meter, stores, last fix); a new process starts without them. */
        private val PROCESS_STATICS = mapOf(
            "com.obvalin.fragment.launcher.LoginFragment" to listOf("loginFragment"),
            "com.obvalin.fragment.launcher.SplashFragment" to listOf("splashFragment"),
            "com.obvalin.fragment.launcher.ForgotPasswordFragment" to listOf("forgotPasswordFragment"),
            "com.obvalin.metering.GpsDistanceCalculator" to listOf("instance", "gpsLocationUpdate", "lastGoodLocationTime"),
            "com.obvalin.metering.DatabaseMM" to listOf("instance"),
            "com.obvalin.metering.PathUploadReceiver" to listOf("locationUpdateListener"),
            "com.obvalin.database.RealmOperations" to listOf("syncingFail", "dataSyncingDialog", "totalHitCounts"),
            "com.obvalin.dialog.ProgressDialog" to listOf("progressDialog", "activity", "tvProgress"),
            "com.obvalin.structure.BaseActivity" to listOf("currentClass"),
            "com.obvalin.structure.BaseApplication" to listOf("isForeground", "isKillState"),
            "com.obvalin.location.LocationUtils" to listOf("LATITUDE", "LONGITUDE", "LAST_FILTERED_LAT", "LAST_FILTERED_LONG"),
            "com.obvalin.utility.Utils" to listOf("lastClickTime"),
            "androidx.work.impl.WorkManagerImpl" to listOf("sDefaultInstance"),
            "androidx.startup.AppInitializer" to listOf("sInstance"),
        )
    }
}
