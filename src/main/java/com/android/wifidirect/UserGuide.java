/*
 * Shows the user-guide pages in a LayoutSwitcher and then hands over to WifiDirectActivity.
 * onCreate binds the done button, the switcher and the dot indicator from settings_userguide. The
 * switch listener repaints the dots whenever the page changes, and the done button starts
 * WifiDirectActivity and finishes this screen.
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

public class UserGuide extends Activity implements View.OnClickListener {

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
        // Scrolling is turned off on the switcher, and page changes ease out through the
        // decelerate interpolator.
        mSwitcher.setEnableScroll(false);
        mSwitcher.setInterpolator(new DecelerateInterpolator());
        mSwitcher.setOnSwitchListener(new LayoutSwitcher.OnSwitchListener() {

            @Override
            public void onSwitch(int screen) {
                // Every indicator child is repainted on each switch, so only the dot at the
                // reported index shows as selected; an index past the last child leaves all dots
                // normal.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Only the done button leads on, and finishing afterwards removes the guide so Back from
        // the main screen does not return to it.
        if (v == mBtnDone) {
            Intent intent = new Intent(UserGuide.this, WifiDirectActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
