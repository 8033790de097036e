// Stand-in for the ad SDK's app id/secret lookup: no app info is known.
package net.youmi.android.base.app;

import android.content.Context;

public class AppUtil {
    public static boolean hasAppInfo(Context context) {
        return false;
    }

    public static String getAppId(Context context) {
        return null;
    }

    public static String getAppSecret(Context context) {
        return null;
    }
}
