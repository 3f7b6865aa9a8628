// Stand-in for the chat SDK's com.hippo.activity.HippoActivityLifecycleCallback: registered with the application; there are no chat screens to track.
package com.hippo.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class HippoActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {
    private HippoActivityLifecycleCallback() {
    }

    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(new HippoActivityLifecycleCallback());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
