package com.priderex.caesar.sdk.stat;

/**
 * One row of the stat table.
 */
public class StatInfo {

    private long id;
    private String account;
    private int accountType;
    private String statName;
    private int statType;
    private String params;
    private String appVersion;
    /**
     * Set on its own. Nothing here keeps it equal to timeEnd minus timeStart, so start 1000 and
     * end 1250 don't make it 250.
     */
    private long timeCost;
    private long timeStart;
    private long timeEnd;
    private int state;
    private int uploadState;
    private long timeStamp;

    /**
     * Plain holder with no checks. Unset numbers read as 0 and unset strings as null.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public String getStatName() {
        return statName;
    }

    public void setStatName(String statName) {
        this.statName = statName;
    }

    public int getStatType() {
        return statType;
    }

    public void setStatType(int statType) {
        this.statType = statType;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public long getTimeCost() {
        return timeCost;
    }

    public void setTimeCost(long timeCost) {
        this.timeCost = timeCost;
    }

    public long getTimeStart() {
        return timeStart;
    }

    public void setTimeStart(long timeStart) {
        this.timeStart = timeStart;
    }

    public long getTimeEnd() {
        return timeEnd;
    }

    public void setTimeEnd(long timeEnd) {
        this.timeEnd = timeEnd;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
