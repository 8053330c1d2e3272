package com.welritor.vr.androidmanager;

import java.lang.reflect.Method;

/**
 * Reads and writes system properties through the hidden android.os.SystemProperties, found by
 * reflection.
 */
public class SystemPropertyUtils {
    private static final String TAG = "SystemPropertyUtils";

    /**
     * Returns def when the property is unset or cannot be read.
     */
    public static String get(String key, String def) {
        try {
            // Looked up on every call; any failure, a missing class included, is logged and gives
            // def.
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            // SystemProperties.get is static, so invoke takes null as the receiver.
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            L.e(TAG, "get " + key + " failed", e);
            return def;
        }
    }

    public static void set(String key, String value) {
        try {
            Method set = Class.forName("android.os.SystemProperties").getMethod("set", String.class, String.class);
            set.invoke(null, key, value);
        } catch (Exception e) {
            // Failures are only logged, so the caller cannot tell whether the value was written.
            L.e(TAG, "set " + key + " failed", e);
        }
    }
}
