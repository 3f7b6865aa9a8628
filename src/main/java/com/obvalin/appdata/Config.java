/*
 * Works out which backend base URL the app uses and keeps the chosen mode name in Prefs under
 * "obvalin_app_mode". Release builds always resolve to APP; other builds parse the stored name
 * into an AppMode. MANUAL is handled apart: its URL is read from the separate
 * "obvalin_app_manual_mode" pref. Each resolution through getCurrentAppMode writes the resolved
 * name back to Prefs, so reading the URL also updates stored state.
 */
package com.obvalin.appdata;

import android.content.Context;
import android.os.Build;

import com.obvalin.BuildConfig;
import com.obvalin.utility.Prefs;

public class Config {
    /**
     * Given its value in the static block rather than at the declaration; it is false.
     */
    public static final  boolean SAVE_LOG_FILES ;
    public static final int DEVICE_API_LEVEL=Build.VERSION.SDK_INT;

    static {
        SAVE_LOG_FILES = false;
    }

    public static boolean isWhiteLabel = BuildConfig.IS_WHITELABEL_APP;
    public static boolean isPunched;

    private static AppMode getDefaultAppMode() {
        return AppMode.APP;
    }

    private static AppMode getCurrentAppMode(Context context) {
        // In a release build any stored mode is ignored and then overwritten by the save below, so
        // a test mode chosen earlier does not carry over.
        AppMode appMode = isRelease() ? getDefaultAppMode() : getAppMode(context);
        setAppMode(context, appMode.name());
        return appMode;
    }

    public static String getServerUrl(Context context) {
        // Checks the stored name before any resolution happens; a MANUAL name uses the stored
        // custom URL, falling back to APP's URL when none is saved.
        return getCurrentAppModeName(context).equalsIgnoreCase(AppMode.MANUAL.name())
                ? Prefs.with(context).getString("obvalin_app_manual_mode", getDefaultAppMode().getServerUrl())
                : getCurrentAppMode(context).getServerUrl();
    }

    public static void setAppMode(Context context, String appModeName) {
        Prefs.with(context).save("obvalin_app_mode", appModeName);
    }

    public static boolean isLiveUrl(Context context) {
        // Compares URL strings ignoring case, so any mode whose URL matches APP's or BETA's counts
        // as live; each getCurrentAppMode call also re-saves the mode.
        return getCurrentAppMode(context).serverUrl.equalsIgnoreCase(AppMode.APP.serverUrl) || getCurrentAppMode(context).serverUrl.equalsIgnoreCase(AppMode.BETA.serverUrl);
    }

    public static boolean isRelease() {
        return BuildConfig.BUILD_TYPE.equalsIgnoreCase("release");
    }

    private static boolean isAutomatedBuild() {
        return BuildConfig.IS_AUTOMATED_BUILD;
    }

    private static AppMode getAppMode(Context context) {
        // AppMode.valueOf throws IllegalArgumentException if the stored string is not exactly a
        // constant name.
        return AppMode.valueOf(getCurrentAppModeName(context));
    }

    public static String getCurrentAppModeName(Context context) {
        return Prefs.with(context).getString("obvalin_app_mode", (getDefaultAppMode().name()));
    }

    /**
     * Each constant pairs a mode name, which is the value saved in Prefs, with the base URL used
     * for requests.
     */
    public enum AppMode {
        APP("https://api.backend.example/", "app"),
        BETA("https://node1-api.backend.example:444/", "beta"),
        NADEEM("https://dev1-api.backend.example:444/", "test"),
        ANKITA("https://dev2-api-8061.backend.example:444", "test"),
        NEHA("https://api-2702.backend.example:444/", "test"),
        VAIBHAW("https://api-7033.backend.example:444/", "test"),
        TEST_8099("https://test-api-8099.backend.example:444/", "test"),
        TEST_7009("https://test-api-7009.backend.example:444/", "test"),
        TEST_2220("https://test-api-2220.backend.example:444/", "test"),
        TEST_3022("https://test-api-3022.backend.example:444/", "test"),
        TEST_3025("https://test-api-3025.backend.example:444/", "test"),
        TEST_3027("https://test-api-3027.backend.example:444/", "test"),
        YUKTA("https://dev3-7007-api.backend.example:444/", "test"),
        MEENAL3040("https://dev4-api-3040.backend.example:444/", "test"),

        MANUAL("https://dev3-api.backend.example:444/", "manual");

        private final String serverUrl;

        AppMode(String serverUrl, String branchName) {
            this.serverUrl = serverUrl;
        }

        public String getServerUrl() {
            return serverUrl;
        }
    }
}
