// Stand-in for Play services' com.google.android.gms.location.ActivityTransitionRequest: the activity transitions an app asks to hear of.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionRequest {
    final List<ActivityTransition> transitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        if (transitions == null || transitions.isEmpty()) throw new IllegalArgumentException("transitions can't be null or empty.");
        this.transitions = new ArrayList<>(transitions);
    }

    /** Whether the app asked for this transition. */
    boolean wants(int activityType, int transitionType) {
        for (ActivityTransition t : transitions) {
            if (t.getActivityType() == activityType && t.getTransitionType() == transitionType) return true;
        }
        return false;
    }
}
