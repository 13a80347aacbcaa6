/*
 * Stand-in for Realm's database (its native engine does not run on the JVM): a filter over the
 * records of one class in the {@link Realm} stand-in.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final List<E> rows;

    RealmQuery(Realm realm, List<E> rows) {
        this.realm = realm;
        this.rows = rows;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        List<E> kept = new ArrayList<>();
        for (E e : rows) {
            if (value.equals(Realm.field(e, fieldName))) {
                kept.add(e);
            }
        }
        return new RealmQuery<>(realm, kept);
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(realm);
        for (E e : rows) {
            results.add(Realm.copy(e));
        }
        return results;
    }

    public E findFirst() {
        return rows.isEmpty() ? null : Realm.copy(rows.get(0));
    }

    /** The largest value of a numeric field, or null when no record matches. */
    public Number max(String fieldName) {
        Number max = null;
        for (E e : rows) {
            Number n = (Number) Realm.field(e, fieldName);
            if (max == null || n.longValue() > max.longValue()) {
                max = n;
            }
        }
        return max;
    }
}
