// Stand-in for Play services' com.google.android.gms.location.ActivityTransition: the transition types, and one transition (an activity entered or left) of a request.
package com.google.android.gms.location;

/**
 * Unlike Play services' ActivityTransition, this stub doesn't override equals or hashCode, so two
 * equal transitions compare only by identity.
 */
public class ActivityTransition {
    public static final int ACTIVITY_TRANSITION_ENTER = 0;
    public static final int ACTIVITY_TRANSITION_EXIT = 1;

    private final int activityType;
    private final int transitionType;

    private ActivityTransition(int activityType, int transitionType) {
        this.activityType = activityType;
        this.transitionType = transitionType;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getTransitionType() {
        return transitionType;
    }

    public static class Builder {
        private int activityType = -1;
        private int transitionType = -1;

        public Builder setActivityType(int activityType) {
            this.activityType = activityType;
            return this;
        }

        public Builder setActivityTransition(int transitionType) {
            this.transitionType = transitionType;
            return this;
        }

        public ActivityTransition build() {
            if (activityType < 0 || transitionType < 0) throw new IllegalStateException("Activity type and transition type must be set.");
            return new ActivityTransition(activityType, transitionType);
        }
    }
}
