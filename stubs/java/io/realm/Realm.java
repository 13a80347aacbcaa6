/*
 * Stand-in for Realm's database (its native engine does not run on the JVM). It keeps the records
 * of each class by their @PrimaryKey field, hands out copies, and writes everything to one file in
 * the app's files folder after each transaction, so the records survive a restart.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public final class Realm {
    private static File file;
    private static Realm instance;
    /** Records by class name, then by primary key. */
    private HashMap<String, TreeMap<Object, Object>> tables;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(HashMap<String, TreeMap<Object, Object>> tables) {
        this.tables = tables;
    }

    public static synchronized void init(Context context) {
        file = new File(context.getFilesDir(), "default.realm");
        instance = null;
    }

    public static synchronized Realm getDefaultInstance() {
        if (file == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        if (instance == null) {
            instance = new Realm(load());
        }
        return instance;
    }

    /** Runs the transaction and saves; when it throws, the saved state is read back. */
    public synchronized void executeTransaction(Transaction transaction) {
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            tables = load();
            throw e;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(serialize(tables));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        table(object.getClass()).put(primaryKey(object), copy(object));
        return object;
    }

    @SuppressWarnings("unchecked")
    public synchronized <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        List<E> rows = new ArrayList<>();
        for (Object row : table(clazz).values()) {
            rows.add((E) row);
        }
        return new RealmQuery<>(this, rows);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> list = new ArrayList<>();
        for (E e : objects) {
            list.add(copy(e));
        }
        return list;
    }

    public synchronized void delete(Class<? extends RealmObject> clazz) {
        table(clazz).clear();
    }

    synchronized void remove(RealmObject object) {
        table(object.getClass()).remove(primaryKey(object));
    }

    private TreeMap<Object, Object> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz.getName(), k -> new TreeMap<>());
    }

    private static Object primaryKey(Object object) {
        for (Field f : object.getClass().getDeclaredFields()) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return field(object, f.getName());
            }
        }
        throw new IllegalArgumentException(object.getClass() + " has no @PrimaryKey");
    }

    static Object field(Object object, String name) {
        try {
            Field f = object.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T copy(T object) {
        return (T) read(new ByteArrayInputStream(serialize(object)));
    }

    private static byte[] serialize(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static Object read(InputStream in) {
        try (ObjectInputStream objects = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws ClassNotFoundException {
                return Class.forName(desc.getName(), false, Realm.class.getClassLoader());
            }
        }) {
            return objects.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, TreeMap<Object, Object>> load() {
        if (!file.isFile()) {
            return new HashMap<>();
        }
        try (InputStream in = new FileInputStream(file)) {
            return (HashMap<String, TreeMap<Object, Object>>) read(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
