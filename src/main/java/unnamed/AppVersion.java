/*
 * Reads the app's version code and version name from the package manager. Any exception is logged
 * under the REPORT tag, and the method then returns 0 or "0" instead of failing.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class AppVersion {

    /**
     * Zero means the version code has not been read yet, so an app whose version code really is 0
     * queries the package manager on every call.
     */
    private static int cachedVersionCode = 0;
    public static final AppVersion INSTANCE = new AppVersion();

    private AppVersion() {
    }

    public static int getVersionCode(Context context) {
        try {
            if (cachedVersionCode == 0) {
                PackageInfo pInfo = null;
                PackageManager pm = context == null ? null : context.getPackageManager();
                if (pm != null) {
                    pInfo = pm.getPackageInfo(context.getPackageName(), 0);
                }
                // When no package info was found, for example because the context is null, the
                // cache stays 0 and a later call retries.
                cachedVersionCode = pInfo != null ? pInfo.versionCode : cachedVersionCode;
            }
            return cachedVersionCode;
        } catch (Exception e) {
            Log.e("REPORT", e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Unlike getVersionCode, this does not cache and queries the package manager on every call. A
     * null context or a missing name gives "0".
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo pInfo = null;
            PackageManager pm = context == null ? null : context.getPackageManager();
            if (pm != null) {
                pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            }
            return pInfo != null && pInfo.versionName != null ? pInfo.versionName : "0";
        } catch (Exception e) {
            Log.e("REPORT", e.getMessage(), e);
        }
        return "0";
    }
}
