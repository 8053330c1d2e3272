package com.welritor.vr.androidmanager;

/**
 * Built by AndroidInterface.init and handed out by its getter; it has no calls yet.
 */
public class TimeUtils {

    public TimeUtils(){
    }
}
