// Stand-in for Realm's io.realm.RealmObject: base class of the models kept in the in-memory store.
package io.realm;

public abstract class RealmObject {
    /** Removes this object from the store; must be called inside a transaction. */
    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
