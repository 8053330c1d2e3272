/*
 * Holds one Wi-Fi network's scan and saved-configuration data: identifiers, signal values, a 5 GHz
 * flag, whether a password is needed, and a status stored as an ordinal of the nested enum.
 * Callers fill it through setters. setCapabilities derives needPassword from the security string,
 * and setWifiStatus maps Android WifiConfiguration status codes onto the enum.
 */
package com.welritor.vr.androidmanager.wifi;

import android.net.wifi.WifiConfiguration;

public class WifiInfo {

    /**
     * Only the ordinals (Enabled 0, Saved 1, Using 2) are stored, in the int wifiStatus field.
     * Enabled remains the value until a status setter is called.
     */
    enum WifiStatus {
        Enabled,
        Saved,
        Using
    }

    protected String SSID = null;
    protected String BSSID = null;
    protected String capabilities = null;
    /**
     * -1 here and in rssi and level marks a value that has not been set yet.
     */
    protected int networkID = -1;
    protected int rssi = -1;
    protected int level = -1;
    protected boolean needPassword = true;
    protected boolean is5G = false;
    protected int wifiStatus = WifiStatus.Enabled.ordinal();


    public WifiInfo(String SSID, String BSSID) {
        this.SSID = SSID;
        this.BSSID = BSSID;
    }

    public WifiInfo(String networkName) {
        SSID = networkName;
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public String getBSSID() {
        return BSSID;
    }

    public void setBSSID(String BSSID) {
        this.BSSID = BSSID;
    }

    public int getNetworkID() {
        return networkID;
    }

    public void setNetworkID(int networkID) {
        this.networkID = networkID;
    }

    public boolean get5G() {
        return is5G;
    }

    public void set5G(boolean is5G) {
        this.is5G = is5G;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getRssiLevel() {
        return level;
    }

    public void setRssiLevel(int level) {
        this.level = level;
    }

    public int getWifiStatus() {
        return wifiStatus;
    }

    /**
     * CURRENT maps to Using (2). Every other code, including DISABLED, ENABLED and unknown values,
     * maps to Saved (1), so this method never yields Enabled.
     */
    public void setWifiStatus(int status) {
        switch (status) {
            case WifiConfiguration.Status.CURRENT:
                wifiStatus = WifiStatus.Using.ordinal();
                break;
            case WifiConfiguration.Status.DISABLED:
            case WifiConfiguration.Status.ENABLED:
            default:
                wifiStatus = WifiStatus.Saved.ordinal();
                break;
        }
    }

    /**
     * Stores the int unmapped, so it expects an ordinal, such as one read back from getWifiStatus.
     */
    public void setWifiStatusNotChanged(int status) {
        wifiStatus = status;
    }

    public String getCapabilities() {
        return capabilities;
    }

    /**
     * For example "[WPA2-PSK-CCMP][ESS]" needs a password, but "[ESS]" does not. A null argument
     * throws before either field changes.
     */
    public void setCapabilities(String capabilities) {
        if (capabilities.contains("WEP") || capabilities.contains("PSK") || capabilities.contains("EAP")) {
            needPassword = true;
        } else {
            needPassword = false;
        }
        this.capabilities = capabilities;
    }

    public boolean isNeedPassword() {
        return needPassword;
    }

    public void setNeedPassword(boolean needPassword) {
        this.needPassword = needPassword;
    }

    /**
     * Joins the fields with " * " in this order: networkID, status ordinal, is5G, needPassword,
     * level, rssi, SSID, BSSID.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();        //读出整个WifiInfo的资料
        sb.append(networkID);
        sb.append(" * ");
        sb.append(wifiStatus);
        sb.append(" * ");
        sb.append(is5G);
        sb.append(" * ");
        sb.append(needPassword);
        sb.append(" * ");
        sb.append(level);
        sb.append(" * ");
        sb.append(rssi);
        sb.append(" * ");
        sb.append(SSID);
        sb.append(" * ");
        sb.append(BSSID);
        return sb.toString();
    }
}
