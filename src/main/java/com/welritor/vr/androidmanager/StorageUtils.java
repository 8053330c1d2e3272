/*
 * Keeps one Unity target and turns SD card insert and remove calls into "true" or "false" messages
 * to it; until setSdcardListener has run, each state change is only logged.
 */
package com.welritor.vr.androidmanager;

import android.content.Context;

/**
 * Tells Unity that an SD card was inserted ("true") or removed ("false").
 */
public class StorageUtils {
    private static final String TAG = "StorageUtils";

    private UnityListener mUnityListener;

    public StorageUtils(Context context){
    }

    public void setSdcardListener(String objName, String funName){
        // Each call replaces the earlier target, so only the latest object and method pair gets
        // messages.
        mUnityListener = new UnityListener(objName, funName);
    }

    public void onSdcardInsert(){
        sendSdcardState(true);
    }

    public void onSdcardRemove(){
        sendSdcardState(false);
    }

    private void sendSdcardState(boolean inserted){
        L.d(TAG, "sdcard inserted " + inserted);
        if(mUnityListener != null){
            mUnityListener.sendMsgToUnity(String.valueOf(inserted));
        }
    }
}
