/*
 * Splash screen that, after a fixed delay, moves on to either the user guide or the main activity.
 * onCreate schedules that move through mHandler. Unless PreferenceSetting.powerClipped reports
 * true, it also prepares the P2P or legacy Connectivity chosen by the stored mode and calls
 * enableP2p(false) on it.
 */
package com.android.wifidirect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.wifidirect.connectivity.Connectivity;

public class WelcomeActivity extends Activity {

	private static final String CMD_EXIT = "com.android.wifidirect.welcome.exit";
	
	private static final long EXIT_DELAYED = 2000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		// Message 0 fires after EXIT_DELAYED, 2000 ms, and onDestroy removes the same what-code.
		mHandler.sendEmptyMessageDelayed(0, EXIT_DELAYED);
		if (!PreferenceSetting.powerClipped(this)) {
			Connectivity connectivity = null;
			if (PreferenceSetting.isP2pMode(this)) {
				connectivity = Connectivity.getP2pConnectivity(this);
			} else {
				connectivity = Connectivity.getLegacyConnectivity(this);
			}
			// Either factory may return null, in which case no connectivity is prepared.
			if (connectivity != null) {
				connectivity.initial();
				connectivity.enableP2p(false);
			}
		}
	}
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			// The guide opens first while the stored guide version is below this build's.
			boolean guide = PreferenceSetting.getGuideVersion(WelcomeActivity.this) < AppContext.getVersionCode(WelcomeActivity.this);
            Intent intent = new Intent(WelcomeActivity.this, guide ? UserGuideAlias.class : WifiDirectActivity.class);
			startActivity(intent);
			finish();
		};
	};
	
	@Override
	protected void onDestroy() {
		// A splash that is replaced, e.g. on rotation, leaves the move to its successor.
		mHandler.removeMessages(0);
		super.onDestroy();
	}
	
	/**
	 * Back is ignored so the splash always hands over through the handler.
	 */
	@Override
	public void onBackPressed() {
	}

}
