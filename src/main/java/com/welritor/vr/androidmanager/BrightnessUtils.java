package com.welritor.vr.androidmanager;

import android.content.Context;

/**
 * Built by AndroidInterface.init and handed out by its getter; it has no calls yet.
 */
public class BrightnessUtils {

    /**
     * The context is taken but never kept or used.
     */
    public BrightnessUtils(Context context){
    }
}
