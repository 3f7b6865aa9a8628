package com.obvalin.structure

import android.content.Context
import android.os.Build
import android.os.Environment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.hippo.activity.HippoActivityLifecycleCallback
import com.squareup.picasso.Picasso
import com.obvalin.appdata.AppManager
import com.obvalin.utility.Toaster
import io.paperdb.Paper
import io.realm.Realm
import io.realm.RealmConfiguration
import java.io.File
import kotlin.jvm.JvmStatic

/**
 * BaseApplication: Application class having only those methods and objects which are shared all over the application
 * All application specific objects are created in this class and are shared over the project
 */
class BaseApplication : MultiDexApplication(), LifecycleObserver {

    /*
    * onCreate of application class
    */
    override fun onCreate() {
        // The Hippo lifecycle callback is registered before super.onCreate.
        HippoActivityLifecycleCallback.register(this)
        super.onCreate()
        try {
            // Runs once per install: after the file is deleted the flag is stored and the block is
            // skipped on later launches.
            val prefs = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE)
            if (!prefs.contains("fixed")) {
                val f = File(filesDir, "ZoomTables.data")
                f.delete()
                prefs.edit().putBoolean("fixed", true).apply()
            }
        } catch (e: Exception) { /* ignored */
        }

        Paper.init(this)
        try {
            FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled = true
        } catch (e: Exception) {
        }
        Picasso.setSingletonInstance(Picasso.Builder(this).build())
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // From Q onward a scoped directory is used instead of the shared external storage root.
        AppManager.setObvalinDataDir(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) scopedDirectory else Environment.getExternalStorageDirectory())
        try {
            //Initialize Realm objects
            Realm.init(this)
            // A schema change wipes the local Realm database instead of migrating it, so stored
            // data does not survive a model change.
            val config = RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build()
            Realm.setDefaultConfiguration(config)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        BaseApplication.baseContext = this


    }

    /**
     * Process lifecycle events: ON_START fires when the first activity starts and ON_STOP after
     * the last one stops, not on each activity switch.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        // app moved to foreground
        isForeground = true
        Toaster.info("Foreground")
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        isForeground = false
        Toaster.info("Background")
    }

    private val scopedDirectory: File?
        // First external media directory (created if missing), else the app's external files directory
        get() {
            // This can still be null if no external storage is available.
            val mediaDirs: Array<File> = externalMediaDirs
            val mediaDir = if (mediaDirs.isNotEmpty()) mediaDirs.first() else null
            mediaDir?.mkdirs()
            return if (mediaDir != null && mediaDir.exists()) mediaDir else getExternalFilesDir(null)
        }

    companion object {
        /**
         *  Returns whether the application is in foreground or background.
         *  @return Boolean
         */
        @JvmField
        var isForeground: Boolean = false

        @JvmField
        var isKillState: Boolean = false
        /**
         * Set in onCreate; get() throws if called before the application has been created.
         */
        lateinit var baseContext: BaseApplication


        @JvmStatic
        fun get(): BaseApplication = baseContext

    }


}
