package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayer, which is not rebuilt here: it holds the activity that Unity
 * would run, and prints each message sent to Unity as one line.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * Only prints, unlike Unity, which delivers the message.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
