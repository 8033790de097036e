/*
 * Runs the same guide pages as UserGuide, but as the screen WelcomeActivity opens while the stored
 * guide version is below the app's version code. Back is swallowed here, so the done button is the
 * only way out. It starts WifiDirectActivity, plays the push transition and stores the current
 * version code, which stops WelcomeActivity from choosing this screen again.
 */
package com.android.wifidirect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.wifidirect.ui.LayoutSwitcher;

public class UserGuideAlias extends Activity implements View.OnClickListener {

    private Button mBtnDone;

    private LayoutSwitcher mSwitcher;

    private LinearLayout mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_userguide);
        mBtnDone = (Button) findViewById(R.id.done);
        mBtnDone.setOnClickListener(this);
        mSwitcher = (LayoutSwitcher) findViewById(R.id.layout_switcher);
        mIndicator = (LinearLayout) findViewById(R.id.indicator);
        mSwitcher.setEnableScroll(false);
        mSwitcher.setInterpolator(new DecelerateInterpolator());
        mSwitcher.setOnSwitchListener(new LayoutSwitcher.OnSwitchListener() {

            @Override
            public void onSwitch(int screen) {
                // Repaints every dot so only the one matching the new page index is selected.
                for (int i = 0; i < mIndicator.getChildCount(); i++) {
                    if (screen == i) {
                        mIndicator.getChildAt(i).setBackgroundResource(R.drawable.welcome_dot_selected);
                    } else {
                        mIndicator.getChildAt(i).setBackgroundResource(R.drawable.welcome_dot_normal);
                    }
                }
            }
        });
    }

    /**
     * Left empty so Back cannot leave the guide without the version being saved.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnDone) {
            Intent intent = new Intent(UserGuideAlias.this, WifiDirectActivity.class);
            startActivity(intent);
            finish();
            // Called right after finish so the push animations replace the default exit
            // transition.
            overridePendingTransition(R.anim.push_right_in_userguide, R.anim.push_left_out_userguide);
            // Once saved, WelcomeActivity's comparison is false on later launches until the
            // version code rises again.
            PreferenceSetting.setGuideVersion(this, AppContext.getVersionCode(this));
        }
    }
}
