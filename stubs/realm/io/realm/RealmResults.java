// Stand-in for Realm's io.realm.RealmResults: the objects a query found, as a list.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    /** Removes every object of these results from the store; must be called inside a transaction. */
    public boolean deleteAllFromRealm() {
        Realm.checkInTransaction();
        for (E item : items) {
            ((RealmObject) item).deleteFromRealm();
        }
        boolean deleted = !items.isEmpty();
        items.clear();
        return deleted;
    }
}
