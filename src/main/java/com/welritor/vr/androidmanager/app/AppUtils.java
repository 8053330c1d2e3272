/*
 * Keeps an in-memory list of launchable apps, one JAppInfo per launcher activity, and serves it to
 * Java and Unity callers as pages, recent-app lists and icons. reloadAllApp rebuilds it in order:
 * five days of usage stats, then white-listed packages, then installed non-system packages with a
 * launcher entry and a label, then a count report. Each entry's storage size arrives through the
 * onGetStatsCompleted callback; getAppInfo waits for it on mWaitStorageSize and reads it from
 * mStorageSize. addApp and removeApp patch the list after single-package changes and report via
 * OnAppChangedListener. The class also launches activities, opens URLs and kills background
 * processes.
 */
package com.welritor.vr.androidmanager.app;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.OnPackageStatsListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.PackageStatsManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.welritor.vr.androidmanager.L;
import com.welritor.vr.androidmanager.UnityListener;
import com.welritor.vr.androidmanager.Utils;
import com.welritor.vr.androidmanager.apk.JAppState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AppUtils implements OnPackageStatsListener {
    private static final String TAG = "AppUtils";

    /**
     * Receives reload requests from scanApps and per-package results from addApp, removeApp,
     * installError and deleteError; every call is skipped when it is null.
     */
    private OnAppChangedListener mAppChangedListener;

    private AppListener mListener;
    private Context mContext;
    private UsageStatsManager mUsageStatsManager;
    private PackageManager mPackageManager;
    private PackageStatsManager mPackageStatsManager;
    private UnityListener mUnityListener;

    // all installed apps with launcher activities, one JAppInfo per launcher activity.
    private ArrayList<JAppInfo> mAllAppInfos = new ArrayList<JAppInfo>();
    // key -- package name, value -- UsageStats
    private HashMap<String, UsageStats> mAllRecentApps = new HashMap<String, UsageStats>();

    /**
     * Lock and wait target that getAppInfo blocks on until onGetStatsCompleted calls notifyAll.
     */
    private Object mWaitStorageSize = new Object();
    /**
     * Last storage size reported by onGetStatsCompleted, in whole megabytes, copied into each
     * JAppInfo that getAppInfo builds.
     */
    private int mStorageSize = 0;

    public interface AppListener {
        public void onAppCountChanged(int appCount);
    }

    /**
     * when something with app that you have to do sth, this listener can work. like when install/uninstall apk...
     */
    public interface OnAppChangedListener {
        /**
         * reload all application info.
         */
        public void reloadAllApp();

        /**
         * one of app is installed or uninstalled, notify to add or remove app info from list.<br />
         * if you install a app with icon, it will be called.<br />
         * if you uninstall a app, it will be called. <br />
         *
         * @param event       the event ({@link JAppState#EVENT_INSTALL_SUCCESS} or {@link JAppState#EVENT_UNINSTALL_SUCCESS})
         * @param packageInfo info of the app. <br />
         *                    if event is EVENT_UNINSTALL_SUCCESS, JAppInfo only has package name.
         */
        public void onApkSuccess(int event, JAppInfo packageInfo);

        public void onApkFailed(int event, String packageName);
    }

    public void setListener(AppListener listener) {
        mListener = listener;
    }

    public void setAppCountListener(String objName, String funName) {
        mUnityListener = new UnityListener(objName, funName);
    }

    public AppUtils(Context context, OnAppChangedListener listener) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
        // Passing this registers onGetStatsCompleted as the callback for storageSize requests.
        mPackageStatsManager = new PackageStatsManager(mPackageManager, this);
        mAppChangedListener = listener;
        mUsageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
    }

    // Launch the given activity in a new task
    public void startApp(String pkg, String clazz) {
        L.d(TAG, "startApp " + pkg);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkg, clazz));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void openBrowser(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Restricting the intent to a single package means no chooser is shown and the URL opens
        // only in that app.
        intent.setPackage("org.chromium.chrome");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    // Launch the given activity with a data type, optional uri and extras
    public void startApp(String pkg, String clazz, String type, String title, String uri, String info) {
        if (type == null || pkg == null || clazz == null) {
            L.e(TAG, "startApp " + pkg + ", clazz=" + clazz + ", type=" + type);
            return;
        }
        L.d(TAG, "startApp " + pkg + ", type=" + type);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkg, clazz));

        // setDataAndType is used because setType alone clears any data and setData alone clears
        // the type, so both must be set in one call when a URI is given.
        if (uri != null) {
            intent.setDataAndType(Uri.parse(uri), type);
        } else {
            intent.setType(type);
        }

        // The raw URI string is also copied into the "path" extra alongside the intent data.
        if (uri != null) {
            intent.putExtra("path", uri);
        }

        if (title != null) {
            intent.putExtra("title", title);
        }
        if (info != null) {
            intent.putExtra("info", info);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public String getRecentApp(int topOfSize) {
        return Utils.objectToJson(getRecentApp2(topOfSize));
    }

    /**
     * Works on a copy so that sorting does not reorder mAllAppInfos, whose order getAppInfos2
     * pages through. Entries are taken newest-used first, apps with zero launches are skipped, and
     * the loop stops once topOfSize entries are kept. Example: with launch counts 3, 0, 2 in
     * last-used order and topOfSize 2, the first and third are returned.
     */
    public ArrayList<JAppInfo> getRecentApp2(int topOfSize) {
        ArrayList<JAppInfo> appInfos = new ArrayList<>(mAllAppInfos);
        ArrayList<JAppInfo> recentApps = new ArrayList<>();
        Collections.sort(appInfos, new LastTimeUsedComparator());
        for (JAppInfo info : appInfos) {
            if (info.getLaunchCount() > 0) {
                recentApps.add(info);
            }
            if (recentApps.size() >= topOfSize) {
                break;
            }
        }
        return recentApps;
    }

    /**
     * get icon data of the app that it is <pkg, clazz> in allInstalledApps.<br />
     * unity do not support Drawable object, so it only return drawable object as byte[].
     *
     * @param pkg   package name
     * @param clazz class name(default activity name)
     * @return byte[] data of drawable icon.
     */
    public byte[] getIcon(String pkg, String clazz) {
        L.d(TAG, "getIcon " + pkg + ", " + clazz);
        // The Drawable from _getIcon is null when no launcher activity of the package matches
        // clazz.
        return Utils.drawable2Byte(_getIcon(pkg, clazz));
    }

    public String getAppInfos(int index, int count) {
        ArrayList<JAppInfo> infos = getAppInfos2(index, count);
        // A null page, meaning index is past the end, is passed back as null rather than
        // serialized.
        return infos != null ? Utils.objectToJson(infos) : null;
    }

    public ArrayList<JAppInfo> getAppInfos2(int index, int count) {
        // Pages through mAllAppInfos in its current order, which reloadAllApp sets with
        // white-listed apps first.
        L.d(TAG, "getAppInfos(" + index + ", " + (index + count) + ").");

        int allAppCount = getAppCount();
        if (allAppCount <= index) {
            // there is no or not enough app that unity want to get.
            L.e(TAG, "getAppInfos error : index>=app count, index=" + index + ", appCount=" + allAppCount);
            return null;
        }
        // clamp count to the apps left after index
        int rCount = index + count > allAppCount ? allAppCount - index : count;
        // Example: with 10 apps, index 8 and count 5, rCount becomes 2 and the loop copies entries
        // 8 and 9.
        ArrayList<JAppInfo> infos = new ArrayList<>();
        for (int i = 0; i < rCount; i++) {
            infos.add(mAllAppInfos.get(i + index));
        }
        return infos;
    }

    public void scanApps() {
        if (mAppChangedListener != null) {
            // Rebuilding is left to the listener; nothing here changes mAllAppInfos.
            mAppChangedListener.reloadAllApp();
        }
    }

    /**
     * reload all app info.
     */
    public void reloadAllApp() {
        // Usage stats must be loaded before any getAppInfo call, since each entry copies its
        // launch count and last-used time from mAllRecentApps.
        loadRecentApps();
        mAllAppInfos.clear();
        // load app info from white list first
        loadAppInfosForWhiteList(Utils.getWhiteList());
        List<PackageInfo> packages = mPackageManager.getInstalledPackages(0);
        for (PackageInfo pi : packages) {
            // skip apps already added from the white list.
            if (mAllAppInfos.contains(new JAppInfo(pi.packageName))) {
                continue;
            }
            // The one-argument getAppInfo returns null for system packages, so only white-listed
            // system apps reach the list. Each call may block up to a second waiting for the
            // storage size, so a full reload takes longer as the number of packages grows.
            ArrayList<JAppInfo> infos = getAppInfo(pi);

            if (infos != null && infos.size() > 0 && isHasIcon(pi)) {
                boolean rst = mAllAppInfos.addAll(infos);
                if (!rst) {
                    L.e(TAG, "add " + pi.packageName + " failed!");
                }
                L.d(TAG, "getApp:pkg=" + pi.packageName + ", success, " + mAllAppInfos.size());
            }
        }
        // Both the Java listener and Unity are told the new count once the whole list is built.
        sendAppCount(getAppCount());
    }

    /**
     * add an apk, get application info from PackageManager.<br />
     * {@link AppUtils#getAppInfo(PackageInfo) #getAppInfo}<br />
     * <br>
     *
     * @param packageName package name of apk
     * @see JAppState
     */
    public void addApp(String packageName) {
        PackageInfo pi = null;
        try {
            pi = mPackageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            L.e(TAG, packageName + " is error or it is not installed..Do not get its info.");
            installError(packageName, 0);
            return;
        }

        boolean addSuccess = false;
        // Unlike reloadAllApp, this passes the type directly, so a system package is not filtered
        // out here.
        ArrayList<JAppInfo> infos = getAppInfo(pi, getAppType(pi));

        if (infos != null && infos.size() > 0 && isHasIcon(pi)) {
            // An update replaces the entries that the app already has.
            mAllAppInfos.removeAll(Collections.singleton(new JAppInfo(packageName)));
            boolean rst = mAllAppInfos.addAll(infos);
            if (!rst) {
                L.e(TAG, "mAllAppInfos.addAll(infos) " + pi.packageName + " failed!");
                installError(packageName, 0);
                return;
            }
            // One success event goes out per launcher activity, so an app with two launcher
            // entries reports twice.
            for (JAppInfo info : infos) {
                if (mAppChangedListener != null) {
                    mAppChangedListener.onApkSuccess(JAppState.EVENT_INSTALL_SUCCESS, info);
                    addSuccess = true;
                }
            }
        }
        // Reached when the package has no launcher activity, is no longer present, or has no
        // label; this event code is reported in each such case, whatever the app type.
        if (!addSuccess && mAppChangedListener != null) {
            mAppChangedListener.onApkFailed(JAppState.EVENT_INSTALL_FAIL_SYSTEM_APP, packageName);
        }
    }

    public void removeApp(String packageName) {
        // Removes every entry of the package, one per launcher activity it had.
        mAllAppInfos.removeAll(Collections.singleton(new JAppInfo(packageName)));
        if (mAppChangedListener != null) {
            // unity only use package name for this type of event.
            mAppChangedListener.onApkSuccess(JAppState.EVENT_UNINSTALL_SUCCESS, new JAppInfo(packageName));
        }
    }

    public void installError(String packageName, int errorCode) {
        if (mAppChangedListener != null) {
            mAppChangedListener.onApkFailed(JAppState.EVENT_INSTALL_FAIL_PACKAGE_ERROR, packageName);
        }
    }

    public void deleteError(String packageName, int errorCode) {
        if (mAppChangedListener != null) {
            mAppChangedListener.onApkFailed(JAppState.EVENT_UNINSTALL_FAIL_OTHER, packageName);
        }
    }

    /**
     * clazz must be non-null since equals is called on it; only launcher activities of pkg are
     * searched.
     */
    public Drawable _getIcon(String pkg, String clazz) {
        List<ResolveInfo> resolveinfoList = getResolveInfo(pkg);
        for (ResolveInfo info : resolveinfoList) {
            if (clazz.equals(info.activityInfo.name)) {
                return info.loadIcon(mPackageManager);
            }
        }
        return null;
    }

    public int getAppCount() {
        return mAllAppInfos != null ? mAllAppInfos.size() : 0;
    }

    /**
     * Set while a cleaning thread runs, so that repeated cleanMemory calls return at once instead
     * of starting another thread.
     */
    private volatile boolean isCleaning = false;

    public void cleanMemory() {
        if (isCleaning)
            return;
        isCleaning = true;
        // Runs off the caller's thread; the flag is cleared at the end of run so that a later call
        // can clean again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
                if (list != null) {
                    for (ActivityManager.RunningAppProcessInfo appProcessInfo : list) {
                        String processName = appProcessInfo.processName;
                        // Processes named after this app's own package are skipped so that it does
                        // not target itself.
                        if (!processName.equals(mContext.getPackageName())) {
                            activityManager.killBackgroundProcesses(processName);
                        }
                    }
                }
                isCleaning = false;
            }
        }).start();
    }

    private void sendAppCount(int count) {
        if (mListener != null) {
            mListener.onAppCountChanged(count);
        }
        if (mUnityListener != null) {
            // Unity receives the bare count as a decimal string, not JSON.
            mUnityListener.sendMsgToUnity(String.valueOf(count));
        }
    }

    private void loadRecentApps() {
        Calendar cal = Calendar.getInstance();
        // Usage is looked up over the last five days, measured back from now.
        cal.add(Calendar.DAY_OF_YEAR, -5);

        mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, cal.getTimeInMillis(), System.currentTimeMillis());
        List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, cal.getTimeInMillis(), System.currentTimeMillis());

        // Cleared before the null check so that a failed query leaves no stale stats from an
        // earlier reload.
        mAllRecentApps.clear();
        if (stats == null || stats.size() <= 0)
            return;
        for (UsageStats us : stats) {
            // Keyed by package name, so when the query returns several intervals for one package,
            // the last one in the list wins.
            mAllRecentApps.put(us.getPackageName(), us);
        }
    }

    private List<ResolveInfo> getResolveInfo(String packageName) {
        // Builds the same MAIN/LAUNCHER query a home screen uses, limited to one package, so the
        // result lists only that package's launcher activities.
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(packageName);
        return mPackageManager.queryIntentActivities(resolveIntent, 0);
    }

    /**
     * 获取 PackageInfo 的应用信息，系统应用返回 null
     *
     * @param pi package info
     * @return array list of JAppInfo, one for each launcher activity of the package.
     */
    private ArrayList<JAppInfo> getAppInfo(PackageInfo pi) {
        JAppInfo.AppType appType = getAppType(pi);

        if (appType == JAppInfo.AppType.System) {
            return null;
        }
        return getAppInfo(pi, appType);
    }

    /**
     * Synchronized on this so that only one caller at a time issues a storage request and waits,
     * keeping mStorageSize tied to the package being built.
     */
    private synchronized ArrayList<JAppInfo> getAppInfo(PackageInfo pi, JAppInfo.AppType appType) {
        if (!checkApkExist(pi.packageName)) {
            L.e(TAG, pi.packageName + " is null, or it is not installed.");
            return null;
        }
        ArrayList<JAppInfo> infos = new ArrayList<>();
        //获取该包的启动入口
        List<ResolveInfo> resolveinfoList = getResolveInfo(pi.packageName);

        // Null when the package had no usage in the five-day window; in that case its launch count
        // and last-used time stay 0.
        UsageStats us = mAllRecentApps.get(pi.packageName);

        // The size arrives in onGetStatsCompleted; wait for it, at most a second.
        synchronized (mWaitStorageSize) {
            try {
                mPackageStatsManager.storageSize(pi.packageName);
                // Waits on the monitor taken above, releasing it so onGetStatsCompleted can enter
                // and notify; after 1000 ms the loop below goes on regardless.
                mWaitStorageSize.wait(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (ResolveInfo resolveinfo : resolveinfoList) {
            //获取 Resolve 包名
            String pkgName = resolveinfo.activityInfo.packageName;
            //获取启动类名
            String className = resolveinfo.activityInfo.name;
            JAppInfo info = new JAppInfo(pkgName, className);
            info.setAppName(resolveinfo.loadLabel(mPackageManager).toString());
            info.setVersion(pi.versionName);
            info.setAppType(appType.ordinal());
            info.setStorageSize(mStorageSize);
            int launchCount = 0;
            long lastTimeUsed = 0;
            if (us != null) {
                lastTimeUsed = us.getLastTimeUsed();
                try {
                    // Reads the launch count by reflection from a field named mLaunchCount; if the
                    // field is missing or not accessible, the exception is caught and the count
                    // stays 0.
                    launchCount = us.getClass().getDeclaredField("mLaunchCount").getInt(us);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
            info.setLaunchCount(launchCount);
            info.setLastTimeUsed(lastTimeUsed);
            infos.add(info);
        }
        return infos;
    }

    private boolean checkApkExist(String packageName) {
        if (TextUtils.isEmpty(packageName))
            return false;
        try {
            mPackageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * judge a app is system application by FLAG_SYSTEM
     *
     * @param pi package info
     * @return if this app is system, return true. or return false;
     */
    private boolean isSystemApp(PackageInfo pi) {
        return (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;
    }

    private boolean isHasIcon(PackageInfo pi) {
        // Tests only that the application label loads as non-null; no icon is loaded.
        return pi.applicationInfo.loadLabel(mPackageManager) != null;
    }

    private JAppInfo.AppType getAppType(PackageInfo pi) {
        if (isSystemApp(pi)) {
            return JAppInfo.AppType.System;
        }
        return JAppInfo.AppType.Normal;
    }

    private void loadAppInfosForWhiteList(ArrayList<String> pkgs) {
        PackageInfo pi = null;
        for (String pkg : pkgs) {
            try {
                pi = mPackageManager.getPackageInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // do not add app if it is not installed.
                L.e(TAG, pkg + " is error or it is not installed.Do not get its info.");
                continue;
            }
            // White-listed packages are built as System type, so they bypass the system filter
            // that reloadAllApp applies to other packages.
            ArrayList<JAppInfo> infos = getAppInfo(pi, JAppInfo.AppType.System);
            if (infos != null && infos.size() > 0 && isHasIcon(pi)) {
                boolean rst = mAllAppInfos.addAll(infos);
                if (!rst) {
                    L.e(TAG, "loadAppInfosForWhiteList " + pkg + " failed!");
                }
                L.d(TAG, "loadAppInfosForWhiteList:pkg=" + pkg + ", success, " + mAllAppInfos.size());
            }
        }
    }

    @Override
    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
        // Sums cache, code and data bytes and truncates to whole megabytes. Example: 3,000,000
        // bytes gives 2 after the two divisions by 1024.
        mStorageSize = (int) ((pStats.cacheSize + pStats.codeSize + pStats.dataSize) / 1024 / 1024);
        synchronized (mWaitStorageSize) {
            // Wakes the getAppInfo call waiting on this monitor, which then copies mStorageSize
            // into its entries.
            mWaitStorageSize.notifyAll();
        }
    }

    public static class LastTimeUsedComparator implements Comparator<JAppInfo> {
        @Override
        public final int compare(JAppInfo a, JAppInfo b) {
            // The arguments are swapped so the larger lastTimeUsed sorts first: with a at 100 and
            // b at 200, the result is positive and b comes first.
            return Long.compare(b.getLastTimeUsed(), a.getLastTimeUsed());
        }
    }
}
