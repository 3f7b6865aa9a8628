// Stand-in for Realm's io.realm.Realm (its native libraries are Android's): one in-memory object store shared by every Realm of the process, kept for the app's files folder, where Realm keeps its file.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {
    private static boolean initialized;
    // The files folder of the app the store is kept for: an app with another one (a test's new install) starts with none.
    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;
    // The stored objects of each model class, in the order they were stored.
    private static final Map<Class<?>, List<RealmObject>> objects = new HashMap<>();
    // One writer at a time, as with Realm's write lock.
    private static final ReentrantLock writeLock = new ReentrantLock();

    private Realm() {
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        initialized = true;
        if (!context.getFilesDir().equals(filesDir)) {
            filesDir = context.getFilesDir();
            synchronized (objects) {
                objects.clear();
            }
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (!initialized) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
        return new Realm();
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
        // The lock is reentrant, so a nested beginTransaction on the same thread succeeds here,
        // where Realm throws IllegalStateException.
        writeLock.lock();
    }

    public void commitTransaction() {
        checkInTransaction();
        writeLock.unlock();
    }

    /** Nothing to release: the objects live in memory for the life of the process. */
    @Override
    public void close() {
    }

    /** Stores the object, and the model objects its fields link to, and returns it. */
    public <E> E copyToRealm(E object) {
        // The very instance passed in is stored and returned, where Realm returns a managed copy;
        // later writes to it here need no transaction.
        checkInTransaction();
        store((RealmObject) object);
        return object;
    }

    /**
     * Runs the transaction at once in its own write transaction, then calls onSuccess, or onError
     * with what it threw (the objects it stored or deleted are then put back as they were).
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        // Runs on the calling thread before returning, where Realm runs it on a background thread
        // and posts the callbacks later.
        Realm realm = getDefaultInstance();
        realm.beginTransaction();
        // Only the lists are copied, so a failure undoes additions and deletions but not field
        // changes, which Realm also rolls back.
        Map<Class<?>, List<RealmObject>> before = snapshot();
        try {
            transaction.execute(realm);
        } catch (Throwable e) {
            synchronized (objects) {
                objects.clear();
                objects.putAll(before);
            }
            realm.commitTransaction();
            onError.onError(e);
            return;
        }
        realm.commitTransaction();
        onSuccess.onSuccess();
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    static void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    static <E> List<E> findAll(Class<E> clazz) {
        synchronized (objects) {
            List<RealmObject> stored = objects.get(clazz);
            List<E> found = new ArrayList<>();
            if (stored != null) {
                for (RealmObject object : stored) {
                    found.add(clazz.cast(object));
                }
            }
            return found;
        }
    }

    static void delete(RealmObject object) {
        checkInTransaction();
        synchronized (objects) {
            List<RealmObject> stored = objects.get(object.getClass());
            // An object that was never stored is ignored here; Realm throws for an unmanaged
            // object.
            if (stored != null) {
                stored.removeIf(o -> o == object);
            }
        }
    }

    private static void store(RealmObject object) {
        synchronized (objects) {
            List<RealmObject> stored = objects.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
            for (RealmObject o : stored) {
                if (o == object) {
                    return;
                }
            }
            stored.add(object);
        }
        for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && RealmObject.class.isAssignableFrom(field.getType())) {
                    RealmObject linked = (RealmObject) RealmQuery.read(field, object);
                    if (linked != null) {
                        store(linked);
                    }
                }
            }
        }
    }

    private static Map<Class<?>, List<RealmObject>> snapshot() {
        synchronized (objects) {
            Map<Class<?>, List<RealmObject>> copy = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : objects.entrySet()) {
                copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            return copy;
        }
    }
}
