package com.welritor.vr.androidmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * What the device and Unity do around the library in the tests: installed apps, and the lines
 * that the UnityPlayer stand-in prints.
 */
public class Host {

    /**
     * The real stdout, kept before listenToUnity replaces System.out so that lines still reach the
     * console.
     */
    private static final PrintStream OUT = System.out;
    private static ByteArrayOutputStream sUnity;

    /** Installs pkg with one launcher activity, pkg.Main, and a storage size of bytes. */
    public static PackageInfo installApp(String pkg, int versionCode, boolean system, long bytes) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        pi.versionName = "v" + versionCode;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED | (system ? ApplicationInfo.FLAG_SYSTEM : 0);
        // Only codeSize is set; the other sizes stay 0.
        PackageStats stats = new PackageStats(pkg);
        stats.codeSize = bytes;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(pi, stats);
        // MAIN with LAUNCHER, so a launcher query finds pkg.Main.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
        return pi;
    }

    /** Starts collecting what is sent to Unity. */
    public static void listenToUnity() {
        sUnity = new ByteArrayOutputStream();
        // Autoflush is on, so each line is in sUnity at once; only println(String) is copied to
        // the real stdout.
        System.setOut(new PrintStream(sUnity, true) {
            @Override
            public void println(String x) {
                super.println(x);
                OUT.println(x);
            }
        });
    }

    /** The messages sent to Unity so far, one a line. */
    public static String unity() {
        // sUnity is null until listenToUnity has run.
        return sUnity.toString();
    }

    /** Sends intent and runs the main looper, so that the receivers have it. */
    public static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Receivers run on the main looper, so nothing is delivered until it idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds, as the device would while a thread waits. */
    public static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Gives up after 500 rounds of 10 ms, about 5 seconds, without failing; callers assert
        // afterwards.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
