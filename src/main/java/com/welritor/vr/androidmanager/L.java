package com.welritor.vr.androidmanager;

import android.util.Log;

/**
 * Log helper used by every class of the library.
 */
public class L {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Passes tr on, so the stack trace reaches the log along with msg.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
