/*
 * Realm object with a single private taskId and no accessors; Realm still needs the public
 * no-argument constructor.
 */
package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * Task statuses kept offline. Only cleared by task id here; nothing in the app stores one.
 */
public class RealmTaskStatuses extends RealmObject {
    private String taskId;

    public RealmTaskStatuses() {
    }
}
