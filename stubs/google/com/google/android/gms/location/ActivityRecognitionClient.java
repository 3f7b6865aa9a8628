// Stand-in for Play services' com.google.android.gms.location.ActivityRecognitionClient: keeps the app's transition request and its PendingIntent, as Play services does; when the phone's sensors detect a new activity (the device's `activity` action), the requested transitions (leaving the old activity, entering the new) go to the app through that PendingIntent as an ActivityTransitionResult.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionClient {
    private static ActivityTransitionRequest request;
    private static PendingIntent pendingIntent;
    private static int currentActivity = -1;

    /**
     * The context is ignored in this stub.
     */
    ActivityRecognitionClient(Context context) {
    }

    /** A new request replaces the one kept before. */
    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent) {
        synchronized (ActivityRecognitionClient.class) {
            ActivityRecognitionClient.request = request;
            ActivityRecognitionClient.pendingIntent = pendingIntent;
        }
        // The task has always already succeeded in this stub, unlike Play services, where the
        // request can fail.
        return new Task<>(null);
    }

    /** The phone's sensors see [activityType]: sends the requested transitions; false when nothing went to an app. */
    public static synchronized boolean detected(Context context, int activityType) {
        int previous = currentActivity;
        currentActivity = activityType;
        if (request == null || previous == activityType) return false;
        List<ActivityTransitionEvent> events = new ArrayList<>();
        if (previous >= 0 && request.wants(previous, ActivityTransition.ACTIVITY_TRANSITION_EXIT)) events.add(new ActivityTransitionEvent(previous, ActivityTransition.ACTIVITY_TRANSITION_EXIT));
        if (request.wants(activityType, ActivityTransition.ACTIVITY_TRANSITION_ENTER)) events.add(new ActivityTransitionEvent(activityType, ActivityTransition.ACTIVITY_TRANSITION_ENTER));
        if (events.isEmpty()) return false;
        try {
            pendingIntent.send(context, 0, new Intent().putExtra(ActivityTransitionResult.EXTRA, new ActivityTransitionResult(events)));
            return true;
        } catch (PendingIntent.CanceledException e) {
            request = null;
            pendingIntent = null;
            return false;
        }
    }
}
