/*
 * Storage contract for Collection records keyed by id: insert, delete one or all, existence check,
 * listing and Realm access.
 */
package com.dorletec.boss;

import io.realm.Realm;

import java.util.List;

public interface DBHelper {
    public void insertCollection(Collection collection);

    public void deleteCollection(int id);

    public boolean queryCollectionId(int id);

    public List<Collection> getCollectionList();

    public void deleteAllCollection();

    public Realm getRealm();
}
