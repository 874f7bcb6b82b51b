/*
 * Reads this app's version from PackageManager and formats it as request parameters; a missing
 * package turns into an IllegalStateException.
 */
package util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.norlelia.wz.App;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class FlagUtils {
    public static String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    /**
     * Unlike getVersionName, this uses App.instance, so App.onCreate must already have run.
     */
    public static long getVersionCode() {
        return packageInfo(App.instance).getLongVersionCode();
    }

    public static String getCommonParams(Context context) {
        // For example, name 1.1.0 and code 3 give
        // version_name=1.1.0&version_code=3&platform=android; only the name is URL-encoded.
        return "version_name=" + URLEncoder.encode(getVersionName(context), StandardCharsets.UTF_8)
                + "&version_code=" + getVersionCode() + "&platform=android";
    }

    /**
     * Any nonzero value, negatives included, counts as set.
     */
    public static boolean isFlagSet(int value) {
        return value != 0;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
