/*
 * Checks AppUtils scanning, paging, recent apps, icons, activity starts and memory cleaning on a
 * Robolectric device. setUp initializes AndroidInterface, collects each app count the listener
 * gets into mCounts and starts Unity capture; scan starts scanApps and runs the main looper until
 * a count arrives. Apps come from Host.installApp and usage data from used, both set before the
 * scan that reads them.
 */
package com.welritor.vr.androidmanager.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welritor.vr.androidmanager.AndroidInterface;
import com.welritor.vr.androidmanager.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<Integer> mCounts = new ArrayList<>();
    private AppUtils mAppUtils;

    @Before
    public void setUp() {
        AndroidInterface.getInstance().init(mApp);
        mAppUtils = AndroidInterface.getInstance().getAppUtils();
        // Each finished scan delivers its app count here, so mCounts growing marks the scan as
        // done.
        mAppUtils.setListener(mCounts::add);
        mAppUtils.setAppCountListener("Launcher", "OnAppCount");
        Host.listenToUnity();
    }

    @After
    public void tearDown() {
        AndroidInterface.getInstance().release();
    }

    private void scan() throws Exception {
        mAppUtils.scanApps();
        // Waits on the count rather than a fixed delay; idleUntil stops after 500 rounds of 10 ms
        // even if none arrives.
        Host.idleUntil(() -> !mCounts.isEmpty());
    }

    private void used(String pkg, int launchCount, long lastTimeUsed) throws Exception {
        UsageStats us = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(lastTimeUsed - 1000).setLastTimeStamp(lastTimeUsed)
                .setLastTimeUsed(lastTimeUsed).build();
        // getField finds only public fields, so this relies on mLaunchCount being public on the
        // platform's UsageStats.
        UsageStats.class.getField("mLaunchCount").setInt(us, launchCount);
        UsageStatsManager usm = (UsageStatsManager) mApp.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST, us);
    }

    @Test
    public void scanListsWhiteListedSystemAppFirstThenUserAppsAndSendsCount() throws Exception {
        // 3,500,000 + 1,048,576 = 4,548,576 bytes; the app reports 4 megabytes.
        Host.installApp("com.example.game", 3, false, 3_500_000L + (1 << 20));
        Host.installApp("org.chromium.chrome", 1, true, 5L << 20);
        // A system app not on the white list, left out of the scan, so the count is 2.
        Host.installApp("com.android.settings", 1, true, 1L << 20);

        scan();

        // Exactly one count arrives for the scan.
        assertEquals(Arrays.asList(2), mCounts);
        assertTrue(Host.unity().contains("Launcher.OnAppCount: 2"));
        JsonArray apps = JsonParser.parseString(mAppUtils.getAppInfos(0, 10)).getAsJsonArray();
        // The white-listed system app comes first even though it was installed after the game.
        JsonObject chrome = apps.get(0).getAsJsonObject();
        JsonObject game = apps.get(1).getAsJsonObject();
        assertEquals("org.chromium.chrome", chrome.get("packageName").getAsString());
        assertEquals(JAppInfo.AppType.System.ordinal(), chrome.get("appType").getAsInt());
        // 5L << 20 bytes is exactly 5 megabytes.
        assertEquals(5, chrome.get("storageSize").getAsInt());
        assertEquals("com.example.game", game.get("packageName").getAsString());
        assertEquals("com.example.game.Main", game.get("className").getAsString());
        assertEquals("v3", game.get("version").getAsString());
        assertEquals(JAppInfo.AppType.Normal.ordinal(), game.get("appType").getAsInt());
        // 4.5 MB is kept as whole megabytes
        assertEquals(4, game.get("storageSize").getAsInt());
    }

    @Test
    public void pagingClampsAtTheEndAndGivesNullPastIt() throws Exception {
        Host.installApp("com.example.a", 1, false, 0);
        Host.installApp("com.example.b", 1, false, 0);
        scan();

        // From index 1 with count 5 only one app remains, so the page is cut to it; JAppInfo
        // equality by package name lets a bare entry match.
        assertEquals(Arrays.asList(new JAppInfo("com.example.b")), mAppUtils.getAppInfos2(1, 5));
        // A start equal to or past the list size gives null.
        assertNull(mAppUtils.getAppInfos2(2, 1));
        assertNull(mAppUtils.getAppInfos(3, 1));
    }

    @Test
    public void recentAppsAreLaunchedOnesNewestFirstAtMostTop() throws Exception {
        long now = System.currentTimeMillis();
        Host.installApp("com.example.old", 1, false, 0);
        Host.installApp("com.example.new", 1, false, 0);
        Host.installApp("com.example.never", 1, false, 0);
        // old has two launches a minute ago, new one launch a second ago, never no launches though
        // last used now.
        used("com.example.old", 2, now - 60_000);
        used("com.example.new", 1, now - 1_000);
        used("com.example.never", 0, now);
        scan();

        // never is left out for its zero launch count, and the rest are ordered by last use,
        // newest first.
        assertEquals(Arrays.asList(new JAppInfo("com.example.new"), new JAppInfo("com.example.old")),
                mAppUtils.getRecentApp2(5));
        // A top of 1 keeps only the newest.
        assertEquals(Arrays.asList(new JAppInfo("com.example.new")), mAppUtils.getRecentApp2(1));
        JsonObject newest = JsonParser.parseString(mAppUtils.getRecentApp(1)).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(1, newest.get("launchCount").getAsInt());
        // The JSON keeps the usage numbers: launch count 1 and the exact time set by used.
        assertEquals(now - 1_000, newest.get("lastTimeUsed").getAsLong());
    }

    @Test
    public void iconIsPngOfTheLauncherActivity() {
        Host.installApp("com.example.game", 1, false, 0);

        byte[] icon = mAppUtils.getIcon("com.example.game", "com.example.game.Main");

        // The first four bytes are the PNG file signature, showing the icon is PNG data.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(icon, 4));
        // An activity class the package doesn't have gives null instead of an icon.
        assertNull(mAppUtils.getIcon("com.example.game", "com.example.game.Other"));
    }

    @Test
    public void startAppAndBrowserStartTheirActivitiesInNewTasks() {
        mAppUtils.startApp("com.example.game", "com.example.game.Main");
        Intent plain = shadowOf(mApp).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.game", "com.example.game.Main"), plain.getComponent());
        assertTrue((plain.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        mAppUtils.startApp("com.example.player", "com.example.player.Play", "video/mp4", "Film", "file:///sdcard/a.mp4", "hd");
        Intent typed = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.example.player.Play", typed.getComponent().getClassName());
        assertEquals("video/mp4", typed.getType());
        assertEquals("file:///sdcard/a.mp4", typed.getDataString());
        // The path is sent both as the intent data and as the path extra.
        assertEquals("file:///sdcard/a.mp4", typed.getStringExtra("path"));
        assertEquals("Film", typed.getStringExtra("title"));
        assertEquals("hd", typed.getStringExtra("info"));

        mAppUtils.startApp("com.example.player", "com.example.player.Play", "video/mp4", null, null, null);
        Intent typeOnly = shadowOf(mApp).getNextStartedActivity();
        // With path null no path extra is added, yet the type is still set.
        assertEquals("video/mp4", typeOnly.getType());
        assertFalse(typeOnly.hasExtra("path"));

        mAppUtils.startApp("com.example.player", "com.example.player.Play", null, "Film", null, null);
        mAppUtils.startApp(null, "com.example.player.Play", "video/mp4", null, null, null);
        // Neither a null type nor a null package starts anything, so no activity is queued after
        // these two calls.
        assertNull(shadowOf(mApp).getNextStartedActivity());

        mAppUtils.openBrowser("https://example.com/");
        Intent browser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser intent is aimed at the white-listed Chrome package.
        assertEquals("org.chromium.chrome", browser.getPackage());
        assertEquals("https://example.com/", browser.getDataString());
    }

    @Test
    public void cleanMemoryKillsOtherProcessesAndSparesThisApp() throws Exception {
        ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        other.processName = "com.example.game";
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo();
        self.processName = mApp.getPackageName();
        // Two running processes: another app's and this application's own.
        shadowOf(am).setProcesses(Arrays.asList(other, self));

        mAppUtils.cleanMemory();
        // Waits until some process is killed, then sleeps 200 ms so a later kill of this app would
        // have time to show.
        Host.idleUntil(() -> shadowOf(am).getBackgroundPackage() != null);
        Thread.sleep(200);

        // the last process killed: this app's own would come after the other one
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
    }
}
