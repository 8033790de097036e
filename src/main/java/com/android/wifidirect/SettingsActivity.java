/*
 * Shows the top-level settings menu and turns each row tap into a navigation step. Most rows open
 * their own activity. The blacklist and whitelist rows open the same list screen with a TYPE extra
 * that picks the list, and the more-apps row opens the offers wall only when ads are enabled. The
 * exit row hands control back to the main screen with the EXIT extra, while the back row and the
 * system back key both just finish this screen.
 */
package com.android.wifidirect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import net.youmi.android.offers.OffersManager;

public class SettingsActivity extends Activity implements View.OnClickListener{

	/** Extra that asks the main screen to leave the app. */
	public static final String EXIT = "exit";

	/**
	 * Rows are kept as fields so onClick can tell them apart by identity.
	 */
	private LinearLayout mBackButton;
	
	private LinearLayout mSettingsCommon;
	private LinearLayout mSettingsNetwork;
	private LinearLayout mSettingsBlacklist;
	private LinearLayout mSettingsWhitelist;
	private LinearLayout mSettingsUserguide;
	private LinearLayout mSettingsFeedback;
	private LinearLayout mSettingsAbout;
	private LinearLayout mSettingsMore;
	private LinearLayout mSettingsExit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_main);
		
		mBackButton = (LinearLayout) findViewById(R.id.settings_back);
		
		mSettingsCommon = (LinearLayout) findViewById(R.id.settings_common);
		mSettingsNetwork = (LinearLayout) findViewById(R.id.settings_network);
		mSettingsBlacklist = (LinearLayout) findViewById(R.id.settings_blacklist);
		mSettingsWhitelist = (LinearLayout) findViewById(R.id.settings_whitelist);
		mSettingsUserguide = (LinearLayout) findViewById(R.id.settings_userguide);
		mSettingsFeedback = (LinearLayout) findViewById(R.id.settings_feedback);
		mSettingsAbout = (LinearLayout) findViewById(R.id.settings_about);
		mSettingsMore = (LinearLayout) findViewById(R.id.settings_more_app);
		mSettingsExit = (LinearLayout) findViewById(R.id.settings_exit);
		
		mBackButton.setOnClickListener(this);
		mSettingsCommon.setOnClickListener(this);
		mSettingsNetwork.setOnClickListener(this);
		mSettingsBlacklist.setOnClickListener(this);
		mSettingsWhitelist.setOnClickListener(this);
		mSettingsUserguide.setOnClickListener(this);
		// the row is hidden on the main screen's settings page, which has no feedback entry
		mSettingsFeedback.setVisibility(View.VISIBLE);
		mSettingsFeedback.setOnClickListener(this);
		mSettingsAbout.setOnClickListener(this);
		mSettingsMore.setOnClickListener(this);
		mSettingsExit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Compared by reference against the rows found in onCreate; any other view falls through
		// and does nothing.
		if(v == mBackButton){
			finish();
		} else if(v == mSettingsCommon){
			Intent intent = new Intent(this, CommonSettings.class);
			startActivity(intent);
		} else if(v == mSettingsNetwork){
			Intent intent = new Intent(this, NetworkSettings.class);
			startActivity(intent);
		} else if(v == mSettingsBlacklist){
			Intent intent = new Intent(this, BlackWhiteList.class);
			// Both list rows share one activity, which reads TYPE to choose which list to show.
			intent.putExtra(BlackWhiteList.TYPE, BlackWhiteList.TYPE_BLACK_LIST);
			startActivity(intent);
		} else if(v == mSettingsWhitelist){
			Intent intent = new Intent(this, BlackWhiteList.class);
			intent.putExtra(BlackWhiteList.TYPE, BlackWhiteList.TYPE_WHITE_LIST);
			startActivity(intent);
		} else if(v == mSettingsUserguide){
			Intent intent = new Intent(this, UserGuide.class);
			startActivity(intent);
		} else if(v == mSettingsFeedback){
			Intent intent = new Intent(this, FeedBack.class);
			startActivity(intent);
		} else if(v == mSettingsAbout){
			Intent intent = new Intent(this, About.class);
			startActivity(intent);
		} else if(v == mSettingsMore){
			// With ads disabled, this row stays clickable but does nothing.
			if(WifiDirectActivity.ENABLE_AD){
				OffersManager.getInstance(this).showOffersWall();
			}
		} else if(v == mSettingsExit){
			// The main screen below stops the service and finishes, as its own exit row does.
			Intent intent = new Intent(this, WifiDirectActivity.class);
			// The value true is the signal, and the main screen reads it under the EXIT key.
			intent.putExtra(EXIT, true);
			startActivity(intent);
			// Finishing removes this menu, so it is not left behind the main screen.
			finish();
		}
		
	}
	
	/**
	 * Same effect as tapping the back row: the default handling finishes this activity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
