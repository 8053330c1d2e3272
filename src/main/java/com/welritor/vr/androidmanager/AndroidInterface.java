/*
 * A single shared instance that builds every device helper from one Application, exposes them
 * through getters, and keeps the app list in step with package changes. init creates the helpers,
 * starts a HandlerThread, and registers receivers for package, storage-media and volume
 * broadcasts; release unregisters them and stops the thread. App-list changes from install/delete
 * callbacks, package broadcasts and reload requests all become messages that the handler turns
 * into AppUtils calls one at a time. mCurrPackageName links the callback path to the broadcast
 * path, so a change reported by both is queued once. Until init succeeds, every getter returns
 * null.
 */
package com.welritor.vr.androidmanager;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.OnPackageListener;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.welritor.vr.androidmanager.apk.ApkUtils;
import com.welritor.vr.androidmanager.app.AppUtils;
import com.welritor.vr.androidmanager.app.JAppInfo;
import com.welritor.vr.androidmanager.wifi.WifiUtils;
import com.unity3d.player.UnityPlayer;

public class AndroidInterface implements OnPackageListener, AppUtils.OnAppChangedListener{

    private static final String TAG = "AndroidInterface";

    private static AndroidInterface mInstance = null;

    /**
     * Creates the instance on first use. The second null check inside the lock stops two threads
     * that both saw null from each constructing one.
     */
    public static AndroidInterface getInstance(){
        if(mInstance == null){
            synchronized (AndroidInterface.class){
                if(mInstance == null){
                    mInstance = new AndroidInterface();
                }
            }
        }
        return mInstance;
    }

    private AndroidInterface(){
    }

    private Application mApp;
    private PackageManager mPackageManager;

    private ApkUtils mApkUtils;
    private AppUtils mAppUtils;
    private BatteryUtils mBatteryUtils;
    private WifiUtils mWifiUtils;
    private BrightnessUtils mBrightnessUtils;
    private VolumeUtils mVolumeUtils;
    private TimeUtils mTimeUtils;
    private DeviceUtils mDeviceUtils;
    private FotaUtils mFotaUtils;
    private WFDUtils mWFDUtils;
    private StorageUtils mStorageUtils;

    /**
     * If app is null, the Application is taken from UnityPlayer.currentActivity, which must then
     * be set. If no Application results, init returns before building anything.
     */
    public void init(Application app){
        L.d(TAG, "init " + (app != null));
        if(app == null){
            mApp = UnityPlayer.currentActivity.getApplication();
        }else{
            mApp = app;
        }
        if(mApp == null){
            // The exception is thrown and caught only so its stack trace reaches the log.
            try {
                throw new Exception("Application is null.");
            } catch (Exception e) {
                e.printStackTrace();
                L.e(TAG, "init-Application is null.");
                return;
            }
        }

        mPackageManager = mApp.getPackageManager();

        // This instance is handed to ApkUtils and AppUtils. It implements both OnPackageListener
        // and AppUtils.OnAppChangedListener.
        mApkUtils = new ApkUtils(mPackageManager, this);
        mAppUtils = new AppUtils(mApp.getApplicationContext(), this);
        mBatteryUtils = new BatteryUtils(mApp.getApplicationContext());
        mWifiUtils = new WifiUtils(mApp);
        mBrightnessUtils = new BrightnessUtils(mApp);
        mVolumeUtils = new VolumeUtils(mApp);
        mTimeUtils = new TimeUtils();
        mFotaUtils = new FotaUtils(mApp);
        mWFDUtils = new WFDUtils(mApp);
        mDeviceUtils = new DeviceUtils(mApp);
        mStorageUtils = new StorageUtils(mApp);

        // startThread must come before the receivers are registered. They call sendMsg, which
        // needs mHandler; a broadcast arriving earlier would hit a null handler.
        startThread();
        startControllerService();
        registerInstallReceiver();
        registerSdcardChangedReceiver();
        registerVolumeChangeReceiver();
    }

    public void release(){
        unregisterInstallReceiver();
        unregisterSdcardChangedReceiver();
        unregisterVolumeChangeReceiver();

        // quit drops any add, remove or reload messages still queued, so unfinished app-list
        // updates are lost.
        mThread.quit();

        L.d(TAG, "release");
    }

    // Broadcast a request to start the controller service
    private void startControllerService(){
        Intent intent = new Intent("com.welritor.start_controller_service");
        mApp.sendBroadcast(intent);
    }

    private HandlerThread mThread = null;
    private Handler mHandler = null;

    private void startThread(){
        mThread = new HandlerThread("android_unity");
        mThread.start();
        // Messages run one at a time, in the order sent, on this thread's looper. So queued
        // AppUtils reloads, adds and removals never overlap one another.
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Any other what value is ignored.
                switch (msg.what){
                    case MSG_APP_LOAD_ALL:
                        mAppUtils.reloadAllApp();
                        break;
                    case MSG_APP_ADD:
                        // sendMsg puts the package name in obj.
                        mAppUtils.addApp((String)msg.obj);
                        break;
                    case MSG_APP_REMOVE:
                        mAppUtils.removeApp((String)msg.obj);
                        break;
                }
            }
        };
    }

    /**
     * These codes only need to differ from each other within this handler.
     */
    private static final int MSG_APP_LOAD_ALL = 1;
    private static final int MSG_APP_ADD = 2;
    private static final int MSG_APP_REMOVE = 3;


    /**
     * param is null for MSG_APP_LOAD_ALL. mHandler must already exist, so this works only after
     * startThread.
     */
    private void sendMsg(int what, String param){
        Message msg = mHandler.obtainMessage();
        msg.what = what;
        msg.obj = param;
        mHandler.sendMessage(msg);
    }

    //// OnPackageListener Callback ---> START

    @Override
    public void packageInstalled(String packageName, int returnCode) {
        // Return code 1 counts as success. Any other code goes straight to AppUtils.installError
        // on the calling thread, not through the handler.
        L.d(TAG, "packageInstalled " + packageName + " " + (returnCode == 1 ? "success" : "fail"));
        // Only one name is held, and each callback overwrites it, on failure too. Example:
        // installing "com.example.a" returns 1, so MSG_APP_ADD is queued and the name is kept. The
        // PACKAGE_ADDED broadcast for the same name then matches, clears the name and queues
        // nothing, so the app is added once.
        mCurrPackageName = packageName;
        if(returnCode == 1){
            sendMsg(MSG_APP_ADD, packageName);
        }else{
            mAppUtils.installError(packageName, returnCode);
        }
    }

    @Override
    public void packageDeleted(String packageName, int returnCode) {
        L.d(TAG, "packageDeleted " + packageName + " " + (returnCode == 1 ? "success" : "fail"));
        // Plays the same role for removal: the PACKAGE_REMOVED broadcast that follows a successful
        // delete is matched and skipped.
        mCurrPackageName = packageName;
        if(returnCode == 1){
            sendMsg(MSG_APP_REMOVE, packageName);
        }else{
            mAppUtils.deleteError(packageName, returnCode);
        }
    }

    //// OnPackageListener Callback <--- END

    //// AppUtils.OnAppChangedListener ---> START

    @Override
    public void onApkSuccess(int event, JAppInfo info) {
        // AppUtils reports its results here, and ApkUtils sends them on.
        mApkUtils.sendApkSuccess(event, info);
    }

    @Override
    public void onApkFailed(int event, String msg) {
        mApkUtils.sendAppFailed(event, msg);
    }

    @Override
    public void reloadAllApp() {
        // The reload is queued behind any add or remove already pending, rather than run at once.
        sendMsg(MSG_APP_LOAD_ALL, null);
    }

    //// AppUtils.OnAppChangedListener <--- END



    //// Get Utils ---> START

    public ApkUtils getApkUtils(){
        return mApkUtils;
    }

    public AppUtils getAppUtils(){
        return mAppUtils;
    }

    public BatteryUtils getBatteryUtils(){
        return mBatteryUtils;
    }

    public WifiUtils getWifiUtils(){
        return mWifiUtils;
    }

    public BrightnessUtils getBrightnessUtils(){
        return mBrightnessUtils;
    }

    public VolumeUtils getVolumeUtils(){
        return mVolumeUtils;
    }

    public TimeUtils getTimeUtils() {
        return mTimeUtils;
    }

    public FotaUtils getFotaUtils(){
        return mFotaUtils;
    }

    public WFDUtils getWFDUtils(){
        return mWFDUtils;
    }

    public DeviceUtils getDeviceUtils(){
        return mDeviceUtils;
    }

    public StorageUtils getStorageUtils(){
        return mStorageUtils;
    }

    //// Get Utils <--- END



    //// App Install, Uninstall Receiver ---> START
    private String mCurrPackageName;

    private void registerInstallReceiver(){

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: Uri. A filter with no data scheme matches only
        // intents without data, so without this line none of them would be received.
        intentFilter.addDataScheme("package");

        mApp.registerReceiver(mAppInstallReceiver, intentFilter);
    }

    private void unregisterInstallReceiver(){
        if(mApp != null && mAppInstallReceiver != null)
            mApp.unregisterReceiver(mAppInstallReceiver);
    }

    private void registerSdcardChangedReceiver(){

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media mount and eject broadcasts carry a file: Uri of the mount point, which is why the
        // scheme here is "file".
        intentFilter.addDataScheme("file");

        mApp.registerReceiver(mSdcardChangedReceiver, intentFilter);
    }

    private void unregisterSdcardChangedReceiver(){
        if(mApp != null && mSdcardChangedReceiver != null)
            mApp.unregisterReceiver(mSdcardChangedReceiver);
    }

    private void registerVolumeChangeReceiver(){
        IntentFilter filter = new IntentFilter();
        // The volume action has no public constant, so its string is written out. This filter sets
        // no data scheme, because these intents carry no data.
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        mApp.registerReceiver(mVolumeChangedReceiver, filter);
    }

    private void unregisterVolumeChangeReceiver(){
        if(mApp != null && mVolumeChangedReceiver != null)
            mApp.unregisterReceiver(mVolumeChangedReceiver);
    }

    private BroadcastReceiver mSdcardChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.d(TAG, "BroadcastReceiver " + intent.getAction());
            // Only eject and mount reach this receiver. Each is forwarded to StorageUtils.
            switch (intent.getAction()){
                case Intent.ACTION_MEDIA_EJECT:
                    mStorageUtils.onSdcardRemove();
                    break;
                case Intent.ACTION_MEDIA_MOUNTED:
                    mStorageUtils.onSdcardInsert();
                    break;
            }
        }
    };

    private BroadcastReceiver mVolumeChangedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
                if(mVolumeUtils != null){
                    mVolumeUtils.onVolumeChanged();
                }
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // The state comes from the default adapter, not from the intent. Volume is
                // refreshed only when the headset profile is fully connected or disconnected, so
                // the connecting and disconnecting steps trigger nothing.
                if(BluetoothHeadset.STATE_DISCONNECTED == adapter.getProfileConnectionState(BluetoothHeadset.HEADSET) ||
                        BluetoothHeadset.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothHeadset.HEADSET)){
                    if(mVolumeUtils != null){
                        mVolumeUtils.onVolumeChanged();
                    }
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // Only plug events that carry a "state" extra trigger a refresh.
                if(intent.hasExtra("state")){
                    if(mVolumeUtils != null){
                        mVolumeUtils.onVolumeChanged();
                    }
                }
            }
        }
    };

    private BroadcastReceiver mAppInstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)){
                // The data Uri reads like "package:com.example.a"; removing the prefix leaves
                // "com.example.a".
                String packageName = intent.getData().toString().replace("package:","");
                // The comparison ignores case. A match clears the marker, so it suppresses only
                // one broadcast. Any other name is treated as an install from outside and queued.
                if(mCurrPackageName != null && mCurrPackageName.equalsIgnoreCase(packageName)){
                    mCurrPackageName = null;
                } else {
                    L.d(TAG, "install " + packageName + " success");
                    sendMsg(MSG_APP_ADD, packageName);
                }
            }else if(Intent.ACTION_PACKAGE_REMOVED.equals(action) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){
                String packageName = intent.getData().toString().replace("package:","");

                // Skips the removal packageDeleted already queued; otherwise it is an outside
                // uninstall. An update's removal never gets here: its add follows and replaces the
                // entries.
                if(mCurrPackageName != null && mCurrPackageName.equalsIgnoreCase(packageName)){
                    mCurrPackageName = null;
                }else {
                    L.d(TAG, "uninstall " + packageName + " success");
                    sendMsg(MSG_APP_REMOVE, packageName);
                }
            }
        }
    };

    //// App Install, Uninstall Receiver <--- END
}
