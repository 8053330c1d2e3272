/*
 * Reports device identity and network values from Build fields, system properties and WifiManager.
 * It turns two features on or off by writing "1" or "0" to persistent system properties through
 * SystemPropertyUtils. Each property read gives a fallback for when the property is unset:
 * "UNKNOWN" for the version and MAC, and "0", meaning off, for the two switches.
 */
package com.welritor.vr.androidmanager;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

public class DeviceUtils {

    private Context mContext;

    public DeviceUtils(Context context){
        mContext = context;
    }

    public String getSerialNumber(){
        return Build.SERIAL;
    }

    public String getSoftwareVersion(){
        return Build.DISPLAY;
    }

    public String getHardwareVersion(){
        return SystemPropertyUtils.get("ro.build.version.hw", "UNKNOWN");
    }

    public String getWifiMac(){
        return SystemPropertyUtils.get("persist.sys.wifi.mac", "UNKNOWN");
    }

    public String getWifiIpAddresses(){
        WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return intIP2StringIP(wifiInfo.getIpAddress());
    }

    public void openEyeProtectionMode(boolean open){
        SystemPropertyUtils.set("persist.low.blue",  open ? "1" : "0");
    }

    public boolean isOpenEyeProtectionMode(){
        // Only the exact value "1" reads as on. Any other stored value, or an unset property,
        // reads as off.
        return SystemPropertyUtils.get("persist.low.blue", "0").equals("1");
    }

    public void openAutoBootCharging(boolean open){
        SystemPropertyUtils.set("persist.charging.auto_boot",  open ? "1" : "0");
    }

    public boolean isOpenAutoBootCharging(){
        return SystemPropertyUtils.get("persist.charging.auto_boot", "0").equals("1");
    }

    private String intIP2StringIP(int ip)
    {
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                (ip >> 24 & 0xFF);
    }
}
