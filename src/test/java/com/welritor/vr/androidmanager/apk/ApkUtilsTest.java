/*
 * Checks how ApkUtils reports installs, updates and removals to a Java listener and to Unity.
 * setUp initializes AndroidInterface, records each event as its code followed by the package name
 * or the app's JSON, and starts Unity capture; install and delete results come in through
 * packageInstalled and packageDeleted, package broadcasts are sent by the test, and await runs the
 * looper until enough events arrive.
 */
package com.welritor.vr.androidmanager.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.welritor.vr.androidmanager.AndroidInterface;
import com.welritor.vr.androidmanager.Host;
import com.welritor.vr.androidmanager.Utils;
import com.welritor.vr.androidmanager.app.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApkUtilsTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AndroidInterface mInterface = AndroidInterface.getInstance();
    /**
     * Synchronized because events may be added off the test thread while await reads the size.
     */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    private ApkUtils mApkUtils;

    @Before
    public void setUp() {
        mInterface.init(mApp);
        mApkUtils = mInterface.getApkUtils();
        // "event packageName" for a failure, "event {json}" for a success
        mApkUtils.setListener((event, packageName, info) ->
                mEvents.add(event + " " + (info == null ? packageName : Utils.objectToJson(info))));
        mApkUtils.setPackageListener("Launcher", "OnPackage");
        Host.listenToUnity();
    }

    @After
    public void tearDown() {
        mInterface.release();
    }

    private void await(int count) throws Exception {
        Host.idleUntil(() -> mEvents.size() >= count);
        // Checked with equals after waiting, so one event too many fails too; the message lists
        // the events.
        assertEquals(mEvents.toString(), count, mEvents.size());
    }

    private void broadcast(String action, String pkg) {
        mApp.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
    }

    @Test
    public void installRefusesMissingUnparsableAndOlderApks() throws Exception {
        // A path with no file, an empty file that cannot be parsed, and an archive older than the
        // installed app are refused in that order with codes 3, 1 and 2; no await precedes the
        // check, so each refusal is reported before installApk returns.
        mApkUtils.installApk("/no/such.apk");
        File junk = mFolder.newFile("junk.apk");
        mApkUtils.installApk(junk.getPath());
        Host.installApp("com.example.game", 5, false, 0);
        File older = mFolder.newFile("older.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.example.game";
        archive.versionCode = 4;
        // The archive says version 4 while version 5 is installed, so it is an older build.
        shadowOf(mApp.getPackageManager()).setPackageArchiveInfo(older.getPath(), archive);
        mApkUtils.installApk(older.getPath());

        assertEquals(Arrays.asList("3 /no/such.apk", "1 " + junk.getPath(), "2 " + older.getPath()), mEvents);
        assertTrue(Host.unity().contains("Launcher.OnPackage: {\"eventId\":3,\"message\":\"/no/such.apk\"}"));
    }

    @Test
    public void installResultAddsTheAppAndSkipsItsOwnBroadcast() throws Exception {
        Host.installApp("com.example.game", 2, false, 0);
        Host.installApp("com.example.other", 1, false, 0);

        // A reported install is followed by its own ADDED broadcast; await(2) gets only two events
        // from these three inputs, so the broadcast for an app just reported adds none.
        mInterface.packageInstalled("com.example.game", 1);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        await(2);
        // an update: its removal and add broadcasts are marked as replacing
        Host.installApp("com.example.game", 3, false, 0);
        // The second report, after version 3 is installed, gives the third event with "v3"; the
        // replacing REMOVED and ADDED broadcasts add none, and the fourth event is code 10 for the
        // plain removal of com.example.other.
        mInterface.packageInstalled("com.example.game", 1);
        for (String action : new String[]{Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED}) {
            mApp.sendBroadcast(new Intent(action, Uri.parse("package:com.example.game")).putExtra(Intent.EXTRA_REPLACING, true));
        }
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.other");
        await(4);
        assertEquals(1, mInterface.getAppUtils().getAppCount());

        assertTrue(mEvents.get(0), mEvents.get(0).startsWith("0 {\"packageName\":\"com.example.game\",\"className\":\"com.example.game.Main\""));
        assertTrue(mEvents.get(1), mEvents.get(1).startsWith("0 {\"packageName\":\"com.example.other\""));
        assertTrue(mEvents.get(2), mEvents.get(2).contains("\"version\":\"v3\""));
        assertTrue(mEvents.get(3), mEvents.get(3).startsWith("10 {\"packageName\":\"com.example.other\""));
        assertTrue(Host.unity().contains("Launcher.OnPackage: {\"eventId\":0,\"appInfo\":{\"packageName\":\"com.example.game\""));
    }

    @Test
    public void installFailuresAndAppsWithoutLauncherAreReported() throws Exception {
        PackageInfo service = new PackageInfo();
        service.packageName = "com.example.service";
        shadowOf(mApp.getPackageManager()).installPackage(service);

        mInterface.packageInstalled("com.example.game", -3);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.service");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.gone");
        await(3);

        // In call order: the failed result -3 gives code 1, the package without launcher 4, and
        // the added package the package manager doesn't have 1.
        assertEquals(Arrays.asList("1 com.example.game", "4 com.example.service", "1 com.example.gone"), mEvents);
    }

    @Test
    public void uninstallDeletesThroughThePackageManagerAndSkipsItsOwnBroadcast() throws Exception {
        Host.installApp("com.example.game", 1, false, 0);
        Host.installApp("com.example.other", 1, false, 0);
        AppUtils apps = mInterface.getAppUtils();
        apps.scanApps();
        Host.idleUntil(() -> apps.getAppCount() == 2);

        mApkUtils.uninstallApk("com.example.unknown");
        // Both failures come before any broadcast: an unknown package gives 13 and a delete result
        // -2 gives 12.
        mInterface.packageDeleted("com.example.system", -2);
        mApkUtils.uninstallApk("com.example.game");
        // Runs the package manager's pending delete callback for com.example.game; together with
        // its REMOVED broadcast this yields one code 10 event.
        shadowOf(mApp.getPackageManager()).doPendingUninstallCallbacks();
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.game");
        await(3);
        assertEquals(1, apps.getAppCount());
        assertFalse(apps.getAppInfos(0, 10), apps.getAppInfos(0, 10).contains("com.example.game"));
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.other");
        await(4);
        assertEquals(0, apps.getAppCount());
        // With the list empty, paging returns null rather than an empty JSON array.
        assertNull(apps.getAppInfos(0, 10));

        // Removal events carry only the package name and zeroed numbers; Gson leaves out the null
        // class name, app name and version.
        assertEquals(Arrays.asList("13 com.example.unknown", "12 com.example.system", "10 {\"packageName\":\"com.example.game\",\"appType\":0,"
                + "\"storageSize\":0,\"launchCount\":0,\"lastTimeUsed\":0}", "10 {\"packageName\":\"com.example.other\","
                + "\"appType\":0,\"storageSize\":0,\"launchCount\":0,\"lastTimeUsed\":0}"), mEvents);
    }
}
