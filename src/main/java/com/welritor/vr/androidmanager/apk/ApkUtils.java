/*
 * Checks install and uninstall requests against the PackageManager before handing them to
 * ApkManager, and reports each rejection as a JAppState event code. installApk and uninstallApk
 * validate first (file present, archive readable, version not lower, package present) and only
 * then call ApkManager. A failed check, or an exception from ApkManager, goes out through
 * sendAppFailed. Reports fan out to two optional receivers set by setListener and
 * setPackageListener: a Java ApkListener, and a UnityListener that gets the event as JSON. Success
 * reports are not produced here; sendApkSuccess is public for other code to call.
 */
package com.welritor.vr.androidmanager.apk;

import android.content.pm.ApkManager;
import android.content.pm.OnPackageListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.welritor.vr.androidmanager.L;
import com.welritor.vr.androidmanager.UnityListener;
import com.welritor.vr.androidmanager.Utils;
import com.welritor.vr.androidmanager.app.JAppInfo;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

/**
 * 操作系统的工具封装
 */
public class ApkUtils {
    private static final String TAG = "AppUtils";
    private PackageManager mPackageManager;
    private ApkListener mListener;
    private UnityListener mUnityListener;
    private ApkManager mApkManager;

    /**
     * The OnPackageListener is passed straight to ApkManager and is not kept here.
     */
    public ApkUtils(PackageManager pm, OnPackageListener listener) {
        mPackageManager = pm;
        mApkManager = new ApkManager(mPackageManager, listener);
    }


    public void setPackageListener(String objName, String funName){
        mUnityListener = new UnityListener(objName, funName);
    }

    public void setListener(ApkListener listener) {
        mListener = listener;
    }

    /**
     * install an apk
     *
     * @param path file path
     */
    public void installApk(String path) {
        L.d(TAG, "installApk " + path);
        File apkFile = new File(path);
        if (!apkFile.exists()) {
            L.e(TAG, "installApk " + path + "failed, because it is no exist.");
            sendAppFailed(JAppState.EVENT_INSTALL_FAIL_PATH_ERROR, path);
            // do not install because it is no exist.
            return;
        }
        // A null result means the file could not be read as a package, which is reported as a
        // package error below.
        PackageInfo pkgInfo = mPackageManager.getPackageArchiveInfo(path, PackageManager.GET_PERMISSIONS);
        if (pkgInfo != null) {
            int currVersionCode = getCurrentAppVersionCode(pkgInfo.packageName);
            // getCurrentAppVersionCode gives -1 when the package is not installed, so a fresh
            // install with any non-negative code passes. Equal codes also pass, so reinstalling
            // the same version is allowed. Example: an archive versionCode of 5 against an
            // installed 7 fails with EVENT_INSTALL_FAIL_VERSION_LOW.
            if (pkgInfo.versionCode >= currVersionCode) {
                try {
                    mApkManager.installPackage(apkFile);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    sendAppFailed(JAppState.EVENT_INSTALL_FAIL_PACKAGE_ERROR, path);
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    sendAppFailed(JAppState.EVENT_INSTALL_FAIL_PACKAGE_ERROR, path);
                }
            } else {
                L.e(TAG, "apk version=" + pkgInfo.versionCode + ", installed version=" + currVersionCode);
                sendAppFailed(JAppState.EVENT_INSTALL_FAIL_VERSION_LOW, path);
            }
        } else {
            sendAppFailed(JAppState.EVENT_INSTALL_FAIL_PACKAGE_ERROR, path);
        }
    }

    // get current version code of the installed application, or -1 if it is not installed
    private int getCurrentAppVersionCode(String pkg) {
        int versionCode = -1;
        try {
            PackageInfo packageInfo = mPackageManager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * uninstall an apk
     *
     * @param packageName package name of apk
     */
    public void uninstallApk(String packageName) {
        L.d(TAG, "uninstallApk " + packageName);
        // check packageName exist
        if (!checkApkExist(packageName)) {
            L.e(TAG, "uninstallApk " + packageName + "failed, because it is no exist.");
            sendAppFailed(JAppState.EVENT_UNINSTALL_NO_EXIST, packageName);
            return;
        }
        try {
            mApkManager.deletePackage(packageName);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            sendAppFailed(JAppState.EVENT_UNINSTALL_FAIL_OTHER, packageName);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            sendAppFailed(JAppState.EVENT_UNINSTALL_FAIL_OTHER, packageName);
        }
    }

    /**
     * Sends the success event to each receiver that is set: the Java listener gets a null message,
     * and the Unity side gets the JAppState built from the info, serialized as JSON.
     */
    public void sendApkSuccess(int event, JAppInfo info) {
        if (mListener != null) {
            mListener.onPackageEvent(event, null, info);
        }
        if (mUnityListener != null) {
            String param = Utils.objectToJson(new JAppState(event, info));
            mUnityListener.sendMsgToUnity(param);
        }
    }

    /**
     * Counterpart of sendApkSuccess: msg goes in the packageName slot of onPackageEvent, so for
     * install failures it carries the APK file path, not a package name.
     */
    public void sendAppFailed(int event, String msg) {
        if (mListener != null) {
            mListener.onPackageEvent(event, msg, null);
        }
        if (mUnityListener != null) {
            String param = Utils.objectToJson(new JAppState(event, msg));
            mUnityListener.sendMsgToUnity(param);
        }
    }

    /**
     * Empty or null names count as absent without asking the PackageManager;
     * GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept.
     */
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

    public interface ApkListener {
        void onPackageEvent(int event, String packageName, JAppInfo packageInfo);
    }
}
