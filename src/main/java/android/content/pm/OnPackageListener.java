/*
 * Callback contract for the name and return code of finished installs and deletes.
 */
package android.content.pm;

public interface OnPackageListener {
    public void packageInstalled(String packageName, int returnCode);
    public void packageDeleted(String packageName, int returnCode);
}
