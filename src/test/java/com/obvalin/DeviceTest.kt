package com.obvalin

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obvalin.appdata.Dependencies
import com.obvalin.backend.Backend
import com.obvalin.fragment.launcher.ForgotPasswordFragment
import com.obvalin.fragment.launcher.LoginFragment
import com.obvalin.fragment.launcher.SplashFragment
import com.obvalin.utility.Prefs
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog

/**
 * The device for the job tests, as stubs/device plays it: the backend replacement on a free port
 * with the app pointed at it, the manifest's permissions granted, GPS on; it boots the launcher,
 * follows the activities the app starts, types, taps, feeds a GPS fix and waits.
 */
abstract class DeviceTest : AppTest() {
    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var backend: Backend
    protected val stack = ArrayList<ActivityController<out Activity>>()

    protected val seed = Paths.get("stubs/backend/seed.json").takeIf { Files.exists(it) } ?: Paths.get("../stubs/backend/seed.json")

    @Before
    fun start() {
        serve(seed)
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setLocationEnabled(true); setProviderEnabled(LocationManager.GPS_PROVIDER, true); setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718") // a device always has one
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo()) // the phone's back camera, which the scanner opens
        newProcess()
    }

    @After
    fun stop() {
        stack.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        backend.stop()
    }


    protected fun serve(seed: Path) {
        backend = Backend.start(0, seed)
        Prefs.with(app).apply { save("obvalin_app_mode", "MANUAL"); save("obvalin_app_manual_mode", backend.url()) }
    }

    // The device: boot, follow started activities, type, tap, wait.

    /** A new process: the launcher's fragments, kept in statics, are built again. */
    protected fun newProcess() {
        LoginFragment.setInstance(null); SplashFragment.setInstance(null); ForgotPasswordFragment.setInstance(null)
    }

    /** Closes the app and its process: what the app saved stays. */
    protected fun close() {
        stack.asReversed().forEach { it.pause().stop().destroy() }
        stack.clear()
        generateSequence { shadowOf(app).nextStartedActivity }.count()
        newProcess()
    }

    protected fun boot(): LauncherActivity {
        launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LauncherActivity::class.java))
        return top() as LauncherActivity
    }

    protected fun launch(intent: Intent) {
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.forEach { it.get().finish() }
        stack.lastOrNull()?.pause()
        stack += Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
    }

    protected fun top(): Activity = stack.last().get()

    /** Starts the app's activities the app started and closes the finished ones. */
    protected fun follow() {
        generateSequence { shadowOf(app).nextStartedActivity }.filter { it.component?.className?.startsWith("com.obvalin.") == true }.forEach { launch(it) }
        stack.filter { it.get().isFinishing }.forEach { done ->
            val wasTop = done === stack.last()
            stack.remove(done); done.pause().stop().destroy()
            if (wasTop) stack.lastOrNull()?.takeUnless { it.get().isFinishing }?.resume()
        }
    }

    /** Plays the main looper (and its clock) until [done], within half a minute (a loaded machine plays it slowly). */
    protected fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            follow()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    protected fun fix() = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 30.7; longitude = 76.7; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })

    protected fun signIn(email: String, password: String) {
        val login = LoginFragment.getInstance()!!.requireView()
        login.findViewById<TextView>(R.id.etEmail).text = email
        login.findViewById<TextView>(R.id.etPassword).text = password
        login.findViewById<View>(R.id.btnSignIn).performClick()
        fix()
    }

    protected fun views(root: View): List<View> =
        if (root.visibility != View.VISIBLE) emptyList()
        else listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** A finger's stroke across a signing screen's pad. */
    protected fun strokeAcross(screen: Activity) {
        val pad = screen.findViewById<ViewGroup>(R.id.flSignaturePad).getChildAt(0)
        val t = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_UP to 80f)) pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, x, 0))
    }

    /** A picture in the app's cache, as the gallery hands one out. */
    protected fun picture() = java.io.File(app.cacheDir, "crate.png").apply { writeBytes(app.resources.openRawResource(R.mipmap.marker_selected_arrived).readBytes()) }

    protected fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    protected fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    protected fun signInShown(launcher: LauncherActivity) = LoginFragment.getInstance()!!.let { it.isAdded && it.isVisible && it.activity === launcher }

    /** Taps Home's menu entry that reads [entry]. */
    protected fun menu(home: HomeActivity, entry: String) = home.findViewById<ViewGroup>(R.id.llMenu).let { m ->
        (0 until m.childCount).map { m.getChildAt(it) as TextView }.first { it.text.toString() == entry }.performClick()
    }

    /** What [child], finished, returns to [parent], as the system hands it. */
    protected fun handBack(child: Activity, parent: Activity) = shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)

    /** An agent as the backend now holds it. */
    protected fun heldAgent(email: String): JsonObject = backend.state().getAsJsonArray("agents").map { it.asJsonObject }.first { it["email"].asString == email }

    /** A task as the backend now holds it. */
    protected fun heldTask(id: String): JsonObject = backend.tasks().map { it.asJsonObject }.single { it["job_id"].asString == id }

    /** A task as the server answers it, asked as the app asks. */
    protected fun serverTask(jobId: String): JsonObject {
        val c = URL(backend.url() + "get_task_by_id").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write("access_token=${URLEncoder.encode(Dependencies.getAccessToken(app), "UTF-8")}&job_id=$jobId".toByteArray()) }
        return JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject.getAsJsonArray("data")[0].asJsonObject
    }

    protected fun home(): HomeActivity? = stack.lastOrNull()?.get() as? HomeActivity

    protected fun logIn(email: String = "agent@example.com", password: String = "agent123"): HomeActivity {
        val launcher = boot()
        waitFor("the sign-in screen") { signInShown(launcher) }
        signIn(email, password)
        waitFor("Home") { home() != null }
        return home()!!
    }
}
