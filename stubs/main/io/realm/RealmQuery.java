/* Stand-in for Realm's query (see Realm.java): filters the stored objects of one class by field values. */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E> {

    private final Class<E> type;
    private final List<Object> objects;

    RealmQuery(Class<E> type, List<Object> objects) {
        this.type = type;
        this.objects = objects;
    }

    /**
     * If no objects are stored, an unknown field name raises nothing here. Realm rejects such a
     * name when the query is built.
     */
    public RealmQuery<E> equalTo(String fieldName, Object value) {
        List<Object> kept = new ArrayList<>();
        for (Object object : objects) {
            Object fieldValue = Realm.read(field(fieldName), object);
            if (value == null ? fieldValue == null : value.equals(fieldValue)) {
                kept.add(object);
            }
        }
        return new RealmQuery<>(type, kept);
    }

    public E findFirst() {
        return objects.isEmpty() ? null : type.cast(objects.get(0));
    }

    private Field field(String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + type.getSimpleName() + "'.");
    }
}
