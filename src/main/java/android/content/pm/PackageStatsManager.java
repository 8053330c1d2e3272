/*
 * Asks PackageManager for a package's storage size through its hidden getPackageSizeInfo method,
 * which the constructor finds by reflection. The result arrives asynchronously on a Binder
 * observer stub, which relays the PackageStats and success flag to the listener given at
 * construction. If the lookup fails, storageSizeMethod stays null and storageSize throws
 * NullPointerException.
 */
package android.content.pm;

import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PackageStatsManager {
    private PackageManager packageManager;
    private Method storageSizeMethod;
    private PackageStatsObserver storageSizeObserver;
    private OnPackageStatsListener listener;

    public PackageStatsManager(PackageManager pm, OnPackageStatsListener listener){
        this.listener = listener;
        packageManager = pm;
        storageSizeObserver = new PackageStatsObserver(); 
        Class<?>[] storageSizeTypes = new Class[]{
                String.class, IPackageStatsObserver.class
        };    
        
        try{
            storageSizeMethod = packageManager.getClass().getMethod("getPackageSizeInfo", storageSizeTypes);
        }
        catch(NoSuchMethodException e){
            e.printStackTrace();
        }
    }

    public void storageSize(String packagename) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
        // This call returns before the stats are ready. They arrive later through
        // storageSizeObserver.
        storageSizeMethod.invoke(packageManager, packagename, storageSizeObserver);
    }

    class PackageStatsObserver extends IPackageStatsObserver.Stub {
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {        
            if(listener != null)
                listener.onGetStatsCompleted(pStats, succeeded);
        }
    }
}
