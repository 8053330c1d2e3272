/*
 * Reads the battery level, scale and plug state from the sticky ACTION_BATTERY_CHANGED broadcast.
 * Each call fetches it fresh by registering a null receiver, which returns the last sticky intent
 * without staying registered. The percentage is level divided by scale; for example, 45 of 100 is
 * 45%.
 */
package com.welritor.vr.androidmanager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryUtils {

    private Context mContext;

    public BatteryUtils(Context context){
        mContext = context;
    }

    public int getCurrentBattery(){
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);

        // Returns 0 if the intent has no level extra.
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
    }

    public int getMaxBattery(){
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);

        // If the scale extra is missing, 100 is assumed, so the level can be read directly as a
        // percent.
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    public int getBatteryStatus(){
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);

        // 0 means running on battery. Non-zero values are BatteryManager's BATTERY_PLUGGED_*
        // constants.
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
    }
}
