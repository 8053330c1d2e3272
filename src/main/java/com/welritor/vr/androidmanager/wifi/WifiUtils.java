/*
 * Wraps the Android WifiManager so Unity objects and Java listeners can switch Wi-Fi on or off,
 * scan, connect, disconnect and forget networks, and follow connection state and signal level.
 * Commands go out through WifiManager, partly through hidden methods looked up by reflection in
 * the constructor. Results come back asynchronously through a broadcast receiver, two reflective
 * ActionListener proxies and a Handler that polls the signal level. Each event fans out to up to
 * three sinks: a UnityListener message, WifiListener with JSON strings and WifiListener2 with
 * objects. The receiver only runs between resume and pause, and the SSID stored by connect and
 * forget is the name the proxy callbacks report.
 */
package com.welritor.vr.androidmanager.wifi;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.welritor.vr.androidmanager.L;
import com.welritor.vr.androidmanager.UnityListener;
import com.welritor.vr.androidmanager.Utils;

import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Wifi control.
 * ---------------------------------------
 * 1.请在Activity的onResume函数内调用resume方法
 * 2.请在Activity的onPause函数内调用pause方法
 * 3.当需要搜索wifi列表时，请先调用isOpenWifi方法并判断返回值是否为true，然后再调用searchWifi方法
 */
public class WifiUtils {
    private static final String TAG = "WifiUtils";
    /**
     * Upper bound of the RSSI-to-level mapping in calculateSignalLevel; any RSSI at or above this
     * gets the top level.
     */
    private static final int MAX_RSSI = -55;

    private Application mApp;
    private WifiManager mWifiManager;
    /**
     * Rebuilt on every scan-results broadcast; holds the merged, sorted list that is sent to
     * listeners.
     */
    private ArrayList<WifiInfo> mScanResult = new ArrayList<>();
    /**
     * Saved configurations read during the last scan broadcast, used only to attach network IDs
     * and status to scan entries.
     */
    private ArrayList<WifiInfo> mSavedWifi = new ArrayList<>();
    private UnityListener mOnOpenedListener;
    private UnityListener mOnConnectingListener;
    private UnityListener mOnScanResultListener;
    private UnityListener mOnRssiLevelChangedListener;
    private WifiListener mWifiListener;
    private WifiListener2 mWifiListener2;
    /**
     * Last reported connection state; the receiver notifies only when a newly derived state
     * differs from it and isn't IDLE, so repeated broadcasts for one state are reported once.
     */
    private WifiConnectionState mWifiConState = WifiConnectionState.IDLE;
    /**
     * Set by disconnectWifi(int) and forget so that the next DISCONNECTED broadcast is reported as
     * Disconnected; the no-argument disconnectWifi does not set it.
     */
    private boolean bRequestDisconnect = false;
    /**
     * Set when the link reaches AUTHENTICATING and cleared on CONNECTED or on the next
     * DISCONNECTED; a DISCONNECTED while it is set and the state is Connecting is reported as
     * PasswordError.
     */
    private boolean bPasswordError = false;
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * creates WifiUtils, and that thread must have one.
     */
    private WifiHandler mWifiHandler = new WifiHandler(this);
    /**
     * Number of signal levels; with the default 4, levels run from 0 to 3.
     */
    private int mNumLevel = 4;
    /**
     * Starts at -1 so the first valid level after start is always pushed to listeners.
     */
    private int mLastRssiLevel = -1;
    /**
     * SSID of the network last passed to connectWifi(int) or forget; the reflective proxies report
     * their result under whatever this holds when the callback arrives.
     */
    private String mCurrOptSSID = null;

    /**
     * Reflection lookup runs here once; if it fails, connect-by-ID, the no-argument disconnect and
     * forget do nothing and fire no callback.
     */
    public WifiUtils(Application app) {
        mApp = app;
        mWifiManager = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        initReflect();
    }

    public interface WifiListener {
        void onSearchResult(String result);

        void onOpened(boolean opened);

        /**
         * @param state {WifiConnectionState}
         */
        void onConnecting(int state, String ssid);

        void onRssiLevelChanegd(int level);
    }

    /**
     * Same events as WifiListener, but scan results arrive as the mScanResult list itself, which
     * is cleared and refilled on the next scan broadcast, so a holder must copy it to keep it.
     */
    public interface WifiListener2 {
        void onSearchResult(ArrayList<WifiInfo> result);

        void onOpened(boolean opened);

        /**
         * @param state {WifiConnectionState}
         */
        void onConnecting(int state, String ssid);

        void onRssiLevelChanegd(int level);
    }

    /**
     * The ordinal of each constant is the state code sent to every listener, so reordering or
     * inserting constants changes the numbers receivers see.
     */
    private enum WifiConnectionState {
        IDLE, Disconnected, Connecting, Connected, PasswordError, NotSupport, Forget, StartConnect, ForgetFail, ConnectFail
    }

    public void setListener(WifiListener listener) {
        // One listener of each kind is held; a new call replaces the old one, and null switches
        // that sink off since every call site checks for null.
        mWifiListener = listener;
    }

    /**
     * @param listener
     */
    public void setListener2(WifiListener2 listener) {
        mWifiListener2 = listener;
    }

    /**
     * <p>Register a listener.</p>
     * The objName is the GameObject's name which in Unity Wrold, The func is
     * corresponding callback method.
     *
     * @param objName Listener's name in Unity World
     * @param func    Listener's func
     */
    public void setOnOpenedListener(String objName, String func) {
        // Replaces any earlier Unity listener for this event; there is at most one per event.
        mOnOpenedListener = new UnityListener(objName, func);
    }

    /**
     * @param objname
     * @param func
     * @see #setOnOpenedListener
     */
    public void setOnConnectingListener(String objname, String func) {
        mOnConnectingListener = new UnityListener(objname, func);
    }

    /**
     * @param objName
     * @param func
     * @see #setOnOpenedListener
     */
    public void setOnScanResultListener(String objName, String func) {
        mOnScanResultListener = new UnityListener(objName, func);
    }

    /**
     * @param objName
     * @param func
     * @see #setOnOpenedListener
     */
    public void setRssiLevelChangedListener(String objName, String func) {
        mOnRssiLevelChangedListener = new UnityListener(objName, func);
    }

    /**
     * Register wifi receiver for searching wifi available.
     * PS: May be invoked In the Activity.onResume
     */
    public void resume() {
        L.d(TAG, "resume:registerReceiver");
        IntentFilter inf = new IntentFilter();
        inf.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        inf.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        inf.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        inf.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // Broadcasts sent while unregistered are missed, so scan results and connection changes
        // during a pause are never reported.
        mApp.registerReceiver(mWifiReceiver, inf);
    }

    /**
     * UnRegister wifi receiver for searching wifi available.
     * PS: May be invoked In the Activity.onPause
     */
    public void pause() {
        L.d(TAG, "pause:unregisterReceiver");
        // Android throws IllegalArgumentException for a receiver that isn't registered, so pause
        // must follow a matching resume.
        mApp.unregisterReceiver(mWifiReceiver);
    }

    /**
     * Check wifi's switch for android device.
     *
     * @return true if the wifi is opened Otherwise false
     */
    public boolean isOpenWifi() {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * Open the wifi.
     */
    public void openWifi() {
        // Only requests the change; the outcome reaches listeners later as onOpened through
        // WIFI_STATE_CHANGED_ACTION.
        mWifiManager.setWifiEnabled(true);
    }

    /**
     * Close the wifi.
     */
    public void closeWifi() {
        mWifiManager.setWifiEnabled(false);
    }

    /**
     * Scanning wireless networks around
     */
    public boolean searchWifi() {
        // True only means the scan started; the list reaches listeners later through
        // SCAN_RESULTS_AVAILABLE_ACTION.
        boolean rst = mWifiManager.startScan();
        L.d(TAG, "Starting search wifi success? " + rst);
        return rst;
    }

    /**
     * Add a configuration for the given wifi and try to connect to it.
     *
     * @param SSID         用于连接路由器的SSID
     * @param BSSID        用于连接路由器的MAC地址
     * @param capabilities 用于指定路由器的安全性
     * @param password     用于连接路由器的密码
     * @see ScanResult#capabilities
     * @see #connectWifi(int)
     */
    public int connectWifi(String SSID, String BSSID, String capabilities, String password) {
        L.d(TAG, "connectWifi:ssid=" + SSID + ", BSSID=" + BSSID + ", capabilities=" + capabilities);
        WifiConfiguration config = createConfiguration(SSID, BSSID, capabilities, password);
        // addNetwork returns -1 when it rejects the configuration; that -1 is still passed to
        // connectWifi(int) and returned to the caller.
        int netID = mWifiManager.addNetwork(config);
        connectWifi(netID);
        return netID;
    }

    /**
     * Connect to a saved wifi by its network ID.
     *
     * @param netID 用于连接的wifi的id
     */
    public void connectWifi(int netID) {
        // The immediate outcome arrives through mConnectProxy as StartConnect or ConnectFail; the
        // connection itself is reported later by the receiver.
        L.d(TAG, "connectWifi:networkID=" + netID);
        // mCurrOptSSID is set before the call so that the proxy callbacks report this network.
        mCurrOptSSID = getSSID(netID);
        try {
            if (mMtdConnectNid != null)
                mMtdConnectNid.invoke(mWifiManager, netID, mConnectProxy);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            // A reflection failure is reported like a refused request, so listeners still get
            // ConnectFail for this SSID.
            notifyConnectMsg(WifiConnectionState.ConnectFail, mCurrOptSSID);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            notifyConnectMsg(WifiConnectionState.ConnectFail, mCurrOptSSID);
        }
    }

    /**
     * Disconnect from the current wifi.
     */
    public void disconnectWifi() {
        L.d(TAG, "disconnectWifi");
        try {
            // Uses the hidden no-argument disconnect without setting bRequestDisconnect, so the
            // following DISCONNECTED produces no Disconnected event unless the flag is still set
            // from an earlier call.
            if (mMtdDisconnect != null)
                mMtdDisconnect.invoke(mWifiManager);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Disable the given network.
     *
     * @param netID 用于连接的wifi的id
     * @see #connectWifi
     */
    public void disconnectWifi(int netID) {
        L.d(TAG, "disconnectWifi:networkID=" + netID);
        // Marks the following DISCONNECTED broadcast as requested, so the receiver reports
        // Disconnected.
        bRequestDisconnect = true;
        mWifiManager.disableNetwork(netID);
    }

    /**
     * Remove the saved configuration of the given network.
     */
    public void forget(int netId) {
        L.d(TAG, "forget:networkID=" + netId);
        // Flag and SSID are set before the call so that the Forget or ForgetFail callback and any
        // DISCONNECTED broadcast that follows see them.
        bRequestDisconnect = true;
        mCurrOptSSID = getSSID(netId);
        try {
            if (mMtdForget != null)
                mMtdForget.invoke(mWifiManager, netId, mForgetProxy);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * @see #forget(int)
     */
    public void forget() {
        // With no connected network this passes -1, which matches no saved configuration, so the
        // stored SSID becomes null.
        forget(getCurrentNetworkID());
    }

    /**
     * The saved network configurations, or an empty list while Wi-Fi is off, when the system
     * gives null.
     */
    private List<WifiConfiguration> getConfiguredNetworks() {
        List<WifiConfiguration> saveWifiList = mWifiManager.getConfiguredNetworks();
        return saveWifiList == null ? new ArrayList<WifiConfiguration>() : saveWifiList;
    }

    /**
     * Finds the saved configuration by ID and drops the first and last characters, the quotes
     * around a plain-text saved SSID, so a saved "\"Home\"" gives Home; returns null when no saved
     * network has that ID, including -1.
     */
    private String getSSID(int netID) {
        List<WifiConfiguration> saveWifiList = getConfiguredNetworks();
        for (WifiConfiguration wc : saveWifiList) {
            if (wc.networkId == netID) {
                return wc.SSID.substring(1, wc.SSID.length() - 1);
            }
        }
        return null;
    }

    /**
     * If connect to a wifi, return it ID, otherwise return -1.
     *
     * @return Current connected wifi's ID.
     */
    public int getCurrentNetworkID() {
        WifiInfo wifiInfo = _getConnectedWifi();
        if (wifiInfo != null) {
            return wifiInfo.getNetworkID();
        }
        return -1;
    }

    /**
     * Get the current connected wifi info in Android.
     *
     * @return if connect to a wifi return its json, otherwise return null.
     */
    public String getConnectedWifi() {
        WifiInfo wifiInfo = _getConnectedWifi();
        if (wifiInfo != null) {
            // Serialised through Utils.objectToJson; gives null rather than JSON text when nothing
            // is connected.
            return Utils.objectToJson(wifiInfo);
        } else {
            return null;
        }
    }

    /**
     * @return Current connected wifi
     * @see #getConnectedWifi()
     */
    public WifiInfo getConnectedWifi2() {
        return _getConnectedWifi();
    }

    /**
     * Builds this package's WifiInfo from the platform connection info, with a level from
     * calculateSignalLevel at the current mNumLevel; a negative network ID means no connection and
     * gives null, and any exception, including a null connection info, is logged and also gives
     * null.
     */
    private WifiInfo _getConnectedWifi() {
        android.net.wifi.WifiInfo wifiInfo;
        try {
            wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo.getNetworkId() < 0) {
                return null;
            }
            WifiInfo wifi = new WifiInfo(wifiInfo.getSSID(), wifiInfo.getBSSID());
            wifi.setNetworkID(wifiInfo.getNetworkId());
            wifi.setRssi(wifiInfo.getRssi());
            wifi.setRssiLevel(calculateSignalLevel(wifiInfo.getRssi(), mNumLevel));
            return wifi;
        } catch (Exception e) {
            L.e(TAG, "getConnectedWifi:Your net is error", e);
            return null;
        }
    }

    /**
     * @return Min RSSI
     */
    public int getMinRssi() {
        // Lower bound for accepting scan results and live readings; anything below it is dropped,
        // unlike -100, which is only the floor of the level mapping.
        return -128;
    }

    /**
     * Any RSSI at or below this maps to level 0.
     */
    private int getMinRssiForLimitLevel() {
        return -100;
    }

    /**
     * Set the number of RSSI levels used to rate the signal quality.
     *
     * @param numLevel 指定WiFi强度等级
     */
    public void setMaxRssiLevel(int numLevel) {
        // Only affects levels computed afterwards; entries already in mScanResult keep the old
        // scale until the next scan.
        this.mNumLevel = numLevel;
    }

    /**
     * @return If not found connected wifi, it will return -1.
     */
    public int getWifiRssiLevel() {
        WifiInfo wifiInfo = _getConnectedWifi();
        if (wifiInfo == null) {
            return -1;
        }
        int rssi = wifiInfo.getRssi();
        // Readings between -128 and -100 are accepted but map to level 0.
        return rssi >= getMinRssi() ? calculateSignalLevel(rssi, mNumLevel) : -1;
    }

    /**
     * Maps RSSI linearly from -100..-55 onto 0..numLevels-1 and truncates; with 4 levels, -70
     * gives (-70+100)*3/45 = 2, -56 gives 44*3/45 = 2.93 truncated to 2, and only -55 or above
     * reaches 3.
     */
    private int calculateSignalLevel(int rssi, int numLevels) {
        if (rssi <= getMinRssiForLimitLevel()) {
            return 0;
        } else if (rssi >= MAX_RSSI) {
            return numLevels - 1;
        } else {
            float inputRange = MAX_RSSI - getMinRssiForLimitLevel();
            float outputRange = numLevels - 1;
            return (int) ((rssi - getMinRssiForLimitLevel()) * outputRange / inputRange);
        }
    }

    /**
     * Derives security from the first bracketed group of the scan capabilities string:
     * "[WPA2-PSK-CCMP][ESS]" gives auth WPA2 (RSN, pre-shared key), key management PSK (WPA_PSK)
     * and cipher CCMP, while "[ESS]" has no key part, so KeyMgmt.NONE is set and the password is
     * not used.
     */
    private WifiConfiguration createConfiguration(String SSID, String BSSID, String capabilities, String password) {
        WifiConfiguration config = new WifiConfiguration();
        // Cleared so that only the bits chosen below end up set.
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();

        // WifiConfiguration expects the SSID in double quotes, the BSSID as a bare MAC address.
        // The password fields below are quoted because they are passed as ASCII text.
        config.SSID = "\"" + SSID + "\"";
        config.BSSID = BSSID;
        config.status = WifiConfiguration.Status.ENABLED;
        // A capabilities string without ']' makes substring throw StringIndexOutOfBoundsException;
        // an empty group "[]" leaves auth empty and yields an open configuration.
        int first = capabilities.indexOf(']');
        String firstCapabilities = capabilities.substring(1, first);
        String[] capabilitiesList = firstCapabilities.split("-");
        String auth = capabilitiesList[0];
        String keyMgmt = "";
        String pairwiseCipher = "";
        if (capabilitiesList.length > 1) {
            keyMgmt = capabilitiesList[1];
        }
        if (capabilitiesList.length > 2) {
            pairwiseCipher = capabilitiesList[2];
        }
        if (auth.contains("EAP")) {
            config.preSharedKey = '"' + password + '"';
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.LEAP);
        } else if (auth.contains("WPA")) {
            config.preSharedKey = '"' + password + '"';
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        } else if (auth.contains("WEP")) {
            config.wepKeys[0] = '"' + password + '"';
            config.wepTxKeyIndex = 0;
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            // allow both WEP key lengths
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        }

        // Checked before plain WPA because each WPA2 string also contains WPA.
        if (auth.contains("WPA2"))
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        else if (auth.contains("WPA"))
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

        // Key management comes only from the second dash-separated part; a part matching none of
        // these tests leaves allowedKeyManagement empty.
        if (!keyMgmt.equals("")) {
            if (keyMgmt.contains("IEEE802.1X")) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            } else if (auth.contains("WPA") && keyMgmt.contains("EAP")) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            } else if (auth.contains("WPA") && keyMgmt.contains("PSK")) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            }
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // A part such as CCMP+TKIP contains both names, so both ciphers are allowed.
        if (!pairwiseCipher.equals("")) {
            if (pairwiseCipher.contains("CCMP")) {
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            }
            if (pairwiseCipher.contains("TKIP")) {
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            }
        }
        return config;
    }

    /**
     * Handles the four actions registered in resume on the main thread, and makes every listener
     * call synchronously from there.
     */
    private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {//Wifi state broadcast
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    // A missing extra is read as disabled; intermediate states such as enabling or
                    // disabling are ignored.
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                    switch (wifiState) {
                        case WifiManager.WIFI_STATE_ENABLED:
                            L.d(TAG, "Wifi is opened! " + isOpenWifi());
                            if (mOnOpenedListener != null) {
                                mOnOpenedListener.sendMsgToUnity("true");
                            }
                            if (mWifiListener != null) {
                                mWifiListener.onOpened(true);
                            }
                            if (mWifiListener2 != null) {
                                mWifiListener2.onOpened(true);
                            }
                            break;
                        case WifiManager.WIFI_STATE_DISABLED:
                            L.d(TAG, "Wifi is closed! " + isOpenWifi());
                            if (mOnOpenedListener != null) {
                                mOnOpenedListener.sendMsgToUnity("false");
                            }
                            if (mWifiListener != null) {
                                mWifiListener.onOpened(false);
                            }
                            if (mWifiListener2 != null) {
                                mWifiListener2.onOpened(false);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION://Searched new wifi broadcast
                    // Both lists are cleared in place, so a WifiListener2 still holding the
                    // previous list sees it change.
                    mScanResult.clear();
                    mSavedWifi.clear();
                    //Get the list of saved wifi configurations
                    List<WifiConfiguration> saveWifiList = getConfiguredNetworks();
                    for (WifiConfiguration wc : saveWifiList) {
                        if (wc.SSID != null) {
                            // Quotes are stripped so saved names can be compared with scan SSIDs,
                            // which the platform gives unquoted.
                            WifiInfo wifi = new WifiInfo(wc.SSID.substring(1, wc.SSID.length() - 1));
                            wifi.setNetworkID(wc.networkId);
                            wifi.setWifiStatus(wc.status);
                            mSavedWifi.add(wifi);
                        }
                    }
                    //Get the list of scanned wireless networks
                    List<ScanResult> scanResults = mWifiManager.getScanResults();
                    //Merge the scanned networks with the saved configurations
                    for (ScanResult scanResult : scanResults) {
                        // Hidden networks with an empty SSID and readings below -128 are skipped.
                        if (scanResult.level >= getMinRssi() && scanResult.SSID != null && !scanResult.SSID.equals("")) {
                            WifiInfo wifi = new WifiInfo(scanResult.SSID, scanResult.BSSID);
                            // A non-negative level is clamped to -1, so every stored RSSI is
                            // negative.
                            int rssi = scanResult.level > -1 ? -1 : scanResult.level;

                            wifi.setRssiLevel(calculateSignalLevel(rssi, mNumLevel));
                            wifi.setRssi(rssi);
                            wifi.setCapabilities(scanResult.capabilities);
                            // Frequencies above 5000 MHz are marked as 5 GHz; this flag drives the
                            // ordering below.
                            wifi.set5G(scanResult.frequency > 5000);
                            //de-duplication, delete the SSID duplicate wireless hotspot
                            boolean isRepeat = false;
                            for (WifiInfo saved : mSavedWifi) {
                                if (saved.getSSID().equals(wifi.getSSID())) {

                                    for (WifiInfo listed : mScanResult) {
                                        if (listed.getSSID().equals(scanResult.SSID)) {
                                            isRepeat = true;
                                            break;
                                        }
                                    }
                                    // The saved network's ID and status are copied onto the scan
                                    // entry.
                                    wifi.setNetworkID(saved.getNetworkID());
                                    wifi.setWifiStatusNotChanged(saved.getWifiStatus());
                                    break;
                                }
                            }
                            if (!isRepeat) {
                                // For the network in use, the scan level is replaced by the level
                                // of the live connection when one exists. The same level is
                                // pushed to the RSSI listeners at once, with zero delay.
                                if (wifi.getWifiStatus() == WifiInfo.WifiStatus.Using.ordinal()) {
                                    int rssiLevel = getWifiRssiLevel();
                                    if (rssiLevel >= 0) {
                                        wifi.setRssiLevel(rssiLevel);
                                        mWifiHandler.updateRssiLevel(rssiLevel, 0);
                                    }
                                }
                                mScanResult.add(wifi);
                            }
                        }
                    }

                    //Ranking the search results, which in the list show the front side, to facilitate the user to first connect
                    Collections.sort(mScanResult, new Comparator<WifiInfo>() {
                        @Override
                        public int compare(WifiInfo o1, WifiInfo o2) {
                            int rst = o2.getWifiStatus() - o1.getWifiStatus();
                            int o1Rssi = o1.getRssi();
                            int o2Rssi = o2.getRssi();
                            if (!o1.get5G()) {
                                o1Rssi = 100 * o1Rssi;
                            }
                            if (!o2.get5G()) {
                                o2Rssi = 100 * o2Rssi;
                            }
                            if (rst == 0) {
                                // Same status, compare the signal strength
                                rst = o2Rssi - o1Rssi;
                            } else {
                                rst = 100000 * rst;
                            }
                            return rst;
                        }
                    });

                    L.d(TAG, "***************** Wifi search completed! size=" + mScanResult.size());
                    for (WifiInfo info : mScanResult) {
                        L.d(TAG, info.toString());
                    }
                    if (mOnScanResultListener != null) {
                        // The Unity and WifiListener sinks each get their own JSON text, while
                        // WifiListener2 gets mScanResult itself.
                        mOnScanResultListener.sendMsgToUnity(Utils.objectToJson(mScanResult), false);
                    }
                    if (mWifiListener != null) {
                        mWifiListener.onSearchResult(Utils.objectToJson(mScanResult));
                    }
                    if (mWifiListener2 != null) {
                        mWifiListener2.onSearchResult(mScanResult);
                    }
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // The detailed state is mapped to a WifiConnectionState below; only the listed
                    // states reach the change check.
                    NetworkInfo.DetailedState state = networkInfo.getDetailedState();
                    WifiConnectionState tmpState = WifiConnectionState.IDLE;
                    L.d(TAG, "DetailedState=" + state + ", ssid=" + networkInfo.getExtraInfo());
                    switch (state) {
                        case CONNECTING:
                            tmpState = WifiConnectionState.Connecting;
                            // stop RSSI updates while connecting
                            mWifiHandler.clearMSG();
                            break;
                        case CONNECTED:
                            // Connected is reported only after Connecting, so a link already up
                            // when the receiver registers produces no Connected event, though RSSI
                            // polling still starts.
                            if (mWifiConState == WifiConnectionState.Connecting) {
                                tmpState = WifiConnectionState.Connected;
                            }
                            bPasswordError = false;
                            // Start updating RSSI Level
                            mWifiHandler.updateRssiLevel(WifiHandler.UPDATE_TIME);
                            break;
                        case DISCONNECTED:
                            // CONNECTING, then AUTHENTICATING, then DISCONNECTED yields
                            // PasswordError, while the same disconnect after Connected clears the
                            // flag and reports nothing; a password error takes precedence and
                            // leaves bRequestDisconnect set.
                            if (bPasswordError) {
                                bPasswordError = false;
                                if (mWifiConState == WifiConnectionState.Connecting) { // connect的过程中
                                    tmpState = WifiConnectionState.PasswordError;
                                }
                            } else if (bRequestDisconnect) {
                                // 只有当调用过disconnet接口后，并且不是密码错误时
                                // 断开连接才算主动断开
                                bRequestDisconnect = false;
                                tmpState = WifiConnectionState.Disconnected;
                            }
                            break;
                        case AUTHENTICATING:
                            // a disconnect right after authenticating is treated as a password error
                            bPasswordError = true;
                            break;
                        case FAILED:
                        case BLOCKED:
                            // FAILED and BLOCKED are both reported as PasswordError.
                            tmpState = WifiConnectionState.PasswordError;
                            break;
                        case CAPTIVE_PORTAL_CHECK:
                            // CAPTIVE_PORTAL_CHECK is reported as NotSupport.
                            tmpState = WifiConnectionState.NotSupport;
                            break;
                        default:
                            // Other detailed states return without notifying and without changing
                            // mWifiConState.
                            return;
                    }
                    // IDLE never reaches listeners; it only means no report is due.
                    if (tmpState != mWifiConState && tmpState != WifiConnectionState.IDLE) {
                        mWifiConState = tmpState;
                        String ssid = networkInfo.getExtraInfo();
                        // When the broadcast carries no usable SSID, the live connection's SSID is
                        // used, or null if there is none.
                        if ("<unknown ssid>".equals(ssid)) {
                            WifiInfo info = _getConnectedWifi();
                            ssid = (info == null ? null : info.getSSID());
                        }
                        if (ssid != null) {
                            // Only a fully quoted SSID is stripped; unquoted names pass through
                            // unchanged.
                            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                                ssid = ssid.substring(1, ssid.length() - 1);
                            }
                        }
                        L.d(TAG, "Wifi connect state changed! SSID=" + ssid + ", CurrSSID=" + mCurrOptSSID + ", state=" + mWifiConState);
                        notifyConnectMsg(mWifiConState, ssid);
                    }
                    break;
            }
        }
    };
    /**
     * Filled in by initReflect; each stays null if the lookup fails, and the callers check the
     * methods for null before invoking.
     */
    private Object mForgetProxy;
    private Method mMtdForget;
    private Object mConnectProxy;
    private Method mMtdConnect;
    private Method mMtdConnectNid;
    private Method mMtdDisconnect;

    /**
     * Unity gets the text ordinal;ssid, for example 3;Home for Connected on a network named Home,
     * while both Java listeners get ordinal and SSID separately; a null SSID reaches Unity as the
     * text null.
     */
    private void notifyConnectMsg(WifiConnectionState state, String ssid) {
        if (mOnConnectingListener != null) {
            mOnConnectingListener.sendMsgToUnity(state.ordinal() + ";" + ssid);
        }
        if (mWifiListener != null) {
            mWifiListener.onConnecting(state.ordinal(), ssid);
        }
        if (mWifiListener2 != null) {
            mWifiListener2.onConnecting(state.ordinal(), ssid);
        }
    }

    /**
     * Holds WifiUtils through a SoftReference, so the loop stops once the referent is cleared;
     * while it lives, at most one update message is pending.
     */
    private static class WifiHandler extends Handler {

        /**
         * Polling period in milliseconds.
         */
        public static final int UPDATE_TIME = 1000;
        private static final int MSG_UPDATE_RSSI = 0;
        private SoftReference<WifiUtils> mSoftWifi;

        public WifiHandler(WifiUtils wifi) {
            mSoftWifi = new SoftReference<>(wifi);
        }

        @Override
        public void handleMessage(Message msg) {
            WifiUtils wifi = mSoftWifi.get();
            if (wifi != null) {
                // arg1 carries a level already known to the sender; -1 asks the handler to read
                // the live level instead.
                int rssiLevel = msg.arg1;
                if (rssiLevel < 0) {
                    rssiLevel = wifi.getWifiRssiLevel();
                }
                // Listeners hear only changes; -1 for no connection is never sent and leaves
                // mLastRssiLevel unchanged, so reconnecting at the same level is not reported
                // again.
                if (rssiLevel >= 0 && wifi.mLastRssiLevel != rssiLevel) {
                    if (wifi.mWifiListener != null) {
                        wifi.mWifiListener.onRssiLevelChanegd(rssiLevel);
                    }
                    if (wifi.mWifiListener2 != null) {
                        wifi.mWifiListener2.onRssiLevelChanegd(rssiLevel);
                    }
                    if (wifi.mOnRssiLevelChangedListener != null) {
                        wifi.mOnRssiLevelChangedListener.sendMsgToUnity(String.valueOf(rssiLevel));
                    }
                    wifi.mLastRssiLevel = rssiLevel;
                }
                // Loop update RSSI
                updateRssiLevel(UPDATE_TIME);
            }
        }

        public void updateRssiLevel(int delay) {
            updateRssiLevel(-1, delay);
        }

        public void updateRssiLevel(int rssiLevel, int delay) {
            // Removing first keeps a single pending message, so requests from the receiver and
            // from the loop don't pile up.
            removeMessages(MSG_UPDATE_RSSI);
            Message message = obtainMessage();
            message.what = MSG_UPDATE_RSSI;
            message.arg1 = rssiLevel;
            sendMessageDelayed(message, delay);
        }

        public void clearMSG() {
            removeMessages(MSG_UPDATE_RSSI);
        }
    }

    /**
     * Looks up hidden WifiManager methods and builds ActionListener proxies once; a missing class
     * or method stops at that point, leaving later fields null, so a missing forget leaves
     * mMtdForget and both proxies null.
     */
    private void initReflect() {
        try {
            Class<?> actionListener = mApp.getClassLoader().loadClass("android.net.wifi.WifiManager$ActionListener");
            mMtdConnect = WifiManager.class.getMethod("connect", WifiConfiguration.class, actionListener);
            mMtdConnectNid = WifiManager.class.getMethod("connect", int.class, actionListener);
            mMtdDisconnect = WifiManager.class.getMethod("disconnect");
            mMtdForget = WifiManager.class.getMethod("forget", int.class, actionListener);

            InvocationHandler forgetHandler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Any listener method other than onSuccess counts as failure, and the handler
                    // returns null.
                    if (method.getName().equals("onSuccess")) {
                        notifyConnectMsg(WifiConnectionState.Forget, mCurrOptSSID);
                    } else {
                        notifyConnectMsg(WifiConnectionState.ForgetFail, mCurrOptSSID);
                    }
                    return null;
                }
            };
            InvocationHandler connectHandler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Success only means the request was accepted, hence StartConnect; the actual
                    // link state arrives through the receiver.
                    if (method.getName().equals("onSuccess")) {
                        notifyConnectMsg(WifiConnectionState.StartConnect, mCurrOptSSID);
                    } else {
                        notifyConnectMsg(WifiConnectionState.ConnectFail, mCurrOptSSID);
                    }
                    return null;
                }
            };
            // Proxies use the application's class loader, the one that loaded the listener
            // interface above.
            mForgetProxy = Proxy.newProxyInstance(mApp.getClassLoader(), new Class[]{actionListener}, forgetHandler);
            mConnectProxy = Proxy.newProxyInstance(mApp.getClassLoader(), new Class[]{actionListener}, connectHandler);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
}
