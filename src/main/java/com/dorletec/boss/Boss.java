package com.dorletec.boss;

/**
 * One row of the boss list, read from its stored {@link Collection}.
 */
public class Boss {
    private final Collection collection;

    public Boss(Collection collection) {
        this.collection = collection;
    }

    public Collection getCollection() {
        return collection;
    }

    public int getId() {
        return collection.getId();
    }

    public String getMapName() {
        return collection.getMapName();
    }

    public String getBossName() {
        return collection.getBossName();
    }

    public int getRefreshMinute() {
        return collection.getRefreshMinute();
    }

    public int getTimeType() {
        return collection.getTimeType();
    }

    public int getYanchi() {
        return collection.getYanchi();
    }

    public int getRefreshmode() {
        return collection.getRefreshmode();
    }

    public String getLiveTime() {
        return collection.getLiveTime();
    }

    /** Epoch millis of the next refresh; 0 when not started, -1 once refreshed. */
    public long getNextRefreshTime() {
        return collection.getRefreshTime();
    }
}
