/*
 * Robolectric tests that drive WifiUtils, taken from the AndroidInterface singleton, with fake
 * Wi-Fi state from the shadow WifiManager and with network broadcasts sent through Host. Each test
 * checks two outputs: the lines that the WifiListener2 callbacks append to mEvents, in order, and
 * the messages that Host.unity() has recorded for Unity in the form "object.method: message".
 * setUp must init AndroidInterface before it fetches WifiUtils, then set the listeners and resume;
 * tearDown pauses and then releases. The helpers state, connectedTo and saved build a
 * network-state broadcast, the current connection and a saved network. Work posted to the main
 * looper runs only when a test idles it.
 */
package com.welritor.vr.androidmanager.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.welritor.vr.androidmanager.AndroidInterface;
import com.welritor.vr.androidmanager.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Installs WifiOffManager as the WifiManager shadow for every test here, so turning Wi-Fi off also
 * hides the saved networks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiUtilsTest.WifiOffManager.class)
public class WifiUtilsTest {

    /** A Wi-Fi service that, as older Android does, gives no saved networks while Wi-Fi is off. */
    @Implements(WifiManager.class)
    public static class WifiOffManager extends ShadowWifiManager {
        @Implementation
        protected List<WifiConfiguration> getConfiguredNetworks() {
            // Returning null rather than an empty list means WifiUtils must cope with a null list;
            // the last step of the scan test depends on this.
            return isWifiEnabled() ? super.getConfiguredNetworks() : null;
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final WifiManager mWifiManager = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
    /**
     * Tests compare the whole list, so both the order and the number of callbacks matter.
     */
    private final List<String> mEvents = new ArrayList<>();
    private WifiUtils mWifiUtils;

    @Before
    public void setUp() {
        AndroidInterface.getInstance().init(mApp);
        mWifiUtils = AndroidInterface.getInstance().getWifiUtils();
        mWifiUtils.setListener2(new WifiUtils.WifiListener2() {
            public void onSearchResult(ArrayList<WifiInfo> result) {
                for (WifiInfo wifi : result) {
                    // Gives one line per network in the form "SSID networkID rssiLevel
                    // needPassword", for example "Office -1 1 true".
                    mEvents.add(wifi.getSSID() + " " + wifi.getNetworkID() + " " + wifi.getRssiLevel() + " " + wifi.isNeedPassword());
                }
            }

            public void onOpened(boolean opened) {
                mEvents.add("opened " + opened);
            }

            public void onConnecting(int state, String ssid) {
                // The state code and the SSID are joined by ";", for example "2;Home".
                mEvents.add(state + ";" + ssid);
            }

            public void onRssiLevelChanegd(int level) {
                mEvents.add("level " + level);
            }
        });
        // Connect states are also sent to Unity, so Host.unity() later holds lines such as
        // "Wifi.OnConnecting: 7;Home".
        mWifiUtils.setOnConnectingListener("Wifi", "OnConnecting");
        mWifiUtils.resume();
        Host.listenToUnity();
    }

    @After
    public void tearDown() {
        // Undoes setUp in reverse order: pause comes first, then the singleton is released.
        mWifiUtils.pause();
        AndroidInterface.getInstance().release();
    }

    private void state(NetworkInfo.DetailedState state) {
        // Arguments are the detailed state, type 1 (Wi-Fi), subtype 0, available and not
        // connected; the extra info holds the SSID in quotes.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, 1, 0, true, false);
        shadowOf(info).setExtraInfo("\"Home\"");
        Host.broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    private void connectedTo(int netId, int rssi) {
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(netId);
        shadowOf(info).setSSID("Home");
        shadowOf(info).setRssi(rssi);
        // Sets what the shadow service reports as the current connection, which WifiUtils reads
        // when it polls.
        shadowOf(mWifiManager).setConnectionInfo(info);
    }

    private WifiConfiguration saved(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // Saved networks keep their SSID in quotes, and the id that addNetwork assigns is written
        // back so that tests can compare it with reported ids.
        config.SSID = "\"" + ssid + "\"";
        config.status = WifiConfiguration.Status.DISABLED;
        config.networkId = mWifiManager.addNetwork(config);
        return config;
    }

    /**
     * A direct close or open changes isOpenWifi at once, and each WIFI_STATE_CHANGED broadcast
     * produces one onOpened event.
     */
    @Test
    public void switchOpensClosesAndReportsTheState() {
        mWifiUtils.setOnOpenedListener("Wifi", "OnOpened");
        mWifiUtils.closeWifi();
        assertFalse(mWifiUtils.isOpenWifi());
        mWifiUtils.openWifi();
        assertTrue(mWifiUtils.isOpenWifi());

        Host.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        Host.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));

        assertEquals(Arrays.asList("opened true", "opened false"), mEvents);
        assertTrue(Host.unity().contains("Wifi.OnOpened: true"));
    }

    @Test
    public void scanPutsSavedFirstThen5GHzKeepsSavedOnceAndMarksOpenNetworks() {
        // Expected order: the saved Home comes first, then Office at 5200 MHz, then Cafe at 2412
        // MHz. Home's two access points are listed once, with its saved id. Office gets -1 because
        // it is not saved. Only Cafe, which has "[ESS]" alone, needs no password.
        int home = saved("Home").networkId;
        shadowOf(mWifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:01", "[ESS]", -40, 2412),
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -70, 5180),
                ShadowScanResult.newInstance("Office", "00:00:00:00:00:03", "[WEP][ESS]", -80, 5200),
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:04", "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
        mWifiUtils.setOnScanResultListener("Wifi", "OnScan");

        assertTrue(mWifiUtils.searchWifi());
        // Runs the posted scan result so that the callbacks fire before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("Home " + home + " 2 true", "Office -1 1 true", "Cafe -1 3 false"), mEvents);
        assertTrue(Host.unity().contains("Wifi.OnScan: [{\"SSID\":\"Home\""));

        mWifiUtils.closeWifi();
        // With Wi-Fi off, WifiOffManager returns null, so no entry is treated as saved and all
        // four access points are reported: 3 earlier events + 4 = 7.
        Host.broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // nothing is saved now, so both Home access points are listed
        assertEquals(7, mEvents.size());
    }

    @Test
    public void connectMakesTheConfigurationFromCapabilities() {
        // The returned network id is used to look up the configuration that WifiUtils stored.
        int wpa = mWifiUtils.connectWifi("Home", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", "secret");
        shadowOf(Looper.getMainLooper()).idle();
        WifiConfiguration config = shadowOf(mWifiManager).getWifiConfiguration(wpa);
        assertEquals("\"secret\"", config.preSharedKey);
        assertEquals("00:00:00:00:00:02", config.BSSID);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(config.allowedProtocols.get(WifiConfiguration.Protocol.RSN));
        assertTrue(config.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.CCMP));

        WifiConfiguration wep = shadowOf(mWifiManager).getWifiConfiguration(
                mWifiUtils.connectWifi("Lab", "00:00:00:00:00:05", "[WEP][ESS]", "12345"));
        assertEquals("\"12345\"", wep.wepKeys[0]);
        assertTrue(wep.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED));
        assertTrue(wep.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104));

        WifiConfiguration open = shadowOf(mWifiManager).getWifiConfiguration(
                mWifiUtils.connectWifi("Cafe", "00:00:00:00:00:01", "[ESS]", ""));
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals("\"Cafe\"", open.SSID);
        shadowOf(Looper.getMainLooper()).idle();

        // StartConnect from the connect listener
        assertEquals(Arrays.asList("7;Home", "7;Lab", "7;Cafe"), mEvents);
        // Each connectWifi call reports state 7 to both the listener and Unity.
        assertTrue(Host.unity().contains("Wifi.OnConnecting: 7;Home"));
        mWifiUtils.closeWifi();
        // Connecting by id while Wi-Fi is off must not throw; nothing is asserted about it.
        mWifiUtils.connectWifi(wpa);
    }

    @Test
    public void networkStatesGiveConnectedPasswordErrorDisconnectedAndNotSupportOnce() {
        // Trace: CONNECTING gives 2 and CONNECTED gives 3. A repeated CONNECTED adds nothing.
        // CONNECTING gives 2, AUTHENTICATING adds nothing, and DISCONNECTED right after it gives
        // 4. CONNECTING gives 2 again. After disconnectWifi, DISCONNECTED gives 1. The first
        // CAPTIVE_PORTAL_CHECK gives 5 and the second adds nothing.
        int home = saved("Home").networkId;
        state(NetworkInfo.DetailedState.CONNECTING);
        state(NetworkInfo.DetailedState.CONNECTED);
        state(NetworkInfo.DetailedState.CONNECTED);
        state(NetworkInfo.DetailedState.CONNECTING);
        state(NetworkInfo.DetailedState.AUTHENTICATING);
        state(NetworkInfo.DetailedState.DISCONNECTED);
        state(NetworkInfo.DetailedState.CONNECTING);
        mWifiUtils.disconnectWifi(home);
        state(NetworkInfo.DetailedState.DISCONNECTED);
        state(NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK);
        state(NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK);

        assertEquals(Arrays.asList("2;Home", "3;Home", "2;Home", "4;Home", "2;Home", "1;Home", "5;Home"), mEvents);
    }

    @Test
    public void connectedNetworkAndItsRssiLevelArePolled() {
        // With no connection, getConnectedWifi returns null and the id and level getters return
        // -1.
        assertNull(mWifiUtils.getConnectedWifi());
        assertEquals(-1, mWifiUtils.getCurrentNetworkID());
        assertEquals(-1, mWifiUtils.getWifiRssiLevel());

        connectedTo(3, -70);
        assertEquals(3, mWifiUtils.getCurrentNetworkID());
        assertEquals("\"Home\"", mWifiUtils.getConnectedWifi2().getSSID());
        assertTrue(mWifiUtils.getConnectedWifi().contains("\"networkID\":3"));
        // At RSSI -70 the default scale gives level 2, and a maximum of 10 gives level 6.
        assertEquals(2, mWifiUtils.getWifiRssiLevel());
        mWifiUtils.setMaxRssiLevel(10);
        assertEquals(6, mWifiUtils.getWifiRssiLevel());

        mWifiUtils.setRssiLevelChangedListener("Wifi", "OnRssi");
        state(NetworkInfo.DetailedState.CONNECTING);
        state(NetworkInfo.DetailedState.CONNECTED);
        // Once CONNECTED, the level is polled from the main looper: the first 2 seconds give
        // "level 6", and after RSSI rises to -50 the next 2 seconds give "level 9".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        connectedTo(3, -50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(Arrays.asList("2;Home", "3;Home", "level 6", "level 9"), mEvents);
        assertTrue(Host.unity().contains("Wifi.OnRssi: 9"));
    }
}
