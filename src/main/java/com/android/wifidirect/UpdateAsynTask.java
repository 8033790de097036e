/*
 * Checks a remote version file in the background and, when its versionCode is above the installed
 * one, opens UpdateNotificationActivity with the update details. doInBackground calls parseXml to
 * fetch and parse the XML into mHashMap, reads the new version fields from it and returns one of
 * three result codes. onPostExecute, on the UI thread, turns that code into the update dialog or,
 * only when mShowNotification is set, a toast. Fields filled in the background are read afterwards
 * by showUpdateConfirmDialog.
 */
package com.android.wifidirect;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class UpdateAsynTask extends AsyncTask<Boolean, Void, Integer> {

    private static final String URL_PATH = "https://updates.example/apps/wifiqt/version.xml";

    private HashMap<String, String> mHashMap;

    private Context mContext;

    private String mNewVersionName;
    private String mCurrentVersionName;
    private String mUpdateDesc;
    private String mUpdateUrl;
    private String mApkName;
    private int mNewVersionCode;
    /**
     * When false the check runs silently: only an available update produces visible output.
     */
    private boolean mShowNotification;

    /**
     * Result codes passed from doInBackground to onPostExecute.
     */
    private static final int TYPE_UPDATE = 0;
    private static final int TYPE_NO_UPDATE = 1;
    private static final int TYPE_ERROR = 2;

    public UpdateAsynTask(Context context, boolean showNotification) {
        mContext = context;
        mShowNotification = showNotification;
    }

    @Override
    protected void onPreExecute() {
        if (mShowNotification) {
            Toast.makeText(mContext, R.string.checking_new_version, 2000).show();
        }
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Boolean... params) {
        parseXml();

        // A null map means no network or a failed download or parse, since parseXml leaves it
        // unset then.
        if (mHashMap == null) {
            return TYPE_ERROR;
        }
        int currentVersion = AppContext.getVersionCode(mContext);
        mNewVersionCode = getRemoteVersionCode();
        mCurrentVersionName = AppContext.getVersionName(mContext);

        mNewVersionName = mHashMap.get("versionName");
        mUpdateUrl = mHashMap.get("url");
        mApkName = mHashMap.get("apkName");
        mUpdateDesc = mHashMap.get("desc");

        // An equal version code counts as no update.
        if (mNewVersionCode > currentVersion) {
            return TYPE_UPDATE;
        } else {
            return TYPE_NO_UPDATE;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == TYPE_UPDATE) {
            showUpdateConfirmDialog();
        } else if (result == TYPE_NO_UPDATE) {
            if (mShowNotification) {
                Toast.makeText(mContext, R.string.no_new_version, 2000).show();
            }
        } else if (result == TYPE_ERROR) {
            if (mShowNotification) {
                Toast.makeText(mContext, R.string.network_error, 2000).show();
            }
        }
    }

    /**
     * 获取服务器的versionCode
     * 
     * @return 服务器的versionCode
     */
    private int getRemoteVersionCode() {
        if (mHashMap != null) {
            return Integer.valueOf(mHashMap.get("versionCode"));
        } else {
            // The lowest int can never exceed an installed version code.
            return Integer.MIN_VALUE;
        }
    }

    /**
     * 解析服务器的xml文件
     */
    private void parseXml() {

        // Without an active network the map stays null, which doInBackground reports as an error.
        if (!isNetworkAvailable(mContext))
            return;

        try {
            URL url = new URL(URL_PATH);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();

            ParseXmlService service = new ParseXmlService();
            try {
                mHashMap = service.parseXml(is);
            } finally {
                is.close();
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isNetworkAvail = false;
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // unavailable.
        if (cm != null && cm.getActiveNetworkInfo() != null) {
            isNetworkAvail = cm.getActiveNetworkInfo().isAvailable();
        }

        return isNetworkAvail;
    }

    /**
     * 弹出对话框通知用户更新程序
     */
    private void showUpdateConfirmDialog() {
        Intent intent = new Intent(mContext, UpdateNotificationActivity.class);
        // NEW_TASK is needed because mContext may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // These keys are the ones UpdateNotificationActivity reads from its extras.
        intent.putExtra("versionCode", mNewVersionCode);
        intent.putExtra("versionName", mNewVersionName);
        intent.putExtra("apkName", mApkName);
        intent.putExtra("url", mUpdateUrl);
        intent.putExtra("desc", mUpdateDesc);
        mContext.startActivity(intent);
    }
}
