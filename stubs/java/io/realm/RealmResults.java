/*
 * Stand-in for Realm's database (its native engine does not run on the JVM): the records a
 * {@link RealmQuery} found, as copies.
 */
package io.realm;

import java.util.ArrayList;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final Realm realm;

    RealmResults(Realm realm) {
        this.realm = realm;
    }

    /** Removes these records from the store; call it inside a transaction. */
    public boolean deleteAllFromRealm() {
        for (E e : this) {
            realm.remove(e);
        }
        return !isEmpty();
    }
}
