/*
 * isChecked starts false. Both the reason text and the flag can be changed in place as the agent
 * picks or drops a reason.
 */
package com.obvalin.model;

/**
 * A reason offered when a task is cancelled, and whether the agent has picked it.
 */
public class CancelReason {
    private String reason;
    private boolean isChecked;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
