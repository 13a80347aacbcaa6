/*
 * Wraps each stored Collection in a Boss in list order; each Boss reads through to that same
 * Collection object.
 */
package com.dorletec.boss;

import java.util.ArrayList;
import java.util.List;

public final class BossConverter {
    private BossConverter() {
    }

    public static List<Boss> fromCollectionList(List<Collection> collections) {
        List<Boss> list = new ArrayList<>();
        for (Collection c : collections) {
            list.add(new Boss(c));
        }
        return list;
    }
}
