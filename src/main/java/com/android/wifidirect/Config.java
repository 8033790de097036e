/*
 * Builds absolute paths on external storage for the app's folder, its per-type subfolders and the
 * downloaded update package. Each method joins the external storage root, the folder name from the
 * storage_name resource and, for typed folders, a second resource name, ending with a slash so a
 * file name can be appended. Nothing is created on disk; only strings are computed.
 */
package com.android.wifidirect;

import android.content.Context;
import android.os.Environment;

public class Config {

    /**
     * Example: root R and storage name N give "R/N/".
     */
    public static String getStoragePath(Context context) {
        return Environment.getExternalStorageDirectory() + "/"
                + context.getString(R.string.storage_name) + "/";
    }

    /**
     * Unlike the folder paths this names one fixed file in a hidden ".download" folder with no
     * trailing slash; About reads the same path to decide whether an update is ready.
     */
    public static String getUpdateDownloadPath(Context context) {
        return Environment.getExternalStorageDirectory() + "/"
                + context.getString(R.string.storage_name) + "/.download/wifi_quicktrans.apk";
    }

    public static String getImageStoragePath(Context context) {
        return Environment.getExternalStorageDirectory() + "/"
                + context.getString(R.string.storage_name) + "/"
                + context.getString(R.string.storage_name_image) + "/";
    }

    public static String getAudioStoragePath(Context context) {
        return Environment.getExternalStorageDirectory() + "/"
                + context.getString(R.string.storage_name) + "/"
                + context.getString(R.string.storage_name_audio) + "/";
    }

    public static String getVideoStoragePath(Context context) {
        return Environment.getExternalStorageDirectory() + "/"
                + context.getString(R.string.storage_name) + "/"
                + context.getString(R.string.storage_name_video) + "/";
    }

    public static String getAppStoragePath(Context context) {
        return Environment.getExternalStorageDirectory() + "/"
                + context.getString(R.string.storage_name) + "/"
                + context.getString(R.string.storage_name_app) + "/";
    }

    public static String getOtherStoragePath(Context context) {
        return Environment.getExternalStorageDirectory() + "/"
                + context.getString(R.string.storage_name) + "/"
                + context.getString(R.string.storage_name_other) + "/";
    }

}
