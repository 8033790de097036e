/*
 * Edits four on/off preferences: confirm before receiving, sound on an incoming file, vibrate when
 * receiving starts, and vibrate when a user joins. Each setting has a clickable row and a
 * checkbox. refreshUIStatus loads all four boxes from PreferenceSetting at creation, and each row
 * click flips its box and writes the new value straight back. The boxes get no listeners of their
 * own here, so the rows drive both the display and the stored value.
 */
package com.android.wifidirect;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class CommonSettings extends Activity implements View.OnClickListener {

    private LinearLayout mBackButton;
    private RelativeLayout mConfirmFileReceive;
    private RelativeLayout mAlertFileIncoming;
    private RelativeLayout mVibrateStartReceive;
    private RelativeLayout mVibrateUserJoined;
    private CheckBox mCheckBoxConfirmFileReceive;
    private CheckBox mCheckBoxAlertFileIncoming;
    private CheckBox mCheckBoxVibrateStartReceive;
    private CheckBox mCheckBoxVibrateUserJoined;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_common);
        mBackButton = (LinearLayout) findViewById(R.id.settings_back);
        mConfirmFileReceive = (RelativeLayout) findViewById(R.id.settings_common_confirm_receive);
        mAlertFileIncoming = (RelativeLayout) findViewById(R.id.settings_common_sound_incoming_file);
        mVibrateStartReceive = (RelativeLayout) findViewById(R.id.settings_common_vibrate_start_receive);
        mVibrateUserJoined = (RelativeLayout) findViewById(R.id.settings_common_vibrate_user_join);
        mCheckBoxConfirmFileReceive = (CheckBox) findViewById(R.id.ckb_settings_common_confirm_receive);
        mCheckBoxAlertFileIncoming = (CheckBox) findViewById(R.id.ckb_settings_common_alert_incoming_file);
        mCheckBoxVibrateStartReceive = (CheckBox) findViewById(R.id.ckb_settings_common_vibrate_start_receive);
        mCheckBoxVibrateUserJoined = (CheckBox) findViewById(R.id.ckb_settings_common_vibrate_user_join);

        mBackButton.setOnClickListener(this);
        mConfirmFileReceive.setOnClickListener(this);
        mAlertFileIncoming.setOnClickListener(this);
        mVibrateStartReceive.setOnClickListener(this);
        mVibrateUserJoined.setOnClickListener(this);
        refreshUIStatus();
    }

    /**
     * Runs only at creation, so values changed elsewhere while this screen is open are not shown
     * until it is reopened.
     */
    private void refreshUIStatus() {
        mCheckBoxConfirmFileReceive
                .setChecked(PreferenceSetting.checkConfirmReceive(CommonSettings.this));
        mCheckBoxAlertFileIncoming.setChecked(PreferenceSetting
                .checkAlertFileIncoming(CommonSettings.this));
        mCheckBoxVibrateStartReceive.setChecked(PreferenceSetting
                .checkVibrateStartReceive(CommonSettings.this));
        mCheckBoxVibrateUserJoined.setChecked(PreferenceSetting
                .checkVibrateUserJoin(CommonSettings.this));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == mBackButton) {
            finish();
        } else if (v == mConfirmFileReceive) {
            // The checkbox holds the current value that decides the new one, so box and stored
            // preference stay in step only as long as every change goes through these row clicks.
            if (mCheckBoxConfirmFileReceive.isChecked()) {
                mCheckBoxConfirmFileReceive.setChecked(false);
                PreferenceSetting.setConfirmReceive(CommonSettings.this, false);
            } else {
                mCheckBoxConfirmFileReceive.setChecked(true);
                PreferenceSetting.setConfirmReceive(CommonSettings.this, true);
            }
        } else if (v == mAlertFileIncoming) {
            if (mCheckBoxAlertFileIncoming.isChecked()) {
                mCheckBoxAlertFileIncoming.setChecked(false);
                PreferenceSetting.setAlertFileIncoming(CommonSettings.this, false);
            } else {
                mCheckBoxAlertFileIncoming.setChecked(true);
                PreferenceSetting.setAlertFileIncoming(CommonSettings.this, true);
            }
        } else if (v == mVibrateStartReceive) {
            // Box and stored value change together in one branch, so a later click reads the value
            // just written.
            if (mCheckBoxVibrateStartReceive.isChecked()) {
                mCheckBoxVibrateStartReceive.setChecked(false);
                PreferenceSetting.setVibrateStartReceive(CommonSettings.this, false);
            } else {
                mCheckBoxVibrateStartReceive.setChecked(true);
                PreferenceSetting.setVibrateStartReceive(CommonSettings.this, true);
            }
        } else if (v == mVibrateUserJoined) {
            // The last of the four toggles; a click on any other view falls through all branches
            // and does nothing.
            if (mCheckBoxVibrateUserJoined.isChecked()) {
                mCheckBoxVibrateUserJoined.setChecked(false);
                PreferenceSetting.setVibrateUserJoin(CommonSettings.this, false);
            } else {
                mCheckBoxVibrateUserJoined.setChecked(true);
                PreferenceSetting.setVibrateUserJoin(CommonSettings.this, true);
            }
        }
    }

}
