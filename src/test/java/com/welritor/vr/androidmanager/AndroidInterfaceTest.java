/*
 * Checks that AndroidInterface.init builds every utility, sends the controller-start broadcast and
 * registers receivers for package, media and volume intents, and that release unregisters them.
 */
package com.welritor.vr.androidmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AndroidInterfaceTest {

    /**
     * tearDown releases it after each test so the receivers registered by init do not stay behind.
     */
    private final AndroidInterface mInterface = AndroidInterface.getInstance();

    @After
    public void tearDown() {
        mInterface.release();
    }

    @Test
    public void initBuildsUtilitiesStartsControllerAndRegistersReceivers() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // init is given null below, with a real activity set on UnityPlayer.currentActivity first.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
        mInterface.init(null);

        assertNotNull(mInterface.getApkUtils());
        assertNotNull(mInterface.getAppUtils());
        assertNotNull(mInterface.getBatteryUtils());
        assertNotNull(mInterface.getWifiUtils());
        assertNotNull(mInterface.getBrightnessUtils());
        assertNotNull(mInterface.getVolumeUtils());
        assertNotNull(mInterface.getTimeUtils());
        assertNotNull(mInterface.getFotaUtils());
        assertNotNull(mInterface.getWFDUtils());
        assertNotNull(mInterface.getDeviceUtils());
        assertNotNull(mInterface.getStorageUtils());
        // The controller-start intent is the first broadcast the application records after init.
        assertEquals("com.welritor.start_controller_service", shadowApp.getBroadcastIntents().get(0).getAction());
        // One intent per receiver kind; the package and media intents carry package: and file:
        // URIs as the system's own broadcasts do.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:a.b"));
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard"));
        Intent volume = new Intent("android.media.VOLUME_CHANGED_ACTION");
        assertTrue(shadowApp.hasReceiverForIntent(added));
        assertTrue(shadowApp.hasReceiverForIntent(mounted));
        assertTrue(shadowApp.hasReceiverForIntent(volume));

        // After release none of the three intents has a receiver left.
        mInterface.release();
        assertFalse(shadowApp.hasReceiverForIntent(added));
        assertFalse(shadowApp.hasReceiverForIntent(mounted));
        assertFalse(shadowApp.hasReceiverForIntent(volume));
        // Initialized again, with the application this time, before tearDown releases once more.
        mInterface.init(app);
    }
}
