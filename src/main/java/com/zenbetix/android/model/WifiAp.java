/*
 * Mutable record for one Wi-Fi access point, identified by SSID and BSSID, with a signal level, an
 * update time and several per-access-point settings. The three constructors give the settings the
 * same default values and differ only in what they take for ssid, bssid and level, so a changed
 * default must be changed in all three. The class has no equals or hashCode, so two instances with
 * the same BSSID stay distinct in sets and maps.
 */
package com.zenbetix.android.model;

public class WifiAp {
    private String ssid;
    private String bssid;
    private int level;
    /**
     * Starts at 0; within this class only setUpdatedAt changes it.
     */
    private long updatedAt;
    private int placeType;
    private int threshold;
    private int sendReports;
    private int thresholdSensor;
    private long timeLimitSensor;
    private int sendEmfReports;
    private boolean active;

    /**
     * Sets level to -100, the same starting value as thresholdSensor.
     */
    public WifiAp(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.level = -100;
        this.updatedAt = 0;
        this.placeType = 0;
        this.threshold = 2;
        this.sendReports = 0;
        this.thresholdSensor = -100;
        this.timeLimitSensor = 1800000;
        this.sendEmfReports = 0;
        this.active = false;
    }

    /**
     * Like the two-argument constructor, but keeps the given level instead of -100.
     */
    public WifiAp(String ssid, String bssid, int level) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.level = level;
        this.updatedAt = 0;
        this.placeType = 0;
        this.threshold = 2;
        this.sendReports = 0;
        this.thresholdSensor = -100;
        this.timeLimitSensor = 1800000;
        this.sendEmfReports = 0;
        this.active = false;
    }

    /**
     * Uses empty strings rather than null for ssid and bssid, so string calls on the getters'
     * results do not meet null from this constructor.
     */
    public WifiAp() {
        this.ssid = "";
        this.bssid = "";
        this.level = -100;
        this.updatedAt = 0;
        this.placeType = 0;
        this.threshold = 2;
        this.sendReports = 0;
        this.thresholdSensor = -100;
        this.timeLimitSensor = 1800000;
        this.sendEmfReports = 0;
        this.active = false;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getPlaceType() {
        return placeType;
    }

    public void setPlaceType(int placeType) {
        this.placeType = placeType;
    }

    public int getSendReports() {
        return sendReports;
    }

    public void setSendReports(int sendReports) {
        this.sendReports = sendReports;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getThresholdSensor() {
        return thresholdSensor;
    }

    public void setThresholdSensor(int thresholdSensor) {
        this.thresholdSensor = thresholdSensor;
    }

    public long getTimeLimitSensor() {
        return timeLimitSensor;
    }

    public void setTimeLimitSensor(long timeLimitSensor) {
        this.timeLimitSensor = timeLimitSensor;
    }

    public int getSendEmfReports() {
        return sendEmfReports;
    }

    public void setSendEmfReports(int sendEmfReports) {
        this.sendEmfReports = sendEmfReports;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The labels differ from the field names ("WifiAP", "SSID", "updateAt"), and active is not
     * printed, so any text built from this output must use these spellings.
     */
    @Override
    public String toString() {
        return "WifiAP{" +
                "SSID='" + ssid + '\'' +
                ", BSSID='" + bssid + '\'' +
                ", level=" + level +
                ", threshold=" + threshold +
                ", updateAt=" + updatedAt +
                ", placeType=" + placeType +
                ", sendReports=" + sendReports +
                ", sendEmfReports=" + sendEmfReports +
                ", timeLimitSensor=" + timeLimitSensor +
                ", thresholdSensor=" + thresholdSensor +
                '}';
    }
}
