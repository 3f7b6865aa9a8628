// The device for the app's start: starts the backend stand-in, boots the app under Robolectric through its own Application and launcher activity with its server setting pointed at that backend, and plays the device, answering each action read from standard input with what the screen shows (README "The start"; run by stubs/device/start.sh, not a test).
package com.obvalin.device

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.Checkable
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.obvalin.utility.Prefs
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.InsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.internal.bytecode.ClassInstrumentor
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.MutableClass
import org.robolectric.pluginapi.config.GlobalConfigProvider
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Paths
import kotlin.system.exitProcess

@RunWith(DeviceSession.Runner::class)
// The phone has one clock: the app's and WorkManager's reads of the time, instrumented, follow the device's clock, which `wait` moves.
@Config(qualifiers = "w411dp-h891dp-port-xhdpi", instrumentedPackages = ["com.obvalin.", "androidx.work"])
class DeviceSession {
    /** Boots the manifest's Application, or a plain one while that class is not in the build. */
    class Runner(test: Class<*>) : RobolectricTestRunner(test, defaultInjector().bind(GlobalConfigProvider::class.java, GlobalConfigProvider {
        if (loads(APPLICATION)) Config.Builder().build() else Config.Builder().setApplication(Application::class.java).build()
    }).bind(ClassInstrumentor::class.java, OneClock()).build()) {
        // Not the device's own code (its timeouts are the host's) nor the server's (World hands it the device's clock).
        override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
            InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotInstrumentPackage("com.obvalin.device").doNotInstrumentPackage("com.obvalin.backend").build()
    }

    /** Robolectric turns an instrumented class's System.currentTimeMillis to the device's clock; Date() and Calendar.getInstance() are made to read it too. */
    class OneClock : ClassInstrumentor() {
        override fun instrument(mutableClass: MutableClass) {
            for (method in mutableClass.methods) for (insn in method.instructions.toArray().filterIsInstance<MethodInsnNode>()) {
                val now = MethodInsnNode(Opcodes.INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J")
                if (insn.owner == "java/util/Date" && insn.name == "<init>" && insn.desc == "()V") method.instructions.insertBefore(insn, now).also { insn.desc = "(J)V" }
                else if (insn.owner == "java/util/Calendar" && insn.name == "getInstance")
                    method.instructions.insert(insn, InsnList().apply { add(InsnNode(Opcodes.DUP)); add(now); add(MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/util/Calendar", "setTimeInMillis", "(J)V")) })
            }
            super.instrument(mutableClass)
        }
    }

    /** An activity on the back stack, with the intent and request code it was started with and by whom. */
    private class Entry(val controller: ActivityController<out Activity>, val intent: Intent, val requestCode: Int, val caller: Activity?) {
        val activity: Activity get() = controller.get()
    }

    /** A request to another app, with the request code it was made with. */
    private class Pending(val caller: Activity, val intent: Intent, val requestCode: Int)

    private val app: Application = RuntimeEnvironment.getApplication()
    private val world = World(app, Paths.get(System.getProperty("device.seed", "stubs/backend/seed.json")))
    private val stack = ArrayList<Entry>()
    private val pending = ArrayList<Pending>()
    /** Other apps' screens in front of the app's (the camera, the gallery, the map app), the topmost last. */
    private val away = ArrayList<Intent>()
    private val services = HashMap<String, Service>()
    private val notes = ArrayList<String>()
    private var permissionRequest: ShadowActivity.PermissionsRequest? = null
    private var toasts = 0
    private var snackbar: String? = null

    @Test
    fun play() {
        if (!loads(APPLICATION)) notes += "error: $APPLICATION is not in the build; a plain android.app.Application runs"
        world.problem?.let { notes += it }
        val url = world.backend?.url().orEmpty()
        if (url.isEmpty()) notes += "error: no backend running; the app's server setting is left as it is"
        else Prefs.with(app).apply { save("obvalin_app_mode", "MANUAL"); save("obvalin_app_manual_mode", url) }
        // Storage as on a device: the app's external files lie under the external storage root.
        ShadowEnvironment.setExternalStorageDirectory(generateSequence(app.getExternalFilesDir(null)) { it.parentFile }.first { it.name == "Android" }.parentFile.toPath())
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)
        val pm = app.packageManager
        shadowOf(app).grantPermissions(*(pm.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions ?: emptyArray()))
        shadowOf(app.getSystemService(LocationManager::class.java)).run {
            setLocationEnabled(true)
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        }
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718") // a device always has one
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true) // a phone's back camera
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        ShadowCamera.addCameraInfo(0, android.hardware.Camera.CameraInfo().apply { orientation = 90 }) // that camera, as the scanner opens it
        // The camera and gallery apps: their results come by `pick`.
        val outside = ComponentName("com.android.documentsui", "Outside")
        shadowOf(pm).addActivityIfNotPresent(outside)
        shadowOf(pm).addIntentFilterForActivity(outside, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        shadowOf(pm).addIntentFilterForActivity(outside, IntentFilter(Intent.ACTION_PICK).apply {
            addAction(Intent.ACTION_GET_CONTENT); addAction(Intent.ACTION_OPEN_DOCUMENT); addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_OPENABLE); addDataType("*/*")
        })
        // The map app, which answers the navigation the app asks for.
        val maps = ComponentName("com.google.android.apps.maps", "Navigation")
        shadowOf(pm).addActivityIfNotPresent(maps)
        shadowOf(pm).addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("google.navigation"); addCategory(Intent.CATEGORY_DEFAULT) })
        // As on a device: the clock set by the network, and the manifest's providers made at process start.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()) // the device's clock (which `wait` moves) starts at the real date and time
        notes += world.processStarts()
        val launcher = "com.obvalin.LauncherActivity"
        if (loads(launcher)) act { launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, launcher), -1, null) }
        else notes += "error: $launcher is not in the build; no activity to boot"
        answer()
        while (true) {
            val line = readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            act { perform(word, rest) }
            answer()
        }
        stack.asReversed().forEach { runCatching { it.controller.pause().stop().destroy() } }
        world.backend?.stop()
    }

    private fun perform(word: String, rest: String) {
        when (word) {
            "screen" -> {}
            "tap" -> find(rest)?.let { tap(it) } ?: tapNotification(rest) ?: throw Problem(unreachable(rest) ?: "nothing to tap: $rest")
            "type" -> type(rest.substringBefore(' '), unquote(rest.substringAfter(' ', "")))
            "back" -> if (away.isNotEmpty()) comeBack(away.last(), Activity.RESULT_CANCELED, null) else topDialog()?.onBackPressed() ?: top()?.activity?.onBackPressed() ?: throw Problem("no activity")
            "scroll" -> scroll(find(rest) ?: throw Problem(unreachable(rest) ?: "nothing to scroll: $rest"))
            "sign" -> sign(find(rest) ?: throw Problem(unreachable(rest) ?: "nothing to sign: $rest"))
            "rate" -> rate(find(rest.substringBefore(' ')) as? RatingBar ?: throw Problem(unreachable(rest.substringBefore(' ')) ?: "no rating bar ${rest.substringBefore(' ')}"), rest.substringAfter(' ').toFloat())
            "wait" -> shadowOf(Looper.getMainLooper()).idleFor(rest.toLong(), java.util.concurrent.TimeUnit.MILLISECONDS)
            "shot" -> shot(File(rest))
            "location" -> {
                val (lat, lng) = rest.split(Regex("[\\s,]+")).map { it.toDouble() }
                val fix = Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = lat; longitude = lng; accuracy = 5f
                    time = ShadowSystem.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                }
                shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
            }
            "push" -> push(Regex("(\\S+?)=(\"[^\"]*\"|\\S*)").findAll(rest).associate { it.groupValues[1] to unquote(it.groupValues[2]) })
            "scan" -> scan(unquote(rest))
            "pick" -> pick(File(unquote(rest)).absoluteFile)
            "activity" -> activity(rest)
            "close" -> endProcess()
            "open" -> if (stack.isEmpty()) launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, -1, null) else throw Problem("the app is in front already")
            "boot" -> { endProcess(); notes += world.boot() }
            "network" -> world.network(rest)
            "server" -> world.server(rest)
            else -> throw Problem("unknown action $word (screen, tap ID|\"text\" (a view, or a notification or its button), type ID text, back, scroll ID, sign ID, rate ID STARS, wait MS, shot FILE.png, location LAT LNG, push key=value ..., scan TEXT, pick FILE, activity still|moving, close, open, network off|on, server off|on [seed.json], boot)")
        }
    }

    internal class Problem(message: String) : Exception(message)

    /** Runs an action, then lets the app settle; what goes wrong becomes a note in the answer. */
    private fun act(action: () -> Unit) {
        try {
            settle(); action()
        } catch (e: Problem) {
            notes += "error: ${e.message}"
        } catch (e: Throwable) {
            notes += "error: the app threw ${describe(e)}"
        }
        settle()
    }

    /** Runs the main looper and the device's side (activities, services, permissions) until the app is quiet and no call is in flight. */
    private fun settle() {
        val end = System.nanoTime() + 15_000_000_000L
        var quiet = 0
        while (quiet < 8 && System.nanoTime() < end) {
            val looper = shadowOf(Looper.getMainLooper())
            try {
                looper.idle()
                sync()
            } catch (e: Throwable) {
                notes += "error: the app threw ${describe(e)}"
            }
            // OkHttp names a dispatcher thread after the call it runs.
            val busy = Thread.getAllStackTraces().keys.any { it.name.startsWith("OkHttp http") }
            quiet = if (busy || !looper.isIdle) 0 else quiet + 1
            Thread.sleep(25)
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            notes += "toast: \"${ShadowToast.getTextOfLatestToast()}\""
        }
    }

    /** Does what the system does between the app's calls: starts, finishes and answers activities, starts services, grants permissions. */
    private fun sync() {
        var changed = true
        while (changed) {
            changed = false
            val forResult = generateSequence { shadowOf(app).nextStartedActivityForResult }.toList()
            generateSequence { shadowOf(app).nextStartedActivity }.toList().forEach { intent ->
                // Permission requests are answered below, as a tap on Allow.
                if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return@forEach
                changed = true
                // A plain startActivity is logged with request code -1: no result is waited for.
                val request = forResult.firstOrNull { it.intent === intent || it.intent.filterEquals(intent) }?.takeIf { it.requestCode >= 0 }
                val caller = top()?.activity
                // Drawing over other apps: the agent switches it on in the system's screen and comes back.
                if (intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION) {
                    ShadowSettings.setCanDrawOverlays(true); notes += "allowed: drawing over other apps"
                    if (request != null && caller != null) shadowOf(caller).internalCallDispatchActivityResult(null, request.requestCode, Activity.RESULT_CANCELED, null)
                    return@forEach
                }
                val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
                // The scanner is a camera screen outside the app's own: its result comes by `scan`.
                if (name != null && loads(name) && !name.startsWith("com.journeyapps.")) launch(intent, request?.requestCode ?: -1, caller)
                else if (request != null && caller != null) pending += Pending(caller, intent, request.requestCode).also { notes += "asks: ${show(intent)}"; openOutside(intent) }
                else { notes += "opened outside the app: ${show(intent)}"; openOutside(intent) }
            }
            generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
                val name = intent.component?.className ?: return@forEach
                val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create().get() }
                // Every start passes startId 1, whereas Android gives each start of a running
                // service a new, higher id.
                service.onStartCommand(intent, 0, 1)
            }
            generateSequence { shadowOf(app).nextStoppedService }.forEach { intent -> services.remove(intent.component?.className)?.onDestroy() }
            services.entries.removeIf { (_, service) -> shadowOf(service).isStoppedBySelf.also { if (it) service.onDestroy() } }
            stack.withIndex().reversed().firstOrNull { it.value.activity.isFinishing }?.let { (i, entry) ->
                changed = true
                finish(i, entry)
            }
        }
        fetchDownloads()
        val activity = top()?.activity ?: return
        val request = shadowOf(activity).lastRequestedPermission
        if (request != null && request !== permissionRequest) {
            permissionRequest = request
            // The request is granted in full at once, whereas a device shows the user a dialog in
            // which some or all of the permissions may be denied.
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            notes += "granted: ${request.requestedPermissions.joinToString()}"
        }
        snackbar = tree(activity.window.decorView).firstOrNull { idName(it) == "snackbar_text" }?.let { (it as TextView).text.toString() } ?: snackbar
        finishPageLoads()
    }

    /** The finished downloads and their notifications, as the screen lists them, and the id of the next download to fetch. */
    private val downloads = ArrayList<String>()
    private var next = 0L

    /** The system's download manager fetches each download the app enqueued into the file it named and shows its notification when done (while the server can't be reached, it waits). */
    private fun fetchDownloads() {
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        while (true) {
            val request = manager.getRequest(next)?.let { shadowOf(it) } ?: return
            val bytes = runCatching { java.net.URL(request.uri.toString()).readBytes() }.getOrNull() ?: return
            val named = File(request.destination.path!!).apply { parentFile?.mkdirs() } // a name taken already gets "-1", "-2", ...
            val file = generateSequence(0) { it + 1 }.map { if (it == 0) named else File(named.parent, "${named.nameWithoutExtension}-$it.${named.extension}") }.first { !it.exists() }.apply { writeBytes(bytes) }
            request.status = DownloadManager.STATUS_SUCCESSFUL; request.totalSize = bytes.size.toLong(); request.bytesSoFar = bytes.size.toLong()
            // The download manager's own notification (not the app's, which can't cancel it).
            if (request.notificationVisibility in listOf(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION))
                downloads += "notification: \"${request.title}\" \"Download complete\""
            downloads += "download: \"${request.title}\" $file (${bytes.size} bytes)"
            next++
        }
    }

    private val loads = java.util.WeakHashMap<WebView, List<Any?>>()

    /** A page given to a web view of the app finishes loading, as in a browser: its clients hear it started, reached 100% and finished. */
    private fun finishPageLoads() {
        (stack.map { it.activity.window.decorView } + otherWindows().map { it.second }).flatMap { allViews(it) }.filterIsInstance<WebView>().forEach { web ->
            val shadow = shadowOf(web)
            val load = listOf(shadow.lastLoadedUrl, shadow.lastLoadData, shadow.lastLoadDataWithBaseURL)
            if (load.all { it == null } || loads[web]?.zip(load)?.all { (a, b) -> a === b } == true) return@forEach
            loads[web] = load
            val url = web.url ?: "about:blank"
            // No page is fetched or drawn: the clients hear only these three calls, one right
            // after another, whereas a real WebView reports progress in steps as the page loads.
            shadow.webViewClient?.onPageStarted(web, url, null)
            shadow.webChromeClient?.onProgressChanged(web, 100)
            shadow.webViewClient?.onPageFinished(web, url)
        }
    }

    private fun top(): Entry? = stack.lastOrNull()

    private fun launch(intent: Intent, requestCode: Int, caller: Activity?) {
        val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        val sameAt = stack.indexOfLast { it.activity.javaClass.name == name }
        // Only the intent's flags are read, not a launchMode declared in the manifest, and
        // FLAG_ACTIVITY_CLEAR_TASK clears the stack here even without FLAG_ACTIVITY_NEW_TASK,
        // which Android needs alongside it for that flag to act.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.forEach { it.activity.finish() }
        else if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && sameAt >= 0) {
            stack.drop(sameAt + 1).forEach { it.activity.finish() }
            if (intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) return deliver(stack[sameAt], intent)
            stack[sameAt].activity.finish()
        } else if (intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 && sameAt == stack.lastIndex && sameAt >= 0) return deliver(stack[sameAt], intent)
        val below = top()?.takeIf { away.isEmpty() } // behind another app, it is paused and stopped already
        away.clear() // the app's new screen comes in front of the other apps
        below?.controller?.pause()
        val controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent)
            .also { if (requestCode >= 0 && caller != null) shadowOf(it.get()).setCallingActivity(caller.componentName) }.setup()
        below?.controller?.stop()
        stack += Entry(controller, intent, requestCode, caller)
    }

    /** An intent to a screen on the back stack; behind another app, Android brings the app's task forward: the screens above close unseen, the screen restarts, gets the intent and resumes. */
    private fun deliver(entry: Entry, intent: Intent) {
        val behind = away.isNotEmpty()
        stack.drop(stack.indexOf(entry) + 1).forEach { it.activity.finish(); if (behind) finish(stack.indexOf(it), it) }
        away.clear()
        if (behind) entry.controller.restart()
        entry.controller.newIntent(intent)
        if (behind) entry.controller.resume()
    }

    /** Closes a finishing activity: the one below comes back and gets its result. */
    private fun finish(i: Int, entry: Entry) {
        val wasTop = i == stack.lastIndex && away.isEmpty() // on screen: no other app in front
        if (wasTop) entry.controller.pause()
        stack.removeAt(i)
        val caller = entry.caller
        if (entry.requestCode >= 0 && caller != null && stack.any { it.activity === caller }) {
            val shadow = shadowOf(entry.activity)
            shadowOf(caller).internalCallDispatchActivityResult(null, entry.requestCode, shadow.resultCode, shadow.resultIntent) // the code it was started with, as the system keeps it
        }
        if (wasTop) top()?.takeUnless { it.activity.isFinishing }?.controller?.restart()?.resume()
        if (wasTop) entry.controller.stop()
        entry.controller.destroy()
        pending.removeAll { it.caller === entry.activity }
    }

    private fun answerPending(data: Intent) {
        val request = pending.lastOrNull { it.caller === top()?.activity } ?: throw Problem("the screen has asked for no camera, scanner or gallery result")
        comeBack(request.intent, Activity.RESULT_OK, data)
    }

    /** Another app's screen comes in front: the app's screen pauses and stops, as on a phone. */
    private fun openOutside(intent: Intent) {
        if (away.isEmpty()) top()?.controller?.pause()?.stop()
        away += intent
    }

    /** The other app opened by [intent] closes: the app's screen restarts, gets the answer to its request if it made one, and resumes. */
    private fun comeBack(intent: Intent, resultCode: Int, data: Intent?) {
        val screen = top()?.controller?.takeIf { away.remove(intent) && away.isEmpty() }
        screen?.restart()
        pending.firstOrNull { it.intent === intent }?.let { pending.remove(it); shadowOf(it.caller).internalCallDispatchActivityResult(null, it.requestCode, resultCode, data) }
        screen?.resume()
    }

    /** The scanner's camera reads [text]: an open scanner screen returns it as the capture library does, else the pending request gets it. */
    private fun scan(text: String) {
        val scanner = top()?.activity?.takeIf { it.intent.action == "com.google.zxing.client.android.SCAN" }
            ?: return answerPending(Intent().putExtra("SCAN_RESULT", text))
        scanner.setResult(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
        scanner.finish()
    }

    /** Camera and gallery: the picture is written where the camera was told to write it, or handed over by its file Uri. */
    private fun pick(file: File) {
        if (!file.isFile) throw Problem("no file $file")
        val request = pending.lastOrNull { it.caller === top()?.activity } ?: throw Problem("the screen has asked for no camera or gallery result")
        @Suppress("DEPRECATION")
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        if (output != null) app.contentResolver.openOutputStream(output)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
        answerPending(Intent().setData(output ?: Uri.fromFile(file)))
    }

    /** A push message to the messaging service that the manifest declares. */
    private fun push(data: Map<String, String>) {
        val info = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
            .firstOrNull()?.serviceInfo ?: throw Problem("the manifest declares no messaging service (action com.google.firebase.MESSAGING_EVENT)")
        val controller = Robolectric.buildService(Class.forName(info.name).asSubclass(FirebaseMessagingService::class.java)).create()
        controller.get().onMessageReceived(RemoteMessage(data))
        controller.destroy()
    }

    private fun shot(file: File) {
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE)
            throw Problem("shot needs native graphics (robolectric.graphicsMode=NATIVE), which runs on x86_64 Linux only; start.sh turns it on there")
        val root = top()?.activity?.window?.decorView ?: throw Problem("no activity")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // Every other window, popups too, is drawn centred on the screen, whereas Android places a
        // popup at its anchor or given position and a dialog by its gravity.
        otherWindows().forEach { (_, view) ->
            canvas.save(); canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f); view.draw(canvas); canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        notes += "shot: ${file.absolutePath} (${root.width}x${root.height})"
    }

    /** A notification's action button (by its title), or the notification (by its title or text), as the shade sends it; null when none. */
    private fun tapNotification(what: String): Unit? {
        val text = unquote(what)
        val shown = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.map { it.notification }
        val intent = shown.flatMap { it.actions.orEmpty().toList() }.firstOrNull { it.title?.toString() == text }?.actionIntent
            ?: shown.firstOrNull { n -> listOf("android.title", "android.text").any { n.extras.getCharSequence(it)?.toString() == text } }?.contentIntent
        return intent?.send()
    }

    private fun tap(view: View) {
        var item = view
        while (true) {
            val parent = item.parent
            if (parent is Spinner) return if (parent.isEnabled) parent.performClick().let {} else throw Problem("${name(parent)} is disabled: a tap does nothing")
            // A cell with its own click listener takes the tap before its list or grid does, as under a finger.
            if (item.isClickable || parent !is View) break
            if (parent is AdapterView<*>) {
                if (!parent.isEnabled) throw Problem("${name(parent)} is disabled: a tap does nothing")
                val position = parent.getPositionForView(item)
                parent.performItemClick(item, position, parent.getItemIdAtPosition(position)); return
            }
            item = parent
        }
        val target = if (item.isClickable) item else view
        if (!target.isEnabled) throw Problem("${name(target)} is disabled: a tap does nothing")
        // A view that takes no click (the floating bubble) gets a finger's touch on its window.
        if (!target.performClick()) SystemClock.uptimeMillis().let { t ->
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { view.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, it, 1f, 1f, 0)) }
        }
    }

    /** Types [text] into the field [id] as a finger focuses it and the keyboard types; an id naming a picker's wheel types its number, which the keyboard's Done sets. */
    private fun type(id: String, text: String) {
        // Of several fields with one id (list rows), the finger goes to one it can type into.
        val found = reachable().flatMap { views(it) }.firstOrNull { idName(it) == id && it.isEnabled } ?: find(id) ?: throw Problem(unreachable(id) ?: "no text field $id")
        val field = found as? TextView ?: (found as? NumberPicker)?.let { allViews(it).filterIsInstance<EditText>().firstOrNull() } ?: throw Problem("no text field $id")
        if (!field.isEnabled) throw Problem("$id is disabled: no typing into it")
        if (!field.isFocusableInTouchMode) throw Problem("$id takes no focus from a finger (locked or not a text field): no typing into it")
        field.requestFocus()
        // The whole text replaces the field's content in one change, so a TextWatcher hears one
        // edit rather than one per key, and no input method takes part.
        field.setText(text)
        if (found is NumberPicker) field.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /** A finger's touch on [view] through its window: down at the first point, a move to each next one every 16 ms, up at the last ([points] in the view's own pixels). */
    private fun touch(view: View, points: List<Pair<Float, Float>>) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val start = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            MotionEvent.obtain(start, start + 16L * i, action, at[0] + x, at[1] + y, 0).also { view.rootView.dispatchTouchEvent(it) }.recycle()
        }
    }

    /** Drags [view] (or the list or scroll view that holds it) up with a finger, held still before lifting (no fling), until it reaches the end of what it holds (what the app loads meanwhile comes after the action). */
    private fun scroll(view: View) {
        val list = generateSequence(view) { it.parent as? View }.firstOrNull { it.canScrollVertically(1) } ?: throw Problem("${name(view)} scrolls no further: it is at its end")
        var drags = 0
        while (list.canScrollVertically(1) && drags++ < 100) {
            val seen = android.graphics.Rect().also { list.getLocalVisibleRect(it) } // a finger reaches only the part on the screen
            val x = seen.exactCenterX()
            val ys = (0..20).map { seen.top + seen.height() * (0.8f - 0.6f * it / 20) }
            touch(list, ys.map { x to it } + List(15) { x to ys.last() })
        }
    }

    /** A finger's stroke across the middle of [view]: a signature. */
    private fun sign(view: View) {
        if (view.width == 0 || view.height == 0) throw Problem("${name(view)} has no size on the screen")
        touch(view, (0..24).map { view.width * (0.2f + 0.6f * it / 24) to view.height * (if (it % 4 < 2) 0.35f else 0.65f) })
    }

    /** A finger on a rating bar: a tap on the middle of the last of [stars] (the bar rounds a touch to the star under it), a drag off its left end for none. */
    private fun rate(bar: RatingBar, stars: Float) {
        if (!bar.isEnabled || bar.isIndicator) throw Problem("${name(bar)} ${if (bar.isEnabled) "only shows a rating" else "is disabled"}: a tap does nothing")
        if (stars < 0 || stars > bar.numStars) throw Problem("${name(bar)} has ${bar.numStars} stars")
        val steps = stars * bar.max / bar.numStars
        fun at(step: Float) = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * (step - 0.5f) / bar.max
        val y = bar.height / 2f
        touch(bar, if (steps >= 1) listOf(at(steps) to y, at(steps) to y) else listOf(at(1f) to y, -bar.width.toFloat() to y))
    }

    /** The windows a finger reaches, topmost first: down to the first that holds all touches (a dialog), the screen only when none does and no other app is in front. */
    private fun reachable(): List<View> {
        val roots = ArrayList<View>()
        for ((_, root) in otherWindows().reversed()) {
            roots += root
            val flags = (root.layoutParams as? WindowManager.LayoutParams)?.flags ?: 0
            if (flags and (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) return roots
        }
        return roots + listOfNotNull(top()?.takeIf { away.isEmpty() }?.activity?.window?.decorView)
    }

    /** Why a finger can't reach [what] that the app shows (under a window on top, or behind another app); null when the app shows no such view. */
    private fun unreachable(what: String): String? {
        val hidden = otherWindows().map { it.second } + listOfNotNull(top()?.activity?.window?.decorView) - reachable().toSet()
        if (find(what, hidden) == null) return null
        return if (away.isNotEmpty()) "$what is behind another app (${show(away.last())}): back returns to the app"
        else "$what is under ${otherWindows().last().first} on top: a finger reaches only that window"
    }

    /** The dialog on top of the screen (back goes to it), if the topmost window of the screen is one. */
    private fun topDialog(): Dialog? = otherWindows().lastOrNull { it.first != "popup" }?.second?.let { v -> shownDialogs().firstOrNull { it.window?.decorView === v } }

    /** A view by its id name, or by its text (or hint) when quoted, among those a finger reaches; the topmost window first. */
    private fun find(what: String, roots: List<View> = reachable()): View? {
        val all = roots.flatMap { views(it) }
        if (!what.startsWith("\"")) return all.firstOrNull { idName(it) == what }
        val text = unquote(what)
        fun label(v: View) = (v as? TextView)?.let { listOf(it.text, it.hint) }.orEmpty() + listOf(v.contentDescription)
        return all.firstOrNull { v -> label(v).any { it?.toString()?.trim() == text } }
            ?: all.firstOrNull { v -> label(v).any { it?.toString()?.contains(text, ignoreCase = true) == true } }
    }

    /** The shown views under [root] that the eye and a finger meet: those a later-drawn opaque view covers whole are not. */
    private fun views(root: View): List<View> = tree(root).let { it - covered(it) }

    private fun tree(root: View): List<View> =
        if (root.visibility != View.VISIBLE) emptyList()
        else listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { tree(g.getChildAt(it)) } } ?: emptyList())

    /** Of [shown] (in drawing order), those under an opaque view drawn after them, not one they hold, whose window area holds theirs. */
    private fun covered(shown: List<View>): Set<View> {
        val areas = shown.map { v -> IntArray(2).also { v.getLocationInWindow(it) }.let { android.graphics.Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) } }
        return shown.indices.filter { i -> (i + 1 until shown.size).any { j -> shown[j].isOpaque && areas[j].contains(areas[i]) && generateSequence(shown[j].parent) { it.parent }.none { it === shown[i] } } }.map { shown[it] }.toSet()
    }

    /** Every view under [root], shown or not. */
    private fun allViews(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

    private fun name(v: View): String = idName(v) ?: (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { "\"$it\"" } ?: v.javaClass.simpleName

    private fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** The windows above the activity: dialogs and popups, bottom first; those of a screen under the top one, or of the app behind another app, are hidden. */
    private fun otherWindows(): List<Pair<String, View>> {
        val decors = stack.map { it.activity.window.decorView }
        val dialogs = shownDialogs()
        val front = top()?.activity?.takeIf { away.isEmpty() }
        return WindowManagerGlobal.getInstance().windowViews.filter { it !in decors && it.isAttachedToWindow && it.visibility == View.VISIBLE }
            .filter { v -> owner(v.context).let { it == null || it === front } }
            .map { v -> (dialogs.firstOrNull { it.window?.decorView === v }?.javaClass?.name ?: "popup") to v }
    }

    /** The activity a window's context belongs to; null for the app's own windows (drawn over other apps). */
    private fun owner(context: Context): Activity? = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity } as Activity?

    private fun idName(v: View): String? =
        if (v.id == View.NO_ID) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    private fun answer() {
        val out = StringBuilder()
        notes.forEach { out.append(it).append('\n') }
        notes.clear()
        val entry = top()
        if (entry == null) out.append("activity: none (the app is closed or in the background)\n")
        else if (away.isNotEmpty()) out.append("activity: another app (${show(away.last())}) in front of ${entry.activity.javaClass.name}, which is stopped (back returns to it)\n")
        else {
            out.append("activity: ${entry.activity.javaClass.name} (${stack.size} on the back stack)\n")
            describeViews(entry.activity.window.decorView, out)
            (entry.activity as? FragmentActivity)?.let { maps(it.supportFragmentManager.fragments, out) }
        }
        otherWindows().forEach { (name, root) -> out.append(if (name == "popup") "popup:\n" else "dialog: $name\n"); describeViews(root, out) }
        pending.filter { it.caller === entry?.activity }.forEach { out.append("waiting for: ${show(it.intent)} (answer with scan or pick)\n") }
        ShadowToast.getTextOfLatestToast()?.let { out.append("last toast: \"$it\"\n") }
        snackbar?.let { out.append("last snackbar: \"$it\"\n") }
        app.getSystemService(NotificationManager::class.java)!!.activeNotifications.forEach {
            out.append("notification: \"${it.notification.extras.getCharSequence("android.title")}\" \"${it.notification.extras.getCharSequence("android.text")}\"${it.notification.actions.orEmpty().joinToString("") { a -> " [${a.title}]" }}\n")
        }
        downloads.forEach { out.append(it).append('\n') }
        print(out.append('\n'))
        System.out.flush()
    }

    /** One line a view that shows something or can be used, indented under the shown views that hold it. */
    private fun describeViews(view: View, out: StringBuilder, depth: Int = 1, hidden: Set<View> = covered(tree(view))) {
        if (view.visibility != View.VISIBLE) return
        val id = idName(view)
        val text = (view as? TextView)?.text?.toString()
        val hint = (view as? TextView)?.hint?.toString()
        val shown = view !in hidden && ((id != null && view.id ushr 24 != 0x01) ||
            !text.isNullOrEmpty() || view is EditText || view is CompoundButton || view.isClickable || view is NumberPicker)
        if (shown) {
            out.append("  ".repeat(depth)).append(view.javaClass.simpleName.ifEmpty { view.javaClass.name })
            id?.let { out.append(" #").append(it) }
            if (text != null && (text.isNotEmpty() || view is EditText)) out.append(" \"").append(text.replace("\n", "\\n")).append('"')
            if (!hint.isNullOrEmpty()) out.append(" hint=\"").append(hint).append('"')
            if (view is CompoundButton || view is CheckedTextView) out.append(if ((view as Checkable).isChecked) " checked" else " unchecked")
            if (view is RatingBar) out.append(" ${view.rating} of ${view.numStars} stars")
            if (!view.isEnabled) out.append(" disabled")
            out.append('\n')
        }
        (view as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { describeViews(g.getChildAt(it), out, if (shown) depth + 1 else depth, hidden) } }
    }

    /** What each map of the screen holds (the maps stand-in keeps camera, markers, polylines and overlays). */
    private fun maps(fragments: List<Fragment>, out: StringBuilder) {
        for (fragment in fragments.filter { it.isVisible }) {
            if (fragment is SupportMapFragment) {
                val map = SupportMapFragment::class.java.declaredFields.first { it.type == GoogleMap::class.java }.apply { isAccessible = true }.get(fragment) as GoogleMap
                out.append("map${fragment.id.takeIf { it != View.NO_ID }?.let { " #" + fragment.resources.getResourceEntryName(it) } ?: ""}: camera ${map.cameraPosition}\n")
                map.markers.forEach { out.append("  marker \"${it.title}\" at ${it.position}${it.snippet?.let { s -> " snippet \"$s\"" } ?: ""}\n") }
                map.polylines.forEach { out.append("  polyline of ${it.points.size} points${if (it.points.isEmpty()) "" else " from ${it.points.first()} to ${it.points.last()}"}\n") }
                map.tileOverlays.forEach { out.append("  overlay ${it.tileProvider?.javaClass?.simpleName}\n") }
            }
            maps(fragment.childFragmentManager.fragments, out)
        }
    }

    private fun show(intent: Intent) = listOfNotNull(intent.action, intent.component?.className, intent.dataString, intent.type).joinToString(" ")

    private fun unquote(s: String) = s.trim().removeSurrounding("\"")

    private fun describe(e: Throwable): String {
        val cause = generateSequence(e) { it.cause }.last()
        return "$cause" + (cause.stackTrace.firstOrNull { it.className.startsWith("com.obvalin") } ?: cause.stackTrace.firstOrNull())?.let { " at $it" }.orEmpty()
    }

    /** The phone's motion sensors: Play services sees the agent stand still or move again (in a vehicle) and reports the transitions the app asked for. */
    private fun activity(what: String) {
        val type = mapOf("still" to com.google.android.gms.location.DetectedActivity.STILL, "moving" to com.google.android.gms.location.DetectedActivity.IN_VEHICLE)[what] ?: throw Problem("activity still|moving")
        if (!com.google.android.gms.location.ActivityRecognitionClient.detected(app, type)) notes += "activity: no transition of the app's request (none asked for, or the same activity)"
    }

    /** The app's process ends (`close`, and `boot` first): its activities and services go, and what it held in memory; what it saved stays. */
    private fun endProcess() {
        // Each activity is paused, stopped and destroyed here, whereas a process the system kills
        // runs none of these callbacks.
        stack.asReversed().forEach { runCatching { it.controller.pause().stop().destroy() } }
        stack.clear(); pending.clear(); away.clear(); permissionRequest = null
        world.processEnds(services.values)
        services.clear()
    }

    companion object {
        const val APPLICATION = "com.obvalin.structure.BaseApplication"

        fun loads(name: String) = runCatching { Class.forName(name, false, DeviceSession::class.java.classLoader) }.isSuccess

        /** Starts the session (which starts the backend on a free port), with standard input as the device's input. */
        @JvmStatic
        fun main(args: Array<String>) {
            args.firstOrNull()?.let { System.setProperty("device.seed", it) }
            val result = JUnitCore().run(DeviceSession::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
