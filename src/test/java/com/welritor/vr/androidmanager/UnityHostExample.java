/*
 * Plays Unity's part against the library end to end: it sets up a device with a battery, two
 * installed apps and two Wi-Fi networks, initializes AndroidInterface, then reads app, battery and
 * device data and prints them. The Wi-Fi part runs in this order: set listeners, resume, open,
 * deliver the enabled broadcast, search, pause, and finally release.
 */
package com.welritor.vr.androidmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.welritor.vr.androidmanager.app.AppUtils;
import com.welritor.vr.androidmanager.wifi.WifiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

/**
 * The start: does Unity's part around the library on a Robolectric device. Run it with
 * mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before init(null) below, which gets no context of its own.
        UnityPlayer.currentActivity = activity;

        // What the device holds: a battery, two apps, two networks in range.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 45);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 50);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        // Sent before init so the battery reads later find a value.
        activity.sendStickyBroadcast(battery);
        // Chrome is a system package but on the white list, so it is listed; 5L << 20 is 5,242,880
        // bytes, 5 megabytes.
        Host.installApp("org.chromium.chrome", 1, true, 5L << 20);
        Host.installApp("com.example.game", 3, false, 12L << 20);
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -60, 5180),
                ShadowScanResult.newInstance("Cafe", "66:77:88:99:aa:bb", "[ESS]", -75, 2412)));

        AndroidInterface androidInterface = AndroidInterface.getInstance();
        androidInterface.init(null);

        final AppUtils appUtils = androidInterface.getAppUtils();
        appUtils.setAppCountListener("Launcher", "OnAppCount");
        appUtils.scanApps();
        // The scan result is awaited by running the main looper until both apps are counted.
        Host.idleUntil(() -> appUtils.getAppCount() == 2);
        // First page of up to ten entries, as JSON.
        System.out.println("apps: " + appUtils.getAppInfos(0, 10));

        BatteryUtils batteryUtils = androidInterface.getBatteryUtils();
        System.out.println("battery: " + batteryUtils.getCurrentBattery() + "/" + batteryUtils.getMaxBattery()
                + ", plugged " + batteryUtils.getBatteryStatus());
        DeviceUtils deviceUtils = androidInterface.getDeviceUtils();
        System.out.println("device: serial " + deviceUtils.getSerialNumber() + ", software " + deviceUtils.getSoftwareVersion()
                + ", hardware " + deviceUtils.getHardwareVersion() + ", ip " + deviceUtils.getWifiIpAddresses());

        WifiUtils wifiUtils = androidInterface.getWifiUtils();
        wifiUtils.setOnOpenedListener("Wifi", "OnOpened");
        wifiUtils.setOnScanResultListener("Wifi", "OnScanResult");
        wifiUtils.resume();
        wifiUtils.openWifi();
        // The device tells that Wi-Fi is on.
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // Runs the looper so the Wi-Fi state broadcast is handled before the search.
        shadowOf(Looper.getMainLooper()).idle();
        wifiUtils.searchWifi();
        // Runs the looper again so any work the search posted is done before pause.
        shadowOf(Looper.getMainLooper()).idle();
        // Paused before release, the reverse of resume above.
        wifiUtils.pause();

        androidInterface.release();
    }
}
