/*
 * Callback contract for a package's size statistics and whether gathering them succeeded.
 */
package android.content.pm;

public interface OnPackageStatsListener {
    public void onGetStatsCompleted(PackageStats ps, boolean succeeded);
}
