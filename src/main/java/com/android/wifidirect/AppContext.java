/*
 * Reads the installed package's own version code and version name from the PackageManager, giving
 * -1 or an empty string instead of an exception when the package lookup fails.
 */
package com.android.wifidirect;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * Version of the installed package.
 */
public class AppContext {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (NameNotFoundException e) {
            return -1;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            return "";
        }
    }
}
