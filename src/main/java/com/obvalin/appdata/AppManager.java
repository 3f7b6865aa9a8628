/*
 * Keeps the agent's app-wide state in one process-wide object that activities, services and push
 * handlers all reach through `instance`. Activities report `resume` and `pause`, which track the
 * screen in front and the foreground status and reload fleet info lazily after a process restart.
 * Flags and settings go straight to `Prefs` under fixed keys, while tasks, new-task offers and
 * their countdowns live only in memory, and `invalidateSession` wipes both together. Screens hear
 * about changes through local broadcasts or through dialogs run on the front activity's UI thread.
 * File uploads chain two asynchronous requests, first for an upload link and then a PUT of the
 * file, and the listener is called back on the main thread.
 */
package com.obvalin.appdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.R;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.NotificationDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.listener.AWSUploadListener;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.LocationUpdateService;
import com.obvalin.model.AppNotification;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.NewTask;
import com.obvalin.model.NewTaskData;
import com.obvalin.model.Task;
import com.obvalin.model.Translation;
import com.obvalin.model.aws.UploadLinkResponse;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.retrofit2.model.APIError;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app-wide state of the agent: fleet info, the task being worked, the screen in front, the
 * new-task offers and their timers, and the agent's settings. Settings and flags are kept in Prefs,
 * so they outlive the process; the rest lives in memory. Java, because Kotlin callers use both the
 * getter and the property form of its members (getInstance() and instance, getFleetInfo() and
 * fleetInfo, ...).
 */
public class AppManager {

    /**
     * Tag for `sendOnlineStatus` failures and for the event lines written by `logFirebaseEvent`.
     */
    private static final String TAG = "AppManager";

    /** Broadcast (LocalBroadcastManager) asking the home screen to load its tasks again. */
    public static final String ACTION_HOME_REFRESH = "home_refresh";
    /**
     * Same text as the action, but actions and extra keys are separate, so there is no clash;
     * `refreshHomeData` always puts true under it.
     */
    public static final String EXTRA_HOME_REFRESH = "home_refresh";
    /**
     * Int extra: how many tasks changed, passed on as given to `refreshHomeData`.
     */
    public static final String EXTRA_TASK_REFRESH_EXTRA_LIMIT = "task_refresh_extra_limit";
    public static final String EXTRA_REFRESH_REASON = "reason";
    /** Broadcast (LocalBroadcastManager) with each point added to the agent's tracked path. */
    public static final String ACTION_TASK_LOCATION_UPDATE = "task_location_update";
    /**
     * Both are doubles from the `LatLng`, so receivers must read them with `getDoubleExtra`.
     */
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";

    /**
     * Prefs key names. Renaming one makes existing installs fall back to the read default, for
     * example logged out and off duty.
     */
    private static final String KEY_LOGGED_IN = "is_logged_in";
    private static final String KEY_FLEET_STATUS = "fleet_status";
    private static final String KEY_LOCATION_MODE = "location_mode";
    private static final String KEY_ROUTING = "routing_enabled";
    private static final String KEY_INVOICING = "invoicing_module_enabled";
    private static final String KEY_CACHING = "app_caching";
    private static final String KEY_UDP = "udp_enabled";
    private static final String KEY_LANGUAGE = "app_language";
    private static final String KEY_NAVIGATION_APP = "navigation_app";
    private static final String KEY_MAP_STYLE = "map_style_app";
    private static final String KEY_NOTIFICATION_TONE = "notification_tone";
    private static final String KEY_NOTIFICATION_TONE_NAME = "notification_tone_name";
    private static final String KEY_NOTIFICATION_VIBRATION = "notification_vibration";
    private static final String KEY_LOGIN_EMAIL = "login_email";

    /** The one instance; Kotlin callers read it as AppManager.instance or getInstance(). */
    public static final AppManager instance = new AppManager();

    /** Root folder for the app's files (set by BaseApplication); Kotlin reads it as obvalinDataDir. */
    public static File obvalinDataDir;

    /**
     * Null before login and after `invalidateSession`; `getFleetInfo(Context)` refills it from the
     * saved login data.
     */
    private FleetInfo fleetInfo;
    /**
     * Memory only, so it is lost when the process dies; `getCurrentTask(context, jobId)` then
     * falls back to the offline cache.
     */
    private Task currentTask;
    /**
     * Replaced on every `resume` and never cleared by `pause`, so it can refer to an activity that
     * is no longer visible.
     */
    private Activity activity;
    /**
     * Stays null until the first `resume`, so callers must treat null as "not yet known".
     */
    private Constants.AppStatus appStatus;
    private boolean isFirebasePush;
    /**
     * Countdowns keyed by job_id. `setTimerList` can swap in another map or null, and
     * `clearAllTimer` allows for null.
     */
    private HashMap<String, CountDownTimer> timerList = new HashMap<>();
    /**
     * Null until the new-task screen stores offers, and reset by `invalidateSession`; push offers
     * are merged in only while it is non-null.
     */
    private NewTaskData globalNewTaskData;
    /**
     * At most one dialog at a time. It is set on the main thread in `showMockLocationDialog` and
     * nulled by `dismissMockLocationDialog` before its dismiss is posted.
     */
    private AlertDialog mockLocationDialog;

    /**
     * Private, so `instance` is the only object and all the state below is shared by every caller.
     */
    private AppManager() {
    }

    public static AppManager getInstance() {
        return instance;
    }

    /** The data folder as a path (null before BaseApplication has set it). */
    public static String getObvalinDataDir() {
        // Null-safe, because `obvalinDataDir` is only set once application startup has run.
        return obvalinDataDir == null ? null : obvalinDataDir.getPath();
    }

    public static void setObvalinDataDir(File dataDir) {
        obvalinDataDir = dataDir;
    }

    // ----- screen in front -------------------------------------------------------------------

    /** The activity last resumed (kept after it pauses, so background code can still reach it). */
    public Activity getActivity() {
        return activity;
    }

    /** Null until the first activity resumes. */
    public Constants.AppStatus getAppStatus() {
        return appStatus;
    }

    /**
     * Every activity calls this from onResume: it becomes the activity in front, the app is in the
     * foreground, the fleet info is loaded if the process restarted, and the keep-screen-on
     * setting is applied to its window.
     */
    public void resume(Activity activity) {
        this.activity = activity;
        appStatus = Constants.AppStatus.IN_FOREGROUND;
        // Reads the saved login data only when memory holds no fleet info, for example after the
        // system killed the process while the app was in the background.
        getFleetInfo(activity);
        // Keep-screen-on is a flag of each window, so every resumed activity has to apply it
        // again; otherwise a new screen would ignore the setting.
        keepScreenOnSetting(getSetting(activity, Keys.Setting.KEEP_SCREEN_ON), activity);
    }

    /** Every activity calls this from onPause: until another one resumes the app is in the background. */
    public void pause(Activity activity) {
        // Platform order is A.onPause then B.onResume: A's pause marks background and B's resume
        // marks foreground again. A pause arriving after another activity resumed finds a
        // different `this.activity` and changes nothing.
        if (this.activity == null || this.activity == activity) {
            appStatus = Constants.AppStatus.IN_BACKGROUND;
        }
    }

    /**
     * Applies to the given activity's window only; other open activities keep their own flag until
     * they resume.
     */
    public void keepScreenOnSetting(boolean keepScreenOn, Activity activity) {
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Set when a push arrives; BaseActivity lets the next touch through and clears it. */
    public boolean isFirebasePush() {
        return isFirebasePush;
    }

    public void setFirebasePush(boolean firebasePush) {
        isFirebasePush = firebasePush;
    }

    // ----- fleet info and session --------------------------------------------------------------

    /** The fleet info of the logged-in agent held in memory (null before login). */
    public FleetInfo getFleetInfo() {
        return fleetInfo;
    }

    /** As getFleetInfo(), loading it from the saved login data when the process has restarted. */
    public FleetInfo getFleetInfo(Context context) {
        // Only a null value is reloaded. A non-null value is never refreshed here, so new data
        // must go through `setFleetInfo`.
        if (fleetInfo == null) {
            fleetInfo = Dependencies.getFleetInfo(context);
        }
        return fleetInfo;
    }

    /** In memory only; LoginDataParser saves it with the login data. */
    public void setFleetInfo(FleetInfo fleetInfo) {
        this.fleetInfo = fleetInfo;
    }

    public boolean isLoggedIn(Context context) {
        // False when never saved, so a fresh install counts as logged out.
        return Prefs.with(context).getBoolean(KEY_LOGGED_IN, false);
    }

    public void setLoggedIn(Context context, boolean isLoggedIn) {
        Prefs.with(context).save(KEY_LOGGED_IN, isLoggedIn);
    }

    /** Remembers the email of the last login by email and password. */
    public void saveCredentials(Activity activity, String email) {
        // Only the email is stored under `KEY_LOGIN_EMAIL`; no password is kept here.
        Prefs.with(activity).save(KEY_LOGIN_EMAIL, email);
    }

    /** Whether the agent is on duty. */
    public boolean getFleetStatus(Context context) {
        // Defaults to off duty, which is also what `invalidateSession` writes.
        return Prefs.with(context).getBoolean(KEY_FLEET_STATUS, false);
    }

    /** Saves the duty status; on duty, (re)starts location tracking (so re-applying it resumes tracking), off duty stops it. */
    public void setFleetStatus(Context context, boolean isOnDuty) {
        // Saving first is required: `restartLocationUpdateService` reads this flag back from
        // `Prefs`, so with the order reversed going on duty would not start tracking.
        Prefs.with(context).save(KEY_FLEET_STATUS, isOnDuty);
        if (isOnDuty) restartLocationUpdateService(context);
        else context.stopService(new Intent(context, LocationUpdateService.class));
    }

    /** Asks the agent to confirm, then logs out on the server and ends the session here. */
    public void askUserToLogout(final Activity activity) {
        // Nothing happens on cancel; the logout request is sent only from the positive button.
        new OptionsDialog.Builder(activity)
                .message(Restring.getString(activity, R.string.are_you_sure_text))
                .positiveButton(Restring.getString(activity, R.string.logout))
                .negativeButton(Restring.getString(activity, R.string.cancel_text))
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int purpose, Bundle backpack) {
                        CommonParams params = new CommonParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(activity))
                                .build();
                        RestClient.getApiInterface(activity).fleetLogout(params.getMap())
                                .enqueue(new ResponseResolver<CommonResponse>(activity, true, true) {
                                    @Override
                                    public void success(CommonResponse commonResponse) {
                                        // Local state is cleared only after the server confirms
                                        // the logout, and with `isSessionExpired` false, so the
                                        // launcher opens with manual_logout true.
                                        invalidateSession(activity, false);
                                    }

                                    // On a failed logout call the local session is left untouched
                                    // and the agent stays signed in on this device.
                                    @Override
                                    public void failure(APIError<?> error) {
                                    }
                                });
                    }

                    @Override
                    public void performNegativeAction(int purpose, Bundle backpack) {
                    }
                })
                .build()
                .show();
    }

    /**
     * Ends the local session: forgets the token, login data and everything held for the agent,
     * stops location tracking, removes the offline task cache and the app's notifications, and
     * opens the launcher screen as a new task. After a logout the agent lands on sign-in at once
     * (extra manual_logout); when the server ended the session (isSessionExpired) the agent is
     * told to sign in again.
     */
    public void invalidateSession(Activity activity, boolean isSessionExpired) {
        // Falls back to the front activity for callers that have none. With neither available,
        // nothing is cleared at all.
        Context context = activity != null ? activity : this.activity;
        if (context == null) return;
        Prefs prefs = Prefs.with(context);
        // Raw key strings. Removing a key that was never saved does nothing, so calling this twice
        // is harmless.
        prefs.remove("obvalin_access_token");
        prefs.remove("login_data");
        prefs.remove("fleet_id");
        prefs.remove("action_type");
        // Saved as false rather than removed; reads give false either way, since both defaults are
        // false.
        prefs.save(KEY_LOGGED_IN, false);
        prefs.save(KEY_FLEET_STATUS, false);
        fleetInfo = null;
        currentTask = null;
        globalNewTaskData = null;
        // Timers are cancelled before the memory is dropped, so no offer countdown keeps ticking
        // for the ended session.
        clearAllTimer();
        // Stopped directly rather than through `setFleetStatus`, since the duty flag was already
        // saved as false above.
        context.stopService(new Intent(context, LocationUpdateService.class));
        RealmOperations.clearOfflineData(context);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // `getSystemService` can return null, so the cancel is guarded.
        if (notificationManager != null) notificationManager.cancelAll();

        if (isSessionExpired) {
            Toast.makeText(context, Restring.getString(context, R.string.please_login_via_email_password_text),
                    Toast.LENGTH_LONG).show();
        }
        // Can be null. The state is still cleared and the activity still finished, but then no
        // screen opens.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // NEW_TASK with CLEAR_TASK removes every activity of the old task, so Back cannot
            // return to the signed-in screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Example: `askUserToLogout` passes false, so the launcher gets manual_logout true; an
            // expired session gets false.
            intent.putExtra("manual_logout", !isSessionExpired);
            context.startActivity(intent);
        }
        // Only the passed activity is finished; with the fallback context nothing is finished
        // here, and CLEAR_TASK closes the rest.
        if (activity != null) activity.finish();
    }

    // ----- fleet flags (set at login from FleetInfo) ------------------------------------------

    /** type is the fleet's location mode number (see Constants.LocationMode.getLocationMode). */
    public void setLocationMode(Context context, int type) {
        Prefs.with(context).save(KEY_LOCATION_MODE, type);
    }

    public Constants.LocationMode getLocationMode(Context context) {
        // -1 when never saved; how that maps is decided by
        // `Constants.LocationMode.getLocationMode`.
        return Constants.LocationMode.getLocationMode(Prefs.with(context).getInt(KEY_LOCATION_MODE, -1));
    }

    public void setRouting(Context context, boolean isEnabled) {
        Prefs.with(context).save(KEY_ROUTING, isEnabled);
    }

    public boolean isRoutingEnabled(Context context) {
        return Prefs.with(context).getBoolean(KEY_ROUTING, false);
    }

    public void setInvoicingModule(Context context, boolean isEnabled) {
        Prefs.with(context).save(KEY_INVOICING, isEnabled);
    }

    /** Whether the fleet keeps tasks offline (app_caching) so work goes on without network. */
    public void setCaching(Context context, boolean isEnabled) {
        Prefs.with(context).save(KEY_CACHING, isEnabled);
    }

    public boolean isCachingEnable(Context context) {
        return Prefs.with(context).getBoolean(KEY_CACHING, false);
    }

    /** True when a task change must go to the offline cache: caching is on and the device is offline. */
    public boolean isCachingRequiredForTask(Context context) {
        // Both conditions are needed: online, the change goes to the server even with caching on.
        return isCachingEnable(context) && !NetworkUtils.isDeviceOnline(context);
    }

    /** True when a failed request (statusCode) must go to the offline cache: caching is on and it was a network error. */
    public boolean isCachingRequiredForTask(Context context, int statusCode) {
        // Only the network-error code counts; a server-side failure with any other status is not
        // cached and stays a failure.
        return isCachingEnable(context) && statusCode == Codes.StatusCode.NETWORK_ERROR.getStatusCode();
    }

    /** True when a task change can proceed (online, or cached offline); otherwise says there is no internet. */
    public boolean isNetworkOrCacheEnableForTask(Activity activity) {
        // Offline with caching on returns true because the change will be cached. The toast
        // appears only when offline with caching off.
        if (NetworkUtils.isDeviceOnline(activity) || isCachingEnable(activity)) return true;
        Toast.makeText(activity, Restring.getString(activity, R.string.not_connected_to_internet_text),
                Toast.LENGTH_SHORT).show();
        return false;
    }

    /** Whether positions are also reported over UDP. */
    public void setUdpMode(Context context, boolean isEnabled) {
        Prefs.with(context).save(KEY_UDP, isEnabled);
    }

    public boolean isUdpEnable(Context context) {
        return Prefs.with(context).getBoolean(KEY_UDP, false);
    }

    // ----- tasks ---------------------------------------------------------------------------------

    /** The task the agent opened last. */
    public Task getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(Task task) {
        currentTask = task;
    }

    /** The task with jobId: the current task when it is that one, else the copy in the offline cache. */
    public Task getCurrentTask(Context context, String jobId) {
        // A null jobId skips the memory check and goes to the cache lookup as is; ids are compared
        // by equals, not identity.
        if (currentTask != null && jobId != null && jobId.equals(currentTask.getJob_id())) {
            return currentTask;
        }
        return RealmOperations.getTaskViaId(context, jobId);
    }

    /** The tasks linked to parentTask (its route or its pickup and deliveries), from the offline cache. */
    public ArrayList<Task> getRelatedTaskList(Context context, Task parentTask) {
        return RealmOperations.getRelatedTask(context, parentTask);
    }

    /** What the fleet calls a task, in the agent's language. */
    public String callTaskas(Context context) {
        // Goes through `getFleetInfo(context)`, so it also works after a process restart, as long
        // as login data is saved.
        return getFleetInfo(context).getTaskName(context);
    }

    /**
     * Asks the home screen to load its tasks again: a local broadcast ACTION_HOME_REFRESH with
     * the reason (also logged as an event) and extraLimit, the number of tasks that changed.
     */
    public void refreshHomeData(Context context, String reason, int extraLimit) {
        // The reason is logged as an event name before the broadcast goes out.
        logFirebaseEvent(reason);
        Intent intent = new Intent(ACTION_HOME_REFRESH);
        intent.putExtra(EXTRA_HOME_REFRESH, true);
        intent.putExtra(EXTRA_TASK_REFRESH_EXTRA_LIMIT, extraLimit);
        intent.putExtra(EXTRA_REFRESH_REASON, reason);
        // A local broadcast never leaves the process; only receivers registered with
        // `LocalBroadcastManager` get it, not ones registered on a context.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A point was added to the agent's tracked path: the screen of the task being worked hears
     * about it through the local broadcast ACTION_TASK_LOCATION_UPDATE (latitude, longitude).
     */
    public void updateTaskStatus(LatLng latLng) {
        // The field is read once, so a `resume` on another thread cannot swap the activity between
        // the check and its use.
        Activity activity = this.activity;
        // Points are dropped while no activity has resumed yet; the activity is used only for its
        // application context.
        if (activity == null || latLng == null) return;
        Intent intent = new Intent(ACTION_TASK_LOCATION_UPDATE);
        intent.putExtra(EXTRA_LATITUDE, latLng.latitude);
        intent.putExtra(EXTRA_LONGITUDE, latLng.longitude);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
    }

    // ----- new-task offers ---------------------------------------------------------------------

    /** The offers last loaded, kept so the new-task screen can show them again without a request. */
    public NewTaskData getGlobalNewTaskData() {
        return globalNewTaskData;
    }

    public void setGlobalNewTaskData(NewTaskData globalNewTaskData) {
        this.globalNewTaskData = globalNewTaskData;
    }

    /** The countdown of each offer on screen, by job_id. */
    public HashMap<String, CountDownTimer> getTimerList() {
        // Returns the live map, not a copy, so callers' put and remove calls change the timers
        // that `clearAllTimer` cancels.
        return timerList;
    }

    public void setTimerList(HashMap<String, CountDownTimer> timerList) {
        // Replaces the map without cancelling the old timers, which keep running unless cancelled
        // elsewhere.
        this.timerList = timerList;
    }

    /** Cancels and forgets every offer countdown. */
    public void clearAllTimer() {
        if (timerList == null) return;
        for (CountDownTimer timer : timerList.values()) {
            // Null entries are skipped; the map is emptied only after every timer has been
            // cancelled.
            if (timer != null) timer.cancel();
        }
        timerList.clear();
    }

    /**
     * Seconds left to answer the offer: its timer (parentJobTimer, seconds) less the time since it
     * arrived (push_time, epoch ms), never below 0. An offer with none left is marked expired.
     */
    public long getTimeLeftInSeconds(NewTask task) {
        // Integer division truncates. Example: a 30 s timer whose push came 12.5 s ago gives
        // elapsed 12 and left 18; one that came 40 s ago gives -10, clamped to 0.
        long elapsed = (System.currentTimeMillis() - task.getPush_time()) / 1000;
        long left = Math.max(0, task.getParentJobTimer() - elapsed);
        // Side effect: every call rewrites the expired flag, which is true exactly when 0 seconds
        // are left.
        task.setTimerExpired(left <= 0);
        return left;
    }

    /**
     * A new task arrived by push (flag 1). When offers are held in memory, its jobs join them as
     * one more linked group, stamped like loaded offers (push_time now, timer from
     * time_left_in_seconds), and this returns true. Without offers in memory (or jobs in the push)
     * it returns false: the caller refreshes home, and the new-task screen loads all offers.
     */
    public boolean setNewTaskInGlobalTaskFromNotification(AppNotification appNotification) {
        ArrayList<NewTask> jobs = appNotification.getJobs();
        // Returns false for no offers in memory, a null job list or an empty one, and then nothing
        // in memory changes.
        if (globalNewTaskData == null || jobs == null || jobs.isEmpty()) return false;
        // One timestamp for all jobs of the push, so the linked jobs count down together.
        long now = System.currentTimeMillis();
        for (NewTask task : jobs) {
            task.setPush_time(now);
            // The server's remaining time becomes the timer, counted from now. Example:
            // time_left_in_seconds 45 gives 45 left at arrival and 35 ten seconds later.
            task.setParentJobTimer(task.getTime_left_in_seconds());
        }
        // The outer list is created on first use.
        if (globalNewTaskData.getNewTasks() == null) globalNewTaskData.setNewTasks(new ArrayList<>());
        // The whole job list is added as one element: `newTasks` is a list of groups, one group
        // per push.
        globalNewTaskData.getNewTasks().add(jobs);
        return true;
    }

    // ----- notifications -----------------------------------------------------------------------

    /** Shows a push that arrived while the app is in front as a banner on the screen in front. */
    public void showNotification(final AppNotification appNotification) {
        final Activity activity = this.activity;
        // Without a live front activity the banner is dropped, not queued.
        if (activity == null || activity.isFinishing()) return;
        // Dialogs have to be built on the UI thread; `runOnUiThread` runs the code at once if the
        // caller is already on it.
        activity.runOnUiThread(() -> new NotificationDialog().showDialog(activity, appNotification));
    }

    /** Pushes that change the agent's task list: a task assigned, reassigned, deleted or updated. */
    public boolean checkHomeApiRequiredForNotification(AppNotification appNotification) {
        // Only these four flags return true; every other flag leaves the home list as it is.
        switch (appNotification.getFlag()) {
            case Constants.NotificationFlags.JOB_ASSIGN:
            case Constants.NotificationFlags.REASSIGN:
            case Constants.NotificationFlags.JOB_DELETED:
            case Constants.NotificationFlags.TASK_UPDATE:
                return true;
            default:
                return false;
        }
    }

    /** The ringtone URI chosen for pushes ("" for the bundled tone). */
    public String getNotificationTone(Context context) {
        // An empty string means no custom tone has been picked.
        return Prefs.with(context).getString(KEY_NOTIFICATION_TONE, "");
    }

    public void setNotificationTone(Context context, String toneUri) {
        Prefs.with(context).save(KEY_NOTIFICATION_TONE, toneUri);
    }

    /** The name of the chosen tone, null while none has been chosen. */
    public String getNotificationToneName(Context context) {
        String name = Prefs.with(context).getString(KEY_NOTIFICATION_TONE_NAME, "");
        // A stored empty name is also reported as null.
        return name.isEmpty() ? null : name;
    }

    public void setNotificationToneName(Context context, String toneName) {
        Prefs.with(context).save(KEY_NOTIFICATION_TONE_NAME, toneName);
    }

    /** Constants.VibrationLevel code: 0 long, 1 system (the default). */
    public int getNotificationVibration(Context context) {
        return Prefs.with(context).getInt(KEY_NOTIFICATION_VIBRATION, Constants.VibrationLevel.SYSTEM.getCode());
    }

    public void setNotificationVibration(Context context, int level) {
        Prefs.with(context).save(KEY_NOTIFICATION_VIBRATION, level);
    }

    // ----- settings ----------------------------------------------------------------------------

    public boolean getSetting(Context context, Keys.Setting setting) {
        // Each `Keys.Setting` carries its own key and default, so an unsaved setting reads as that
        // default.
        return Prefs.with(context).getBoolean(setting.getKey(), setting.getDefaultValue());
    }

    public void saveSetting(Context context, Keys.Setting setting, boolean isEnabled) {
        Prefs.with(context).save(setting.getKey(), isEnabled);
    }

    /** Constants.NavigationApps code of the app used for navigation (0, Google Maps, by default). */
    public int getNavigationApp(Context context) {
        // Defaults to code 0 until the agent picks an app.
        return Prefs.with(context).getInt(KEY_NAVIGATION_APP, 0);
    }

    public void setNavigationApp(Context context, int navigationAppCode) {
        Prefs.with(context).save(KEY_NAVIGATION_APP, navigationAppCode);
    }

    /** Constants.MapStyleApps code of the map style (0 by default). */
    public int getMapStyleApp(Context context) {
        // Defaults to code 0 until the agent picks a style.
        return Prefs.with(context).getInt(KEY_MAP_STYLE, 0);
    }

    public void setMapStyleApp(Context context, int mapStyleCode) {
        Prefs.with(context).save(KEY_MAP_STYLE, mapStyleCode);
    }

    // ----- language ----------------------------------------------------------------------------

    /** The code of the app's language: the one chosen, else the device's when the app has it, else "en". */
    public String getLanguage(Context context) {
        // Locale gives an ISO 639 code such as "fr", mapped through `AppLanguage` first. It only
        // serves as the default when nothing has been saved.
        String deviceLanguage = Constants.AppLanguage.Companion
                .getLanguageByCode(java.util.Locale.getDefault().getLanguage()).getCode();
        // Once a language is saved, a later change of the device language no longer affects the
        // app.
        return Prefs.with(context).getString(KEY_LANGUAGE, deviceLanguage);
    }

    public boolean isEnglishLanguage(Context context) {
        // Compares code strings, so it also holds when English came from the device default and
        // not from a saved choice.
        return Constants.AppLanguage.ENGLISH.getCode().equals(getLanguage(context));
    }

    /** Makes languageCode the app's language, with translation as its strings (see Restring). */
    public void setLanguageStrings(Activity activity, Translation translation, String languageCode) {
        // The code is saved before the strings, so a reader sees the new language key with the new
        // strings right after this returns.
        Prefs.with(activity).save(KEY_LANGUAGE, languageCode);
        Restring.saveStrings(activity, translation);
    }

    // ----- permissions -------------------------------------------------------------------------

    public boolean isPermissionGranted(Activity activity, String permission) {
        // Checks only; it never prompts the agent.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean askUserToGrantPermission(Activity activity, String permission, String message, int requestCode) {
        // Wraps the single permission in an array; the rationale message is shown when the
        // platform asks for one.
        return askUserToGrantPermission(activity, new String[]{permission}, message, requestCode, false);
    }

    public boolean askUserToGrantPermission(Activity activity, String[] permissions, String message, int requestCode) {
        return askUserToGrantPermission(activity, permissions, message, requestCode, false);
    }

    /**
     * True when every permission is granted. Otherwise asks for all of them under requestCode (the
     * answer arrives in onRequestPermissionsResult) and returns false. When the agent has refused
     * before, message (if any) says why they are needed, unless skipMessage.
     */
    public boolean askUserToGrantPermission(Activity activity, String[] permissions, String message,
                                            int requestCode, boolean skipMessage) {
        // `showMessage` becomes true if any missing permission should show a rationale, meaning
        // the agent has refused it before.
        boolean showMessage = false;
        boolean allGranted = true;
        for (String permission : permissions) {
            if (!isPermissionGranted(activity, permission)) {
                allGranted = false;
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) showMessage = true;
            }
        }
        // With everything granted, no request is made and no callback follows.
        if (allGranted) return true;
        if (showMessage && !skipMessage && message != null) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
        // The whole array is requested, granted ones included. Example: camera granted and storage
        // missing asks for both, and the platform reports camera as granted in the result.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        return false;
    }

    // ----- location ----------------------------------------------------------------------------

    /** (Re)starts the location tracking service while the agent is on duty; off duty it does not start. */
    public void restartLocationUpdateService(Context context) {
        // Reads the duty flag from `Prefs`, so it must be saved first. A service started this way
        // must call startForeground soon after it starts, as the platform requires.
        if (getFleetStatus(context)) ContextCompat.startForegroundService(context, new Intent(context, LocationUpdateService.class));
    }

    /** Whether the device takes its time from the network, so fix times can be trusted. */
    public boolean isTimeAutomatic(Context context) {
        // AUTO_TIME is 1 when network time is on; 0 is the default if the setting cannot be read.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    /** Tells the agent on the screen in front that mock locations are on, with a way to the developer settings. */
    public void showMockLocationDialog() {
        // The field is read once, so the lambda below keeps using the same activity.
        final Activity activity = this.activity;
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(() -> {
            // A second call while the dialog is showing does nothing, so repeated mock-location
            // checks never stack dialogs.
            if (mockLocationDialog != null && mockLocationDialog.isShowing()) return;
            String message = Restring.getString(activity, R.string.fake_locations_text) + " "
                    + Restring.getString(activity, R.string.app_name) + ". "
                    + Restring.getString(activity, R.string.mock_locations_setting_path);
            mockLocationDialog = new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(Restring.getString(activity, R.string.go_to_settings_text), (dialog, which) ->
                            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)))
                    .create();
            mockLocationDialog.show();
        });
    }

    public void dismissMockLocationDialog() {
        // The dialog is copied out so the field can be cleared at once, from any thread, before
        // the main-thread dismiss runs.
        final AlertDialog dialog = mockLocationDialog;
        if (dialog == null) return;
        // Cleared right away, so a later `showMockLocationDialog` builds a new dialog rather than
        // finding this one.
        mockLocationDialog = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            // Checked again on the main thread, since the window may already have gone by the time
            // the posted code runs.
            if (dialog.isShowing()) dialog.dismiss();
        });
    }

    /**
     * The agent has a good fix and network: the fix goes to the server at once (the same call as
     * the path upload), so the dispatcher sees the agent online without waiting for the next upload.
     */
    public void sendOnlineStatus(Context context) {
        try {
            JSONObject point = new JSONObject();
            // Uses whatever coordinates `LocationUtils` holds at call time.
            point.put("lat", LocationUtils.LATITUDE);
            point.put("lng", LocationUtils.LONGITUDE);
            // The time of sending, not of the fix.
            point.put("tm_stmp", System.currentTimeMillis());
            point.put("net", 1);
            JSONArray locations = new JSONArray();
            // An array with a single point, in the same shape that the path upload sends.
            locations.put(point);
            CommonParams params = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(context))
                    .add("location", locations)
                    .add("fleet_id", Dependencies.getFleetId(context))
                    .build();
            RestClient.getApiInterfaceForLocationUpdate(context).updateFleetLocation(params.getMap())
                    .enqueue(new retrofit2.Callback<CommonResponse>() {
                        @Override
                        public void onResponse(retrofit2.Call<CommonResponse> call, retrofit2.Response<CommonResponse> response) {
                        }

                        @Override
                        public void onFailure(retrofit2.Call<CommonResponse> call, Throwable t) {
                            Log.e(TAG, "sendOnlineStatus: " + t);
                        }
                    });
        } catch (Exception e) {
            // Catches `JSONException` from put and any failure while building the call; either way
            // it is only logged.
            Log.e(TAG, "sendOnlineStatus: " + e);
        }
    }

    // ----- files -------------------------------------------------------------------------------

    /**
     * Uploads the file at path into folder on the app's file storage: the server hands out an
     * upload link (url to PUT the file to, source_url where it is then served), the file is sent,
     * and listener gets source_url, or an error message. The listener is called on the main thread.
     */
    public void uploadFile(final Activity activity, String path, String folder, final AWSUploadListener listener) {
        // A null path is treated like a missing file.
        final File file = path == null ? null : new File(path);
        if (file == null || !file.exists()) {
            // This early error is called synchronously on the caller's thread, unlike the later
            // ones, which are posted to the main thread.
            listener.onError("File not found: " + path);
            return;
        }
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("folder", folder)
                .add("file_name", file.getName())
                .build();
        RestClient.getApiInterface(activity).getUploadLink(params.getMap())
                .enqueue(new ResponseResolver<UploadLinkResponse>(activity, false, false) {
                    @Override
                    public void success(UploadLinkResponse response) {
                        // Second step: the file goes to the upload url, and `sourceUrl` is kept
                        // only to hand to the listener on success.
                        putFile(file, response.getData().getUrl(), response.getData().getSource_url(), listener);
                    }

                    @Override
                    public void failure(APIError<?> error) {
                        // `String.valueOf` turns a null message into the text "null" rather than
                        // passing null on.
                        listener.onError(String.valueOf(error.getMessage()));
                    }
                });
    }

    /**
     * Created on the first upload and reused for the following ones.
     */
    private static OkHttpClient uploadClient;

    private void putFile(File file, String uploadUrl, final String sourceUrl, final AWSUploadListener listener) {
        if (uploadClient == null) uploadClient = new OkHttpClient();
        // OkHttp runs its callbacks on its own background threads, so listener calls are posted
        // through this main-looper handler.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Request request = new Request.Builder()
                .url(uploadUrl)
                .put(RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        uploadClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A null exception message reaches the listener as "null".
                mainHandler.post(() -> listener.onError(String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Success means a 2xx code. Result and code are captured before `close`, which
                // releases the connection.
                final boolean ok = response.isSuccessful();
                // Example: a 403 reply gives "Upload failed: HTTP 403".
                final String error = "Upload failed: HTTP " + response.code();
                response.close();
                mainHandler.post(() -> {
                    if (ok) listener.onUploaded(sourceUrl);
                    else listener.onError(error);
                });
            }
        });
    }

    // ----- analytics ---------------------------------------------------------------------------

    /**
     * Stand-in for the analytics event log (no analytics service runs here): the event is written
     * to the debug log only.
     */
    public void logFirebaseEvent(String eventName) {
        logFirebaseEvent(eventName, null);
    }

    public void logFirebaseEvent(Context context, String eventName) {
        // The context is not used; this behaves exactly like the one-argument form.
        logFirebaseEvent(eventName, null);
    }

    public void logFirebaseEvent(String eventName, Bundle params) {
        // Non-null params are appended using Bundle's toString.
        Log.d(TAG, "event " + eventName + (params == null ? "" : " " + params));
    }
}
