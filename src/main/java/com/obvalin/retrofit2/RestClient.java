/*
 * Hands out Retrofit ApiInterface instances. Each public getter builds a base URL from Config, and
 * forBaseUrl returns the cached instance for that URL or builds one. Every instance shares the
 * same Gson setup and the main-thread callback executor.
 */
package com.obvalin.retrofit2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;
import com.obvalin.appdata.Config;
import com.obvalin.structure.BaseApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the ApiInterface for the server the app is set to (Config.getServerUrl). Callbacks are
 * delivered on the main thread, as Retrofit does on a device.
 */
public final class RestClient {

    /** The maps provider calls are served by the same server under this path. */
    private static final String MAPS_PATH = "maps/";

    /**
     * Each command is posted to a Handler on the main looper, so success and failure run on the UI
     * thread.
     */
    private static final Executor MAIN_THREAD = command -> new Handler(Looper.getMainLooper()).post(command);

    /**
     * Cache keyed by full base URL; it is read and written only inside the synchronized
     * forBaseUrl.
     */
    private static final Map<String, ApiInterface> APIS = new HashMap<>();

    private RestClient() {
    }

    /**
     * @param context any context; null means the application context
     */
    public static ApiInterface getApiInterface(Context context) {
        return forBaseUrl(getServerUrl(context));
    }

    public static ApiInterface getApiInterfaceForLocationUpdate(Context context) {
        return forBaseUrl(getServerUrl(context));
    }

    public static ApiInterface getJungleMapsApi() {
        // The maps path is added after the slash is normalized, so a server URL ending in "api"
        // gives "api/maps/".
        return forBaseUrl(getServerUrl(null) + MAPS_PATH);
    }

    private static String getServerUrl(Context context) {
        // A null context falls back to the application object, so this works outside any screen.
        String url = Config.getServerUrl(context == null ? BaseApplication.get() : context);
        // Retrofit needs the base URL to end with a slash.
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * One instance per base URL, built when the URL is first used.
     */
    private static synchronized ApiInterface forBaseUrl(String baseUrl) {
        ApiInterface api = APIS.get(baseUrl);
        if (api == null) {
            // org.json values (in JSON bodies such as points or fleet_data) go out as the JSON
            // they hold.
            JsonSerializer<Object> orgJson = (src, type, ctx) -> JsonParser.parseString(src.toString());
            // Hierarchy adapters also cover subclasses of JSONObject and JSONArray.
            Gson gson = new GsonBuilder()
                    .registerTypeHierarchyAdapter(JSONObject.class, orgJson)
                    .registerTypeHierarchyAdapter(JSONArray.class, orgJson)
                    .create();
            api = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .callbackExecutor(MAIN_THREAD)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .create(ApiInterface.class);
            APIS.put(baseUrl, api);
        }
        return api;
    }
}
