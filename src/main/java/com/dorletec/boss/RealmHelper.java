package com.dorletec.boss;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link DBHelper} on the default Realm. Lists are unmanaged copies, so callers may change them and
 * save them back with {@link #updateCollection}.
 */
public class RealmHelper implements DBHelper {
    private static RealmHelper instance;

    public static synchronized RealmHelper getInstance() {
        if (instance == null) {
            instance = new RealmHelper();
        }
        return instance;
    }

    @Override
    public Realm getRealm() {
        return Realm.getDefaultInstance();
    }

    @Override
    public void insertCollection(final Collection collection) {
        getRealm().executeTransaction(realm -> realm.copyToRealmOrUpdate(collection));
    }

    public void updateCollection(Collection collection) {
        insertCollection(collection);
    }

    @Override
    public void deleteCollection(final int id) {
        getRealm().executeTransaction(
                realm -> realm.where(Collection.class).equalTo("id", id).findAll().deleteAllFromRealm());
    }

    @Override
    public boolean queryCollectionId(int id) {
        return getRealm().where(Collection.class).equalTo("id", id).findFirst() != null;
    }

    @Override
    public List<Collection> getCollectionList() {
        Realm realm = getRealm();
        return realm.copyFromRealm(realm.where(Collection.class).findAll());
    }

    /** paixu "1" orders by sortOrder (then id); any other value keeps the id order. */
    public List<Collection> getCollectionList(String paixu) {
        List<Collection> list = getCollectionList();
        if ("1".equals(paixu)) {
            Collections.sort(list, (a, b) -> a.getSortOrder() != b.getSortOrder()
                    ? Integer.compare(a.getSortOrder(), b.getSortOrder())
                    : Integer.compare(a.getId(), b.getId()));
        }
        return list;
    }

    @Override
    public void deleteAllCollection() {
        getRealm().executeTransaction(realm -> realm.delete(Collection.class));
    }

    /** The id for a new boss: one above the highest stored id, 1 for an empty list. */
    public int getMaxId() {
        Number max = getRealm().where(Collection.class).max("id");
        return max == null ? 1 : max.intValue() + 1;
    }

    public int getMaxSortOrder() {
        Number max = getRealm().where(Collection.class).max("sortOrder");
        return max == null ? 0 : max.intValue();
    }

    /** Numbers the bosses 1..n in their current fixed order when an order is unset or shared. */
    public void ensureSortOrderInitialized() {
        List<Integer> ids = new ArrayList<>();
        Set<Integer> orders = new HashSet<>();
        boolean valid = true;
        for (Collection c : getCollectionList("1")) {
            ids.add(c.getId());
            valid &= c.getSortOrder() > 0 && orders.add(c.getSortOrder());
        }
        if (!valid) {
            updateSortOrders(ids);
        }
    }

    /** Gives each listed boss its place in the list, counted from 1, as its sortOrder. */
    public void updateSortOrders(final List<Integer> orderedIds) {
        getRealm().executeTransaction(realm -> {
            for (int i = 0; i < orderedIds.size(); i++) {
                Collection c = realm.where(Collection.class).equalTo("id", orderedIds.get(i)).findFirst();
                if (c != null) {
                    c.setSortOrder(i + 1);
                    realm.copyToRealmOrUpdate(c);
                }
            }
        });
    }
}
