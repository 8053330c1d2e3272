/*
 * Holds one install or uninstall outcome as an event code plus either a message or an app info,
 * depending on which constructor built it; the other stays null.
 */
package com.welritor.vr.androidmanager.apk;

import com.welritor.vr.androidmanager.app.JAppInfo;

public class JAppState {
    /**
     * Install outcomes use codes 0 to 4 and uninstall outcomes 10 to 13, so the two ranges never
     * overlap.
     */
    public static final int EVENT_INSTALL_SUCCESS = 0;
    public static final int EVENT_INSTALL_FAIL_PACKAGE_ERROR = 1;
    public static final int EVENT_INSTALL_FAIL_VERSION_LOW = 2;
    public static final int EVENT_INSTALL_FAIL_PATH_ERROR = 3;
    public static final int EVENT_INSTALL_FAIL_SYSTEM_APP = 4;

    public static final int EVENT_UNINSTALL_SUCCESS = 10;
    public static final int EVENT_UNINSTALL_FAIL_SYSTEM_APP = 11;
    public static final int EVENT_UNINSTALL_FAIL_OTHER = 12;
    public static final int EVENT_UNINSTALL_NO_EXIST = 13;

    private int eventId;
    private String message;
    private JAppInfo appInfo;

    public JAppState(int event, JAppInfo info) {
        eventId = event;
        appInfo = info;
    }

    public JAppState(int event, String msg) {
        eventId = event;
        message = msg;
    }

    public JAppInfo getAppInfo() {
        return appInfo;
    }

    public int getEvent() {
        return eventId;
    }

    public String getMessage() {
        return message;
    }
}
