/*
 * Confirms an available update: shows the description UpdateAsynTask sent in the extras, and on OK
 * forwards the version code, name, apk name and URL to UpdateDownloadService before closing.
 * Cancel only closes, and missing extras close it at once.
 */
package com.android.wifidirect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class UpdateNotificationActivity extends Activity implements View.OnClickListener {

    private int mNewVersionCode;

    private String mNewVersionName;
    private String mUpdateDesc;
    private String mUpdateUrl;
    private String mApkName;

    private Button mBtnCancel;
    private Button mBtnOK;
    private TextView mContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.update_download_notification);
        mContent = (TextView) findViewById(R.id.update_message);
        mBtnOK = (Button) findViewById(R.id.btn_yes);
        mBtnCancel = (Button) findViewById(R.id.btn_no);
        mBtnOK.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);

        Intent intent = getIntent();
        Bundle extra = intent.getExtras();
        // finish does not end onCreate, but no field is read from absent extras.
        if (extra == null) {
            finish();
        } else {
            mNewVersionCode = extra.getInt("versionCode");
            mNewVersionName = extra.getString("versionName");
            mApkName = extra.getString("apkName");
            mUpdateUrl = extra.getString("url");
            mUpdateDesc = extra.getString("desc");
            mContent.setText(mUpdateDesc);
        }
    }

    @Override
    public void onClick(View v) {

        if (v == mBtnOK) {

            Intent intent = new Intent(this, UpdateDownloadService.class);

            // UpdateDownloadService reads versionCode, url and apkName from these extras.
            intent.putExtra("versionCode", mNewVersionCode);
            intent.putExtra("versionName", mNewVersionName);
            intent.putExtra("apkName", mApkName);
            intent.putExtra("url", mUpdateUrl);

            startService(intent);

            finish();
        } else if (v == mBtnCancel) {
            finish();
        }
    }
}
