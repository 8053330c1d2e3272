/*
 * Drives the battery, device, volume and storage utilities built by AndroidInterface.init on a
 * Robolectric application. setUp initializes the interface and starts capturing Unity messages, so
 * each test reads Host.unity for what reached Unity, and tearDown releases the interface.
 * Broadcasts go through Host.broadcast, which also runs the main looper so the receivers handle
 * them before the assertions.
 */
package com.welritor.vr.androidmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilitiesTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AndroidInterface mInterface = AndroidInterface.getInstance();

    @Before
    public void setUp() {
        mInterface.init(mApp);
        // Capturing starts after init, so only messages from the test body are collected.
        Host.listenToUnity();
    }

    @After
    public void tearDown() {
        mInterface.release();
    }

    @Test
    public void batteryReadsLevelScaleAndPlugFromTheStickyBroadcast() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 45);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 50);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        // Sticky, so the intent can still be read after it was sent; the reads below come later.
        mApp.sendStickyBroadcast(battery);

        BatteryUtils batteryUtils = mInterface.getBatteryUtils();
        // The level comes back raw, 45, not scaled to a percentage: 45 of 50 would be 90.
        assertEquals(45, batteryUtils.getCurrentBattery());
        assertEquals(50, batteryUtils.getMaxBattery());
        assertEquals(BatteryManager.BATTERY_PLUGGED_AC, batteryUtils.getBatteryStatus());
    }

    @Test
    public void deviceSwitchesKeepInSystemPropertiesAndAddressesRead() throws Exception {
        DeviceUtils deviceUtils = mInterface.getDeviceUtils();
        deviceUtils.openEyeProtectionMode(true);
        deviceUtils.openAutoBootCharging(false);
        assertTrue(deviceUtils.isOpenEyeProtectionMode());
        assertFalse(deviceUtils.isOpenAutoBootCharging());
        // Turning eye protection on writes "1" to persist.low.blue, read here with "0" as default.
        assertEquals("1", SystemPropertyUtils.get("persist.low.blue", "0"));
        deviceUtils.openEyeProtectionMode(false);
        deviceUtils.openAutoBootCharging(true);
        assertFalse(deviceUtils.isOpenEyeProtectionMode());
        assertTrue(deviceUtils.isOpenAutoBootCharging());

        // With ro.build.version.hw unset the hardware version is "UNKNOWN"; setting it changes the
        // next read.
        assertEquals("UNKNOWN", deviceUtils.getHardwareVersion());
        SystemPropertyUtils.set("ro.build.version.hw", "HW-2");
        assertEquals("HW-2", deviceUtils.getHardwareVersion());

        WifiInfo info = ShadowWifiInfo.newInstance();
        // 200 needs a byte cast because it exceeds 127; it is stored as -56 but still prints as
        // 200 in the dotted address.
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{10, 1, (byte) 200, 4}));
        shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("10.1.200.4", deviceUtils.getWifiIpAddresses());
    }

    @Test
    public void volumeHeadsetAndBluetoothChangesSendTheMusicVolume() {
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // The ring volume differs so that a message of 7 shows the music stream was read.
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        mInterface.getVolumeUtils().setVolumeChangedListener("Volume", "OnVolume");

        Host.broadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        Host.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Host.broadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        // The intents carry no state extra; only the adapter's headset profile state differs
        // between the two sends.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTING);
        Host.broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        Host.broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));

        String line = "UnitySendMessage Volume.OnVolume: 7" + System.lineSeparator();
        // Five broadcasts give three identical lines, so two of them send nothing, and every one
        // that does carries 7.
        assertEquals(line + line + line, Host.unity());
    }

    @Test
    public void sdcardMountAndEjectReachUnity() {
        mInterface.getStorageUtils().setSdcardListener("Storage", "OnSdcard");

        // Mount sends "true" and eject "false", in broadcast order.
        Host.broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard1")));
        Host.broadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/sdcard1")));

        assertEquals("UnitySendMessage Storage.OnSdcard: true" + System.lineSeparator()
                + "UnitySendMessage Storage.OnSdcard: false" + System.lineSeparator(), Host.unity());
    }
}
