// Stand-in for Play services' com.google.android.gms.location.ActivityTransitionEvent: one change of the user's activity.
package com.google.android.gms.location;

import java.io.Serializable;

public class ActivityTransitionEvent implements Serializable {
    private final int activityType;
    private final int transitionType;

    /**
     * No elapsed-time stamp here, unlike Play services' three-argument constructor.
     */
    public ActivityTransitionEvent(int activityType, int transitionType) {
        this.activityType = activityType;
        this.transitionType = transitionType;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getTransitionType() {
        return transitionType;
    }
}
