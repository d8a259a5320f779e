/*
 * Stand-in for Realm (an object database whose native library has no JVM build). It keeps what it
 * is given for real, in this process: objects by class, an object with a @PrimaryKey field
 * replacing the stored one with the same key, and gives them back through where(...).
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements java.io.Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<Class<?>, List<Object>> STORE = new HashMap<>();
    private static Context applicationContext;

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized Realm getDefaultInstance() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    /**
     * An exception thrown inside the transaction rolls nothing back here. Realm cancels the
     * transaction in that case.
     */
    public void executeTransaction(Transaction transaction) {
        synchronized (STORE) {
            transaction.execute(this);
        }
    }

    /**
     * Realm throws when this is called outside a write transaction, but this stub writes anywhere.
     * It also keeps the caller's object itself, so later changes to that object show in the store.
     */
    public void insertOrUpdate(Object object) {
        synchronized (STORE) {
            List<Object> stored = STORE.get(object.getClass());
            if (stored == null) {
                stored = new ArrayList<>();
                STORE.put(object.getClass(), stored);
            }
            Field key = primaryKey(object.getClass());
            if (key != null) {
                Object value = read(key, object);
                for (int i = 0; i < stored.size(); i++) {
                    if (value != null && value.equals(read(key, stored.get(i)))) {
                        stored.set(i, object);
                        return;
                    }
                }
            }
            stored.add(object);
        }
    }

    public void insertOrUpdate(java.util.Collection<?> objects) {
        for (Object object : objects) {
            insertOrUpdate(object);
        }
    }

    public <E> RealmQuery<E> where(Class<E> type) {
        synchronized (STORE) {
            List<Object> stored = STORE.get(type);
            return new RealmQuery<>(type, stored == null ? new ArrayList<>() : new ArrayList<>(stored));
        }
    }

    @Override
    public void close() {
    }

    static Object read(Field field, Object object) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKey(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    return field;
                }
            }
        }
        return null;
    }
}
