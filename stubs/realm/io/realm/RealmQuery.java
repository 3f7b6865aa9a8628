// Stand-in for Realm's io.realm.RealmQuery: matches stored objects by their fields, read by reflection.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final Class<E> clazz;
    // Conditions in a group must all hold; or() starts a new group, and any group may hold.
    private final List<List<Predicate<Object>>> groups = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        groups.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = field(fieldName);
        return add(o -> Objects.equals(read(field, o), value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        Field field = field(fieldName);
        return add(o -> Objects.equals(read(field, o), value));
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        Field field = field(fieldName);
        return add(o -> read(field, o) != null);
    }

    public RealmQuery<E> or() {
        // An or() with nothing on one side leaves an empty group, which matches every object;
        // Realm rejects such a query.
        groups.add(new ArrayList<>());
        return this;
    }

    public E findFirst() {
        List<E> found = matches();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        // A fixed list taken now, where Realm's results update live as the store changes.
        return new RealmResults<>(matches());
    }

    private List<E> matches() {
        List<E> found = new ArrayList<>();
        for (E object : Realm.findAll(clazz)) {
            for (List<Predicate<Object>> group : groups) {
                if (group.stream().allMatch(p -> p.test(object))) {
                    found.add(object);
                    break;
                }
            }
        }
        return found;
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        groups.get(groups.size() - 1).add(condition);
        return this;
    }

    private Field field(String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    static Object read(Field field, Object object) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
