/*
 * Installs and deletes packages by calling PackageManager's hidden installPackage and
 * deletePackage methods, which the constructor finds once by reflection and the two public methods
 * invoke later. Each call passes one of two Binder observer stubs made in the constructor. When
 * the package manager finishes, the stub forwards the package name and return code to the
 * OnPackageListener given at construction. The method handles, observers and listener are set only
 * in the constructor; if the listener is null, results are dropped.
 */
package android.content.pm;

import android.net.Uri;
import android.os.RemoteException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ApkManager {

    private PackageManager packageManager;

    private Method installMethod;
    private Method deleteMethod;

    private PackageDeleteObserver deleteObserver;
    private PackageInstallObserver installObserver;

    private OnPackageListener listener;

    public ApkManager(PackageManager pm, OnPackageListener listener){
        this.listener = listener;
        packageManager = pm;
        deleteObserver = new PackageDeleteObserver();
        installObserver = new PackageInstallObserver();

        // getMethod matches these exact parameter types, primitives included, so any difference
        // from the hidden signature leads to NoSuchMethodException.
        Class<?>[] installTypes = new Class[]{
                Uri.class, IPackageInstallObserver.class, int.class, String.class
        };
        Class<?>[] deleteTypes = new Class[]{
                String.class, IPackageDeleteObserver.class, int.class
        };

        try {
            // If a lookup fails its field stays null and the later invoke throws
            // NullPointerException rather than a reflection error.
            installMethod = packageManager.getClass().getMethod("installPackage", installTypes);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        try {
            deleteMethod = packageManager.getClass().getMethod("deletePackage", deleteTypes);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public void deletePackage(String packagename) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
        // Flags are 0. The result comes back later through deleteObserver, not from this call. An
        // exception thrown inside the hidden method surfaces as InvocationTargetException.
        deleteMethod.invoke(packageManager, packagename, deleteObserver, 0);
    }

    public void installPackage(File apkFile) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
        // The package manager receives the APK as a file: Uri built from this path.
        Uri uri = Uri.fromFile(apkFile);
        // Flag 2 lets an already installed package with the same name be replaced instead of
        // making the install fail.
        final int INSTALL_REPLACE_EXISTING = 2;
        // No installer package name is given.
        installMethod.invoke(packageManager, uri, installObserver, INSTALL_REPLACE_EXISTING, null);
    }

    /**
     * Binder invokes packageInstalled when the install finishes, not on the thread that called
     * installPackage.
     */
    class PackageInstallObserver extends IPackageInstallObserver.Stub {
        public void packageInstalled(String packageName, int returnCode) throws RemoteException {
            if(listener != null)
                listener.packageInstalled(packageName, returnCode);
        }
    }

    class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
        public void packageDeleted(String packageName, int returnCode) throws RemoteException {
            if(listener != null)
                listener.packageDeleted(packageName, returnCode);
        }
    }
}
