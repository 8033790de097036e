/*
 * Drives the P2P/legacy mode toggle. A user flip disables the toggle, notes the start time and
 * reports the chosen mode to the listener, and P2P state callbacks later re-enable it. Changes the
 * code makes itself go through Switch.setChecked with a callback that raises mStateMachine around
 * the change, so the checked listener can tell them apart from user flips. onP2pStateChanged also
 * resyncs the toggle to the stored mode and keeps it disabled for at least DELAY after a switch
 * began. cancelSwitch reverts the toggle when a switch fails.
 */
package com.android.wifidirect;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.CompoundButton;

import com.android.wifidirect.connectivity.Connectivity;
import com.android.wifidirect.ui.Switch;

public class WifiModeSwitcher implements WifiDirectActivity.OnP2pStateChangedListener {

	private static final String TAG = "WifiModeSwitcher";
	
	/**
	 * Shortest time, in milliseconds, the toggle stays disabled once a switch starts.
	 */
	private static final long DELAY = 1000;
	
	private static final int MSG_FINISH_SWITCH = 1000;
	
	interface OnModeChangedListener {
		
		public void onModeChanged(int mode);
	}
	
	private long mTimeStartSwitching;

	/**
	 * Set in onBeforeCheck and cleared in onAfterCheck of a programmatic setChecked; while it is
	 * set, checked changes are not treated as user switches.
	 */
	private boolean mStateMachine;
	private boolean mSwitching;
	private Context mContext;
	private Switch mSwitch;

	private OnModeChangedListener mListener;
	public WifiModeSwitcher(Context context, Switch toggle) {
		mContext = context;
		mSwitch = toggle;
		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Log.i(TAG, "onChecked changed, check = " + isChecked +
						", mStateMachine = " + mStateMachine);
				if (!mStateMachine) {
					// Drops a pending finish so an earlier switch cannot re-enable the toggle
					// during this one.
					mHandler.removeMessages(MSG_FINISH_SWITCH);
					mSwitching = true;
					mSwitch.setEnabled(false);
					mTimeStartSwitching = SystemClock.uptimeMillis();
					LogUtil.i(TAG, "start swtiching...-->");
					if (mListener != null) {
						// checked: p2p mode, unchecked: legacy mode
						mListener.onModeChanged(isChecked? 
								Connectivity.MODE_P2P : Connectivity.MODE_LEGACY);
					}
				}
			}
		});
	}
	
	public void setOnModeChangedListener(OnModeChangedListener l) {
		mListener = l;
	}

	/**
	 * Reverts the toggle to the mode held before the attempt: a failed P2P switch unchecks it,
	 * a failed legacy switch checks it.
	 */
	public void cancelSwitch(int mode) {
		LogUtil.i(TAG, "cancel swtiching...<--");
		if (mode == Connectivity.MODE_P2P) {
			mSwitch.setChecked(false, new Switch.Callback() {

				@Override
				public void onBeforeCheck() {
					mStateMachine = true;
				}

				@Override
				public void onAfterCheck() {
					mStateMachine = false;
				}
			});
		} else if (mode == Connectivity.MODE_LEGACY) {
			mSwitch.setChecked(true, new Switch.Callback() {

				@Override
				public void onBeforeCheck() {
					mStateMachine = true;
				}

				@Override
				public void onAfterCheck() {
					mStateMachine = false;
				}
			});
		}
		// The toggle is re-enabled for any mode value, including one that matches neither
		// constant.
		mSwitch.setEnabled(true);
	}
	
	@Override
	public void onP2pStateChanged(int state) {
		LogUtil.i(TAG, "onP2pStateChanged, state = " + state);
		// Only the two settled P2P states are acted on; all others are ignored.
		if (state == Connectivity.WIFI_P2P_STATE_ENABLED ||
				state == Connectivity.WIFI_P2P_STATE_DISABLED) {
				// The toggle is brought back to the stored mode whenever the two differ.
				if (mSwitch.isChecked() != PreferenceSetting.isP2pMode(mContext)) {
					LogUtil.i(TAG, "setChecked, checked = " + PreferenceSetting.isP2pMode(mContext));
					mSwitch.setChecked(PreferenceSetting.isP2pMode(mContext), new Switch.Callback() {

						@Override
						public void onBeforeCheck() {
							mStateMachine = true;
						}

						@Override
						public void onAfterCheck() {
							mStateMachine = false;
						}
					});
				}
				if (mSwitching) {
					long timeFree = SystemClock.uptimeMillis();
					// Example: a switch started at 5000 that settles at 5300 has 300 ms elapsed,
					// so the finish is posted 700 ms later. A gap of 1000 ms or more, or one that
					// is not positive, finishes at once.
					if (timeFree - mTimeStartSwitching < DELAY && timeFree - mTimeStartSwitching > 0) {
						// A finish already queued keeps its original deadline.
						if (!mHandler.hasMessages(MSG_FINISH_SWITCH))
							mHandler.sendEmptyMessageDelayed(MSG_FINISH_SWITCH,
								DELAY - timeFree + mTimeStartSwitching);
					} else {
						mSwitching = false;
						mSwitch.setEnabled(true);
						LogUtil.i(TAG, "finish swtiching...<--");
					}
				}
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FINISH_SWITCH:
				mSwitching = false;
				mSwitch.setEnabled(true);
				LogUtil.i(TAG, "finish swtiching...-->");
				break;
			}
		}
	};

}
