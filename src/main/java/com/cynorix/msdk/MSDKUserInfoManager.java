/*
 * Lazily created singleton: the holder class is loaded on the first getInstance call, and class
 * initialization makes that creation thread-safe. Setters and getters share the object's lock.
 */
package com.cynorix.msdk;

/**
 * Holds the user info and client version that the game last handed to MSDKManager, for the Java
 * requests that send them (purchases, recent orders). Values are kept as given, null included.
 */
public class MSDKUserInfoManager {

    /**
     * Fields start as empty strings, so a read before any setUserInfo gives "" rather than null.
     */
    private String accountId = "";
    private String roleId = "";
    private String zoneId = "";
    private String level = "";
    private String userCreateTime = "";
    private String currentDiamond = "";
    private String gameLanguage = "";
    private String clientVersion = "";

    private MSDKUserInfoManager() {
    }

    private static class MSDKUserInfoManagerHolder {
        private static final MSDKUserInfoManager INSTANCE = new MSDKUserInfoManager();
    }

    public static MSDKUserInfoManager getInstance() {
        return MSDKUserInfoManagerHolder.INSTANCE;
    }

    /**
     * All seven values are replaced together under the lock, so a single getter never sees half of
     * an update. Reading several fields through separate getters can still mix two updates.
     */
    public synchronized void setUserInfo(String accountId, String roleId, String zoneId, String level,
                                         String userCreateTime, String currentDiamond, String gameLanguage) {
        this.accountId = accountId;
        this.roleId = roleId;
        this.zoneId = zoneId;
        this.level = level;
        this.userCreateTime = userCreateTime;
        this.currentDiamond = currentDiamond;
        this.gameLanguage = gameLanguage;
    }

    public synchronized void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public synchronized String getAccountId() {
        return accountId;
    }

    public synchronized String getRoleId() {
        return roleId;
    }

    public synchronized String getZoneId() {
        return zoneId;
    }

    public synchronized String getClientVersion() {
        return clientVersion;
    }
}
