/*
 * Persists one boss timer record in Realm and is also Serializable. It holds the map and boss
 * names, the refresh interval and its unit, epoch-millisecond death and refresh times, a status
 * string, and the refresh moment as HH:mm text. The edit dialogs change fields through the setters
 * and then write the whole object back with RealmHelper.updateCollection. Records are keyed by the
 * int primary key id, so two records with the same id cannot coexist in the store.
 */
package com.dorletec.boss;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

public class Collection extends RealmObject implements Serializable {
    @PrimaryKey
    int id;
    public String mapName;//地图
    public String bossName;//boss信息
    /**
     * The interval dialog stores the number the user typed here, counted in the unit given by
     * timeType, so 90 with seconds selected means ninety seconds.
     */
    public int refreshMinute;
    public int leftMinute;
    public long deathTime;//死亡时间
    /**
     * Epoch milliseconds, set by the dialogs to the current time plus the entered amount.
     */
    public long refreshTime;//刷新时间
    public int refreshmode;//刷新类型
    public int yanchi;//延迟
    long time;
    public String bossStatus;//boss状态
    /**
     * Formatted from refreshTime with the device's default time zone, so it is only a display copy
     * and is not parsed back.
     */
    public String liveTime;//刷新时刻(HH:mm)
    /**
     * The dialogs treat 1 as minutes and any other value as seconds; the radio buttons write 2 for
     * seconds.
     */
    public int timeType;//时间单位
    public String bosspostion;
    public int sortOrder;//排序

    /**
     * Realm needs a public no-argument constructor to create instances.
     */
    public Collection() {
        super();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMapName() {
        return mapName;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public String getBossName() {
        return bossName;
    }

    public void setBossName(String bossName) {
        this.bossName = bossName;
    }

    public int getRefreshMinute() {
        return refreshMinute;
    }

    public void setRefreshMinute(int refreshMinute) {
        this.refreshMinute = refreshMinute;
    }

    public int getLeftMinute() {
        return leftMinute;
    }

    public void setLeftMinute(int leftMinute) {
        this.leftMinute = leftMinute;
    }

    public long getDeathTime() {
        return deathTime;
    }

    public void setDeathTime(long deathTime) {
        this.deathTime = deathTime;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(long refreshTime) {
        this.refreshTime = refreshTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getBossStatus() {
        return bossStatus;
    }

    public void setBossStatus(String bossStatus) {
        this.bossStatus = bossStatus;
    }

    public String getLiveTime() {
        return liveTime;
    }

    public void setLiveTime(String liveTime) {
        this.liveTime = liveTime;
    }

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    public String getBosspostion() {
        return bosspostion;
    }

    public void setBosspostion(String bosspostion) {
        this.bosspostion = bosspostion;
    }

    public int getRefreshmode() {
        return refreshmode;
    }

    public void setRefreshmode(int refreshmode) {
        this.refreshmode = refreshmode;
    }

    public int getYanchi() {
        return yanchi;
    }

    public void setYanchi(int yanchi) {
        this.yanchi = yanchi;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
