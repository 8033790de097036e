/*
 * Shows the app version and a button that either checks for an update or installs one already
 * downloaded. onCreate inspects the package at the configured download path and turns on install
 * mode only when it has this app's package name and a higher version code. onClick reads that flag
 * and either hands the file to the system installer through a view intent or starts the update
 * task.
 */
package com.android.wifidirect;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class About extends Activity implements View.OnClickListener {

    private LinearLayout mBackButton;
    private TextView mTextVersion;
    private Button mBtnCheckUpdate;
    /**
     * Set only in onCreate and never recomputed, so a package downloaded while this screen is open
     * does not switch the button.
     */
    private boolean mInstall = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_about);
        mBackButton = (LinearLayout) findViewById(R.id.settings_back);
        mTextVersion = (TextView) findViewById(R.id.text_version);
        mBtnCheckUpdate = (Button) findViewById(R.id.check_update);

        mBackButton.setOnClickListener(this);
        mBtnCheckUpdate.setOnClickListener(this);
        mTextVersion.setText("v" + AppContext.getVersionName(this));
        String path = Config.getUpdateDownloadPath(this);
        File pkg = new File(path);
        if (pkg.exists()) {
            PackageManager pm = getPackageManager();
            // Yields null when the file is not a readable package archive, which the next check
            // treats as no update.
            PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
            if (info != null && info.packageName != null && info.packageName.equals(getPackageName())) {
                // Example: running version code 5 with an archive at 6 enables install, while an
                // archive at 5 or lower keeps the check-for-update label.
                if (info.versionCode > AppContext.getVersionCode(this)) {
                    mInstall = true;
                }
            }
        }

        if (mInstall) {
            mBtnCheckUpdate.setText(R.string.settings_about_installupdate);
        } else {
            mBtnCheckUpdate.setText(R.string.settings_about_checkupdate);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mBackButton) {
            finish();
        } else if (v == mBtnCheckUpdate) {
            if (mInstall) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(Config.getUpdateDownloadPath(this))),
                        "application/vnd.android.package-archive");
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    // A failure to launch the installer, such as no activity handling the intent,
                    // shows a toast instead of crashing.
                    Toast.makeText(this, R.string.settings_about_installupdate_failed, 1000).show();
                }
            } else {
                UpdateAsynTask update = new UpdateAsynTask(this, true);
                update.execute();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
