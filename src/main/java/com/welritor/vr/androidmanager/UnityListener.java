package com.welritor.vr.androidmanager;

import com.unity3d.player.UnityPlayer;

/**
 * One Unity callback: the GameObject's name and the method that receives each message.
 */
public class UnityListener {
    private static final String TAG = "UnityListener";

    private String mObjName;
    private String mFunName;

    public UnityListener(String objName, String funName) {
        mObjName = objName;
        mFunName = funName;
    }

    /**
     * Every message sent this way is logged.
     */
    public void sendMsgToUnity(String msg) {
        sendMsgToUnity(msg, true);
    }

    /**
     * @param log false leaves the message out of the log, as for the long Wi-Fi scan list.
     */
    public void sendMsgToUnity(String msg, boolean log) {
        if (log) {
            L.d(TAG, mObjName + "." + mFunName + "(" + msg + ")");
        }
        // Sent even when log is false; the flag only governs the debug line.
        UnityPlayer.UnitySendMessage(mObjName, mFunName, msg);
    }
}
