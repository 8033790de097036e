/*
 * Shows a static feedback screen whose only handled control is the back row, which closes it; the
 * system back key closes it too through the default handling.
 */
package com.android.wifidirect;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class FeedBack extends Activity implements View.OnClickListener {

    private LinearLayout mBackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_feedback);
        mBackButton = (LinearLayout) findViewById(R.id.settings_back);
        mBackButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mBackButton) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
