/*
 * Settings screen for sharing the app: the back row closes it, and the send row opens a messaging
 * app with a prefilled text. Both clicks reach the single onClick, which tells them apart by
 * comparing the view with the two stored fields.
 */
package com.android.wifidirect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Share this app: its download address as a picture, and a message with its text.
 */
public class ShareApp extends Activity implements View.OnClickListener {

    private LinearLayout mBackButton;

    private View mSendMms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_share);
        mBackButton = (LinearLayout) findViewById(R.id.settings_back);
        mBackButton.setOnClickListener(this);
        mSendMms = findViewById(R.id.send_mms);
        mSendMms.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackButton) {
            finish();
        } else if (v == mSendMms) {
            // "smsto:" with no number leaves the recipient to the user; the body is the share
            // description followed directly by the share URL string.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            intent.putExtra("sms_body", getString(R.string.settings_share_desc)
                    + getString(R.string.settings_share_url));
            // Checking for a handler first turns a device without a messaging app into a toast.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.settings_share_nomms, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
