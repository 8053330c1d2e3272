/*
 * Holds the fields Gson writes out for one launcher entry; most are only set and are read back
 * through the JSON, while launch count and last use also have getters. Identity rests on the
 * package name alone, so lists and sets treat entries with different class names as one.
 */
package com.welritor.vr.androidmanager.app;

/**
 * One launcher activity of an installed app, serialized to JSON for Unity. Two entries are equal
 * when their package names are.
 */
public class JAppInfo {

    public enum AppType {
        Normal,
        System
    }

    private String packageName;
    private String className;
    private String appName;
    private String version;
    /**
     * Stored as the enum ordinal, so the JSON carries a number: 0 for Normal, 1 for System.
     */
    private int appType = AppType.Normal.ordinal();
    // size in whole megabytes
    private int storageSize;
    private int launchCount;
    private long lastTimeUsed;

    public JAppInfo(String pkg) {
        packageName = pkg;
    }

    public JAppInfo(String pkg, String clazz) {
        packageName = pkg;
        className = clazz;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public void setStorageSize(int storageSize) {
        this.storageSize = storageSize;
    }

    public int getLaunchCount() {
        return launchCount;
    }

    public void setLaunchCount(int launchCount) {
        this.launchCount = launchCount;
    }

    public long getLastTimeUsed() {
        return lastTimeUsed;
    }

    public void setLastTimeUsed(long lastTimeUsed) {
        this.lastTimeUsed = lastTimeUsed;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof JAppInfo)) {
            return false;
        }
        String other = ((JAppInfo) o).packageName;
        // A null package name equals only another null one, matching the 0 that hashCode gives it.
        return packageName == null ? other == null : packageName.equals(other);
    }

    @Override
    public int hashCode() {
        return packageName == null ? 0 : packageName.hashCode();
    }
}
