package android.content.pm;

import android.os.Binder;
import android.os.RemoteException;

/**
 * The hidden framework callback of PackageManager.installPackage, gone from the platform since
 * Android 9, held here so that ApkManager builds.
 */
public interface IPackageInstallObserver {

    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    /**
     * Extends Binder so that an instance can be handed to the package manager as the observer.
     */
    abstract class Stub extends Binder implements IPackageInstallObserver {
    }
}
